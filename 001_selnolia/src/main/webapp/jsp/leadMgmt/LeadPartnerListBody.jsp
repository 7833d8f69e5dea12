<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Partners for lead assignment
     Message type LeadPartnerListBody (LeadPartnerListController): partners to assign the selected leads to; LeadAssignment (LeadAssignmentController) assigns LeadKey_<n> to PartnerKey_<n>/UserKey_<n> (or OP=assignFRP with FRPKey/FRUKey) and comes back here. --%>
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
<html><head><title>Partners for lead assignment</title></head><body>
<h2>Partners for lead assignment</h2>
<form method="post" action="dispatch?cmd=LeadPartnerListBody" id="form_LeadPartnerListBody">
<fieldset><legend>Partners</legend>
<table>
  <tr><td><label for="LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="LeadKey_1">LeadKey_1</label></td><td><input type="text" name="LeadKey_1" id="LeadKey_1" value="<%= esc(request.getParameter("LeadKey_1")) %>"/></td></tr>
  <tr><td><label for="Name_1">Name_1</label></td><td><input type="text" name="Name_1" id="Name_1" value="<%= esc(request.getParameter("Name_1")) %>"/></td></tr>
  <tr><td><label for="PartnerName">PartnerName</label></td><td><input type="text" name="PartnerName" id="PartnerName" value="<%= esc(request.getParameter("PartnerName")) %>"/></td></tr>
  <tr><td><label for="PartnerTypeCode">PartnerTypeCode</label></td><td><input type="text" name="PartnerTypeCode" id="PartnerTypeCode" value="<%= esc(request.getParameter("PartnerTypeCode")) %>"/></td></tr>
  <tr><td><label for="PartnerLevelCode">PartnerLevelCode</label></td><td><input type="text" name="PartnerLevelCode" id="PartnerLevelCode" value="<%= esc(request.getParameter("PartnerLevelCode")) %>"/></td></tr>
  <tr><td><label for="TerritoryKey">TerritoryKey</label></td><td><input type="text" name="TerritoryKey" id="TerritoryKey" value="<%= esc(request.getParameter("TerritoryKey")) %>"/></td></tr>
  <tr><td><label for="LeadRecommendedPartnersAction">LeadRecommendedPartnersAction</label></td><td><select name="LeadRecommendedPartnersAction" id="LeadRecommendedPartnersAction"><option value=""<%= "".equals(request.getParameter("LeadRecommendedPartnersAction")) ? " selected" : "" %>>(none)</option><option value="LeadRecommendedPartnersAction"<%= "LeadRecommendedPartnersAction".equals(request.getParameter("LeadRecommendedPartnersAction")) ? " selected" : "" %>>LeadRecommendedPartnersAction</option></select></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadPartnerListBody"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadAssignment" id="form_LeadAssignment">
<fieldset><legend>Assign leads to partners</legend>
<table>
  <tr><td><label for="f2_LeadKey_1">LeadKey_1</label></td><td><input type="text" name="LeadKey_1" id="f2_LeadKey_1" value="<%= esc(request.getParameter("LeadKey_1")) %>"/></td></tr>
  <tr><td><label for="f2_Name_1">Name_1</label></td><td><input type="text" name="Name_1" id="f2_Name_1" value="<%= esc(request.getParameter("Name_1")) %>"/></td></tr>
  <tr><td><label for="f2_PartnerKey_1">PartnerKey_1</label></td><td><input type="text" name="PartnerKey_1" id="f2_PartnerKey_1" value="<%= esc(request.getParameter("PartnerKey_1")) %>"/></td></tr>
  <tr><td><label for="f2_PartnerName_1">PartnerName_1</label></td><td><input type="text" name="PartnerName_1" id="f2_PartnerName_1" value="<%= esc(request.getParameter("PartnerName_1")) %>"/></td></tr>
  <tr><td><label for="f2_UserKey_1">UserKey_1</label></td><td><input type="text" name="UserKey_1" id="f2_UserKey_1" value="<%= esc(request.getParameter("UserKey_1")) %>"/></td></tr>
  <tr><td><label for="f2_OP">OP</label></td><td><select name="OP" id="f2_OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="assignFRP"<%= "assignFRP".equals(request.getParameter("OP")) ? " selected" : "" %>>assignFRP</option></select></td></tr>
  <tr><td><label for="f2_FRPKey">FRPKey</label></td><td><input type="text" name="FRPKey" id="f2_FRPKey" value="<%= esc(request.getParameter("FRPKey")) %>"/></td></tr>
  <tr><td><label for="f2_FRUKey">FRUKey</label></td><td><input type="text" name="FRUKey" id="f2_FRUKey" value="<%= esc(request.getParameter("FRUKey")) %>"/></td></tr>
</table>
<input type="submit" value="LeadAssignment"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
