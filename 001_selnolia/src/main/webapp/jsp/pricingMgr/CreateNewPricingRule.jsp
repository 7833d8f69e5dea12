<%@ page import="java.util.*" %>
<%-- message type CreateNewPricingRule (controller CreateNewPricingRuleController). Creates or edits a price-list assignment rule and its conditions (op newRule/editRule/saveCondition/saveNewRule/...).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>CreateNewPricingRule</title></head><body>
<h1>CreateNewPricingRule</h1>
<form method="post">
<input type="hidden" name="cmd" value="CreateNewPricingRule"/>
<table>
  <tr><td>op</td><td><input type="text" name="op" value="<%= esc(request.getParameter("op")) %>"/></td></tr>
  <tr><td>tabName</td><td><input type="text" name="tabName" value="<%= esc(request.getParameter("tabName")) %>"/></td></tr>
  <tr><td>NewName</td><td><input type="text" name="NewName" value="<%= esc(request.getParameter("NewName")) %>"/></td></tr>
  <tr><td>NewDescription</td><td><input type="text" name="NewDescription" value="<%= esc(request.getParameter("NewDescription")) %>"/></td></tr>
  <tr><td>EffectiveMonth</td><td><input type="text" name="EffectiveMonth" value="<%= esc(request.getParameter("EffectiveMonth")) %>"/></td></tr>
  <tr><td>EffectiveDate</td><td><input type="text" name="EffectiveDate" value="<%= esc(request.getParameter("EffectiveDate")) %>"/></td></tr>
  <tr><td>EffectiveYear</td><td><input type="text" name="EffectiveYear" value="<%= esc(request.getParameter("EffectiveYear")) %>"/></td></tr>
  <tr><td>ExpirationMonth</td><td><input type="text" name="ExpirationMonth" value="<%= esc(request.getParameter("ExpirationMonth")) %>"/></td></tr>
  <tr><td>ExpirationDate</td><td><input type="text" name="ExpirationDate" value="<%= esc(request.getParameter("ExpirationDate")) %>"/></td></tr>
  <tr><td>ExpirationYear</td><td><input type="text" name="ExpirationYear" value="<%= esc(request.getParameter("ExpirationYear")) %>"/></td></tr>
  <tr><td>fragmentId</td><td><input type="text" name="fragmentId" value="<%= esc(request.getParameter("fragmentId")) %>"/></td></tr>
  <tr><td>opId</td><td><input type="text" name="opId" value="<%= esc(request.getParameter("opId")) %>"/></td></tr>
  <tr><td>NewComments</td><td><input type="text" name="NewComments" value="<%= esc(request.getParameter("NewComments")) %>"/></td></tr>
  <tr><td>trigger</td><td><input type="text" name="trigger" value="<%= esc(request.getParameter("trigger")) %>"/></td></tr>
  <tr><td>fragParentId</td><td><input type="text" name="fragParentId" value="<%= esc(request.getParameter("fragParentId")) %>"/></td></tr>
  <tr><td>ruleId</td><td><input type="text" name="ruleId" value="<%= esc(request.getParameter("ruleId")) %>"/></td></tr>
  <tr><td>notFrag</td><td><input type="text" name="notFrag" value="<%= esc(request.getParameter("notFrag")) %>"/></td></tr>
  <tr><td>function1</td><td><input type="text" name="function1" value="<%= esc(request.getParameter("function1")) %>"/></td></tr>
  <tr><td>listProp1</td><td><input type="text" name="listProp1" value="<%= esc(request.getParameter("listProp1")) %>"/></td></tr>
  <tr><td>property1</td><td><input type="text" name="property1" value="<%= esc(request.getParameter("property1")) %>"/></td></tr>
  <tr><td>operator</td><td><input type="text" name="operator" value="<%= esc(request.getParameter("operator")) %>"/></td></tr>
  <tr><td>function2</td><td><input type="text" name="function2" value="<%= esc(request.getParameter("function2")) %>"/></td></tr>
  <tr><td>nullAction</td><td><input type="text" name="nullAction" value="<%= esc(request.getParameter("nullAction")) %>"/></td></tr>
  <tr><td>listProp2</td><td><input type="text" name="listProp2" value="<%= esc(request.getParameter("listProp2")) %>"/></td></tr>
  <tr><td>literalValue</td><td><input type="text" name="literalValue" value="<%= esc(request.getParameter("literalValue")) %>"/></td></tr>
  <tr><td>property2</td><td><input type="text" name="property2" value="<%= esc(request.getParameter("property2")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>priceListName</td><td><input type="text" name="priceListName" value="<%= esc(request.getParameter("priceListName")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
