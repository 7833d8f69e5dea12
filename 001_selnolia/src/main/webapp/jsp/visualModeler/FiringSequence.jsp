<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Firing sequence: shows what the controller put on the request. --%>
<% String title = "Firing sequence"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
