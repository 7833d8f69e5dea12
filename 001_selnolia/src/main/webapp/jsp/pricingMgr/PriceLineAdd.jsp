<%@ page import="java.util.*" %>
<%-- message type PriceLineAdd (controller PriceLineAddController). Products searched (searchType byID/byCategory, searchString) to add as price lines to price list priceListKey; operation get/search/sort/insert.
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceLineAdd</title></head><body>
<h1>PriceLineAdd</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceLineAdd"/>
<table>
  <tr><td>operation</td><td><input type="text" name="operation" value="<%= esc(request.getParameter("operation")) %>"/></td></tr>
  <tr><td>pgno</td><td><input type="text" name="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
  <tr><td>currentPage</td><td><input type="text" name="currentPage" value="<%= esc(request.getParameter("currentPage")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>schemaName</td><td><input type="text" name="schemaName" value="<%= esc(request.getParameter("schemaName")) %>"/></td></tr>
  <tr><td>searchType</td><td><input type="text" name="searchType" value="<%= esc(request.getParameter("searchType")) %>"/></td></tr>
  <tr><td>searchString</td><td><input type="text" name="searchString" value="<%= esc(request.getParameter("searchString")) %>"/></td></tr>
  <tr><td>selectedCategory</td><td><input type="text" name="selectedCategory" value="<%= esc(request.getParameter("selectedCategory")) %>"/></td></tr>
  <tr><td>sortBy</td><td><input type="text" name="sortBy" value="<%= esc(request.getParameter("sortBy")) %>"/></td></tr>
  <tr><td>sortOrder</td><td><input type="text" name="sortOrder" value="<%= esc(request.getParameter("sortOrder")) %>"/></td></tr>
  <tr><td>viewType</td><td><input type="text" name="viewType" value="<%= esc(request.getParameter("viewType")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
