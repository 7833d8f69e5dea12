<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Formula composer (numeric): shows what the controller put on the request. --%>
<% String title = "Formula composer (numeric)"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
