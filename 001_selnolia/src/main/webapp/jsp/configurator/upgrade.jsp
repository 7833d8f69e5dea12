<%@ page import="java.util.*,com.selnolia.api.appservices.configuredItem.*" %>
<%-- Upgrade of a saved configuration to the current model: its differences (usage 12). --%>
<html><body><h1>Upgrade of <%= request.getAttribute("Model") %></h1><ul>
<% List difs = (List) request.getAttribute("difitems");
   for (int i = 0; difs != null && i < difs.size(); i++) { IBomDifference d = (IBomDifference) difs.get(i); %>
  <li><%= d.getAttributeName() %>: <%= d.getOriginalValue() %> &rarr; <%= d.getNewValue() %></li>
<% } %></ul>
<textarea name="upgradexml" rows="10" cols="80"><%= request.getAttribute("upgradexml") %></textarea>
</body></html>
