<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeProfile (AttributeProfileController). Attributes asked of users and partners (profile types 1 user, 2 organization).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeProfile</title></head><body>
<h1>AttributeProfile</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeProfile"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>targetID</td><td><input type="text" name="targetID" value="<%= esc(request.getParameter("targetID")) %>"/></td></tr>
  <tr><td>currentTab</td><td><input type="text" name="currentTab" value="<%= esc(request.getParameter("currentTab")) %>"/></td></tr>
  <tr><td>attributeProfileKey</td><td><input type="text" name="attributeProfileKey" value="<%= esc(request.getParameter("attributeProfileKey")) %>"/></td></tr>
  <tr><td>selfRegChk_</td><td><input type="text" name="selfRegChk_" value="<%= esc(request.getParameter("selfRegChk_")) %>"/></td></tr>
  <tr><td>seq_</td><td><input type="text" name="seq_" value="<%= esc(request.getParameter("seq_")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
