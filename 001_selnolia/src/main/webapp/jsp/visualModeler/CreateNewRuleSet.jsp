<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Rule set: shows what the controller put on the request. --%>
<% String title = "Rule set"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
