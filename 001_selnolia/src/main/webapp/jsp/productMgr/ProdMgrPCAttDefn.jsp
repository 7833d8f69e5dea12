<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrPCAttDefn (ProdMgrPCAttDefnController). Attributes a category defines (PMSelectedPC; todoAction add/remove with propertyString = property keys; DefineOrAttach/DefineAttach makes a property: newPropertyName, newPropertyType number|string|list|date, newListPropertyValue, newTextPropertyValue, newDatePropertyValue, nplfcb = localizable).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrPCAttDefn</title></head><body>
<h1>ProdMgrPCAttDefn</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrPCAttDefn"/>
<table>
  <tr><td>PMSelectedPC</td><td><input type="text" name="PMSelectedPC" value="<%= esc(request.getParameter("PMSelectedPC")) %>"/></td></tr>
  <tr><td>entityId</td><td><input type="text" name="entityId" value="<%= esc(request.getParameter("entityId")) %>"/></td></tr>
  <tr><td>todoAction</td><td><input type="text" name="todoAction" value="<%= esc(request.getParameter("todoAction")) %>"/></td></tr>
  <tr><td>DefineOrAttach</td><td><input type="text" name="DefineOrAttach" value="<%= esc(request.getParameter("DefineOrAttach")) %>"/></td></tr>
  <tr><td>propertyString</td><td><input type="text" name="propertyString" value="<%= esc(request.getParameter("propertyString")) %>"/></td></tr>
  <tr><td>newPropertyName</td><td><input type="text" name="newPropertyName" value="<%= esc(request.getParameter("newPropertyName")) %>"/></td></tr>
  <tr><td>newListPropertyValue</td><td><input type="text" name="newListPropertyValue" value="<%= esc(request.getParameter("newListPropertyValue")) %>"/></td></tr>
  <tr><td>newTextPropertyValue</td><td><input type="text" name="newTextPropertyValue" value="<%= esc(request.getParameter("newTextPropertyValue")) %>"/></td></tr>
  <tr><td>newDatePropertyValue</td><td><input type="text" name="newDatePropertyValue" value="<%= esc(request.getParameter("newDatePropertyValue")) %>"/></td></tr>
  <tr><td>newPropertyType</td><td><input type="text" name="newPropertyType" value="<%= esc(request.getParameter("newPropertyType")) %>"/></td></tr>
  <tr><td>nplfcb</td><td><input type="text" name="nplfcb" value="<%= esc(request.getParameter("nplfcb")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
