<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeImport (AttributeImportController). Imports an uploaded attribute XML (OP=import, UploadedFileID): ImportResult (AttributeImportResult), FormatError, FinishImport.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeImport</title></head><body>
<h1>AttributeImport</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeImport"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>UploadedFileID</td><td><input type="text" name="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
