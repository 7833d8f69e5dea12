<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrRunDataSynd (ProdMgrRunDataSyndController). Runs an import set (dataSyndType=Import, name; background, result page re-shown with result=1) or an export set (name, xmlFormat) of data syndication; renders ProdMgrImportsetRslt / ProdMgrExportsetRslt. Files in ProductMgr.DataSyndication.StoragePath.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrRunDataSynd</title></head><body>
<h1>ProdMgrRunDataSynd</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrRunDataSynd"/>
<table>
  <tr><td>dataSyndType</td><td><input type="text" name="dataSyndType" value="<%= esc(request.getParameter("dataSyndType")) %>"/></td></tr>
  <tr><td>name</td><td><input type="text" name="name" value="<%= esc(request.getParameter("name")) %>"/></td></tr>
  <tr><td>result</td><td><input type="text" name="result" value="<%= esc(request.getParameter("result")) %>"/></td></tr>
  <tr><td>xmlFormat</td><td><input type="text" name="xmlFormat" value="<%= esc(request.getParameter("xmlFormat")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
