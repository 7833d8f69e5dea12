<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Promotion (partner view)
     Message type PromotionView (PromotionDisplayController, read only): the page PromotionUtilities links from promotion mails and widgets (partnerMkt app) with PromotionKey or ReturnSkuList. --%>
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
<html><head><title>Promotion (partner view)</title></head><body>
<h2>Promotion (partner view)</h2>
<form method="post" action="dispatch?cmd=PromotionView" id="form_PromotionView">
<fieldset><legend>Promotion</legend>
<table>
  <tr><td><label for="PromotionKey">PromotionKey</label></td><td><input type="text" name="PromotionKey" id="PromotionKey" value="<%= esc(request.getParameter("PromotionKey")) %>"/></td></tr>
  <tr><td><label for="ReturnSkuList">ReturnSkuList</label></td><td><input type="text" name="ReturnSkuList" id="ReturnSkuList" value="<%= esc(request.getParameter("ReturnSkuList")) %>"/></td></tr>
</table>
<input type="submit" value="PromotionView"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
