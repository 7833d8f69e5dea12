<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type CatalogAdvancedSearch (CatalogAdvancedSearchController). Advanced search form and its breadcrumb; redirects to catDisplayStyle to show results.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogAdvancedSearch</title></head><body>
<h1>CatalogAdvancedSearch</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogAdvancedSearch"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>DispStyle</td><td><input type="text" name="DispStyle" value="<%= esc(request.getParameter("DispStyle")) %>"/></td></tr>
  <tr><td>field</td><td><input type="text" name="field" value="<%= esc(request.getParameter("field")) %>"/></td></tr>
  <tr><td>condition</td><td><input type="text" name="condition" value="<%= esc(request.getParameter("condition")) %>"/></td></tr>
  <tr><td>term</td><td><input type="text" name="term" value="<%= esc(request.getParameter("term")) %>"/></td></tr>
  <tr><td>weight</td><td><input type="text" name="weight" value="<%= esc(request.getParameter("weight")) %>"/></td></tr>
  <tr><td>featureID</td><td><input type="text" name="featureID" value="<%= esc(request.getParameter("featureID")) %>"/></td></tr>
  <tr><td>termID</td><td><input type="text" name="termID" value="<%= esc(request.getParameter("termID")) %>"/></td></tr>
  <tr><td>categoryPath</td><td><input type="text" name="categoryPath" value="<%= esc(request.getParameter("categoryPath")) %>"/></td></tr>
  <tr><td>categoryIDs</td><td><input type="text" name="categoryIDs" value="<%= esc(request.getParameter("categoryIDs")) %>"/></td></tr>
  <tr><td>priceFrom</td><td><input type="text" name="priceFrom" value="<%= esc(request.getParameter("priceFrom")) %>"/></td></tr>
  <tr><td>priceTo</td><td><input type="text" name="priceTo" value="<%= esc(request.getParameter("priceTo")) %>"/></td></tr>
  <tr><td>includeSuperseded</td><td><input type="text" name="includeSuperseded" value="<%= esc(request.getParameter("includeSuperseded")) %>"/></td></tr>
  <tr><td>returnURL</td><td><input type="text" name="returnURL" value="<%= esc(request.getParameter("returnURL")) %>"/></td></tr>
  <tr><td>rootBreadCrumbName</td><td><input type="text" name="rootBreadCrumbName" value="<%= esc(request.getParameter("rootBreadCrumbName")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
