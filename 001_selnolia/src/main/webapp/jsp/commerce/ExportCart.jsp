<%@ page import="java.util.*" %>
<%-- page of the message type(s) ExportCart. InquiryListType, Operation EmailList|DownloadList|Email*|Download*, ShoppingCartKey or RowCount+Checkbox&lt;i>, EmailDownloadMessageType (the page rendered/mailed: EmailDownloadCart), From/To/CC/Notes for mails (OutOfBandMailHelper, SMTP of C3_Commerce_Manager.SMTP.SMTPHost).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ExportCart</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "ExportCart" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "ExportCart" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>InquiryListType</td><td><input type="text" name="InquiryListType" value="<%= esc(request.getParameter("InquiryListType")) %>"/></td></tr>
  <tr><td>Operation</td><td><input type="text" name="Operation" value="<%= esc(request.getParameter("Operation")) %>"/></td></tr>
  <tr><td>ShoppingCartKey</td><td><input type="text" name="ShoppingCartKey" value="<%= esc(request.getParameter("ShoppingCartKey")) %>"/></td></tr>
  <tr><td>Notes</td><td><input type="text" name="Notes" value="<%= esc(request.getParameter("Notes")) %>"/></td></tr>
  <tr><td>RowCount</td><td><input type="text" name="RowCount" value="<%= esc(request.getParameter("RowCount")) %>"/></td></tr>
  <tr><td>EmailDownloadMessageType</td><td><input type="text" name="EmailDownloadMessageType" value="<%= esc(request.getParameter("EmailDownloadMessageType")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<%-- InquiryListType 30: ExportCartController runs EmailDownloadInvoice, whose ForwardController renders
     the page of the message type served (this one): the invoices come from its page. --%>
<% if ("30".equals(request.getParameter("InquiryListType"))) { %><jsp:include page="/jsp/invoicing/EmailDownloadInvoice.jsp"/><% } %>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
