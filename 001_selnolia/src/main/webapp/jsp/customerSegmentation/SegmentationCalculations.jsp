<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Segment calculation
     Message type CustomerSegmentationCalculations (SegmentationCalculationsController): OP calculation (BuildSegmentRequest to the segmentation engine with login/passwd), publish (PublishSegmentRequest), resetStatus, save (update frequency), upload (UploadedFileID: user names of an upload segment, UploadSegmentRequest). --%>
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
<html><head><title>Segment calculation</title></head><body>
<h2>Segment calculation</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationCalculations" id="form_CustomerSegmentationCalculations">
<fieldset><legend>Calculation</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="calculation"<%= "calculation".equals(request.getParameter("OP")) ? " selected" : "" %>>calculation</option><option value="publish"<%= "publish".equals(request.getParameter("OP")) ? " selected" : "" %>>publish</option><option value="resetStatus"<%= "resetStatus".equals(request.getParameter("OP")) ? " selected" : "" %>>resetStatus</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option><option value="upload"<%= "upload".equals(request.getParameter("OP")) ? " selected" : "" %>>upload</option></select></td></tr>
  <tr><td><label for="login">login</label></td><td><input type="text" name="login" id="login" value="<%= esc(request.getParameter("login")) %>"/></td></tr>
  <tr><td><label for="passwd">passwd</label></td><td><input type="text" name="passwd" id="passwd" value="<%= esc(request.getParameter("passwd")) %>"/></td></tr>
  <tr><td><label for="ProcessLogin">ProcessLogin</label></td><td><input type="text" name="ProcessLogin" id="ProcessLogin" value="<%= esc(request.getParameter("ProcessLogin")) %>"/></td></tr>
  <tr><td><label for="ProcessPasswd">ProcessPasswd</label></td><td><input type="text" name="ProcessPasswd" id="ProcessPasswd" value="<%= esc(request.getParameter("ProcessPasswd")) %>"/></td></tr>
  <tr><td><label for="PublishLogin">PublishLogin</label></td><td><input type="text" name="PublishLogin" id="PublishLogin" value="<%= esc(request.getParameter("PublishLogin")) %>"/></td></tr>
  <tr><td><label for="PublishPasswd">PublishPasswd</label></td><td><input type="text" name="PublishPasswd" id="PublishPasswd" value="<%= esc(request.getParameter("PublishPasswd")) %>"/></td></tr>
  <tr><td><label for="UpdateFrequency">UpdateFrequency</label></td><td><input type="text" name="UpdateFrequency" id="UpdateFrequency" value="<%= esc(request.getParameter("UpdateFrequency")) %>"/></td></tr>
  <tr><td><label for="UpdateFrequencyType">UpdateFrequencyType</label></td><td><select name="UpdateFrequencyType" id="UpdateFrequencyType"><option value=""<%= "".equals(request.getParameter("UpdateFrequencyType")) ? " selected" : "" %>>(none)</option><option value="10"<%= "10".equals(request.getParameter("UpdateFrequencyType")) ? " selected" : "" %>>10</option></select></td></tr>
  <tr><td><label for="UpdateStartDateMonth">UpdateStartDateMonth</label></td><td><input type="text" name="UpdateStartDateMonth" id="UpdateStartDateMonth" value="<%= esc(request.getParameter("UpdateStartDateMonth")) %>"/></td></tr>
  <tr><td><label for="UpdateStartDateDate">UpdateStartDateDate</label></td><td><input type="text" name="UpdateStartDateDate" id="UpdateStartDateDate" value="<%= esc(request.getParameter("UpdateStartDateDate")) %>"/></td></tr>
  <tr><td><label for="UpdateStartDateYear">UpdateStartDateYear</label></td><td><input type="text" name="UpdateStartDateYear" id="UpdateStartDateYear" value="<%= esc(request.getParameter("UpdateStartDateYear")) %>"/></td></tr>
  <tr><td><label for="UploadedFileID">UploadedFileID</label></td><td><input type="text" name="UploadedFileID" id="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationCalculations"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
