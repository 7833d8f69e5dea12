<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Model group and model picker: shows what the controller put on the request. --%>
<% String title = "Model group and model picker"; %>
<%@ include file="/jsp/visualModeler/attributes.jspf" %>
