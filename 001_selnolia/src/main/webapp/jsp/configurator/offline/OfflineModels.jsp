<%@ page import="java.util.*,com.selnolia.apps.configurator.offline.*" %>
<%-- The models the offline configurator offers. --%>
<html><body><h1>Models</h1><ul>
<% Set models = (Set) request.getAttribute("offline.modelmetadatatable");
   for (Iterator i = models.iterator(); i.hasNext();) { ModelMetaData md = (ModelMetaData) i.next(); %>
  <li><a href="?cmd=Configurator&amp;Model=<%= md.getModelPath() %>"><%= md.getModelName() %></a> <%= md.getDescription() == null ? "" : md.getDescription() %></li>
<% } %></ul></body></html>
