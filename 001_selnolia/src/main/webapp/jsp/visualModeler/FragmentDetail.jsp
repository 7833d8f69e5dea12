<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Rule condition fragment: shows what the controller put on the request. --%>
<% String title = "Rule condition fragment"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
