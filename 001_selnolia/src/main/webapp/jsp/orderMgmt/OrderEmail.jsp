<%@ page import="java.util.*" %>
<%-- page of the message type OrderEmail. Body of the mails of the order and service
     contract events (Emails.xml; OrderEmailEventHandler, ServiceContractEmailEventHandler): the
     order or contract (listOfCarts), the selling partner, the event; rendered by
     OutOfBandMailHelper. The plainest page: what the handler put on the request
     (/jsp/common/requestDump.jsp). --%>
<html><head><title>OrderEmail</title></head><body>
<h1>OrderEmail</h1>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
