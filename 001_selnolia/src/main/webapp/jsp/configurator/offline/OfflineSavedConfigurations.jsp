<%@ page import="java.util.*,com.selnolia.apps.configurator.offline.*" %>
<%-- The configurations saved offline, sorted as asked (sortField, sortOrder). --%>
<html><body><h1>Saved configurations</h1><table border="1">
<tr><th>Name</th><th>Model</th><th>Status</th><th>Saved</th></tr>
<% List headers = (List) request.getAttribute("offline.configurationsheaderlist");
   for (int i = 0; headers != null && i < headers.size(); i++) { ConfigurationsHeader h = (ConfigurationsHeader) headers.get(i); %>
  <tr><td><%= h.getUserGivenName() %></td><td><%= h.getModelName() %></td><td><%= h.getStatus() %></td><td><%= h.getDateSaved() %></td></tr>
<% } %></table></body></html>
