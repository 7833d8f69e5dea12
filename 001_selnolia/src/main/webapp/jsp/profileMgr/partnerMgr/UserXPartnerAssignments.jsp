<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type UserXPartnerAssignments (AssignmentsController): the accounts assigned to a user (UserKey); Operation=Unassign with Checkbox0.. and RowCount. --%>
<html><head><title>UserXPartnerAssignments</title></head><body>
<h1>UserXPartnerAssignments</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="partnerList,iRdUserContactHelper,iRdPartnerHelper,groupKey,pgno"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="UserXPartnerAssignments"/>
UserKey <input type="text" name="UserKey"/><br/>
<input type="hidden" name="Operation" value="Unassign"/>
<input type="hidden" name="RowCount" value="1"/>
Checkbox0 <input type="text" name="Checkbox0"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
