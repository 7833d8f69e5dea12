<%@ page import="java.util.*" %>
<%-- message type PricelistAssignmentTesting (controller PricelistAssignmentTestingController). Tests the assignment rules of the price lists against attached property values (todoAction attach/remove/testLists; testTrace, priceLists).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PricelistAssignmentTesting</title></head><body>
<h1>PricelistAssignmentTesting</h1>
<form method="post">
<input type="hidden" name="cmd" value="PricelistAssignmentTesting"/>
<table>
  <tr><td>sortBy</td><td><input type="text" name="sortBy" value="<%= esc(request.getParameter("sortBy")) %>"/></td></tr>
  <tr><td>fromPage</td><td><input type="text" name="fromPage" value="<%= esc(request.getParameter("fromPage")) %>"/></td></tr>
  <tr><td>todoAction</td><td><input type="text" name="todoAction" value="<%= esc(request.getParameter("todoAction")) %>"/></td></tr>
  <tr><td>propName</td><td><input type="text" name="propName" value="<%= esc(request.getParameter("propName")) %>"/></td></tr>
  <tr><td>propVal</td><td><input type="text" name="propVal" value="<%= esc(request.getParameter("propVal")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
