<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Customer segments
     Message type CustomerSegmentationList (SegmentationListController): the segments (OP=Sort with SortBy/Ascending, SEARCH_FIELD Name/Type/Status + SEARCH_FIELD_VALUE, OP=delete deletes the checked chk_<SegmentKey>); pages by pgno. --%>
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
<html><head><title>Customer segments</title></head><body>
<h2>Customer segments</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationList" id="form_CustomerSegmentationList">
<fieldset><legend>Segments</legend>
<table>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="Sort"<%= "Sort".equals(request.getParameter("OP")) ? " selected" : "" %>>Sort</option><option value="delete"<%= "delete".equals(request.getParameter("OP")) ? " selected" : "" %>>delete</option></select></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><select name="Ascending" id="Ascending"><option value=""<%= "".equals(request.getParameter("Ascending")) ? " selected" : "" %>>(none)</option><option value="true"<%= "true".equals(request.getParameter("Ascending")) ? " selected" : "" %>>true</option><option value="false"<%= "false".equals(request.getParameter("Ascending")) ? " selected" : "" %>>false</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD">SEARCH_FIELD</label></td><td><select name="SEARCH_FIELD" id="SEARCH_FIELD"><option value=""<%= "".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>(none)</option><option value="Name"<%= "Name".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>Name</option><option value="Type"<%= "Type".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>Type</option><option value="Status"<%= "Status".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>Status</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD_VALUE">SEARCH_FIELD_VALUE</label></td><td><input type="text" name="SEARCH_FIELD_VALUE" id="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td><label for="chk_1">chk_1</label></td><td><input type="text" name="chk_1" id="chk_1" value="<%= esc(request.getParameter("chk_1")) %>"/></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationList"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=CustomerSegmentationHeader" id="form_CustomerSegmentationHeader">
<fieldset><legend>New segment</legend>
<table>
  <tr><td><label for="f2_SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="f2_SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="f2_OP">OP</label></td><td><select name="OP" id="f2_OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="save"<%= "save".equals(request.getParameter("OP")) ? " selected" : "" %>>save</option></select></td></tr>
  <tr><td><label for="f2_SegmentName">SegmentName</label></td><td><input type="text" name="SegmentName" id="f2_SegmentName" value="<%= esc(request.getParameter("SegmentName")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentDescription">SegmentDescription</label></td><td><textarea name="SegmentDescription" id="f2_SegmentDescription" rows="4" cols="60"><%= esc(request.getParameter("SegmentDescription")) %></textarea></td></tr>
  <tr><td><label for="f2_SegmentType">SegmentType</label></td><td><select name="SegmentType" id="f2_SegmentType"><option value="10"<%= "10".equals(request.getParameter("SegmentType")) ? " selected" : "" %>>10</option><option value="20"<%= "20".equals(request.getParameter("SegmentType")) ? " selected" : "" %>>20</option></select></td></tr>
  <tr><td><label for="f2_SegmentStatus">SegmentStatus</label></td><td><select name="SegmentStatus" id="f2_SegmentStatus"><option value=""<%= "".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>(none)</option><option value="0"<%= "0".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>0</option><option value="10"<%= "10".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>10</option><option value="20"<%= "20".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>20</option><option value="30"<%= "30".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>30</option><option value="40"<%= "40".equals(request.getParameter("SegmentStatus")) ? " selected" : "" %>>40</option></select></td></tr>
  <tr><td><label for="f2_SegmentStartMonth">SegmentStartMonth</label></td><td><input type="text" name="SegmentStartMonth" id="f2_SegmentStartMonth" value="<%= esc(request.getParameter("SegmentStartMonth")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentStartDate">SegmentStartDate</label></td><td><input type="text" name="SegmentStartDate" id="f2_SegmentStartDate" value="<%= esc(request.getParameter("SegmentStartDate")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentStartYear">SegmentStartYear</label></td><td><input type="text" name="SegmentStartYear" id="f2_SegmentStartYear" value="<%= esc(request.getParameter("SegmentStartYear")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentEndMonth">SegmentEndMonth</label></td><td><input type="text" name="SegmentEndMonth" id="f2_SegmentEndMonth" value="<%= esc(request.getParameter("SegmentEndMonth")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentEndDate">SegmentEndDate</label></td><td><input type="text" name="SegmentEndDate" id="f2_SegmentEndDate" value="<%= esc(request.getParameter("SegmentEndDate")) %>"/></td></tr>
  <tr><td><label for="f2_SegmentEndYear">SegmentEndYear</label></td><td><input type="text" name="SegmentEndYear" id="f2_SegmentEndYear" value="<%= esc(request.getParameter("SegmentEndYear")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationHeader"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
