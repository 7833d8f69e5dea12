<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrQtyTier (ProdMgrQtyTierController). Quantity tiers of a price line.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrQtyTier</title></head><body>
<h1>ProdMgrQtyTier</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrQtyTier"/>
<table>
  <tr><td>SKU</td><td><input type="text" name="SKU" value="<%= esc(request.getParameter("SKU")) %>"/></td></tr>
  <tr><td>actionType</td><td><input type="text" name="actionType" value="<%= esc(request.getParameter("actionType")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>priceListLineKey</td><td><input type="text" name="priceListLineKey" value="<%= esc(request.getParameter("priceListLineKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
