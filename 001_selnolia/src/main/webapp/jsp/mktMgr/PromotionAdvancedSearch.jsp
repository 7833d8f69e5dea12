<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Promotion advanced search
     Message type PromotionAdvancedSearch (PromotionAdvancedSearchController): the constraints of the promotion search form (request attribute PromotionConstraints). --%>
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
<html><head><title>Promotion advanced search</title></head><body>
<h2>Promotion advanced search</h2>
<form method="post" action="dispatch?cmd=PromotionAdvancedSearch" id="form_PromotionAdvancedSearch">
<fieldset><legend>Search form</legend>
<table>
</table>
<input type="submit" value="PromotionAdvancedSearch"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=PromotionDisplay" id="form_PromotionDisplay">
<fieldset><legend>Show a promotion</legend>
<table>
  <tr><td><label for="f2_PromotionKey">PromotionKey</label></td><td><input type="text" name="PromotionKey" id="f2_PromotionKey" value="<%= esc(request.getParameter("PromotionKey")) %>"/></td></tr>
</table>
<input type="submit" value="PromotionDisplay"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
