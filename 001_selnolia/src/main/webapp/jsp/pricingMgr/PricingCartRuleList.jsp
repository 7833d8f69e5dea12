<%@ page import="java.util.*" %>
<%-- message type PricingCartRuleList (controller PricingCartRuleListController). Cart pricing rules and coupons (PricingCartRule), searched and sorted, page by page (list attribute PricingCartRuleList, page pgno).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PricingCartRuleList</title></head><body>
<h1>PricingCartRuleList</h1>
<form method="post">
<input type="hidden" name="cmd" value="PricingCartRuleList"/>
<table>
  <tr><td>SEARCH_FIELD</td><td><input type="text" name="SEARCH_FIELD" value="<%= esc(request.getParameter("SEARCH_FIELD")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE</td><td><input type="text" name="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE_EffectiveDateFieldMonth</td><td><input type="text" name="SEARCH_FIELD_VALUE_EffectiveDateFieldMonth" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldMonth")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE_EffectiveDateFieldDate</td><td><input type="text" name="SEARCH_FIELD_VALUE_EffectiveDateFieldDate" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldDate")) %>"/></td></tr>
  <tr><td>SEARCH_FIELD_VALUE_EffectiveDateFieldYear</td><td><input type="text" name="SEARCH_FIELD_VALUE_EffectiveDateFieldYear" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE_EffectiveDateFieldYear")) %>"/></td></tr>
  <tr><td>sortIndex</td><td><input type="text" name="sortIndex" value="<%= esc(request.getParameter("sortIndex")) %>"/></td></tr>
  <tr><td>ascending</td><td><input type="text" name="ascending" value="<%= esc(request.getParameter("ascending")) %>"/></td></tr>
  <tr><td>ACTION_TYPE</td><td><input type="text" name="ACTION_TYPE" value="<%= esc(request.getParameter("ACTION_TYPE")) %>"/></td></tr>
  <tr><td>pgno</td><td><input type="text" name="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
