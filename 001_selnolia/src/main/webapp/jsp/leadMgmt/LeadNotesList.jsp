<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Lead notes
     Message types LeadNotesList, LeadCreateNote (adds Text as a note of the lead LeadKey) and OpportunityCreateNote (adds Text to the opportunity when editable), all LeadNotesListController; list in request attribute LeadNotesPresentationList. --%>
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
<html><head><title>Lead notes</title></head><body>
<h2>Lead notes</h2>
<form method="post" action="dispatch?cmd=LeadNotesList" id="form_LeadNotesList">
<fieldset><legend>List notes</legend>
<table>
  <tr><td><label for="LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="pgno">pgno</label></td><td><input type="text" name="pgno" id="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadNotesList"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadCreateNote" id="form_LeadCreateNote">
<fieldset><legend>New lead note</legend>
<table>
  <tr><td><label for="f2_LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="f2_LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="f2_Text">Text</label></td><td><textarea name="Text" id="f2_Text" rows="4" cols="60"><%= esc(request.getParameter("Text")) %></textarea></td></tr>
</table>
<input type="submit" value="LeadCreateNote"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=OpportunityCreateNote" id="form_OpportunityCreateNote">
<fieldset><legend>New opportunity note</legend>
<table>
  <tr><td><label for="f3_LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="f3_LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="f3_Text">Text</label></td><td><textarea name="Text" id="f3_Text" rows="4" cols="60"><%= esc(request.getParameter("Text")) %></textarea></td></tr>
</table>
<input type="submit" value="OpportunityCreateNote"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
