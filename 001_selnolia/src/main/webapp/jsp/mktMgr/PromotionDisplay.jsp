<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Promotion
     Message type PromotionDisplay (PromotionDisplayController): operation promotionNew (empty promotion), promotionCreate, promotionSave (PromotionKey), none (show PromotionKey); logoFileName + UploadedFileID save the image; ReturnSkuList sets the promoted SKUs (MATCHALL: every product). Request attributes promoBean, PromotionConstraints, operation. --%>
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
<html><head><title>Promotion</title></head><body>
<h2>Promotion</h2>
<form method="post" action="dispatch?cmd=PromotionDisplay" id="form_PromotionDisplay">
<fieldset><legend>Promotion</legend>
<table>
  <tr><td><label for="operation">operation</label></td><td><select name="operation" id="operation"><option value=""<%= "".equals(request.getParameter("operation")) ? " selected" : "" %>>(none)</option><option value="promotionNew"<%= "promotionNew".equals(request.getParameter("operation")) ? " selected" : "" %>>promotionNew</option><option value="promotionCreate"<%= "promotionCreate".equals(request.getParameter("operation")) ? " selected" : "" %>>promotionCreate</option><option value="promotionSave"<%= "promotionSave".equals(request.getParameter("operation")) ? " selected" : "" %>>promotionSave</option></select></td></tr>
  <tr><td><label for="PromotionKey">PromotionKey</label></td><td><input type="text" name="PromotionKey" id="PromotionKey" value="<%= esc(request.getParameter("PromotionKey")) %>"/></td></tr>
  <tr><td><label for="PromotionName">PromotionName</label></td><td><input type="text" name="PromotionName" id="PromotionName" value="<%= esc(request.getParameter("PromotionName")) %>"/></td></tr>
  <tr><td><label for="Description">Description</label></td><td><textarea name="Description" id="Description" rows="4" cols="60"><%= esc(request.getParameter("Description")) %></textarea></td></tr>
  <tr><td><label for="Locale">Locale</label></td><td><input type="text" name="Locale" id="Locale" value="<%= esc(request.getParameter("Locale")) %>"/></td></tr>
  <tr><td><label for="EnabledFlag">EnabledFlag</label></td><td><select name="EnabledFlag" id="EnabledFlag"><option value="true"<%= "true".equals(request.getParameter("EnabledFlag")) ? " selected" : "" %>>true</option><option value="false"<%= "false".equals(request.getParameter("EnabledFlag")) ? " selected" : "" %>>false</option></select></td></tr>
  <tr><td><label for="Priority">Priority</label></td><td><input type="text" name="Priority" id="Priority" value="<%= esc(request.getParameter("Priority")) %>"/></td></tr>
  <tr><td><label for="URL">URL</label></td><td><input type="text" name="URL" id="URL" value="<%= esc(request.getParameter("URL")) %>"/></td></tr>
  <tr><td><label for="AddToCartSKU">AddToCartSKU</label></td><td><input type="text" name="AddToCartSKU" id="AddToCartSKU" value="<%= esc(request.getParameter("AddToCartSKU")) %>"/></td></tr>
  <tr><td><label for="AddToCartQty">AddToCartQty</label></td><td><input type="text" name="AddToCartQty" id="AddToCartQty" value="<%= esc(request.getParameter("AddToCartQty")) %>"/></td></tr>
  <tr><td><label for="ReturnSkuList">ReturnSkuList</label></td><td><input type="text" name="ReturnSkuList" id="ReturnSkuList" value="<%= esc(request.getParameter("ReturnSkuList")) %>"/></td></tr>
  <tr><td><label for="StartDateFieldMonth">StartDateFieldMonth</label></td><td><input type="text" name="StartDateFieldMonth" id="StartDateFieldMonth" value="<%= esc(request.getParameter("StartDateFieldMonth")) %>"/></td></tr>
  <tr><td><label for="StartDateFieldDate">StartDateFieldDate</label></td><td><input type="text" name="StartDateFieldDate" id="StartDateFieldDate" value="<%= esc(request.getParameter("StartDateFieldDate")) %>"/></td></tr>
  <tr><td><label for="StartDateFieldYear">StartDateFieldYear</label></td><td><input type="text" name="StartDateFieldYear" id="StartDateFieldYear" value="<%= esc(request.getParameter("StartDateFieldYear")) %>"/></td></tr>
  <tr><td><label for="EndDateFieldMonth">EndDateFieldMonth</label></td><td><input type="text" name="EndDateFieldMonth" id="EndDateFieldMonth" value="<%= esc(request.getParameter("EndDateFieldMonth")) %>"/></td></tr>
  <tr><td><label for="EndDateFieldDate">EndDateFieldDate</label></td><td><input type="text" name="EndDateFieldDate" id="EndDateFieldDate" value="<%= esc(request.getParameter("EndDateFieldDate")) %>"/></td></tr>
  <tr><td><label for="EndDateFieldYear">EndDateFieldYear</label></td><td><input type="text" name="EndDateFieldYear" id="EndDateFieldYear" value="<%= esc(request.getParameter("EndDateFieldYear")) %>"/></td></tr>
  <tr><td><label for="logoFileName">logoFileName</label></td><td><input type="text" name="logoFileName" id="logoFileName" value="<%= esc(request.getParameter("logoFileName")) %>"/></td></tr>
  <tr><td><label for="UploadedFileID">UploadedFileID</label></td><td><input type="text" name="UploadedFileID" id="UploadedFileID" value="<%= esc(request.getParameter("UploadedFileID")) %>"/></td></tr>
</table>
<input type="submit" value="PromotionDisplay"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=PromotionAdvancedSearch" id="form_PromotionAdvancedSearch">
<fieldset><legend>Advanced search form</legend>
<table>
</table>
<input type="submit" value="PromotionAdvancedSearch"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
