<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type CatalogNavigate2 (CatalogNavigate2Controller). Browse a category: its sub-categories and products page by page (catKey, filterDispName, OP, sort, pgno). Display style target of catDisplayStyle.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogNavigate2</title></head><body>
<h1>CatalogNavigate2</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogNavigate2"/>
<table>
  <tr><td>catKey</td><td><input type="text" name="catKey" value="<%= esc(request.getParameter("catKey")) %>"/></td></tr>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
