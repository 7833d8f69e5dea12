<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selnolia.api.appservices.productService.*, com.selnolia.reference.apps.catalog.bean.*" %>
<%-- message type CatalogCompare (CatalogCompareController). Product comparison of lineItems (form-feed separated product IDs, kept in the session list, preference BusinessRule.C3_Catalog.maxComparedProducts): prices and the feature table (PresFeatureTableBean).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogCompare</title></head><body>
<h1>CatalogCompare</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogCompare"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>AddToCartProductID</td><td><input type="text" name="AddToCartProductID" value="<%= esc(request.getParameter("AddToCartProductID")) %>"/></td></tr>
  <tr><td>quantity</td><td><input type="text" name="quantity" value="<%= esc(request.getParameter("quantity")) %>"/></td></tr>
  <tr><td>LogAddToCartEvent</td><td><input type="text" name="LogAddToCartEvent" value="<%= esc(request.getParameter("LogAddToCartEvent")) %>"/></td></tr>
  <tr><td>AddToCartPromKey</td><td><input type="text" name="AddToCartPromKey" value="<%= esc(request.getParameter("AddToCartPromKey")) %>"/></td></tr>
  <tr><td>inquiryListID</td><td><input type="text" name="inquiryListID" value="<%= esc(request.getParameter("inquiryListID")) %>"/></td></tr>
  <tr><td>newListName</td><td><input type="text" name="newListName" value="<%= esc(request.getParameter("newListName")) %>"/></td></tr>
  <tr><td>AddToDefaultWishList</td><td><input type="text" name="AddToDefaultWishList" value="<%= esc(request.getParameter("AddToDefaultWishList")) %>"/></td></tr>
  <tr><td>AddToSavedList</td><td><input type="text" name="AddToSavedList" value="<%= esc(request.getParameter("AddToSavedList")) %>"/></td></tr>
  <tr><td>lineItems</td><td><input type="text" name="lineItems" value="<%= esc(request.getParameter("lineItems")) %>"/></td></tr>
  <tr><td>showAddButton</td><td><input type="text" name="showAddButton" value="<%= esc(request.getParameter("showAddButton")) %>"/></td></tr>
  <tr><td>returnURL</td><td><input type="text" name="returnURL" value="<%= esc(request.getParameter("returnURL")) %>"/></td></tr>
  <tr><td>targetInquiryListTypeCode</td><td><input type="text" name="targetInquiryListTypeCode" value="<%= esc(request.getParameter("targetInquiryListTypeCode")) %>"/></td></tr>
  <tr><td>NewCartName</td><td><input type="text" name="NewCartName" value="<%= esc(request.getParameter("NewCartName")) %>"/></td></tr>
  <tr><td>NewCart</td><td><input type="text" name="NewCart" value="<%= esc(request.getParameter("NewCart")) %>"/></td></tr>
  <tr><td>CommerceQuery_OwnedBy</td><td><input type="text" name="CommerceQuery_OwnedBy" value="<%= esc(request.getParameter("CommerceQuery_OwnedBy")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<%-- the feature table: per feature type group, a row per feature (or feature type) and a cell per product --%>
<% IBizProductList products = (IBizProductList) request.getAttribute("productList");
   PresFeatureTableBean table = (PresFeatureTableBean) request.getAttribute("featureTable");
   if (products != null && table != null) { %>
<table border="1" id="featureTable">
  <tr><th></th><% for (Iterator p = products.getProducts().iterator(); p.hasNext();) { %><th><%= esc(((IBizProduct) p.next()).getName()) %></th><% } %></tr>
<% for (Iterator s = table.getFeatureRowSets().iterator(); s.hasNext();) {
     PresFeatureRowSetBean set = (PresFeatureRowSetBean) s.next(); %>
  <tr><th colspan="<%= products.getProducts().size() + 1 %>"><%= esc(set.getName()) %></th></tr>
<%   for (Iterator r = set.getFeatureRows().iterator(); r.hasNext();) {
       PresFeatureRowBean row = (PresFeatureRowBean) r.next(); %>
  <tr><td><%= esc(row.getName()) %></td><%
       for (Iterator c = row.getFeatureCells().iterator(); c.hasNext();) {
         PresFeatureCellBean cell = (PresFeatureCellBean) c.next();
         StringBuffer text = new StringBuffer();
         for (Iterator e = cell.getFeatureEntries().iterator(); e.hasNext();) {
           text.append(text.length() > 0 ? ", " : "").append(((PresFeatureEntryBean) e.next()).getText());
         } %><td><%= text.length() > 0 ? esc(text.toString()) : cell.getHasFeature().booleanValue() ? "yes" : "-" %></td><% } %></tr>
<%   }
   } %>
</table>
<% } %>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
