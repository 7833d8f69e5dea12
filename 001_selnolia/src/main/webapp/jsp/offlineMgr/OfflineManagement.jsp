<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Offline data: shows what the controller put on the request. --%>
<% String title = "Offline data"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
