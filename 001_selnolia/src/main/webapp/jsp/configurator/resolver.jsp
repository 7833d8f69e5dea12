<%@ page import="java.util.*" %>
<%-- Conflict resolution (usage 8): the recommendations of item "resolveitem" from request attributes
     "_recommendationDomain" (List of item names) and "_recommendations" (List of Lists); picking one
     posts usage 9 (PERFORM_RESOLUTION) with constraintSelection = its index. --%>
<% List domain = (List) request.getAttribute("_recommendationDomain");
   List recs = (List) request.getAttribute("_recommendations");
   String item = request.getParameter("resolveitem"); %>
<html><body><h1>Resolve conflicts of <%= request.getAttribute("Model") %></h1>
<p>Items concerned: <%= domain == null ? "" : domain.toString() %></p>
<form method="post">
<input type="hidden" name="cmd" value="<%= request.getParameter("cmd") %>"/>
<input type="hidden" name="usage" value="9"/>
<input type="hidden" name="resolveitem" value="<%= item == null ? "" : item %>"/>
<% for (int i = 0; recs != null && i < recs.size(); i++) { %>
  <input type="radio" name="constraintSelection" value="<%= i %>"<%= i == 0 ? " checked" : "" %>/> <%= recs.get(i) %><br/>
<% } %>
<input type="submit" value="Apply"/>
</form>
<jsp:include page="properties.jsp"/></body></html>
