<%@ page contentType="text/html; charset=UTF-8" %>
<%-- New rule: shows what the controller put on the request. --%>
<% String title = "New rule"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
