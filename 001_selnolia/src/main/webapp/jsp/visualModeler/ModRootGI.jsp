<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Model general information: shows what the controller put on the request. --%>
<% String title = "Model general information"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
