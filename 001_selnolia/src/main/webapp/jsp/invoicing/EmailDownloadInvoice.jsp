<%@ page import="java.util.*, com.selnolia.apps.invoicing.bizAPI.InvoiceFactory, com.selnolia.reference.apps.invoicing.bean.InvoicePresentationBean, com.selnolia.reference.apps.invoicing.bean.InvoiceLineItemPresentationBean" %>
<%-- message type EmailDownloadInvoice (ExportCartController runs it for InquiryListType
     30; ForwardController renders this page). Shows the invoice ShoppingCartKey, or the invoices
     checked as Checkbox<i> (i < RowCount): header, lines and total, as a downloadable page. Operation
     Email*: mails them (InvoiceFactory.notifyByEmail, From/To/CC/Notes), the mail being this page
     rendered with the attributes listOfInvoices and memo. --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<%
  List keys = new ArrayList();
  if (request.getParameter("ShoppingCartKey") != null) {
    keys.add(request.getParameter("ShoppingCartKey"));
  } else if (request.getParameter("RowCount") != null) {
    int n = Integer.parseInt(request.getParameter("RowCount"));
    for (int i = 0; i < n; i++) {
      if (request.getParameter("Checkbox" + i) != null) keys.add(request.getParameter("Checkbox" + i));
    }
  }
  if ("DownloadList".equals(request.getParameter("Operation")) || "Download".equals(request.getParameter("Operation"))) {
    response.setHeader("Content-Disposition", "attachment; filename=invoices.html");
  }
  InvoiceFactory factory = (InvoiceFactory) InvoiceFactory.getInvoiceFactory();
  List invoices = (List) request.getAttribute("listOfInvoices");
  String operation = request.getParameter("Operation");
  if (invoices == null && operation != null && operation.startsWith("Email")) {
    try {
      factory.notifyByEmail(new Vector(keys), "EmailDownloadInvoice", "Invoices", request.getParameter("From"),
          request.getParameter("To"), request.getParameter("CC"), request.getParameter("Notes"));
      request.setAttribute("EMAIL_SENT", request.getParameter("To"));
    } catch (Exception e) {
      request.setAttribute("EMAIL_ERROR", e);
    }
  }
  if (invoices == null) {
    invoices = new ArrayList();
    for (Iterator k = keys.iterator(); k.hasNext();) {
      invoices.add(new InvoicePresentationBean(factory.getInvoice(Long.valueOf(((String) k.next()).trim()))));
    }
  }
%>
<html><head><title>Invoices</title></head><body>
<% if (request.getAttribute("EMAIL_SENT") != null) { %><p>Mailed to <%= esc(request.getAttribute("EMAIL_SENT")) %>.</p><% } %>
<% if (request.getAttribute("EMAIL_ERROR") != null) { %><p>Not mailed: <%= esc(request.getAttribute("EMAIL_ERROR")) %></p><% } %>
<% if (request.getAttribute("memo") != null) { %><p><%= esc(request.getAttribute("memo")) %></p><% } %>
<% for (Iterator k = invoices.iterator(); k.hasNext();) {
     InvoicePresentationBean pb = (InvoicePresentationBean) k.next(); %>
<h2>Invoice <%= esc(pb.getInvoiceNumber()) %> <%= esc(pb.getInvoiceName()) %></h2>
<p>Order <%= esc(pb.getOrderNumber()) %>, <%= esc(pb.getInvoiceType()) %>, <%= esc(pb.getInvoiceStatus()) %></p>
<table border="1"><tr><th>SKU</th><th>Description</th><th>Quantity</th><th>Unit price</th><th>Amount</th></tr>
<% for (int i = 0; i < pb.getLineItemCount(); i++) { InvoiceLineItemPresentationBean l = pb.getPresentationLineItem(i); %>
<tr><td><%= esc(l.getSKU()) %></td><td><%= esc(l.getDescription()) %></td><td><%= esc(l.getQuantity()) %></td><td><%= esc(l.getFormattedUnitPrice()) %></td><td><%= esc(l.getFormattedExtendedPrice()) %></td></tr>
<% } %>
</table>
<p>Total <%= esc(pb.getFormattedTotalAmount()) %></p>
<% } %>
</body></html>
