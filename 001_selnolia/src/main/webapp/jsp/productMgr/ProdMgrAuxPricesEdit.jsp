<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrAuxPricesEdit (AuxPricesEditController). Auxiliary prices of a price line of the product manager (the pricing administration has its own AuxPricesEdit).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrAuxPricesEdit</title></head><body>
<h1>ProdMgrAuxPricesEdit</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrAuxPricesEdit"/>
<table>
  <tr><td>operation</td><td><input type="text" name="operation" value="<%= esc(request.getParameter("operation")) %>"/></td></tr>
  <tr><td>OTPPageNum</td><td><input type="text" name="OTPPageNum" value="<%= esc(request.getParameter("OTPPageNum")) %>"/></td></tr>
  <tr><td>PriceListName</td><td><input type="text" name="PriceListName" value="<%= esc(request.getParameter("PriceListName")) %>"/></td></tr>
  <tr><td>PriceListKey</td><td><input type="text" name="PriceListKey" value="<%= esc(request.getParameter("PriceListKey")) %>"/></td></tr>
  <tr><td>ProductName</td><td><input type="text" name="ProductName" value="<%= esc(request.getParameter("ProductName")) %>"/></td></tr>
  <tr><td>SKU</td><td><input type="text" name="SKU" value="<%= esc(request.getParameter("SKU")) %>"/></td></tr>
  <tr><td>pricetype</td><td><input type="text" name="pricetype" value="<%= esc(request.getParameter("pricetype")) %>"/></td></tr>
  <tr><td>Checkbox_</td><td><input type="text" name="Checkbox_" value="<%= esc(request.getParameter("Checkbox_")) %>"/></td></tr>
  <tr><td>linekey</td><td><input type="text" name="linekey" value="<%= esc(request.getParameter("linekey")) %>"/></td></tr>
  <tr><td>linePrice</td><td><input type="text" name="linePrice" value="<%= esc(request.getParameter("linePrice")) %>"/></td></tr>
  <tr><td>discount</td><td><input type="text" name="discount" value="<%= esc(request.getParameter("discount")) %>"/></td></tr>
  <tr><td>difference</td><td><input type="text" name="difference" value="<%= esc(request.getParameter("difference")) %>"/></td></tr>
  <tr><td>PriceLineKey</td><td><input type="text" name="PriceLineKey" value="<%= esc(request.getParameter("PriceLineKey")) %>"/></td></tr>
  <tr><td>SupplierKey</td><td><input type="text" name="SupplierKey" value="<%= esc(request.getParameter("SupplierKey")) %>"/></td></tr>
  <tr><td>OwnedBy</td><td><input type="text" name="OwnedBy" value="<%= esc(request.getParameter("OwnedBy")) %>"/></td></tr>
  <tr><td>PricingStatus</td><td><input type="text" name="PricingStatus" value="<%= esc(request.getParameter("PricingStatus")) %>"/></td></tr>
  <tr><td>SupplierContract</td><td><input type="text" name="SupplierContract" value="<%= esc(request.getParameter("SupplierContract")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
