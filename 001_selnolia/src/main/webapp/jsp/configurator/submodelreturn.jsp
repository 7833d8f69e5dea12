<%-- Return from a sub-model (usage 5): the sub-model's output properties (request attribute
     "properties", filtered by the model's output property map) handed back to the parent model. --%>
<html><body><h1>Sub-model <%= request.getAttribute("Model") %> done</h1>
<jsp:include page="properties.jsp"/></body></html>
