<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type StoreFacadeDisplay (PartnerProfileController): the storefront partner being edited and its facade (URL name). --%>
<html><head><title>StoreFacadeDisplay</title></head><body>
<h1>StoreFacadeDisplay</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="presentationBean,isGatewayEnabled"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="StoreFacadeDisplay"/>
<input type="hidden" name="_TabToCache" value="Info"/>
<input type="hidden" name="_SavePage" value="true"/>
URLName <input type="text" name="URLName"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
