<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Rule sets: shows what the controller put on the request. --%>
<% String title = "Rule sets"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
