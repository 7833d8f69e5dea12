<%@ page import="java.util.*" %>
<%-- page of the message type(s) OrderLineHistoryListDisplay. History of order line LineKey.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>OrderLineHistoryListDisplay</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "OrderLineHistoryListDisplay" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "OrderLineHistoryListDisplay" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>ShoppingCartKey</td><td><input type="text" name="ShoppingCartKey" value="<%= esc(request.getParameter("ShoppingCartKey")) %>"/></td></tr>
  <tr><td>LineKey</td><td><input type="text" name="LineKey" value="<%= esc(request.getParameter("LineKey")) %>"/></td></tr>
  <tr><td>useCachedList</td><td><input type="text" name="useCachedList" value="<%= esc(request.getParameter("useCachedList")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
