<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Model preview: shows what the controller put on the request. --%>
<% String title = "Model preview"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
