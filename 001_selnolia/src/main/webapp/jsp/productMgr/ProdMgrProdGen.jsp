<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrProdGen (ProdMgrProdGenController). Product general data (productID, PMSelectedPC); forwards to productMgr/dispatch?cmd=ProdMgrProdDelete&amp;subCmd=ProdMgrPCGen after a delete.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrProdGen</title></head><body>
<h1>ProdMgrProdGen</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrProdGen"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>pcID</td><td><input type="text" name="pcID" value="<%= esc(request.getParameter("pcID")) %>"/></td></tr>
  <tr><td>productName</td><td><input type="text" name="productName" value="<%= esc(request.getParameter("productName")) %>"/></td></tr>
  <tr><td>description</td><td><input type="text" name="description" value="<%= esc(request.getParameter("description")) %>"/></td></tr>
  <tr><td>componentType</td><td><input type="text" name="componentType" value="<%= esc(request.getParameter("componentType")) %>"/></td></tr>
  <tr><td>componentSubType</td><td><input type="text" name="componentSubType" value="<%= esc(request.getParameter("componentSubType")) %>"/></td></tr>
  <tr><td>parentAP</td><td><input type="text" name="parentAP" value="<%= esc(request.getParameter("parentAP")) %>"/></td></tr>
  <tr><td>productStatus</td><td><input type="text" name="productStatus" value="<%= esc(request.getParameter("productStatus")) %>"/></td></tr>
  <tr><td>SellingModelName</td><td><input type="text" name="SellingModelName" value="<%= esc(request.getParameter("SellingModelName")) %>"/></td></tr>
  <tr><td>ServiceItem</td><td><input type="text" name="ServiceItem" value="<%= esc(request.getParameter("ServiceItem")) %>"/></td></tr>
  <tr><td>ServiceModelName</td><td><input type="text" name="ServiceModelName" value="<%= esc(request.getParameter("ServiceModelName")) %>"/></td></tr>
  <tr><td>IncludeInModelFlag</td><td><input type="text" name="IncludeInModelFlag" value="<%= esc(request.getParameter("IncludeInModelFlag")) %>"/></td></tr>
  <tr><td>SequenceNumber</td><td><input type="text" name="SequenceNumber" value="<%= esc(request.getParameter("SequenceNumber")) %>"/></td></tr>
  <tr><td>mfgID</td><td><input type="text" name="mfgID" value="<%= esc(request.getParameter("mfgID")) %>"/></td></tr>
  <tr><td>mfgSKU</td><td><input type="text" name="mfgSKU" value="<%= esc(request.getParameter("mfgSKU")) %>"/></td></tr>
  <tr><td>forwardTo</td><td><input type="text" name="forwardTo" value="<%= esc(request.getParameter("forwardTo")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
