<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of forgotPasswordMsg: why the password cannot be reset (attribute DisplayMsg). --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Forgot password</title></head><body>
<p id="DisplayMsg"><%= esc(request.getAttribute("DisplayMsg")) %></p>
<p><a href="?cmd=Login">Login</a></p>
</body></html>
