<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Copy a segment
     Message type CustomerSegmentationCopy (CopySegmentationController): OP=copy copies SegmentKey as CopyAs (CopyAttachments=Yes: with its lines) and forwards to the header of the copy; UniqueName=false: the name exists. --%>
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
<html><head><title>Copy a segment</title></head><body>
<h2>Copy a segment</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationCopy" id="form_CustomerSegmentationCopy">
<fieldset><legend>Copy</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="copy"<%= "copy".equals(request.getParameter("OP")) ? " selected" : "" %>>copy</option></select></td></tr>
  <tr><td><label for="CopyAs">CopyAs</label></td><td><input type="text" name="CopyAs" id="CopyAs" value="<%= esc(request.getParameter("CopyAs")) %>"/></td></tr>
  <tr><td><label for="CopyAttachments">CopyAttachments</label></td><td><select name="CopyAttachments" id="CopyAttachments"><option value=""<%= "".equals(request.getParameter("CopyAttachments")) ? " selected" : "" %>>(none)</option><option value="Yes"<%= "Yes".equals(request.getParameter("CopyAttachments")) ? " selected" : "" %>>Yes</option></select></td></tr>
</table>
<input type="submit" value="CustomerSegmentationCopy"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
