<%@ page import="java.util.*" %>
<%-- page of the message type(s) WorkspaceDataDisplay. Workspace router: _Tab Active|Sent|Ordered|Returns|Approvals|InvoiceTab|Leads|StorefrontOrdersAdmin|Wishlist|Template|Registries selects the list message type it runs (the catalog now names the abstract WorkspaceController here: it must be this router).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>WorkspaceDataDisplay</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "WorkspaceDataDisplay" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "WorkspaceDataDisplay" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>_Tab</td><td><input type="text" name="_Tab" value="<%= esc(request.getParameter("_Tab")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
