<%@ page import="java.util.*" %>
<%-- message type PriceLineEdit (controller PriceLineEditController). Price lines of price list priceListKey (PriceLinesBean) with their rules and auxiliary prices; operation get/search/sort/update/delete/clone.
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceLineEdit</title></head><body>
<h1>PriceLineEdit</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceLineEdit"/>
<table>
  <tr><td>pgno</td><td><input type="text" name="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
  <tr><td>currentPage</td><td><input type="text" name="currentPage" value="<%= esc(request.getParameter("currentPage")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>operation</td><td><input type="text" name="operation" value="<%= esc(request.getParameter("operation")) %>"/></td></tr>
  <tr><td>schemaName</td><td><input type="text" name="schemaName" value="<%= esc(request.getParameter("schemaName")) %>"/></td></tr>
  <tr><td>searchType</td><td><input type="text" name="searchType" value="<%= esc(request.getParameter("searchType")) %>"/></td></tr>
  <tr><td>searchString</td><td><input type="text" name="searchString" value="<%= esc(request.getParameter("searchString")) %>"/></td></tr>
  <tr><td>selectedCategory</td><td><input type="text" name="selectedCategory" value="<%= esc(request.getParameter("selectedCategory")) %>"/></td></tr>
  <tr><td>sortBy</td><td><input type="text" name="sortBy" value="<%= esc(request.getParameter("sortBy")) %>"/></td></tr>
  <tr><td>sortOrder</td><td><input type="text" name="sortOrder" value="<%= esc(request.getParameter("sortOrder")) %>"/></td></tr>
  <tr><td>cloneIndex</td><td><input type="text" name="cloneIndex" value="<%= esc(request.getParameter("cloneIndex")) %>"/></td></tr>
  <tr><td>cloneStartDate</td><td><input type="text" name="cloneStartDate" value="<%= esc(request.getParameter("cloneStartDate")) %>"/></td></tr>
  <tr><td>cloneEndDate</td><td><input type="text" name="cloneEndDate" value="<%= esc(request.getParameter("cloneEndDate")) %>"/></td></tr>
  <tr><td>cloneRules</td><td><input type="text" name="cloneRules" value="<%= esc(request.getParameter("cloneRules")) %>"/></td></tr>
  <tr><td>cloneAuxPrices</td><td><input type="text" name="cloneAuxPrices" value="<%= esc(request.getParameter("cloneAuxPrices")) %>"/></td></tr>
  <tr><td>cloneSupplierKey</td><td><input type="text" name="cloneSupplierKey" value="<%= esc(request.getParameter("cloneSupplierKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
