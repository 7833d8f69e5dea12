<%@ page contentType="text/html; charset=UTF-8" %>
<%-- the request attributes named by the parameter "names" (comma separated), as their text
     (data beans print as their XML; a helper or presentation bean as the data bean it holds),
     included by the profile manager pages. --%>
<% for (String name : String.valueOf(request.getParameter("names")).split(",")) {
     Object value = request.getAttribute(name.trim());
     try {
       value = value.getClass().getMethod("getDataBean").invoke(value);
     } catch (Exception noDataBean) {
     }
     String text = value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;"); %>
<h3><%= name.trim() %></h3>
<pre id="<%= name.trim() %>"><%= text %></pre>
<% } %>
