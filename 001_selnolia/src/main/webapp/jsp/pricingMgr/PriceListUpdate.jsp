<%@ page import="java.util.*" %>
<%-- message type PriceListUpdate (controller PriceListUpdateController). Updates price lists (PriceListKey, pricePriority) and shows the list again (PriceList.List).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceListUpdate</title></head><body>
<h1>PriceListUpdate</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceListUpdate"/>
<table>
  <tr><td>SEARCH_FIELD</td><td><input type="text" name="SEARCH_FIELD" value="<%= esc(request.getParameter("SEARCH_FIELD")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE</td><td><input type="text" name="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td>sortIndex</td><td><input type="text" name="sortIndex" value="<%= esc(request.getParameter("sortIndex")) %>"/></td></tr>
  <tr><td>ascending</td><td><input type="text" name="ascending" value="<%= esc(request.getParameter("ascending")) %>"/></td></tr>
  <tr><td>ACTION_TYPE</td><td><input type="text" name="ACTION_TYPE" value="<%= esc(request.getParameter("ACTION_TYPE")) %>"/></td></tr>
  <tr><td>QSEffectiveDateMonth</td><td><input type="text" name="QSEffectiveDateMonth" value="<%= esc(request.getParameter("QSEffectiveDateMonth")) %>"/></td></tr>
  <tr><td>QSEffectiveDateDate</td><td><input type="text" name="QSEffectiveDateDate" value="<%= esc(request.getParameter("QSEffectiveDateDate")) %>"/></td></tr>
  <tr><td>QSEffectiveDateYear</td><td><input type="text" name="QSEffectiveDateYear" value="<%= esc(request.getParameter("QSEffectiveDateYear")) %>"/></td></tr>
  <tr><td>pgno</td><td><input type="text" name="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
