<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Model display properties: shows what the controller put on the request. --%>
<% String title = "Model display properties"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
