<%@ page contentType="text/html; charset=UTF-8" %>
<%-- mail body of the message type TaskCloseEventEmail (no controller), rendered by
     OutOfBandMailHelper when Task.emailCreator closes a task whose EmailFlag is set. Request
     attribute: taskBean. --%>
<html><body>
<p>A task you created has been closed.</p>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"><jsp:param name="requestOnly" value="true"/></jsp:include>
</body></html>
