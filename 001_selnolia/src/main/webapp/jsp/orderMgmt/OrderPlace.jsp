<%@ page import="java.util.*" %>
<%-- page of the message type(s) OrderPlaceForQuote, OrderPlace. Places an order from quote ShoppingCartKey (split per supplier).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>OrderPlaceForQuote</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "OrderPlaceForQuote" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "OrderPlaceForQuote" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>ShoppingCartKey</td><td><input type="text" name="ShoppingCartKey" value="<%= esc(request.getParameter("ShoppingCartKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
