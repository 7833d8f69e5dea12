<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrMaintainPrices (ProdMgrMaintainPricesController). Price lines of a product (operation get/search/sort/update/delete; pgno pages).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrMaintainPrices</title></head><body>
<h1>ProdMgrMaintainPrices</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrMaintainPrices"/>
<table>
  <tr><td>operation</td><td><input type="text" name="operation" value="<%= esc(request.getParameter("operation")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD</td><td><input type="text" name="SEARCH_FIELD" value="<%= esc(request.getParameter("SEARCH_FIELD")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE</td><td><input type="text" name="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td>sortBy</td><td><input type="text" name="sortBy" value="<%= esc(request.getParameter("sortBy")) %>"/></td></tr>
  <tr><td>sortOrder</td><td><input type="text" name="sortOrder" value="<%= esc(request.getParameter("sortOrder")) %>"/></td></tr>
  <tr><td>ADV_SEARCH</td><td><input type="text" name="ADV_SEARCH" value="<%= esc(request.getParameter("ADV_SEARCH")) %>"/></td></tr>
  <tr><td>lineKey</td><td><input type="text" name="lineKey" value="<%= esc(request.getParameter("lineKey")) %>"/></td></tr>
  <tr><td>lineStartDate</td><td><input type="text" name="lineStartDate" value="<%= esc(request.getParameter("lineStartDate")) %>"/></td></tr>
  <tr><td>lineEndDate</td><td><input type="text" name="lineEndDate" value="<%= esc(request.getParameter("lineEndDate")) %>"/></td></tr>
  <tr><td>lineSupplierKey</td><td><input type="text" name="lineSupplierKey" value="<%= esc(request.getParameter("lineSupplierKey")) %>"/></td></tr>
  <tr><td>linePrice</td><td><input type="text" name="linePrice" value="<%= esc(request.getParameter("linePrice")) %>"/></td></tr>
  <tr><td>discount</td><td><input type="text" name="discount" value="<%= esc(request.getParameter("discount")) %>"/></td></tr>
  <tr><td>difference</td><td><input type="text" name="difference" value="<%= esc(request.getParameter("difference")) %>"/></td></tr>
  <tr><td>pricePriority</td><td><input type="text" name="pricePriority" value="<%= esc(request.getParameter("pricePriority")) %>"/></td></tr>
  <tr><td>CheckBox_</td><td><input type="text" name="CheckBox_" value="<%= esc(request.getParameter("CheckBox_")) %>"/></td></tr>
  <tr><td>priceLineKey</td><td><input type="text" name="priceLineKey" value="<%= esc(request.getParameter("priceLineKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
