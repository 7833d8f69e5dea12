<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type reviewSummary (ForwardController). Reviews of a product (productID); target of catProductDetail.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>reviewSummary</title></head><body>
<h1>reviewSummary</h1>
<form method="post">
<input type="hidden" name="cmd" value="reviewSummary"/>
<table>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
