<%@ page import="java.util.*,com.selnolia.api.apps.configurator.*" %>
<%-- radio control: the option class in request attribute "optionClass" --%>
<% IOptionClassBean oc = (IOptionClassBean) request.getAttribute("optionClass"); %>
<div class="control"><label><%= oc.getDescription() == null ? oc.getName() : oc.getDescription() %></label>
<% for (Iterator i = oc.getChildren().iterator(); i.hasNext();) { IItemBean item = (IItemBean) i.next(); if (!item.getIsViewable()) continue; %>
  <div><input type="radio" name="control<%= oc.getId() %>" value="item<%= item.getId() %>" <%= item.getIsSelected() ? "checked" : "" %>/>
    <%= item.getDescription() == null ? item.getName() : item.getDescription() %> <%= item.getPrice() %>
    <input type="text" size="3" name="quantity<%= item.getId() %>" value="<%= item.getQuantity() > 0 ? item.getQuantity() : 1 %>"/></div>
<% } %>
</div>
