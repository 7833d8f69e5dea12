<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type OrgAttribute (OrgAttributeController): the profile attribute values of a partner (PartnerKey); OP=save with value_<attribute key>. --%>
<html><head><title>OrgAttribute</title></head><body>
<h1>OrgAttribute</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="PartnerKey,presentationBean,ProfileAttributeListIt,ValueMap,DisplayValueMap,AllowedValueMap,AttributeTypeMap,AllowedValueHelpMap,ERROR_MESSAGES,INVALID_ASSIGNMENTS"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="OrgAttribute"/>
PartnerKey <input type="text" name="PartnerKey"/><br/>
OP <input type="text" name="OP"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
