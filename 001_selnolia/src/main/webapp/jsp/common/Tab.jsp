<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of Tab (TabController): the field values of a tab (parameters TabGroup, TabName
     and the fields) are kept in the session; the page echoes them. --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Tab</title></head><body>
<h1>Tab <%= esc(request.getParameter("TabName")) %></h1>
<table>
<% for (java.util.Enumeration en = request.getParameterNames(); en.hasMoreElements();) { String n = (String) en.nextElement(); %>
  <tr><td><%= esc(n) %></td><td><%= esc(request.getParameter(n)) %></td></tr>
<% } %>
</table>
</body></html>
