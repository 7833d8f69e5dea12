<%@ page import="java.util.*" %>
<%-- page of the message type(s) EMailSettlementFailed. Body of the mail to the storefront administrator when a payment cannot be settled (attributes order, link, result); rendered by OutOfBandMailHelper.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>EMailSettlementFailed</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "EMailSettlementFailed" : request.getParameter("cmd")) %></h1>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
