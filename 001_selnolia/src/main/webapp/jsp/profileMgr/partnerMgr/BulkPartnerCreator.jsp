<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type BulkPartnerCreator (BulkPartnerCreatorController): test data, a tree of partners with users under RootPartnerKey. --%>
<html><head><title>BulkPartnerCreator</title></head><body>
<h1>BulkPartnerCreator</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="statusMessage,errors"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="BulkPartnerCreator"/>
<input type="hidden" name="Operation" value="Create"/>
NumbPartners <input type="text" name="NumbPartners"/><br/>
BaseName <input type="text" name="BaseName"/><br/>
RootPartnerKey <input type="text" name="RootPartnerKey"/><br/>
NumbChildren <input type="text" name="NumbChildren"/><br/>
ChildDepth <input type="text" name="ChildDepth"/><br/>
NumbUsers <input type="text" name="NumbUsers"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
