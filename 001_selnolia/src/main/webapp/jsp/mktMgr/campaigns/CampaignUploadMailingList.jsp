<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Upload a mailing list
     Message type CampaignUploadMailingList (CampaignUploadMailingListController): operation.requestUpload shows the form, operation.performUpload reads the uploaded CSV UploadedFileID (WEB-INF/internal/runtime/uploads) into a new mailing list mailListName of campaignKey (request attribute mailListUploadResults), operation.exportTemplate / download send the column template or the list mailingListKey. --%>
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
<html><head><title>Upload a mailing list</title></head><body>
<h2>Upload a mailing list</h2>
<form method="post" action="dispatch?cmd=CampaignUploadMailingList" id="form_CampaignUploadMailingList">
<fieldset><legend>Mailing list</legend>
<table>
  <tr><td><label for="operation">operation</label></td><td><select name="operation" id="operation"><option value="operation.requestUpload"<%= "operation.requestUpload".equals(request.getParameter("operation")) ? " selected" : "" %>>operation.requestUpload</option><option value="operation.performUpload"<%= "operation.performUpload".equals(request.getParameter("operation")) ? " selected" : "" %>>operation.performUpload</option><option value="operation.exportTemplate"<%= "operation.exportTemplate".equals(request.getParameter("operation")) ? " selected" : "" %>>operation.exportTemplate</option><option value="download"<%= "download".equals(request.getParameter("operation")) ? " selected" : "" %>>download</option></select></td></tr>
  <tr><td><label for="campaignKey">campaignKey</label></td><td><input type="text" name="campaignKey" id="campaignKey" value="<%= esc(request.getParameter("campaignKey")) %>"/></td></tr>
  <tr><td><label for="mailingListKey">mailingListKey</label></td><td><input type="text" name="mailingListKey" id="mailingListKey" value="<%= esc(request.getParameter("mailingListKey")) %>"/></td></tr>
  <tr><td><label for="mailListName">mailListName</label></td><td><input type="text" name="mailListName" id="mailListName" value="<%= esc(request.getParameter("mailListName")) %>"/></td></tr>
  <tr><td><label for="mailListDescription">mailListDescription</label></td><td><input type="text" name="mailListDescription" id="mailListDescription" value="<%= esc(request.getParameter("mailListDescription")) %>"/></td></tr>
  <tr><td><label for="mailListFile">mailListFile</label></td><td><input type="text" name="mailListFile" id="mailListFile" value="<%= esc(request.getParameter("mailListFile")) %>"/></td></tr>
  <tr><td><label for="UploadedFileID">UploadedFileID</label></td><td><input type="text" name="UploadedFileID" id="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
</table>
<input type="submit" value="CampaignUploadMailingList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
