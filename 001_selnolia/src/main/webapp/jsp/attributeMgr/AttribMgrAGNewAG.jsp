<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttribMgrAGNewAG (JSP only). JSP of AttribMgrAGGen (new attribute group).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttribMgrAGNewAG</title></head><body>
<h1>AttribMgrAGNewAG</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttribMgrAGNewAG"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>refreshAttrib</td><td><input type="text" name="refreshAttrib" value="<%= esc(request.getParameter("refreshAttrib")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
