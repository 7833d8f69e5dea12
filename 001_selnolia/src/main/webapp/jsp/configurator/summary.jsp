<%@ page import="java.util.*,com.selnolia.api.appservices.configuredItem.*" %>
<%-- The bill of material of the configuration and the state's properties. --%>
<html><body><h1>Summary of <%= request.getAttribute("Model") %></h1>
<p>Total price: <%= request.getAttribute("totalPrice") %></p>
<table border="1"><tr><th>Qty</th><th>SKU</th><th>Item</th><th>Price</th><th>Value</th></tr>
<% List lines = (List) request.getAttribute("lineitems");
   for (int i = 0; lines != null && i < lines.size(); i++) { ILineItem li = (ILineItem) lines.get(i); %>
  <tr><td><%= li.getQuantity() %></td><td><%= li.getSku() == null ? "" : li.getSku() %></td><td><%= li.getFullName() %></td>
      <td><%= li.getPrice() %></td><td><%= li.getValue() == null ? "" : li.getValue() %></td></tr>
<% } %>
</table>
<jsp:include page="properties.jsp"/>
</body></html>
