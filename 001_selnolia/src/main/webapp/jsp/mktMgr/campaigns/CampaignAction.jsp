<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Campaign
     Message type CampaignAction (CampaignActionController), the links of campaign mails (no login): Action 94583 records the click on LinkKey and redirects to LinkURL, 32546 unsubscribes RecipientKey and shows this page, 77421 records a view. Recipient -1 or a campaign not started: test mode, nothing recorded. --%>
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
<html><head><title>Campaign</title></head><body>
<h2>Campaign</h2>
<form method="post" action="dispatch?cmd=CampaignAction" id="form_CampaignAction">
<fieldset><legend>Action</legend>
<table>
  <tr><td><label for="CampaignKey">CampaignKey</label></td><td><input type="text" name="CampaignKey" id="CampaignKey" value="<%= esc(request.getParameter("CampaignKey")) %>"/></td></tr>
  <tr><td><label for="RecipientKey">RecipientKey</label></td><td><input type="text" name="RecipientKey" id="RecipientKey" value="<%= esc(request.getParameter("RecipientKey")) %>"/></td></tr>
  <tr><td><label for="Action">Action</label></td><td><select name="Action" id="Action"><option value="32546"<%= "32546".equals(request.getParameter("Action")) ? " selected" : "" %>>32546</option><option value="94583"<%= "94583".equals(request.getParameter("Action")) ? " selected" : "" %>>94583</option><option value="77421"<%= "77421".equals(request.getParameter("Action")) ? " selected" : "" %>>77421</option></select></td></tr>
  <tr><td><label for="LinkKey">LinkKey</label></td><td><input type="text" name="LinkKey" id="LinkKey" value="<%= esc(request.getParameter("LinkKey")) %>"/></td></tr>
  <tr><td><label for="LinkURL">LinkURL</label></td><td><input type="text" name="LinkURL" id="LinkURL" value="<%= esc(request.getParameter("LinkURL")) %>"/></td></tr>
</table>
<input type="submit" value="CampaignAction"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
