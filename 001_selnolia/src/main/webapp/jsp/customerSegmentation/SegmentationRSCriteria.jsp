<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Segment criteria
     Message type CustomerSegmentationRSCriteria (SegmentationRSCriteriaController): the lines of SegmentKey (CriteriaInclusiveList / CriteriaExclusiveList); OP addSegmentLine (AddedSegmentKey), deleteSegmentLine (SegmentLineKey, SegmentLineType), save (InclusionOpt / ExclusionOpt: operators of the two groups). Links to the line editors. --%>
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
<html><head><title>Segment criteria</title></head><body>
<h2>Segment criteria</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationRSCriteria" id="form_CustomerSegmentationRSCriteria">
<fieldset><legend>Criteria</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="addSegmentLine"<%= "addSegmentLine".equals(request.getParameter("OP")) ? " selected" : "" %>>addSegmentLine</option><option value="deleteSegmentLine"<%= "deleteSegmentLine".equals(request.getParameter("OP")) ? " selected" : "" %>>deleteSegmentLine</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option></select></td></tr>
  <tr><td><label for="AddedSegmentKey">AddedSegmentKey</label></td><td><input type="text" name="AddedSegmentKey" id="AddedSegmentKey" value="<%= esc(request.getParameter("AddedSegmentKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineKey">SegmentLineKey</label></td><td><input type="text" name="SegmentLineKey" id="SegmentLineKey" value="<%= esc(request.getParameter("SegmentLineKey")) %>"/></td></tr>
  <tr><td><label for="SegmentLineType">SegmentLineType</label></td><td><select name="SegmentLineType" id="SegmentLineType"><option value=""<%= "".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>(none)</option><option value="0"<%= "0".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>0</option><option value="10"<%= "10".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>10</option><option value="20"<%= "20".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>20</option><option value="30"<%= "30".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>30</option><option value="40"<%= "40".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>40</option><option value="50"<%= "50".equals(request.getParameter("SegmentLineType")) ? " selected" : "" %>>50</option></select></td></tr>
  <tr><td><label for="ExecutionOrder">ExecutionOrder</label></td><td><input type="text" name="ExecutionOrder" id="ExecutionOrder" value="<%= esc(request.getParameter("ExecutionOrder")) %>"/></td></tr>
  <tr><td><label for="Operator">Operator</label></td><td><select name="Operator" id="Operator"><option value=""<%= "".equals(request.getParameter("Operator")) ? " selected" : "" %>>(none)</option><option value="100"<%= "100".equals(request.getParameter("Operator")) ? " selected" : "" %>>100</option><option value="110"<%= "110".equals(request.getParameter("Operator")) ? " selected" : "" %>>110</option><option value="120"<%= "120".equals(request.getParameter("Operator")) ? " selected" : "" %>>120</option><option value="130"<%= "130".equals(request.getParameter("Operator")) ? " selected" : "" %>>130</option></select></td></tr>
  <tr><td><label for="InclusionOpt">InclusionOpt</label></td><td><input type="text" name="InclusionOpt" id="InclusionOpt" value="<%= esc(request.getParameter("InclusionOpt")) %>"/></td></tr>
  <tr><td><label for="ExclusionOpt">ExclusionOpt</label></td><td><input type="text" name="ExclusionOpt" id="ExclusionOpt" value="<%= esc(request.getParameter("ExclusionOpt")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationRSCriteria"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=CustomerSegmentationEntityFieldCriteria" id="form_CustomerSegmentationEntityFieldCriteria">
<fieldset><legend>New user field line</legend>
<table>
  <tr><td><label for="f2_SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="f2_SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentLineType">SegmentLineType</label></td><td><input type="text" name="SegmentLineType" id="f2_SegmentLineType" value="<%= request.getParameter("SegmentLineType") != null ? esc(request.getParameter("SegmentLineType")) : "20" %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationEntityFieldCriteria"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=CustomerSegmentationBHCCriteria" id="form_CustomerSegmentationBHCCriteria">
<fieldset><legend>New behaviour line</legend>
<table>
  <tr><td><label for="f3_SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="f3_SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="f3_GroupID">GroupID</label></td><td><input type="text" name="GroupID" id="f3_GroupID" value="<%= request.getParameter("GroupID") != null ? esc(request.getParameter("GroupID")) : "purchase" %>"/></td></tr>
  <tr><td><label for="f3_BHCID">BHCID</label></td><td><input type="text" name="BHCID" id="f3_BHCID" value="<%= request.getParameter("BHCID") != null ? esc(request.getParameter("BHCID")) : "categoryPurchase" %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationBHCCriteria"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
