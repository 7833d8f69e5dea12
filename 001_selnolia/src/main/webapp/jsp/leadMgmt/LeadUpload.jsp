<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Lead upload
     Message type LeadUpload (LeadUploadController): reads the uploaded file UploadedFileID (a file in WEB-INF/internal/runtime/uploads), converts it to a LeadCreateListRequest in Format and posts it to the message service (LeadCreateListBLC); request attributes resultListBean, numError, numWarning. Format tab / GEAccess_10: page only. --%>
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
<html><head><title>Lead upload</title></head><body>
<h2>Lead upload</h2>
<form method="post" action="dispatch?cmd=LeadUpload" id="form_LeadUpload">
<fieldset><legend>Upload</legend>
<table>
  <tr><td><label for="Format">Format</label></td><td><select name="Format" id="Format"><option value="dXML_4.0"<%= "dXML_4.0".equals(request.getParameter("Format")) ? " selected" : "" %>>dXML_4.0</option><option value="dXML_3.0"<%= "dXML_3.0".equals(request.getParameter("Format")) ? " selected" : "" %>>dXML_3.0</option><option value="tab"<%= "tab".equals(request.getParameter("Format")) ? " selected" : "" %>>tab</option><option value="GEAccess_10"<%= "GEAccess_10".equals(request.getParameter("Format")) ? " selected" : "" %>>GEAccess_10</option></select></td></tr>
  <tr><td><label for="UploadedFileID">UploadedFileID</label></td><td><input type="text" name="UploadedFileID" id="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
  <tr><td><label for="leadFile">leadFile</label></td><td><input type="text" name="leadFile" id="leadFile" value="<%= esc(request.getParameter("leadFile")) %>"/></td></tr>
</table>
<input type="submit" value="LeadUpload"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
