<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Compile all: status: shows what the controller put on the request. --%>
<% String title = "Compile all: status"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
