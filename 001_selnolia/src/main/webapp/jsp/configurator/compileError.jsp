<%-- The requested model could not be loaded (missing, or its rules did not compile). --%>
<html><body><p id="compileError">The model <%= request.getParameter("Model") %> is not available.</p></body></html>
