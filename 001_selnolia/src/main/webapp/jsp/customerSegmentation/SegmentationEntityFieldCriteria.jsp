<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Entity field criterion
     Message type CustomerSegmentationEntityFieldCriteria (SegmentationEntityFieldCriteriaController): a line on fields of an entity of the EntityFieldRegistry (SegmentLineType 20 user fields, 30 partner fields); operation Create/Update with entityID and per input <ID>_operator and <ID>_<dataType>_value; then redirects to CustomerSegmentationRSCriteria. Request attributes Segment, categoryPBean. --%>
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
<html><head><title>Entity field criterion</title></head><body>
<h2>Entity field criterion</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationEntityFieldCriteria" id="form_CustomerSegmentationEntityFieldCriteria">
<fieldset><legend>Line</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineKey">SegmentLineKey</label></td><td><input type="text" name="SegmentLineKey" id="SegmentLineKey" value="<%= esc(request.getParameter("SegmentLineKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineType">SegmentLineType</label></td><td><select name="SegmentLineType" id="SegmentLineType"><option value="20"<%= "20".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>20</option><option value="30"<%= "30".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>30</option></select></td></tr>
  <tr><td><label for="operation">operation</label></td><td><select name="operation" id="operation"><option value=""<%= "".equals(request.getParameter("operation")) ? " selected" : "" %>>(none)</option><option value="Create"<%= "Create".equals(request.getParameter("operation")) ? " selected" : "" %>>Create</option><option value="Update"<%= "Update".equals(request.getParameter("operation")) ? " selected" : "" %>>Update</option></select></td></tr>
  <tr><td><label for="entityID">entityID</label></td><td><select name="entityID" id="entityID"><option value="user"<%= "user".equals(request.getParameter("entityID")) ? " selected" : "" %>>user</option><option value="partner"<%= "partner".equals(request.getParameter("entityID")) ? " selected" : "" %>>partner</option></select></td></tr>
  <tr><td><label for="ExecutionOrder">ExecutionOrder</label></td><td><input type="text" name="ExecutionOrder" id="ExecutionOrder" value="<%= esc(request.getParameter("ExecutionOrder")) %>"/></td></tr>
  <tr><td><label for="Operator">Operator</label></td><td><select name="Operator" id="Operator"><option value="100"<%= "100".equals(request.getParameter("Operator")) ? " selected" : "" %>>100</option><option value="110"<%= "110".equals(request.getParameter("Operator")) ? " selected" : "" %>>110</option><option value="120"<%= "120".equals(request.getParameter("Operator")) ? " selected" : "" %>>120</option><option value="130"<%= "130".equals(request.getParameter("Operator")) ? " selected" : "" %>>130</option></select></td></tr>
  <tr><td><label for="UserLogin_operator">UserLogin_operator</label></td><td><input type="text" name="UserLogin_operator" id="UserLogin_operator" value="<%= esc(request.getParameter("UserLogin_operator")) %>"/></td></tr>
  <tr><td><label for="UserLogin_9_value">UserLogin_9_value</label></td><td><input type="text" name="UserLogin_9_value" id="UserLogin_9_value" value="<%= esc(request.getParameter("UserLogin_9_value")) %>"/></td></tr>
  <tr><td><label for="LastName_operator">LastName_operator</label></td><td><input type="text" name="LastName_operator" id="LastName_operator" value="<%= esc(request.getParameter("LastName_operator")) %>"/></td></tr>
  <tr><td><label for="LastName_9_value">LastName_9_value</label></td><td><input type="text" name="LastName_9_value" id="LastName_9_value" value="<%= esc(request.getParameter("LastName_9_value")) %>"/></td></tr>
  <tr><td><label for="PartnerName_operator">PartnerName_operator</label></td><td><input type="text" name="PartnerName_operator" id="PartnerName_operator" value="<%= esc(request.getParameter("PartnerName_operator")) %>"/></td></tr>
  <tr><td><label for="PartnerName_9_value">PartnerName_9_value</label></td><td><input type="text" name="PartnerName_9_value" id="PartnerName_9_value" value="<%= esc(request.getParameter("PartnerName_9_value")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationEntityFieldCriteria"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
