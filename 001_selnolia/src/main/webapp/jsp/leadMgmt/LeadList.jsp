<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Leads
     Message types LeadList and LeadListBody (LeadListBodyController): the lead headers of the selection (search fields, SortBy/Ascending, ACTION_TYPE=SORTING turns the order, pgno the page); the list is the request attribute of the list key. --%>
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
<html><head><title>Leads</title></head><body>
<h2>Leads</h2>
<form method="post" action="dispatch?cmd=LeadListBody" id="form_LeadListBody">
<fieldset><legend>Search leads</legend>
<table>
  <tr><td><label for="Name">Name</label></td><td><input type="text" name="Name" id="Name" value="<%= esc(request.getParameter("Name")) %>"/></td></tr>
  <tr><td><label for="LeadContactLastName">LeadContactLastName</label></td><td><input type="text" name="LeadContactLastName" id="LeadContactLastName" value="<%= esc(request.getParameter("LeadContactLastName")) %>"/></td></tr>
  <tr><td><label for="LeadAdminUserName">LeadAdminUserName</label></td><td><input type="text" name="LeadAdminUserName" id="LeadAdminUserName" value="<%= esc(request.getParameter("LeadAdminUserName")) %>"/></td></tr>
  <tr><td><label for="PartnerName">PartnerName</label></td><td><input type="text" name="PartnerName" id="PartnerName" value="<%= esc(request.getParameter("PartnerName")) %>"/></td></tr>
  <tr><td><label for="LeadPriorityCode">LeadPriorityCode</label></td><td><input type="text" name="LeadPriorityCode" id="LeadPriorityCode" value="<%= esc(request.getParameter("LeadPriorityCode")) %>"/></td></tr>
  <tr><td><label for="LeadStatusCode">LeadStatusCode</label></td><td><input type="text" name="LeadStatusCode" id="LeadStatusCode" value="<%= esc(request.getParameter("LeadStatusCode")) %>"/></td></tr>
  <tr><td><label for="PartnerTypeCode">PartnerTypeCode</label></td><td><input type="text" name="PartnerTypeCode" id="PartnerTypeCode" value="<%= esc(request.getParameter("PartnerTypeCode")) %>"/></td></tr>
  <tr><td><label for="PartnerLevelCode">PartnerLevelCode</label></td><td><input type="text" name="PartnerLevelCode" id="PartnerLevelCode" value="<%= esc(request.getParameter("PartnerLevelCode")) %>"/></td></tr>
  <tr><td><label for="TerritoryKey">TerritoryKey</label></td><td><input type="text" name="TerritoryKey" id="TerritoryKey" value="<%= esc(request.getParameter("TerritoryKey")) %>"/></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadListBody"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadPartnerListBody" id="form_LeadPartnerListBody">
<fieldset><legend>Partners of leads (select LeadKey_1..)</legend>
<table>
  <tr><td><label for="f2_LeadKey_1">LeadKey_1</label></td><td><input type="text" name="LeadKey_1" id="f2_LeadKey_1" value="<%= esc(request.getParameter("LeadKey_1")) %>"/></td></tr>
  <tr><td><label for="f2_Name_1">Name_1</label></td><td><input type="text" name="Name_1" id="f2_Name_1" value="<%= esc(request.getParameter("Name_1")) %>"/></td></tr>
  <tr><td><label for="f2_LeadRecommendedPartnersAction">LeadRecommendedPartnersAction</label></td><td><select name="LeadRecommendedPartnersAction" id="f2_LeadRecommendedPartnersAction"><option value=""<%= "".equals(request.getParameter("LeadRecommendedPartnersAction")) ? " selected" : "" %>>(none)</option><option value="LeadRecommendedPartnersAction"<%= "LeadRecommendedPartnersAction".equals(request.getParameter("LeadRecommendedPartnersAction")) ? " selected" : "" %>>LeadRecommendedPartnersAction</option></select></td></tr>
  <tr><td><label for="f2_SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="f2_SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="f2_Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="f2_Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="f2_ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="f2_ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="f2_pgno">pgno</label></td><td><input type="text" name="pgno" id="f2_pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadPartnerListBody"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadAutoAssignmentList" id="form_LeadAutoAssignmentList">
<fieldset><legend>Auto-assign selected leads to recommended partners</legend>
<table>
  <tr><td><label for="f3_LeadKey_1">LeadKey_1</label></td><td><input type="text" name="LeadKey_1" id="f3_LeadKey_1" value="<%= esc(request.getParameter("LeadKey_1")) %>"/></td></tr>
  <tr><td><label for="f3_Name_1">Name_1</label></td><td><input type="text" name="Name_1" id="f3_Name_1" value="<%= esc(request.getParameter("Name_1")) %>"/></td></tr>
  <tr><td><label for="f3_LeadKey_2">LeadKey_2</label></td><td><input type="text" name="LeadKey_2" id="f3_LeadKey_2" value="<%= esc(request.getParameter("LeadKey_2")) %>"/></td></tr>
  <tr><td><label for="f3_Name_2">Name_2</label></td><td><input type="text" name="Name_2" id="f3_Name_2" value="<%= esc(request.getParameter("Name_2")) %>"/></td></tr>
  <tr><td><label for="f3_ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="f3_ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
</table>
<input type="submit" value="LeadAutoAssignmentList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
