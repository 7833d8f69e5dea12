<%@ page import="java.util.*" %>
<%-- page of the message type(s) WorkspaceErrorDisplay. Error page of the workspace (attributes ErrorMessage, ErrorStackTrace).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>WorkspaceErrorDisplay</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "WorkspaceErrorDisplay" : request.getParameter("cmd")) %></h1>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
