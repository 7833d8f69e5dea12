<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type NodeXPartnerAssignments (AssignmentsController): the accounts assigned to a node (PartnerKey); Operation=Unassign with Checkbox0.. (partner keys) and RowCount. --%>
<html><head><title>NodeXPartnerAssignments</title></head><body>
<h1>NodeXPartnerAssignments</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="partnerList,presentationBean,pgno"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="NodeXPartnerAssignments"/>
PartnerKey <input type="text" name="PartnerKey"/><br/>
<input type="hidden" name="Operation" value="Unassign"/>
<input type="hidden" name="RowCount" value="1"/>
Checkbox0 <input type="text" name="Checkbox0"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
