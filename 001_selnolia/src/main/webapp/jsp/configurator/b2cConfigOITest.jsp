<%@ page import="java.util.*,com.selnolia.api.apps.configurator.*" %>
<%-- The option items of one option class (b2c op=getOptionItems). --%>
<% IPresOptionClassBean oc = (IPresOptionClassBean) request.getAttribute("control"); %>
<ul><% if (oc instanceof IOptionClassBean) for (Iterator i = ((IOptionClassBean) oc).getChildren().iterator(); i.hasNext();) { IItemBean item = (IItemBean) i.next(); %>
  <li><%= item.getName() %> <%= item.getPrice() %></li><% } %></ul>
