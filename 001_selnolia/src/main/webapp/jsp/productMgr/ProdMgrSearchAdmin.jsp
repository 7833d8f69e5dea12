<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrSearchAdmin (ProdMgrSearchAdminController). Search index administration: index sets, full or incremental build (posts MaintainIndex), activate, delete.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrSearchAdmin</title></head><body>
<h1>ProdMgrSearchAdmin</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrSearchAdmin"/>
<table>
  <tr><td>IndexSetKey</td><td><input type="text" name="IndexSetKey" value="<%= esc(request.getParameter("IndexSetKey")) %>"/></td></tr>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
