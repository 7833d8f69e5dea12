<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selnolia.bean.simple.SysPropertyBean, com.selnolia.bean.simple.SysPropertyListBean" %>
<%-- page of SysPropertyDetail (SysPropertyDetailController): the system property node
     entityId (attribute SysPropertyBean) and its visible properties (attribute SysPropertyListBean),
     each an input prop<key> with prop<key>_controlType; Operation=SaveAll saves them, ResetAll sets
     them back to their defaults. --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<% SysPropertyBean node = (SysPropertyBean) request.getAttribute("SysPropertyBean");
   SysPropertyListBean list = (SysPropertyListBean) request.getAttribute("SysPropertyListBean"); %>
<html><head><title>System properties</title></head><body>
<h1>System properties <%= node == null ? "" : esc(node.getName()) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="SysPropertyDetail"/>
<input type="hidden" name="entityId" value="<%= esc(request.getParameter("entityId")) %>"/>
<table>
<% for (ListIterator it = list == null ? null : list.getIterator(); it != null && it.hasNext();) {
     SysPropertyBean p = (SysPropertyBean) it.next(); %>
  <tr><td><%= esc(p.getName()) %></td>
    <td><input type="text" name="prop<%= p.getSysPropertyKey() %>" value="<%= esc(p.getValue()) %>"/>
        <input type="hidden" name="prop<%= p.getSysPropertyKey() %>_controlType" value="text"/></td></tr>
<% } %>
</table>
<input type="submit" name="Operation" value="SaveAll"/>
<input type="submit" name="Operation" value="ResetAll"/>
</form>
</body></html>
