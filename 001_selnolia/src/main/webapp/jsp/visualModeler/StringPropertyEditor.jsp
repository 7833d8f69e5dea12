<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Formula composer (text): shows what the controller put on the request. --%>
<% String title = "Formula composer (text)"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
