<%@ page import="java.util.*" %>
<%-- message type ConditionDetail (controller ConditionDetailController). One condition (fragment) of a price-list assignment rule (newCondition/editCondition).
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ConditionDetail</title></head><body>
<h1>ConditionDetail</h1>
<form method="post">
<input type="hidden" name="cmd" value="ConditionDetail"/>
<table>
  <tr><td>op</td><td><input type="text" name="op" value="<%= esc(request.getParameter("op")) %>"/></td></tr>
  <tr><td>fragmentId</td><td><input type="text" name="fragmentId" value="<%= esc(request.getParameter("fragmentId")) %>"/></td></tr>
  <tr><td>tabName</td><td><input type="text" name="tabName" value="<%= esc(request.getParameter("tabName")) %>"/></td></tr>
  <tr><td>priceListKey</td><td><input type="text" name="priceListKey" value="<%= esc(request.getParameter("priceListKey")) %>"/></td></tr>
  <tr><td>priceListName</td><td><input type="text" name="priceListName" value="<%= esc(request.getParameter("priceListName")) %>"/></td></tr>
  <tr><td>ruleId</td><td><input type="text" name="ruleId" value="<%= esc(request.getParameter("ruleId")) %>"/></td></tr>
  <tr><td>property1</td><td><input type="text" name="property1" value="<%= esc(request.getParameter("property1")) %>"/></td></tr>
  <tr><td>fragParentId</td><td><input type="text" name="fragParentId" value="<%= esc(request.getParameter("fragParentId")) %>"/></td></tr>
  <tr><td>locations1</td><td><input type="text" name="locations1" value="<%= esc(request.getParameter("locations1")) %>"/></td></tr>
  <tr><td>function1</td><td><input type="text" name="function1" value="<%= esc(request.getParameter("function1")) %>"/></td></tr>
  <tr><td>function2</td><td><input type="text" name="function2" value="<%= esc(request.getParameter("function2")) %>"/></td></tr>
  <tr><td>listProp</td><td><input type="text" name="listProp" value="<%= esc(request.getParameter("listProp")) %>"/></td></tr>
  <tr><td>literalValue</td><td><input type="text" name="literalValue" value="<%= esc(request.getParameter("literalValue")) %>"/></td></tr>
  <tr><td>property2</td><td><input type="text" name="property2" value="<%= esc(request.getParameter("property2")) %>"/></td></tr>
  <tr><td>locations2</td><td><input type="text" name="locations2" value="<%= esc(request.getParameter("locations2")) %>"/></td></tr>
  <tr><td>operator</td><td><input type="text" name="operator" value="<%= esc(request.getParameter("operator")) %>"/></td></tr>
  <tr><td>nullAction</td><td><input type="text" name="nullAction" value="<%= esc(request.getParameter("nullAction")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
