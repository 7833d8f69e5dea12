<%@ page import="java.util.*" %>
<%-- message type PriceListBulkUpdate (controller PriceListBulkUpdateController). Bulk update of the prices of price list priceListKey (actionType reset/relative/category).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceListBulkUpdate</title></head><body>
<h1>PriceListBulkUpdate</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceListBulkUpdate"/>
<table>
  <tr><td>actionType</td><td><input type="text" name="actionType" value="<%= esc(request.getParameter("actionType")) %>"/></td></tr>
  <tr><td>selectedPriceTypeCodes</td><td><input type="text" name="selectedPriceTypeCodes" value="<%= esc(request.getParameter("selectedPriceTypeCodes")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
