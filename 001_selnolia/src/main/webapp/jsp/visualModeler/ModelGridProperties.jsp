<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Grid sheet: shows what the controller put on the request. --%>
<% String title = "Grid sheet"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
