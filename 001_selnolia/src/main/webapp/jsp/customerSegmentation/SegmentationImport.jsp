<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Import segments
     Message type CustomerSegmentationImport (SegmentationImportController): imports segment definitions (XML of SegmentLine*ImportHandler) from the uploaded file UploadedFileID; counts and lists in request attributes numTotalImport, numImportSuccessfully, numImportSkipped, numImportOverwritten, numImportFailed, FormatError. --%>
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
<html><head><title>Import segments</title></head><body>
<h2>Import segments</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationImport" id="form_CustomerSegmentationImport">
<fieldset><legend>Import</legend>
<table>
  <tr><td><label for="UploadedFileID">UploadedFileID</label></td><td><input type="text" name="UploadedFileID" id="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationImport"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
