<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of TokenIFLogin (TokenIFLoginController) when no user is given: the user id and
     the token the token authority confirms (preferences com.selnolia.reference.apps.tokenIF.*);
     LoginData-messageType names the page to go to. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Token login</title></head><body>
<h1>Token login</h1>
<form method="post">
<input type="hidden" name="cmd" value="TokenIFLogin"/>
<input type="hidden" name="LoginData-messageType" value="<%= esc(request.getParameter("LoginData-messageType")) %>"/>
<table>
  <tr><td>User id</td><td><input type="text" name="userId"/></td></tr>
  <tr><td>Token</td><td><input type="password" name="token"/></td></tr>
</table>
<input type="submit" value="Login"/>
</form>
</body></html>
