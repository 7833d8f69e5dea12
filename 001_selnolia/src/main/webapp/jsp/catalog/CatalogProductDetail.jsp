<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type catProductDetail (CatalogProductDetailController). Product detail (productID): prices, features, related items, reviews; add to cart/wish list (OP=add); redirects to reviewSummary (OP=reviews) and the registry headers of COM (WeddingHeader, BabyHeader).
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>catProductDetail</title></head><body>
<h1>catProductDetail</h1>
<form method="post">
<input type="hidden" name="cmd" value="catProductDetail"/>
<table>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>tabName</td><td><input type="text" name="tabName" value="<%= esc(request.getParameter("tabName")) %>"/></td></tr>
  <tr><td>promoKey</td><td><input type="text" name="promoKey" value="<%= esc(request.getParameter("promoKey")) %>"/></td></tr>
  <tr><td>LogAddToCartEvent</td><td><input type="text" name="LogAddToCartEvent" value="<%= esc(request.getParameter("LogAddToCartEvent")) %>"/></td></tr>
  <tr><td>productID</td><td><input type="text" name="productID" value="<%= esc(request.getParameter("productID")) %>"/></td></tr>
  <tr><td>showAddButton</td><td><input type="text" name="showAddButton" value="<%= esc(request.getParameter("showAddButton")) %>"/></td></tr>
  <tr><td>srcApp</td><td><input type="text" name="srcApp" value="<%= esc(request.getParameter("srcApp")) %>"/></td></tr>
  <tr><td>returnURL</td><td><input type="text" name="returnURL" value="<%= esc(request.getParameter("returnURL")) %>"/></td></tr>
  <tr><td>AddToCartProductID</td><td><input type="text" name="AddToCartProductID" value="<%= esc(request.getParameter("AddToCartProductID")) %>"/></td></tr>
  <tr><td>quantity</td><td><input type="text" name="quantity" value="<%= esc(request.getParameter("quantity")) %>"/></td></tr>
  <tr><td>AddToCartPromKey</td><td><input type="text" name="AddToCartPromKey" value="<%= esc(request.getParameter("AddToCartPromKey")) %>"/></td></tr>
  <tr><td>inquiryListID</td><td><input type="text" name="inquiryListID" value="<%= esc(request.getParameter("inquiryListID")) %>"/></td></tr>
  <tr><td>newListName</td><td><input type="text" name="newListName" value="<%= esc(request.getParameter("newListName")) %>"/></td></tr>
  <tr><td>AddToDefaultSavedList</td><td><input type="text" name="AddToDefaultSavedList" value="<%= esc(request.getParameter("AddToDefaultSavedList")) %>"/></td></tr>
  <tr><td>AddToSavedList</td><td><input type="text" name="AddToSavedList" value="<%= esc(request.getParameter("AddToSavedList")) %>"/></td></tr>
  <tr><td>defaultCode</td><td><input type="text" name="defaultCode" value="<%= esc(request.getParameter("defaultCode")) %>"/></td></tr>
  <tr><td>lineItemKey</td><td><input type="text" name="lineItemKey" value="<%= esc(request.getParameter("lineItemKey")) %>"/></td></tr>
  <tr><td>fromListKey</td><td><input type="text" name="fromListKey" value="<%= esc(request.getParameter("fromListKey")) %>"/></td></tr>
  <tr><td>fromListType</td><td><input type="text" name="fromListType" value="<%= esc(request.getParameter("fromListType")) %>"/></td></tr>
  <tr><td>CommerceQuery_OwnedBy</td><td><input type="text" name="CommerceQuery_OwnedBy" value="<%= esc(request.getParameter("CommerceQuery_OwnedBy")) %>"/></td></tr>
  <tr><td>targetInquiryListTypeCode</td><td><input type="text" name="targetInquiryListTypeCode" value="<%= esc(request.getParameter("targetInquiryListTypeCode")) %>"/></td></tr>
  <tr><td>NewCartName</td><td><input type="text" name="NewCartName" value="<%= esc(request.getParameter("NewCartName")) %>"/></td></tr>
  <tr><td>NewCart</td><td><input type="text" name="NewCart" value="<%= esc(request.getParameter("NewCart")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
