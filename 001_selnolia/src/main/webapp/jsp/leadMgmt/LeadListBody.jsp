<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Lead list body
     Message type LeadListBody (LeadListBodyController); LeadAutoAssignmentsListController redirects here when every lead is assigned. --%>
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
<html><head><title>Lead list body</title></head><body>
<h2>Lead list body</h2>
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
<form method="post" action="dispatch?cmd=LeadEditBody" id="form_LeadEditBody">
<fieldset><legend>Open a lead</legend>
<table>
  <tr><td><label for="f2_LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="f2_LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
</table>
<input type="submit" value="LeadEditBody"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
