<%@ page import="java.util.*,com.selnolia.api.apps.configurator.*,com.selnolia.apps.configurator.main.Tab" %>
<%-- The configurator page: the model's tabs with their controls, the price, the messages; the form
     posts the picks back to the configurator. --%>
<%
  IModelBean model = (IModelBean) request.getAttribute("model");
  ArrayList tabs = (ArrayList) request.getAttribute("tabs");
%>
<html><head><title>Configurator - <%= model.getDescription() == null ? model.getName() : model.getDescription() %></title></head>
<body>
<h1><%= model.getName() %></h1>
<p>Total price: <span id="totalPrice"><%= request.getAttribute("totalPrice") %></span>
   Lead time: <%= request.getAttribute("totalLeadTime") %></p>
<ul id="messages">
<% for (Iterator m = model.getMessages().iterator(); m.hasNext();) { IPresMessageBean msg = (IPresMessageBean) m.next(); %>
  <li class="msg<%= msg.getType() %>"><%= msg.getMessage() %></li>
<% } %>
</ul>
<% Object action = request.getAttribute("javax.servlet.forward.request_uri"); %>
<form method="post" action="<%= action == null ? request.getRequestURI() : action %>">
  <input type="hidden" name="cmd" value="<%= request.getParameter("cmd") == null ? "Configurator" : request.getParameter("cmd") %>"/>
  <input type="hidden" name="Model" value="<%= request.getAttribute("Model") %>"/>
  <input type="hidden" name="first" value="false"/>
  <input type="hidden" name="ConfigurationID" value="<%= request.getAttribute("ConfigurationID") %>"/>
<% ArrayList remember = (ArrayList) request.getAttribute("rememberParams");
   for (int r = 0; remember != null && r < remember.size(); r++) { String name = (String) remember.get(r); %>
  <input type="hidden" name="<%= name %>" value="<%= request.getParameter(name).replace("&", "&amp;").replace("\"", "&quot;") %>"/>
<% } %>
<% for (int t = 0; tabs != null && t < tabs.size(); t++) { Tab tab = (Tab) tabs.get(t); %>
  <fieldset><legend><%= tab.getName() %></legend>
<%   for (Iterator c = tab.getControls().iterator(); c.hasNext();) {
       IOptionClassBean oc = (IOptionClassBean) c.next();
       if (!oc.getIsViewable()) continue;
       request.setAttribute("optionClass", oc); %>
    <jsp:include page="<%= oc.getControlName() %>"/>
<%   } %>
  </fieldset>
<% } %>
  <input type="submit" value="Update"/>
  <button type="submit" name="usage" value="1">Summary</button>
  <button type="submit" name="usage" value="2">Add to cart</button>
</form>
</body></html>
