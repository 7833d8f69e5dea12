<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selnolia.api.appservices.productService.IBizProductCategory" %>
<%-- message type CatalogWidget (CatalogWidgetController). Catalog widget (featured products of a category) for other pages.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogWidget</title></head><body>
<h1>CatalogWidget</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogWidget"/>
<table>
</table>
<input type="submit" value="Submit"/>
</form>
<%-- the top categories the user may see, each opening in its display style --%>
<% Map filters = (Map) request.getAttribute("filters");
   List categories = filters == null ? null : (List) filters.get("productCategory");
   if (categories != null) { %>
<ul id="categories">
<% for (Iterator it = categories.iterator(); it.hasNext();) {
     IBizProductCategory pc = (IBizProductCategory) it.next(); %>
  <li><a href="dispatch?cmd=catDisplayStyle&amp;catKey=<%= pc.getProductCategoryKey() %>"><%= esc(pc.getName()) %></a></li>
<% } %>
</ul>
<% } %>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
