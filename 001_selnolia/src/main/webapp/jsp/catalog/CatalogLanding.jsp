<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type CatalogLanding (CatalogLandingController). Catalog landing page of a category. Display style target of catDisplayStyle.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogLanding</title></head><body>
<h1>CatalogLanding</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogLanding"/>
<table>
  <tr><td>catKey</td><td><input type="text" name="catKey" value="<%= esc(request.getParameter("catKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
