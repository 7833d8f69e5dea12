<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Partner activity of a lead
     Message type LeadPartnerActivityList (LeadPartnerActivityListController): the opportunities of the lead LeadKey at the partners; ACTION_TYPE=RETRACT with retractLeadKey notifies the owner of a retracted opportunity. --%>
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
<html><head><title>Partner activity of a lead</title></head><body>
<h2>Partner activity of a lead</h2>
<form method="post" action="dispatch?cmd=LeadPartnerActivityList" id="form_LeadPartnerActivityList">
<fieldset><legend>Activity</legend>
<table>
  <tr><td><label for="LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="retractLeadKey">retractLeadKey</label></td><td><input type="text" name="retractLeadKey" id="retractLeadKey" value="<%= esc(request.getParameter("retractLeadKey")) %>"/></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option><option value="RETRACT"<%= "RETRACT".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>RETRACT</option></select></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadPartnerActivityList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
