<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type CatalogSearchResult (CatalogSearchResultController). Runs a catalog search (Lucene index of preference ProductMgr.SearchAdmin.indexSetName; build it first with MaintainIndex) and renders catSearchResultByRank or catSearchResultByCategory.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogSearchResult</title></head><body>
<h1>CatalogSearchResult</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogSearchResult"/>
<table>
  <tr><td>lineItemsChecked</td><td><input type="text" name="lineItemsChecked" value="<%= esc(request.getParameter("lineItemsChecked")) %>"/></td></tr>
  <tr><td>lineItemsQuantity</td><td><input type="text" name="lineItemsQuantity" value="<%= esc(request.getParameter("lineItemsQuantity")) %>"/></td></tr>
  <tr><td>isFromCategoryLink</td><td><input type="text" name="isFromCategoryLink" value="<%= esc(request.getParameter("isFromCategoryLink")) %>"/></td></tr>
  <tr><td>catKeyPath</td><td><input type="text" name="catKeyPath" value="<%= esc(request.getParameter("catKeyPath")) %>"/></td></tr>
  <tr><td>stopCount</td><td><input type="text" name="stopCount" value="<%= esc(request.getParameter("stopCount")) %>"/></td></tr>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>currPageNum</td><td><input type="text" name="currPageNum" value="<%= esc(request.getParameter("currPageNum")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
