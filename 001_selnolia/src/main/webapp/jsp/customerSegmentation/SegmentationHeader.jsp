<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Segment header
     Message type CustomerSegmentationHeader (SegmentationController): shows / saves (OP=save) name, description, type (10 behaviour, 20 upload), status and dates of SegmentKey (none: a new segment). --%>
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
<html><head><title>Segment header</title></head><body>
<h2>Segment header</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationHeader" id="form_CustomerSegmentationHeader">
<fieldset><legend>Header</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option></select></td></tr>
  <tr><td><label for="SegmentName">SegmentName</label></td><td><input type="text" name="SegmentName" id="SegmentName" value="<%= esc(request.getParameter("SegmentName")) %>"/></td></tr>
  <tr><td><label for="SegmentDescription">SegmentDescription</label></td><td><textarea name="SegmentDescription" id="SegmentDescription" rows="4" cols="60"><%= esc(request.getParameter("SegmentDescription")) %></textarea></td></tr>
  <tr><td><label for="SegmentType">SegmentType</label></td><td><select name="SegmentType" id="SegmentType"><option value="10"<%= "10".equals(request.getParameter("SegmentType")) ? " selected" : "" %>>10</option><option value="20"<%= "20".equals(request.getParameter("SegmentType")) ? " selected" : "" %>>20</option></select></td></tr>
  <tr><td><label for="SegmentStatus">SegmentStatus</label></td><td><select name="SegmentStatus" id="SegmentStatus"><option value=""<%= "".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>(none)</option><option value="0"<%= "0".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>0</option><option value="10"<%= "10".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>10</option><option value="20"<%= "20".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>20</option><option value="30"<%= "30".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>30</option><option value="40"<%= "40".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>40</option></select></td></tr>
  <tr><td><label for="SegmentStartMonth">SegmentStartMonth</label></td><td><input type="text" name="SegmentStartMonth" id="SegmentStartMonth" value="<%= esc(request.getParameter("SegmentStartMonth")) %>"/></td></tr>
  <tr><td><label for="SegmentStartDate">SegmentStartDate</label></td><td><input type="text" name="SegmentStartDate" id="SegmentStartDate" value="<%= esc(request.getParameter("SegmentStartDate")) %>"/></td></tr>
  <tr><td><label for="SegmentStartYear">SegmentStartYear</label></td><td><input type="text" name="SegmentStartYear" id="SegmentStartYear" value="<%= esc(request.getParameter("SegmentStartYear")) %>"/></td></tr>
  <tr><td><label for="SegmentEndMonth">SegmentEndMonth</label></td><td><input type="text" name="SegmentEndMonth" id="SegmentEndMonth" value="<%= esc(request.getParameter("SegmentEndMonth")) %>"/></td></tr>
  <tr><td><label for="SegmentEndDate">SegmentEndDate</label></td><td><input type="text" name="SegmentEndDate" id="SegmentEndDate" value="<%= esc(request.getParameter("SegmentEndDate")) %>"/></td></tr>
  <tr><td><label for="SegmentEndYear">SegmentEndYear</label></td><td><input type="text" name="SegmentEndYear" id="SegmentEndYear" value="<%= esc(request.getParameter("SegmentEndYear")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationHeader"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=CustomerSegmentationCopy" id="form_CustomerSegmentationCopy">
<fieldset><legend>Copy</legend>
<table>
  <tr><td><label for="f2_SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="f2_SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="f2_OP">OP</label></td><td><select name="OP" id="f2_OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="copy"<%= "copy".equals(request.getParameter("OP")) ? " selected" : "" %>>copy</option></select></td></tr>
  <tr><td><label for="f2_CopyAs">CopyAs</label></td><td><input type="text" name="CopyAs" id="f2_CopyAs" value="<%= esc(request.getParameter("CopyAs")) %>"/></td></tr>
  <tr><td><label for="f2_CopyAttachments">CopyAttachments</label></td><td><select name="CopyAttachments" id="f2_CopyAttachments"><option value=""<%= "".equals(request.getParameter("CopyAttachments")) ? " selected" : "" %>>(none)</option><option value="Yes"<%= "Yes".equals(request.getParameter("CopyAttachments")) ? " selected" : "" %>>Yes</option></select></td></tr>
</table>
<input type="submit" value="CustomerSegmentationCopy"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
