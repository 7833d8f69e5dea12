<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type AssignUserXPartnerAssignments (AssignmentsController): the accounts the user (UserKey) may be given from the assigner's node (AssignersPartnerKey); Operation=Assign with Checkbox0.. and RowCount. --%>
<html><head><title>AssignUserXPartnerAssignments</title></head><body>
<h1>AssignUserXPartnerAssignments</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="partnerList,iRdUserContactHelper,iRdPartnerHelper,groupKey,pgno"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="AssignUserXPartnerAssignments"/>
AssignersPartnerKey <input type="text" name="AssignersPartnerKey"/><br/>
UserKey <input type="text" name="UserKey"/><br/>
<input type="hidden" name="Operation" value="Assign"/>
<input type="hidden" name="RowCount" value="1"/>
Checkbox0 <input type="text" name="Checkbox0"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
