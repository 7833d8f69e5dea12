<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeOrgAssignmentList (AttributeOrgAssignmentListController). Partners with a value of an attribute (assignmentValue_&lt;partnerKey>, deletePartnerID).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeOrgAssignmentList</title></head><body>
<h1>AttributeOrgAssignmentList</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeOrgAssignmentList"/>
<table>
  <tr><td>assignmentValue_</td><td><input type="text" name="assignmentValue_" value="<%= esc(request.getParameter("assignmentValue_")) %>"/></td></tr>
  <tr><td>deletePartnerID</td><td><input type="text" name="deletePartnerID" value="<%= esc(request.getParameter("deletePartnerID")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
