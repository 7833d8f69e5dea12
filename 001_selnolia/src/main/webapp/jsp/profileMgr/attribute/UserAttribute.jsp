<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type UserAttribute (UserAttributeController): the profile attribute values of a user (UserKey); OP=save with value_<attribute key>. --%>
<html><head><title>UserAttribute</title></head><body>
<h1>UserAttribute</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="UserKey,iRdUserContactHelper,iRdPartnerHelper,ProfileAttributeListIt,ValueMap,DisplayValueMap,AllowedValueMap,AttributeTypeMap,AllowedValueHelpMap,ERROR_MESSAGES,INVALID_ASSIGNMENTS"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="UserAttribute"/>
UserKey <input type="text" name="UserKey"/><br/>
OP <input type="text" name="OP"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
