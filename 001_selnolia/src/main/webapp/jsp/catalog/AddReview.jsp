<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AddReview (AddReviewController). Stores a product review, then redirects to catProductDetail.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AddReview</title></head><body>
<h1>AddReview</h1>
<form method="post">
<input type="hidden" name="cmd" value="AddReview"/>
<table>
  <tr><td>UserRating</td><td><input type="text" name="UserRating" value="<%= esc(request.getParameter("UserRating")) %>"/></td></tr>
  <tr><td>OneLineSummary</td><td><input type="text" name="OneLineSummary" value="<%= esc(request.getParameter("OneLineSummary")) %>"/></td></tr>
  <tr><td>Pros</td><td><input type="text" name="Pros" value="<%= esc(request.getParameter("Pros")) %>"/></td></tr>
  <tr><td>Cons</td><td><input type="text" name="Cons" value="<%= esc(request.getParameter("Cons")) %>"/></td></tr>
  <tr><td>Opinion</td><td><input type="text" name="Opinion" value="<%= esc(request.getParameter("Opinion")) %>"/></td></tr>
  <tr><td>productID</td><td><input type="text" name="productID" value="<%= esc(request.getParameter("productID")) %>"/></td></tr>
  <tr><td>tabName</td><td><input type="text" name="tabName" value="<%= esc(request.getParameter("tabName")) %>"/></td></tr>
  <tr><td>showAddButton</td><td><input type="text" name="showAddButton" value="<%= esc(request.getParameter("showAddButton")) %>"/></td></tr>
  <tr><td>srcApp</td><td><input type="text" name="srcApp" value="<%= esc(request.getParameter("srcApp")) %>"/></td></tr>
  <tr><td>_bcs_</td><td><input type="text" name="_bcs_" value="<%= esc(request.getParameter("_bcs_")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
