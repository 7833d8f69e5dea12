<%-- Test of default configurations: date, partner and perspective (usage 10). --%>
<html><body><form method="post" action="<%= request.getRequestURI() %>">
  <input type="hidden" name="cmd" value="<%= request.getParameter("cmd") %>"/>
  <input type="hidden" name="usage" value="11"/>
  <input type="hidden" name="Model" value="<%= request.getAttribute("Model") %>"/>
  Date <input name="StartDateField"/> Partner <input name="currentPartner" value="<%= request.getAttribute("partnerName") %>"/>
  Currency <input name="currency" value="<%= request.getAttribute("currency") %>"/>
  Customer type <input name="verticalMarket" value="<%= request.getAttribute("partnerType") %>"/>
  <input type="submit" value="Save"/></form></body></html>
