<%-- Input properties handed to a sub-model (usage 4). --%>
<html><body><h1>Configure <%= request.getParameter("SubModel") %></h1>
<jsp:include page="properties.jsp"/></body></html>
