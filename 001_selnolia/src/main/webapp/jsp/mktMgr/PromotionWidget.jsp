<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Promotions widget
     Message type PromotionWidget (PromotionWidgetController, included into catalog/cart pages): promotions of the cart cartKey (targetInquiryListTypeCode: its inquiry list type) or of one productSKU; dummySKU=true drops promotions the user is not entitled to. Request attribute PromotionsListDisplay. --%>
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
<html><head><title>Promotions widget</title></head><body>
<h2>Promotions widget</h2>
<form method="post" action="dispatch?cmd=PromotionWidget" id="form_PromotionWidget">
<fieldset><legend>Promotions</legend>
<table>
  <tr><td><label for="productSKU">productSKU</label></td><td><input type="text" name="productSKU" id="productSKU" value="<%= esc(request.getParameter("productSKU")) %>"/></td></tr>
  <tr><td><label for="cartKey">cartKey</label></td><td><input type="text" name="cartKey" id="cartKey" value="<%= esc(request.getParameter("cartKey")) %>"/></td></tr>
  <tr><td><label for="targetInquiryListTypeCode">targetInquiryListTypeCode</label></td><td><input type="text" name="targetInquiryListTypeCode" id="targetInquiryListTypeCode" value="<%= esc(request.getParameter("targetInquiryListTypeCode")) %>"/></td></tr>
  <tr><td><label for="dummySKU">dummySKU</label></td><td><select name="dummySKU" id="dummySKU"><option value=""<%= "".equals(request.getParameter("dummySKU")) ? " selected" : "" %>>(none)</option><option value="true"<%= "true".equals(request.getParameter("dummySKU")) ? " selected" : "" %>>true</option></select></td></tr>
</table>
<input type="submit" value="PromotionWidget"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
