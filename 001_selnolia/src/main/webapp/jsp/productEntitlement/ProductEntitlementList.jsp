<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProductEntitlementList (ProductEntitlementListController). Product entitlements page by page (pgno).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProductEntitlementList</title></head><body>
<h1>ProductEntitlementList</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProductEntitlementList"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>SortBy</td><td><input type="text" name="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td>Ascending</td><td><input type="text" name="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD</td><td><input type="text" name="SEARCH_FIELD" value="<%= esc(request.getParameter("SEARCH_FIELD")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE</td><td><input type="text" name="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
