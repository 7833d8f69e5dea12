<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeList (AttributeListController). Attributes of a group (sorttype pname|pnamerev|ptype|ptyperev).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeList</title></head><body>
<h1>AttributeList</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeList"/>
<table>
  <tr><td>sorttype</td><td><input type="text" name="sorttype" value="<%= esc(request.getParameter("sorttype")) %>"/></td></tr>
  <tr><td>editSequence</td><td><input type="text" name="editSequence" value="<%= esc(request.getParameter("editSequence")) %>"/></td></tr>
  <tr><td>type</td><td><input type="text" name="type" value="<%= esc(request.getParameter("type")) %>"/></td></tr>
  <tr><td>descr</td><td><input type="text" name="descr" value="<%= esc(request.getParameter("descr")) %>"/></td></tr>
  <tr><td>attributeName</td><td><input type="text" name="attributeName" value="<%= esc(request.getParameter("attributeName")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
