<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type AssignNodeXPartnerAssignments (AssignmentsController): the accounts of the assigner's node (AssignersPartnerKey) not yet assigned to the node (PartnerKey); Operation=Assign with Checkbox0.. and RowCount. --%>
<html><head><title>AssignNodeXPartnerAssignments</title></head><body>
<h1>AssignNodeXPartnerAssignments</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="partnerList,presentationBean,pgno"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="AssignNodeXPartnerAssignments"/>
AssignersPartnerKey <input type="text" name="AssignersPartnerKey"/><br/>
PartnerKey <input type="text" name="PartnerKey"/><br/>
<input type="hidden" name="Operation" value="Assign"/>
<input type="hidden" name="RowCount" value="1"/>
Checkbox0 <input type="text" name="Checkbox0"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
