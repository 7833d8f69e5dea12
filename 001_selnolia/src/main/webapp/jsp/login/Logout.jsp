<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of Logout (LogoutController redirects to the default page; this is shown only
     when it renders). --%>
<html><head><title>Logout</title></head><body>
<p id="loggedOut">You are logged out.</p>
<p><a href="?cmd=Login">Login</a></p>
</body></html>
