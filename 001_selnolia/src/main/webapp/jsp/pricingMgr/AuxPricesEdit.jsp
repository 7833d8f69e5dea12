<%@ page import="java.util.*" %>
<%-- message type AuxPricesEdit (controller AuxPricesEditController). Auxiliary (price type) prices of a price line (AuxPricelines, OneTimePrice); operation get/update/delete.
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AuxPricesEdit</title></head><body>
<h1>AuxPricesEdit</h1>
<form method="post">
<input type="hidden" name="cmd" value="AuxPricesEdit"/>
<table>
  <tr><td>operation</td><td><input type="text" name="operation" value="<%= esc(request.getParameter("operation")) %>"/></td></tr>
  <tr><td>OTPPageNum</td><td><input type="text" name="OTPPageNum" value="<%= esc(request.getParameter("OTPPageNum")) %>"/></td></tr>
  <tr><td>PriceListName</td><td><input type="text" name="PriceListName" value="<%= esc(request.getParameter("PriceListName")) %>"/></td></tr>
  <tr><td>PriceListKey</td><td><input type="text" name="PriceListKey" value="<%= esc(request.getParameter("PriceListKey")) %>"/></td></tr>
  <tr><td>ProductName</td><td><input type="text" name="ProductName" value="<%= esc(request.getParameter("ProductName")) %>"/></td></tr>
  <tr><td>SKU</td><td><input type="text" name="SKU" value="<%= esc(request.getParameter("SKU")) %>"/></td></tr>
  <tr><td>PriceLineKey</td><td><input type="text" name="PriceLineKey" value="<%= esc(request.getParameter("PriceLineKey")) %>"/></td></tr>
  <tr><td>SupplierKey</td><td><input type="text" name="SupplierKey" value="<%= esc(request.getParameter("SupplierKey")) %>"/></td></tr>
  <tr><td>OwnedBy</td><td><input type="text" name="OwnedBy" value="<%= esc(request.getParameter("OwnedBy")) %>"/></td></tr>
  <tr><td>PricingStatus</td><td><input type="text" name="PricingStatus" value="<%= esc(request.getParameter("PricingStatus")) %>"/></td></tr>
  <tr><td>SupplierContract</td><td><input type="text" name="SupplierContract" value="<%= esc(request.getParameter("SupplierContract")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
