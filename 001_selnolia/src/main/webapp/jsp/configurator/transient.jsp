<%-- After "add to cart": the stored configuration's key, sent on to the return URL (the list's
     ConfiguratorPunchIn) when there is one. --%>
<% String returnURL = request.getParameter("ReturnURL");
   if (returnURL != null && request.getAttribute("configurationKey") != null) {
     response.sendRedirect(returnURL + (returnURL.indexOf('?') < 0 ? "?" : "&") + "configurationKey=" + request.getAttribute("configurationKey"));
     return;
   } %>
<html><body><p>Configuration <span id="configurationKey"><%= request.getAttribute("configurationKey") %></span> of <%= request.getAttribute("Model") %> saved.</p>
<% if (request.getParameter("ReturnURL") != null) { %><a href="<%= request.getParameter("ReturnURL") %>">Back</a><% } %>
</body></html>
