<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Rule definitions: shows what the controller put on the request. --%>
<% String title = "Rule definitions"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
