<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of ForgotPasswordStep2: the new password again, after a refused one (attribute
     DisplayMessage) or an expired one at login (attributes DisplayMessage, UserLogin). --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<% Object login = request.getAttribute("UserLogin") != null ? request.getAttribute("UserLogin") : request.getParameter("UserLogin"); %>
<html><head><title>Change password</title></head><body>
<h1>Change password</h1>
<p id="DisplayMessage"><%= esc(request.getAttribute("DisplayMessage")) %></p>
<form method="post">
<input type="hidden" name="cmd" value="ForgotPassword"/>
<input type="hidden" name="Operation" value="Process_Step2"/>
<input type="hidden" name="UserLogin" value="<%= esc(login) %>"/>
<table>
  <tr><td>Secret answer</td><td><input type="text" name="secretAnswer"/></td></tr>
  <tr><td>New password</td><td><input type="password" name="Password1"/></td></tr>
</table>
<input type="submit" value="Change password"/>
</form>
</body></html>
