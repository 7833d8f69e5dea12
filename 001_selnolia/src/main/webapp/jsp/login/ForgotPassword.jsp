<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of ForgotPassword (ForgotPasswordController). Step 1 (Operation=Process_Step1,
     login) shows the user's secret question (attributes SecretQuestion, UserLogin); the answer and
     the new password go to step 2 (Operation=Process_Step2, UserLogin, secretAnswer, Password1).
     Step 2 ends here with attribute DisplayConfirmation. --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Forgot password</title></head><body>
<h1>Forgot password</h1>
<% if (request.getAttribute("DisplayConfirmation") != null) { %>
<p id="DisplayConfirmation"><%= esc(request.getAttribute("DisplayConfirmation")) %></p>
<p><a href="?cmd=Login">Login</a></p>
<% } else if (request.getAttribute("SecretQuestion") != null) { %>
<form method="post">
<input type="hidden" name="cmd" value="ForgotPassword"/>
<input type="hidden" name="Operation" value="Process_Step2"/>
<input type="hidden" name="UserLogin" value="<%= esc(request.getAttribute("UserLogin")) %>"/>
<p id="SecretQuestion"><%= esc(request.getAttribute("SecretQuestion")) %></p>
<table>
  <tr><td>Answer</td><td><input type="text" name="secretAnswer"/></td></tr>
  <tr><td>New password</td><td><input type="password" name="Password1"/></td></tr>
</table>
<input type="submit" value="Change password"/>
</form>
<% } else { %>
<form method="post">
<input type="hidden" name="cmd" value="ForgotPassword"/>
<input type="hidden" name="Operation" value="Process_Step1"/>
User name <input type="text" name="login"/>
<input type="submit" value="Continue"/>
</form>
<% } %>
</body></html>
