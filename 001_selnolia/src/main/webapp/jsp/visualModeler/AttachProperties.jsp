<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Properties of the item: shows what the controller put on the request. --%>
<% String title = "Properties of the item"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
