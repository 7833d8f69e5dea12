<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrRule (ProdMgrRuleController). Rule sets assigned to a product.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrRule</title></head><body>
<h1>ProdMgrRule</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrRule"/>
<table>
  <tr><td>counter</td><td><input type="text" name="counter" value="<%= esc(request.getParameter("counter")) %>"/></td></tr>
  <tr><td>discount_</td><td><input type="text" name="discount_" value="<%= esc(request.getParameter("discount_")) %>"/></td></tr>
  <tr><td>lumpsum_</td><td><input type="text" name="lumpsum_" value="<%= esc(request.getParameter("lumpsum_")) %>"/></td></tr>
  <tr><td>SKU</td><td><input type="text" name="SKU" value="<%= esc(request.getParameter("SKU")) %>"/></td></tr>
  <tr><td>Type</td><td><input type="text" name="Type" value="<%= esc(request.getParameter("Type")) %>"/></td></tr>
  <tr><td>actionType</td><td><input type="text" name="actionType" value="<%= esc(request.getParameter("actionType")) %>"/></td></tr>
  <tr><td>Retrieve</td><td><input type="text" name="Retrieve" value="<%= esc(request.getParameter("Retrieve")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>priceListLineKey</td><td><input type="text" name="priceListLineKey" value="<%= esc(request.getParameter("priceListLineKey")) %>"/></td></tr>
  <tr><td>RuleKey1</td><td><input type="text" name="RuleKey1" value="<%= esc(request.getParameter("RuleKey1")) %>"/></td></tr>
  <tr><td>RuleKey2</td><td><input type="text" name="RuleKey2" value="<%= esc(request.getParameter("RuleKey2")) %>"/></td></tr>
  <tr><td>Rule</td><td><input type="text" name="Rule" value="<%= esc(request.getParameter("Rule")) %>"/></td></tr>
  <tr><td>item</td><td><input type="text" name="item" value="<%= esc(request.getParameter("item")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
