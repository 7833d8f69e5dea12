<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Lead auto assignment
     Message type LeadAutoAssignmentList (LeadAutoAssignmentsListController): walks the selected leads (session C3LeadMgmt.LeadHashList), showing recommended partners (BusinessRule.C3_Leads.recommendedPartnerPopup) or assigning automatically; redirects to LeadListBody at the end. --%>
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
<html><head><title>Lead auto assignment</title></head><body>
<h2>Lead auto assignment</h2>
<form method="post" action="dispatch?cmd=LeadAutoAssignmentList" id="form_LeadAutoAssignmentList">
<fieldset><legend>Selected leads</legend>
<table>
  <tr><td><label for="LeadKey_1">LeadKey_1</label></td><td><input type="text" name="LeadKey_1" id="LeadKey_1" value="<%= esc(request.getParameter("LeadKey_1")) %>"/></td></tr>
  <tr><td><label for="Name_1">Name_1</label></td><td><input type="text" name="Name_1" id="Name_1" value="<%= esc(request.getParameter("Name_1")) %>"/></td></tr>
  <tr><td><label for="LeadKey_2">LeadKey_2</label></td><td><input type="text" name="LeadKey_2" id="LeadKey_2" value="<%= esc(request.getParameter("LeadKey_2")) %>"/></td></tr>
  <tr><td><label for="Name_2">Name_2</label></td><td><input type="text" name="Name_2" id="Name_2" value="<%= esc(request.getParameter("Name_2")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
</table>
<input type="submit" value="LeadAutoAssignmentList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
