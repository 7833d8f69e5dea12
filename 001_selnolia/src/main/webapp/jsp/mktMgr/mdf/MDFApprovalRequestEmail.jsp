<%@ page contentType="text/html; charset=UTF-8" %>
<%-- mail body of the message type MDFApprovalRequestEmail (no controller), rendered by
     OutOfBandMailHelper for MDFEventHandler on approval request / claim approved, denied, cancelled
     (Emails.xml). Request attributes: MDFActivityRequest (the request or claim bean), owner,
     channelPartner, event, enterpriseName, enterprise. --%>
<html><body>
<p>The status of your market development funds request has changed.</p>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"><jsp:param name="requestOnly" value="true"/></jsp:include>
</body></html>
