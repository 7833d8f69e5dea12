<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Segment members
     Message type CustomerSegmentationMembersList (SegmentationMembersListController): calculated or published (MemberType=PublishedMember) members of SegmentKey, at most Segmentation.maximumSegmentMembersInfoShowed; Init=true starts over, OP=Sort sorts by SortBy (UserName, Profile), SEARCH_FIELD UserName/Profile. --%>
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
<html><head><title>Segment members</title></head><body>
<h2>Segment members</h2>
<form method="post" action="dispatch?cmd=CustomerSegmentationMembersList" id="form_CustomerSegmentationMembersList">
<fieldset><legend>Members</legend>
<table>
  <tr><td><label for="SegmentKey">SegmentKey</label></td><td><input type="text" name="SegmentKey" id="SegmentKey" value="<%= esc(request.getParameter("SegmentKey")) %>"/></td></tr>
  <tr><td><label for="MemberType">MemberType</label></td><td><select name="MemberType" id="MemberType"><option value="CalculatedMember"<%= "CalculatedMember".equals(request.getParameter("MemberType")) ? " selected" : "" %>>CalculatedMember</option><option value="PublishedMember"<%= "PublishedMember".equals(request.getParameter("MemberType")) ? " selected" : "" %>>PublishedMember</option></select></td></tr>
  <tr><td><label for="Init">Init</label></td><td><select name="Init" id="Init"><option value="true"<%= "true".equals(request.getParameter("Init")) ? " selected" : "" %>>true</option><option value=""<%= "".equals(request.getParameter("Init")) ? " selected" : "" %>>(none)</option></select></td></tr>
  <tr><td><label for="OP">OP</label></td><td><select name="OP" id="OP"><option value=""<%= "".equals(request.getParameter("OP")) ? " selected" : "" %>>(none)</option><option value="Sort"<%= "Sort".equals(request.getParameter("OP")) ? " selected" : "" %>>Sort</option></select></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><select name="SortBy" id="SortBy"><option value=""<%= "".equals(request.getParameter("SortBy")) ? " selected" : "" %>>(none)</option><option value="UserName"<%= "UserName".equals(request.getParameter("SortBy")) ? " selected" : "" %>>UserName</option><option value="Profile"<%= "Profile".equals(request.getParameter("SortBy")) ? " selected" : "" %>>Profile</option></select></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><select name="Ascending" id="Ascending"><option value=""<%= "".equals(request.getParameter("Ascending")) ? " selected" : "" %>>(none)</option><option value="true"<%= "true".equals(request.getParameter("Ascending")) ? " selected" : "" %>>true</option><option value="false"<%= "false".equals(request.getParameter("Ascending")) ? " selected" : "" %>>false</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD">SEARCH_FIELD</label></td><td><select name="SEARCH_FIELD" id="SEARCH_FIELD"><option value=""<%= "".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>(none)</option><option value="UserName"<%= "UserName".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>UserName</option><option value="Profile"<%= "Profile".equals(request.getParameter("SEARCH_FIELD")) ? " selected" : "" %>>Profile</option></select></td></tr>
  <tr><td><label for="SEARCH_FIELD_VALUE">SEARCH_FIELD_VALUE</label></td><td><input type="text" name="SEARCH_FIELD_VALUE" id="SEARCH_FIELD_VALUE" value="<%= esc(request.getParameter("SEARCH_FIELD_VALUE")) %>"/></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="CustomerSegmentationMembersList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
