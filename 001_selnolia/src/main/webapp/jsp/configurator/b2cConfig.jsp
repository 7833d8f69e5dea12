<%-- The b2c configurator page; its tabs, option classes and items come from the same message type
     with op=getTabs, getOptionClasses, getOptionItems. --%>
<html><body><h1 id="displayName"><%= request.getAttribute("displayName") %></h1>
<p><a href="?cmd=<%= request.getParameter("cmd") %>&amp;Model=<%= request.getAttribute("Model") %>&amp;op=getTabs">Tabs</a></p>
</body></html>
