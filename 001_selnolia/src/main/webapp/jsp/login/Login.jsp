<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selnolia.dcm.authentication.LoginData" %>
<%-- login page of Login and StorefrontLogin (LoginController and its subclass). The
     form posts validate, login and passwd; the LoginData-* parameters carry the page the user
     asked for (attribute loginData). Attribute loginMessage: why the last login was refused. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<% LoginData loginData = (LoginData) request.getAttribute("loginData");
   String cmd = request.getParameter("cmd") == null ? "Login" : request.getParameter("cmd"); %>
<html><head><title>Login</title></head><body>
<h1>Login</h1>
<% if (request.getAttribute("loginMessage") != null) { %><p id="loginMessage"><%= esc((String) request.getAttribute("loginMessage")) %></p><% }
   else if (request.getParameter("validate") != null) { %><p id="loginMessage">Invalid user name or password.</p><% } %>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(cmd) %>"/>
<input type="hidden" name="validate" value="true"/>
<% if (loginData != null) {
     for (Enumeration names = loginData.getParameterNames(); names.hasMoreElements();) {
       String name = (String) names.nextElement();
       String[] values = loginData.getParameterValues(name);
       for (int i = 0; values != null && i < values.length; i++) { %>
<input type="hidden" name="<%= esc(LoginData.PREFIX + name) %>" value="<%= esc(values[i]) %>"/>
<%     }
     }
   } %>
<table>
  <tr><td>User name</td><td><input type="text" name="login" value="<%= esc(request.getParameter("login")) %>"/></td></tr>
  <tr><td>Password</td><td><input type="password" name="passwd"/></td></tr>
</table>
<input type="submit" value="Login"/>
</form>
<p><a href="?cmd=ForgotPassword&amp;Operation=Process_Step1">Forgot password</a></p>
</body></html>
