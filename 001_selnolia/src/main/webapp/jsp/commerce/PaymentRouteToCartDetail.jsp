<%@ page import="java.util.*" %>
<%-- page of the message type(s) PaymentRouteToCartDetail. Back from a payment page to the cart/order detail.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PaymentRouteToCartDetail</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "PaymentRouteToCartDetail" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "PaymentRouteToCartDetail" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>OrderNumber</td><td><input type="text" name="OrderNumber" value="<%= esc(request.getParameter("OrderNumber")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
