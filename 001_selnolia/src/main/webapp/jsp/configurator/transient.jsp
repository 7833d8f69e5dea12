<%-- After "add to cart": the stored configuration's key. --%>
<html><body><p>Configuration <span id="configurationKey"><%= request.getAttribute("configurationKey") %></span> of <%= request.getAttribute("Model") %> saved.</p>
<% if (request.getParameter("ReturnURL") != null) { %><a href="<%= request.getParameter("ReturnURL") %>">Back</a><% } %>
</body></html>
