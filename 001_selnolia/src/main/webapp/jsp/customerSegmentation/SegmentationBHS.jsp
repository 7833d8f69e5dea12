<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Segment criterion
     Message type CustomerSegmentationBHS (SegmentationController): a line that takes the members of another segment BHSSegmentKey; OP=save stores it. --%>
<%!
  static String esc(Object o) {
    if (o == null) return "";
    String s = String.valueOf(o);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;"); else if (c == '&') b.append("&amp;"); else if (c == '"') b.append("&quot;"); else b.append(c);
    }
    return b.toString();
  }
%>
<html><head><title>Segment criterion</title></head><body>
<h2>Segment criterion</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationBHS" id="form_CustomerSegmentationBHS">
<fieldset><legend>Segment line</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineKey">SegmentLineKey</label></td><td><input type="text" name="SegmentLineKey" id="SegmentLineKey" value="<%= esc(request.getParameter("SegmentLineKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option></select></td></tr>
  <tr><td><label for="BHSSegmentKey">BHSSegmentKey</label></td><td><input type="text" name="BHSSegmentKey" id="BHSSegmentKey" value="<%= esc(request.getParameter("BHSSegmentKey")) %>"/></td></tr>
  <tr><td><label for="ExecutionOrder">ExecutionOrder</label></td><td><input type="text" name="ExecutionOrder" id="ExecutionOrder" value="<%= esc(request.getParameter("ExecutionOrder")) %>"/></td></tr>
  <tr><td><label for="Operator">Operator</label></td><td><select name="Operator" id="Operator"><option value="100"<%= "100".equals(request.getParameter("Operator")) ? " selected" : "" %>>100</option><option value="110"<%= "110".equals(request.getParameter("Operator")) ? " selected" : "" %>>110</option><option value="120"<%= "120".equals(request.getParameter("Operator")) ? " selected" : "" %>>120</option><option value="130"<%= "130".equals(request.getParameter("Operator")) ? " selected" : "" %>>130</option></select></td></tr>
</table>
<input type="submit" value="CustomerSegmentationBHS"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
