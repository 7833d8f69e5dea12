<%-- Conflict resolution of a constraint (usage 8). --%>
<html><body><h1>Resolve conflicts of <%= request.getAttribute("Model") %></h1>
<jsp:include page="properties.jsp"/></body></html>
