<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Behaviour criterion
     Message type CustomerSegmentationBHCCriteria (SegmentationController): a behaviour criterion line of the registry (GroupID = registry category, BHCID = BHC, inputs <inputID>_<dataType>_value/_idvalue/_operator; time frame <BHCID>_dateType DateRange/DateLast/DateLastYear/DateToYear); OP=save stores it. --%>
<%!
  static String esc(Object o) {
    if (o == null) return "";
    String s = String.valueOf(o);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;"); else if (c == '&') b.append("&amp;"); else if (c == '"') b.append("&quot;"); else b.append(c);
    }
    return b.toString();
  }
%>
<html><head><title>Behaviour criterion</title></head><body>
<h2>Behaviour criterion</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationBHCCriteria" id="form_CustomerSegmentationBHCCriteria">
<fieldset><legend>Criterion</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineKey">SegmentLineKey</label></td><td><input type="text" name="SegmentLineKey" id="SegmentLineKey" value="<%= esc(request.getParameter("SegmentLineKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option></select></td></tr>
  <tr><td><label for="GroupID">GroupID</label></td><td><input type="text" name="GroupID" id="GroupID" value="<%= request.getParameter("GroupID") != null ? esc(request.getParameter("GroupID")) : "purchase" %>"/></td></tr>
  <tr><td><label for="BHCID">BHCID</label></td><td><input type="text" name="BHCID" id="BHCID" value="<%= request.getParameter("BHCID") != null ? esc(request.getParameter("BHCID")) : "categoryPurchase" %>"/></td></tr>
  <tr><td><label for="ExecutionOrder">ExecutionOrder</label></td><td><input type="text" name="ExecutionOrder" id="ExecutionOrder" value="<%= esc(request.getParameter("ExecutionOrder")) %>"/></td></tr>
  <tr><td><label for="Operator">Operator</label></td><td><select name="Operator" id="Operator"><option value="100"<%= "100".equals(request.getParameter("Operator")) ? " selected" : "" %>>100</option><option value="110"<%= "110".equals(request.getParameter("Operator")) ? " selected" : "" %>>110</option><option value="120"<%= "120".equals(request.getParameter("Operator")) ? " selected" : "" %>>120</option><option value="130"<%= "130".equals(request.getParameter("Operator")) ? " selected" : "" %>>130</option></select></td></tr>
  <tr><td><label for="category_302_operator">category_302_operator</label></td><td><input type="text" name="category_302_operator" id="category_302_operator" value="<%= esc(request.getParameter("category_302_operator")) %>"/></td></tr>
  <tr><td><label for="category_302_value">category_302_value</label></td><td><input type="text" name="category_302_value" id="category_302_value" value="<%= esc(request.getParameter("category_302_value")) %>"/></td></tr>
  <tr><td><label for="category_302_idvalue">category_302_idvalue</label></td><td><input type="text" name="category_302_idvalue" id="category_302_idvalue" value="<%= esc(request.getParameter("category_302_idvalue")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_dateType">categoryPurchase_dateType</label></td><td><select name="categoryPurchase_dateType" id="categoryPurchase_dateType"><option value="DateRange"<%= "DateRange".equals(request.getParameter("categoryPurchase_dateType")) ? " selected" : "" %>>DateRange</option><option value="DateLast"<%= "DateLast".equals(request.getParameter("categoryPurchase_dateType")) ? " selected" : "" %>>DateLast</option><option value="DateLastYear"<%= "DateLastYear".equals(request.getParameter("categoryPurchase_dateType")) ? " selected" : "" %>>DateLastYear</option><option value="DateToYear"<%= "DateToYear".equals(request.getParameter("categoryPurchase_dateType")) ? " selected" : "" %>>DateToYear</option></select></td></tr>
  <tr><td><label for="categoryPurchase_StartMonth">categoryPurchase_StartMonth</label></td><td><input type="text" name="categoryPurchase_StartMonth" id="categoryPurchase_StartMonth" value="<%= esc(request.getParameter("categoryPurchase_StartMonth")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_StartDate">categoryPurchase_StartDate</label></td><td><input type="text" name="categoryPurchase_StartDate" id="categoryPurchase_StartDate" value="<%= esc(request.getParameter("categoryPurchase_StartDate")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_StartYear">categoryPurchase_StartYear</label></td><td><input type="text" name="categoryPurchase_StartYear" id="categoryPurchase_StartYear" value="<%= esc(request.getParameter("categoryPurchase_StartYear")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_EndMonth">categoryPurchase_EndMonth</label></td><td><input type="text" name="categoryPurchase_EndMonth" id="categoryPurchase_EndMonth" value="<%= esc(request.getParameter("categoryPurchase_EndMonth")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_EndDate">categoryPurchase_EndDate</label></td><td><input type="text" name="categoryPurchase_EndDate" id="categoryPurchase_EndDate" value="<%= esc(request.getParameter("categoryPurchase_EndDate")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_EndYear">categoryPurchase_EndYear</label></td><td><input type="text" name="categoryPurchase_EndYear" id="categoryPurchase_EndYear" value="<%= esc(request.getParameter("categoryPurchase_EndYear")) %>"/></td></tr>
  <tr><td><label for="categoryPurchase_DateLastType">categoryPurchase_DateLastType</label></td><td><select name="categoryPurchase_DateLastType" id="categoryPurchase_DateLastType"><option value=""<%= "".equals(request.getParameter("categoryPurchase_DateLastType")) ? " selected" : "" %>>(none)</option><option value="Week"<%= "Week".equals(request.getParameter("categoryPurchase_DateLastType")) ? " selected" : "" %>>Week</option><option value="Month"<%= "Month".equals(request.getParameter("categoryPurchase_DateLastType")) ? " selected" : "" %>>Month</option></select></td></tr>
  <tr><td><label for="categoryPurchase_DateLast_8_value">categoryPurchase_DateLast_8_value</label></td><td><input type="text" name="categoryPurchase_DateLast_8_value" id="categoryPurchase_DateLast_8_value" value="<%= esc(request.getParameter("categoryPurchase_DateLast_8_value")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationBHCCriteria"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
