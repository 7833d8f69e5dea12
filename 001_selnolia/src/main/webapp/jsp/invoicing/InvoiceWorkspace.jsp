<%@ page import="java.util.*, com.selnolia.apps.invoicing.bizAPI.InvoiceFactory, com.selnolia.api.apps.invoicing.ResultListParams, com.selnolia.dcm.authentication.User" %>
<%-- message type InvoiceWorkspaceDisplay (the workspace's InvoiceTab; no controller of
     its own in the repository: ForwardController renders this page). Lists the invoices of the
     signed-in user's partner (InvoiceFactory.getInvoicesOwnedByPartner, sorted by sortByField, default
     DueDate) with a link to download each (ExportCart, InquiryListType 30 -> EmailDownloadInvoice). --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Invoices</title></head><body>
<h1>Invoices</h1>
<%
  InvoiceFactory factory = (InvoiceFactory) InvoiceFactory.getInvoiceFactory();
  ResultListParams rlp = new ResultListParams();
  rlp.sortByField = request.getParameter("sortByField");
  rlp.bAscending = "true".equals(request.getParameter("ascending"));
  Object list = factory.getInvoicesOwnedByPartner(User.getCurrentUser().getPartnerKey(), rlp);
  request.setAttribute("invoiceList", list);
%>
<form method="post"><input type="hidden" name="cmd" value="InvoiceWorkspaceDisplay"/>
sortByField <input type="text" name="sortByField" value="<%= esc(request.getParameter("sortByField")) %>"/>
ascending <input type="text" name="ascending" value="<%= esc(request.getParameter("ascending")) %>"/>
<input type="submit" value="Sort"/></form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
