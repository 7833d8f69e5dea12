<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type CatalogRefineSearch (CatalogRefineSearchController). Concrete RefineSearchController: text search (OP=search, searchText) over product ID, name and description, refined by category (OP=filter, _search_filter_AssignedPC=&lt;category key>; result kept in the session), paged (OP=page, currPageNum), sorted (OP=sort, sortCriteria). Attributes searchResults, totalNumberOfHits, filters (AssignedPC -> sub-categories with counts), pageCount.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CatalogRefineSearch</title></head><body>
<h1>CatalogRefineSearch</h1>
<form method="post">
<input type="hidden" name="cmd" value="CatalogRefineSearch"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>currPageNum</td><td><input type="text" name="currPageNum" value="<%= esc(request.getParameter("currPageNum")) %>"/></td></tr>
  <tr><td>searchText</td><td><input type="text" name="searchText" value="<%= esc(request.getParameter("searchText")) %>"/></td></tr>
  <tr><td>_search_filter_AssignedPC</td><td><input type="text" name="_search_filter_AssignedPC" value="<%= esc(request.getParameter("_search_filter_AssignedPC")) %>"/></td></tr>
  <tr><td>sortCriteria</td><td><input type="text" name="sortCriteria" value="<%= esc(request.getParameter("sortCriteria")) %>"/></td></tr>
  <tr><td>prevSortCriteria</td><td><input type="text" name="prevSortCriteria" value="<%= esc(request.getParameter("prevSortCriteria")) %>"/></td></tr>
  <tr><td>sortAscending</td><td><input type="text" name="sortAscending" value="<%= esc(request.getParameter("sortAscending")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
