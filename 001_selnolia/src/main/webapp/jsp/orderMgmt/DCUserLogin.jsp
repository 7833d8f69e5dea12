<%@ page import="java.util.*" %>
<%-- page of the message type(s) DCUserLogin. Login that then shows an order (demand-chain users).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>DCUserLogin</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "DCUserLogin" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "DCUserLogin" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>passwd</td><td><input type="text" name="passwd" value="<%= esc(request.getParameter("passwd")) %>"/></td></tr>
  <tr><td>anonymousflow</td><td><input type="text" name="anonymousflow" value="<%= esc(request.getParameter("anonymousflow")) %>"/></td></tr>
  <tr><td>login</td><td><input type="text" name="login" value="<%= esc(request.getParameter("login")) %>"/></td></tr>
  <tr><td>validate</td><td><input type="text" name="validate" value="<%= esc(request.getParameter("validate")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
