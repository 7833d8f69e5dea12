<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Recommended partners
     Message type LeadRecommendedPartnersListBody (LeadRecommendedPartnersListController): recommended partners of the lead in the session (LeadKey, Name set by LeadAutoAssignmentsListController). --%>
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
<html><head><title>Recommended partners</title></head><body>
<h2>Recommended partners</h2>
<form method="post" action="dispatch?cmd=LeadRecommendedPartnersListBody" id="form_LeadRecommendedPartnersListBody">
<fieldset><legend>Recommended partners</legend>
<table>
  <tr><td><label for="LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="Name">Name</label></td><td><input type="text" name="Name" id="Name" value="<%= esc(request.getParameter("Name")) %>"/></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadRecommendedPartnersListBody"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadAutoAssignment" id="form_LeadAutoAssignment">
<fieldset><legend>Assign the lead to the selected partner</legend>
<table>
  <tr><td><label for="f2_LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="f2_LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="f2_Name">Name</label></td><td><input type="text" name="Name" id="f2_Name" value="<%= esc(request.getParameter("Name")) %>"/></td></tr>
  <tr><td><label for="f2_PartnerKey_1">PartnerKey_1</label></td><td><input type="text" name="PartnerKey_1" id="f2_PartnerKey_1" value="<%= esc(request.getParameter("PartnerKey_1")) %>"/></td></tr>
  <tr><td><label for="f2_PartnerName_1">PartnerName_1</label></td><td><input type="text" name="PartnerName_1" id="f2_PartnerName_1" value="<%= esc(request.getParameter("PartnerName_1")) %>"/></td></tr>
  <tr><td><label for="f2_UserKey_1">UserKey_1</label></td><td><input type="text" name="UserKey_1" id="f2_UserKey_1" value="<%= esc(request.getParameter("UserKey_1")) %>"/></td></tr>
</table>
<input type="submit" value="LeadAutoAssignment"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
