<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeExport (AttributeExportController). Exports attribute groups and attributes as XML.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeExport</title></head><body>
<h1>AttributeExport</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeExport"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>exportFileName</td><td><input type="text" name="exportFileName" value="<%= esc(request.getParameter("exportFileName")) %>"/></td></tr>
  <tr><td>scope</td><td><input type="text" name="scope" value="<%= esc(request.getParameter("scope")) %>"/></td></tr>
  <tr><td>targetAttrGroupID</td><td><input type="text" name="targetAttrGroupID" value="<%= esc(request.getParameter("targetAttrGroupID")) %>"/></td></tr>
  <tr><td>targetAttrID</td><td><input type="text" name="targetAttrID" value="<%= esc(request.getParameter("targetAttrID")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
