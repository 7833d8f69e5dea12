<%@ page contentType="text/html; charset=UTF-8" import="com.selnolia.reference.apps.productEntitlement.bean.*" %>
<%-- message type PartnerProductEntitlements (PartnerProductEntitlementsController): the product entitlements of a partner (PartnerKey) from a supplier (SupplierKey).
     Each row i posts ProductEntitlementKeyIndex_i, CheckBox_i (the rows to remove), Sharable_i and order_i; operation update, add (entitlementKeys, comma separated) or remove. --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PartnerProductEntitlements</title></head><body>
<h1>PartnerProductEntitlements</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="presentationBean,supplierBean,OrderByField,AscendingFlag,ShowAllFlag"/></jsp:include>
<% ProductEntitlementListExtBean list = (ProductEntitlementListExtBean) request.getAttribute("entitlementAssignments"); %>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="PartnerProductEntitlements"/>
<input type="hidden" name="PartnerKey" value="<%= esc(request.getParameter("PartnerKey")) %>"/>
<input type="hidden" name="SupplierKey" value="<%= esc(request.getParameter("SupplierKey")) %>"/>
<input type="hidden" name="SortBy" value="<%= esc(request.getAttribute("OrderByField")) %>"/>
<input type="hidden" name="Ascending" value="<%= esc(request.getAttribute("AscendingFlag")) %>"/>
<input type="hidden" name="showAllEntitlements" value="<%= esc(request.getAttribute("ShowAllFlag")) %>"/>
<table id="entitlementAssignments">
<tr><th>Select</th><th>Entitlement</th><th>Assigned</th><th>Sharable</th><th>Order</th></tr>
<% for (int i = 0; list != null && i < list.getSize(); i++) {
     ProductEntitlementExtBean row = list.get(i); %>
<tr><td><input type="checkbox" name="CheckBox_<%= i %>"/><input type="hidden" name="ProductEntitlementKeyIndex_<%= i %>" value="<%= row.getProductEntitlementKey() %>"/></td>
<td><%= row.getProductEntitlementKey() %></td><td><%= row.isInherited() ? "inherited" : "direct" %></td>
<td><input type="checkbox" name="Sharable_<%= i %>"<%= row.isSharable() ? " checked" : "" %>/></td>
<td><input type="text" name="order_<%= i %>" value="<%= row.getSequenceNo() == null ? "1" : row.getSequenceNo().toString() %>"/></td></tr>
<% } %>
</table>
entitlementKeys <input type="text" name="entitlementKeys"/><br/>
<input type="submit" name="operation" value="update"/>
<input type="submit" name="operation" value="add"/>
<input type="submit" name="operation" value="remove"/>
</form>
</body></html>
