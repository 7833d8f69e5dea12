<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Campaigns
     Message type CampaignList (CampaignListController): operation SHOW_ALL, MINI_SEARCH (SEARCH_FIELD/SEARCH_FIELD_VALUE), ADV_SEARCH (NAME, EMAIL_ADDRESS, MAILING_LIST, execution period dates), SORTING (sortIndex, ascending), DELETE (CampaignKey); pages by pgno. --%>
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
<html><head><title>Campaigns</title></head><body>
<h2>Campaigns</h2>
<form method="post" action="dispatch?cmd=CampaignList" id="form_CampaignList">
<fieldset><legend>Search</legend>
<table>
  <tr><td><label for="operation">operation</label></td><td><select name="operation" id="operation"><option value="SHOW_ALL"<%= "SHOW_ALL".equals(request.getParameter("operation")) ? " selected" : "" %>>SHOW_ALL</option><option value="MINI_SEARCH"<%= "MINI_SEARCH".equals(request.getParameter("operation")) ? " selected" : "" %>>MINI_SEARCH</option><option value="ADV_SEARCH"<%= "ADV_SEARCH".equals(request.getParameter("operation")) ? " selected" : "" %>>ADV_SEARCH</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("operation")) ? " selected" : "" %>>SORTING</option><option value="DELETE"<%= "DELETE".equals(request.getParameter("operation")) ? " selected" : "" %>>DELETE</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD">SEARCH_FIELD</label></td><td><select name="SEARCH_FIELD" id="SEARCH_FIELD"><option value=""<%= "".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>(none)</option><option value="NAME"<%= "NAME".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>NAME</option><option value="STATUS"<%= "STATUS".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>STATUS</option><option value="EMAIL_ADDRESS"<%= "EMAIL_ADDRESS".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>EMAIL_ADDRESS</option><option value="MAILING_LIST"<%= "MAILING_LIST".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>MAILING_LIST</option><option value="EXECUTION_PERIOD"<%= "EXECUTION_PERIOD".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>EXECUTION_PERIOD</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD_VALUE">SEARCH_FIELD_VALUE</label></td><td><input type="text" name="SEARCH_FIELD_VALUE" id="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td><label for="NAME">NAME</label></td><td><input type="text" name="NAME" id="NAME" value="<%= esc(request.getParameter("NAME")) %>"/></td></tr>
  <tr><td><label for="EMAIL_ADDRESS">EMAIL_ADDRESS</label></td><td><input type="text" name="EMAIL_ADDRESS" id="EMAIL_ADDRESS" value="<%= esc(request.getParameter("EMAIL_ADDRESS")) %>"/></td></tr>
  <tr><td><label for="MAILING_LIST">MAILING_LIST</label></td><td><input type="text" name="MAILING_LIST" id="MAILING_LIST" value="<%= esc(request.getParameter("MAILING_LIST")) %>"/></td></tr>
  <tr><td><label for="CampaignStartDateMonth">CampaignStartDateMonth</label></td><td><input type="text" name="CampaignStartDateMonth" id="CampaignStartDateMonth" value="<%= esc(request.getParameter("CampaignStartDateMonth")) %>"/></td></tr>
  <tr><td><label for="CampaignStartDateDate">CampaignStartDateDate</label></td><td><input type="text" name="CampaignStartDateDate" id="CampaignStartDateDate" value="<%= esc(request.getParameter("CampaignStartDateDate")) %>"/></td></tr>
  <tr><td><label for="CampaignStartDateYear">CampaignStartDateYear</label></td><td><input type="text" name="CampaignStartDateYear" id="CampaignStartDateYear" value="<%= esc(request.getParameter("CampaignStartDateYear")) %>"/></td></tr>
  <tr><td><label for="CampaignEndDateMonth">CampaignEndDateMonth</label></td><td><input type="text" name="CampaignEndDateMonth" id="CampaignEndDateMonth" value="<%= esc(request.getParameter("CampaignEndDateMonth")) %>"/></td></tr>
  <tr><td><label for="CampaignEndDateDate">CampaignEndDateDate</label></td><td><input type="text" name="CampaignEndDateDate" id="CampaignEndDateDate" value="<%= esc(request.getParameter("CampaignEndDateDate")) %>"/></td></tr>
  <tr><td><label for="CampaignEndDateYear">CampaignEndDateYear</label></td><td><input type="text" name="CampaignEndDateYear" id="CampaignEndDateYear" value="<%= esc(request.getParameter("CampaignEndDateYear")) %>"/></td></tr>
  <tr><td><label for="sortIndex">sortIndex</label></td><td><input type="text" name="sortIndex" id="sortIndex" value="<%= esc(request.getParameter("sortIndex")) %>"/></td></tr>
  <tr><td><label for="ascending">ascending</label></td><td><select name="ascending" id="ascending"><option value=""<%= "".equals(request.getParameter("ascending")) ? " selected" : "" %>>(none)</option><option value="true"<%= "true".equals(request.getParameter("ascending")) ? " selected" : "" %>>true</option><option value="false"<%= "false".equals(request.getParameter("ascending")) ? " selected" : "" %>>false</option></select></td></tr>
  <tr><td><label for="CampaignKey">CampaignKey</label></td><td><input type="text" name="CampaignKey" id="CampaignKey" value="<%= esc(request.getParameter("CampaignKey")) %>"/></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="CampaignList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
