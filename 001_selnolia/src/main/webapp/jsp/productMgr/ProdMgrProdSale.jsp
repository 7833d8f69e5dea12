<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrProdSale (ProdMgrProdSaleController). Sales data of a product; forwards to productMgr/dispatch?cmd=ProdMgrPCGen.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrProdSale</title></head><body>
<h1>ProdMgrProdSale</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrProdSale"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>pcID</td><td><input type="text" name="pcID" value="<%= esc(request.getParameter("pcID")) %>"/></td></tr>
  <tr><td>parentAP</td><td><input type="text" name="parentAP" value="<%= esc(request.getParameter("parentAP")) %>"/></td></tr>
  <tr><td>unitOfMeasure</td><td><input type="text" name="unitOfMeasure" value="<%= esc(request.getParameter("unitOfMeasure")) %>"/></td></tr>
  <tr><td>SeparatelySellable</td><td><input type="text" name="SeparatelySellable" value="<%= esc(request.getParameter("SeparatelySellable")) %>"/></td></tr>
  <tr><td>PickupableFlag</td><td><input type="text" name="PickupableFlag" value="<%= esc(request.getParameter("PickupableFlag")) %>"/></td></tr>
  <tr><td>ShippingDiscountFlag</td><td><input type="text" name="ShippingDiscountFlag" value="<%= esc(request.getParameter("ShippingDiscountFlag")) %>"/></td></tr>
  <tr><td>ShippableFlag</td><td><input type="text" name="ShippableFlag" value="<%= esc(request.getParameter("ShippableFlag")) %>"/></td></tr>
  <tr><td>qtyPerUnit</td><td><input type="text" name="qtyPerUnit" value="<%= esc(request.getParameter("qtyPerUnit")) %>"/></td></tr>
  <tr><td>leadTime</td><td><input type="text" name="leadTime" value="<%= esc(request.getParameter("leadTime")) %>"/></td></tr>
  <tr><td>minOrderQty</td><td><input type="text" name="minOrderQty" value="<%= esc(request.getParameter("minOrderQty")) %>"/></td></tr>
  <tr><td>image</td><td><input type="text" name="image" value="<%= esc(request.getParameter("image")) %>"/></td></tr>
  <tr><td>dataSheet</td><td><input type="text" name="dataSheet" value="<%= esc(request.getParameter("dataSheet")) %>"/></td></tr>
  <tr><td>largeImage</td><td><input type="text" name="largeImage" value="<%= esc(request.getParameter("largeImage")) %>"/></td></tr>
  <tr><td>keyProductData</td><td><input type="text" name="keyProductData" value="<%= esc(request.getParameter("keyProductData")) %>"/></td></tr>
  <tr><td>supplierKey</td><td><input type="text" name="supplierKey" value="<%= esc(request.getParameter("supplierKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
