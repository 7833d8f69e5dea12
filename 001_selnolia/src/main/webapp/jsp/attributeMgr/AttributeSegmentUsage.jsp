<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type AttributeSegmentUsage (AttributeSegmentUsageController). Segments that use an attribute.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>AttributeSegmentUsage</title></head><body>
<h1>AttributeSegmentUsage</h1>
<form method="post">
<input type="hidden" name="cmd" value="AttributeSegmentUsage"/>
<table>
  <tr><td>attributeID</td><td><input type="text" name="attributeID" value="<%= esc(request.getParameter("attributeID")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
