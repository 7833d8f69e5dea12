<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Property composer: shows what the controller put on the request. --%>
<% String title = "Property composer"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
