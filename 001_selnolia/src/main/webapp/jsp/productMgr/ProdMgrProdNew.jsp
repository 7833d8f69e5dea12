<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type ProdMgrProdNew (ProdMgrProdNewController). New product (and aggregated child product); renders ProdMgrProdNewProd or ProdMgrProdAPChild.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>ProdMgrProdNew</title></head><body>
<h1>ProdMgrProdNew</h1>
<form method="post">
<input type="hidden" name="cmd" value="ProdMgrProdNew"/>
<table>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
