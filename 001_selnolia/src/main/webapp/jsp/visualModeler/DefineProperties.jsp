<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Property definitions: shows what the controller put on the request. --%>
<% String title = "Property definitions"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
