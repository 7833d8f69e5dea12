<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Compile all models: shows what the controller put on the request. --%>
<% String title = "Compile all models"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
