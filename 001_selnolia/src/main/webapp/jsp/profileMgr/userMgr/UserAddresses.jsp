<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type UserAddresses (UserContactUpdateController with UserContactAddressAction): the addresses of the user being edited, the partner addresses the user hides. --%>
<html><head><title>UserAddresses</title></head><body>
<h1>UserAddresses</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="iRdUserContactHelper,iRdPartnerHelper,groupKey,iRdHiddenPartnerAddr,currentAddressIndex,ErrorMessage"/></jsp:include>
</body></html>
