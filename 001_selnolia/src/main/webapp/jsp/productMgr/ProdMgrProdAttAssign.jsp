<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrProdAttAssign (ProdMgrProdAttAssignController). Attribute values of a product (productID; todoAction attach: UnattachedAttributesList + propertyValue; remove: propertyValue = name; save: propertyValue = "name=value;name2=value2" URL-encoded).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrProdAttAssign</title></head><body>
<h1>ProdMgrProdAttAssign</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrProdAttAssign"/>
<table>
  <tr><td>productID</td><td><input type="text" name="productID" value="<%= esc(request.getParameter("productID")) %>"/></td></tr>
  <tr><td>PMSelectedPC</td><td><input type="text" name="PMSelectedPC" value="<%= esc(request.getParameter("PMSelectedPC")) %>"/></td></tr>
  <tr><td>sortBy</td><td><input type="text" name="sortBy" value="<%= esc(request.getParameter("sortBy")) %>"/></td></tr>
  <tr><td>todoAction</td><td><input type="text" name="todoAction" value="<%= esc(request.getParameter("todoAction")) %>"/></td></tr>
  <tr><td>entityId</td><td><input type="text" name="entityId" value="<%= esc(request.getParameter("entityId")) %>"/></td></tr>
  <tr><td>prevProdID</td><td><input type="text" name="prevProdID" value="<%= esc(request.getParameter("prevProdID")) %>"/></td></tr>
  <tr><td>UnattachedAttributesList</td><td><input type="text" name="UnattachedAttributesList" value="<%= esc(request.getParameter("UnattachedAttributesList")) %>"/></td></tr>
  <tr><td>propertyValue</td><td><input type="text" name="propertyValue" value="<%= esc(request.getParameter("propertyValue")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
