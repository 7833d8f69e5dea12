<%@ page import="java.util.*" %>
<%-- message type PricingRuleDefinition (controller PricingRuleDefinitionController). The price-list assignment rules of price list priceListKey (RuleDefinitions, RuleDefinitionsCount); op save/update/delete edits a rule.
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PricingRuleDefinition</title></head><body>
<h1>PricingRuleDefinition</h1>
<form method="post">
<input type="hidden" name="cmd" value="PricingRuleDefinition"/>
<table>
  <tr><td>op</td><td><input type="text" name="op" value="<%= esc(request.getParameter("op")) %>"/></td></tr>
  <tr><td>editSequence</td><td><input type="text" name="editSequence" value="<%= esc(request.getParameter("editSequence")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>sortType</td><td><input type="text" name="sortType" value="<%= esc(request.getParameter("sortType")) %>"/></td></tr>
  <tr><td>ruleId</td><td><input type="text" name="ruleId" value="<%= esc(request.getParameter("ruleId")) %>"/></td></tr>
  <tr><td>NewName</td><td><input type="text" name="NewName" value="<%= esc(request.getParameter("NewName")) %>"/></td></tr>
  <tr><td>NewDescription</td><td><input type="text" name="NewDescription" value="<%= esc(request.getParameter("NewDescription")) %>"/></td></tr>
  <tr><td>NewComments</td><td><input type="text" name="NewComments" value="<%= esc(request.getParameter("NewComments")) %>"/></td></tr>
  <tr><td>trigger</td><td><input type="text" name="trigger" value="<%= esc(request.getParameter("trigger")) %>"/></td></tr>
  <tr><td>EffectiveMonth</td><td><input type="text" name="EffectiveMonth" value="<%= esc(request.getParameter("EffectiveMonth")) %>"/></td></tr>
  <tr><td>EffectiveDate</td><td><input type="text" name="EffectiveDate" value="<%= esc(request.getParameter("EffectiveDate")) %>"/></td></tr>
  <tr><td>EffectiveYear</td><td><input type="text" name="EffectiveYear" value="<%= esc(request.getParameter("EffectiveYear")) %>"/></td></tr>
  <tr><td>ExpirationMonth</td><td><input type="text" name="ExpirationMonth" value="<%= esc(request.getParameter("ExpirationMonth")) %>"/></td></tr>
  <tr><td>ExpirationDate</td><td><input type="text" name="ExpirationDate" value="<%= esc(request.getParameter("ExpirationDate")) %>"/></td></tr>
  <tr><td>ExpirationYear</td><td><input type="text" name="ExpirationYear" value="<%= esc(request.getParameter("ExpirationYear")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
