<%@ page contentType="text/html; charset=UTF-8" %>
<%-- mail body of the message type MDFProgramAssignedEmail (no controller), rendered by
     OutOfBandMailHelper for MDFProgramAssignedEventHandler (Emails.xml). Request attributes:
     MDFProgramAssignment (the assignment bean), owner (user helper of the program owner),
     channelPartner (the partner), event, enterpriseName, enterprise. --%>
<html><body>
<p><%= request.getAttribute("enterpriseName") == null ? "" : request.getAttribute("enterpriseName") %> has assigned a market development funds program to your company.</p>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"><jsp:param name="requestOnly" value="true"/></jsp:include>
</body></html>
