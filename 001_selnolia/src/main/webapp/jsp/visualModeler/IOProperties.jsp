<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Input and output properties: shows what the controller put on the request. --%>
<% String title = "Input and output properties"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
