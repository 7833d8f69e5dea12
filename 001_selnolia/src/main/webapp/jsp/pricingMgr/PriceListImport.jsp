<%@ page import="java.util.*" %>
<%-- message type PriceListImport (controller PriceListImportController). Imports a price-list XML document (UploadedFileID or XMLDocId); on conflicts ConflictAction Overwrite/DontOverwrite; prints the import counts.
     The plainest page: what the controller put on the request (requestDump.jsp) and a form with the
     parameters it reads. --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>PriceListImport</title></head><body>
<h1>PriceListImport</h1>
<form method="post">
<input type="hidden" name="cmd" value="PriceListImport"/>
<table>
  <tr><td>UploadedFileID</td><td><input type="text" name="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
  <tr><td>ConflictAction</td><td><input type="text" name="ConflictAction" value="<%= esc(request.getParameter("ConflictAction")) %>"/></td></tr>
  <tr><td>XMLDocId</td><td><input type="text" name="XMLDocId" value="<%= esc(request.getParameter("XMLDocId")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="requestDump.jsp"/>
</body></html>
