<%@ page import="java.util.*,com.selnolia.api.appservices.rulesEngine.*" %>
<%-- The state entries in request attribute "properties" and the firing log "firingLog". --%>
<table border="1"><tr><th>Path</th><th>Property</th><th>Value</th></tr>
<% List props = (List) request.getAttribute("properties");
   for (int i = 0; props != null && i < props.size(); i++) { IPresStateEntry se = (IPresStateEntry) props.get(i); %>
  <tr><td><%= se.getPath() %></td><td><%= se.getName() %></td><td><%= se.getProperty() == null ? "" : se.getProperty().getValue() %></td></tr>
<% } %>
</table>
<pre>
<% List log = (List) request.getAttribute("firingLog");
   for (int i = 0; log != null && i < log.size(); i++) { %><%= log.get(i) %>
<% } %></pre>
