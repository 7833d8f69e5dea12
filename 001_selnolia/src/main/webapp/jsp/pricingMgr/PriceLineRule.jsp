<%@ page import="java.util.*" %>
<%-- message type PriceLineRule (controller PriceLineRuleController). Conditional (rule) prices of a price line (PricingRules, conditionalPriceList).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceLineRule</title></head><body>
<h1>PriceLineRule</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceLineRule"/>
<table>
  <tr><td>counter</td><td><input type="text" name="counter" value="<%= esc(request.getParameter("counter")) %>"/></td></tr>
  <tr><td>SKU</td><td><input type="text" name="SKU" value="<%= esc(request.getParameter("SKU")) %>"/></td></tr>
  <tr><td>StartDate</td><td><input type="text" name="StartDate" value="<%= esc(request.getParameter("StartDate")) %>"/></td></tr>
  <tr><td>EndDate</td><td><input type="text" name="EndDate" value="<%= esc(request.getParameter("EndDate")) %>"/></td></tr>
  <tr><td>SupplierID</td><td><input type="text" name="SupplierID" value="<%= esc(request.getParameter("SupplierID")) %>"/></td></tr>
  <tr><td>pricePriority</td><td><input type="text" name="pricePriority" value="<%= esc(request.getParameter("pricePriority")) %>"/></td></tr>
  <tr><td>Type</td><td><input type="text" name="Type" value="<%= esc(request.getParameter("Type")) %>"/></td></tr>
  <tr><td>actionType</td><td><input type="text" name="actionType" value="<%= esc(request.getParameter("actionType")) %>"/></td></tr>
  <tr><td>Retrieve</td><td><input type="text" name="Retrieve" value="<%= esc(request.getParameter("Retrieve")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>RuleKey1</td><td><input type="text" name="RuleKey1" value="<%= esc(request.getParameter("RuleKey1")) %>"/></td></tr>
  <tr><td>RuleKey2</td><td><input type="text" name="RuleKey2" value="<%= esc(request.getParameter("RuleKey2")) %>"/></td></tr>
  <tr><td>Rule</td><td><input type="text" name="Rule" value="<%= esc(request.getParameter("Rule")) %>"/></td></tr>
  <tr><td>item</td><td><input type="text" name="item" value="<%= esc(request.getParameter("item")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
