<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Option item display properties: shows what the controller put on the request. --%>
<% String title = "Option item display properties"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
