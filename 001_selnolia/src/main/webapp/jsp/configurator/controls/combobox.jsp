<%@ page import="java.util.*,com.selnolia.api.apps.configurator.*" %>
<%-- combobox control: the option class in request attribute "optionClass" --%>
<% IOptionClassBean oc = (IOptionClassBean) request.getAttribute("optionClass"); %>
<div class="control"><label><%= oc.getDescription() == null ? oc.getName() : oc.getDescription() %></label>
<select name="control<%= oc.getId() %>">
<% for (Iterator i = oc.getChildren().iterator(); i.hasNext();) { IItemBean item = (IItemBean) i.next(); if (!item.getIsViewable()) continue; %>
  <option value="item<%= item.getId() %>" <%= item.getIsSelected() ? "selected" : "" %>><%= item.getDescription() == null ? item.getName() : item.getDescription() %> <%= item.getPrice() %></option>
<% } %>
</select></div>
