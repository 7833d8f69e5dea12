<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Log message</title></head>
<body>
<p id="logged">Message logged.</p>
</body>
</html>
