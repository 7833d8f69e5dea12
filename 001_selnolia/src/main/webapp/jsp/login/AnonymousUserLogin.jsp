<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of AnonymousUserLogin and StorefrontAnonUserLogin, shown when the storefront has
     no anonymous user to log in as (after a successful anonymous login the user is redirected). --%>
<html><head><title>Anonymous login</title></head><body>
<h1>Anonymous login</h1>
<p id="loginMessage">This storefront cannot be visited without logging in.</p>
<p><a href="?cmd=Login">Login</a></p>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
