<%-- Saved properties and trace of a previous run (usage 7) or of b2c's getDebug. --%>
<html><body><h1>Debug of <%= request.getAttribute("Model") %></h1>
<jsp:include page="properties.jsp"/>
</body></html>
