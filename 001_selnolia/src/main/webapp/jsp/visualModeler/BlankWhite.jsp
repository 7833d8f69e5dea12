<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Visual modeler: shows what the controller put on the request. --%>
<% String title = "Visual modeler"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
