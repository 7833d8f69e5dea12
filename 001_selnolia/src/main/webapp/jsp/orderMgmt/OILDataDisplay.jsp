<%@ page import="java.util.*" %>
<%-- page of the message type(s) OILDisplay, OILDataDisplay, StorefrontOILDisplay, StorefrontOILDataDisplay. Cart/order inquiry list ShoppingCartKey with Operation (ChangeQuantities, DeleteLines, AddLines (AddSKU&lt;i>/AddQuantity&lt;i>), AddCoupon (CouponID), EditListDetails (listName), CopyLines/MoveLines (TargetListKey), ChangeOwner (NewOwner)); attribute cartPresentation.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>OILDisplay</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "OILDisplay" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "OILDisplay" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>SupplierKey</td><td><input type="text" name="SupplierKey" value="<%= esc(request.getParameter("SupplierKey")) %>"/></td></tr>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>ownedBy</td><td><input type="text" name="ownedBy" value="<%= esc(request.getParameter("ownedBy")) %>"/></td></tr>
  <tr><td>anonymousflow</td><td><input type="text" name="anonymousflow" value="<%= esc(request.getParameter("anonymousflow")) %>"/></td></tr>
  <tr><td>ShoppingCartKey</td><td><input type="text" name="ShoppingCartKey" value="<%= esc(request.getParameter("ShoppingCartKey")) %>"/></td></tr>
  <tr><td>fromCheckout</td><td><input type="text" name="fromCheckout" value="<%= esc(request.getParameter("fromCheckout")) %>"/></td></tr>
  <tr><td>zipcode</td><td><input type="text" name="zipcode" value="<%= esc(request.getParameter("zipcode")) %>"/></td></tr>
  <tr><td>orderTotal</td><td><input type="text" name="orderTotal" value="<%= esc(request.getParameter("orderTotal")) %>"/></td></tr>
  <tr><td>brokeredFlag</td><td><input type="text" name="brokeredFlag" value="<%= esc(request.getParameter("brokeredFlag")) %>"/></td></tr>
  <tr><td>DebsDistUrl</td><td><input type="text" name="DebsDistUrl" value="<%= esc(request.getParameter("DebsDistUrl")) %>"/></td></tr>
  <tr><td>Operation</td><td><input type="text" name="Operation" value="<%= esc(request.getParameter("Operation")) %>"/></td></tr>
  <tr><td>Supplier</td><td><input type="text" name="Supplier" value="<%= esc(request.getParameter("Supplier")) %>"/></td></tr>
  <tr><td>moreClicked</td><td><input type="text" name="moreClicked" value="<%= esc(request.getParameter("moreClicked")) %>"/></td></tr>
  <tr><td>AddToCartProductID</td><td><input type="text" name="AddToCartProductID" value="<%= esc(request.getParameter("AddToCartProductID")) %>"/></td></tr>
  <tr><td>quantity</td><td><input type="text" name="quantity" value="<%= esc(request.getParameter("quantity")) %>"/></td></tr>
  <tr><td>LogAddToCartEvent</td><td><input type="text" name="LogAddToCartEvent" value="<%= esc(request.getParameter("LogAddToCartEvent")) %>"/></td></tr>
  <tr><td>skipSettingAsCurrentList</td><td><input type="text" name="skipSettingAsCurrentList" value="<%= esc(request.getParameter("skipSettingAsCurrentList")) %>"/></td></tr>
  <tr><td>AddToCartPromKey</td><td><input type="text" name="AddToCartPromKey" value="<%= esc(request.getParameter("AddToCartPromKey")) %>"/></td></tr>
  <tr><td>inquiryListID</td><td><input type="text" name="inquiryListID" value="<%= esc(request.getParameter("inquiryListID")) %>"/></td></tr>
  <tr><td>newListName</td><td><input type="text" name="newListName" value="<%= esc(request.getParameter("newListName")) %>"/></td></tr>
  <tr><td>TargetInquiryListType</td><td><input type="text" name="TargetInquiryListType" value="<%= esc(request.getParameter("TargetInquiryListType")) %>"/></td></tr>
  <tr><td>SubOperation</td><td><input type="text" name="SubOperation" value="<%= esc(request.getParameter("SubOperation")) %>"/></td></tr>
  <tr><td>NewCartName</td><td><input type="text" name="NewCartName" value="<%= esc(request.getParameter("NewCartName")) %>"/></td></tr>
  <tr><td>qtyToBuy</td><td><input type="text" name="qtyToBuy" value="<%= esc(request.getParameter("qtyToBuy")) %>"/></td></tr>
  <tr><td>LineKey</td><td><input type="text" name="LineKey" value="<%= esc(request.getParameter("LineKey")) %>"/></td></tr>
  <tr><td>NewOwner</td><td><input type="text" name="NewOwner" value="<%= esc(request.getParameter("NewOwner")) %>"/></td></tr>
  <tr><td>CouponID</td><td><input type="text" name="CouponID" value="<%= esc(request.getParameter("CouponID")) %>"/></td></tr>
  <tr><td>TargetListKey</td><td><input type="text" name="TargetListKey" value="<%= esc(request.getParameter("TargetListKey")) %>"/></td></tr>
  <tr><td>listName</td><td><input type="text" name="listName" value="<%= esc(request.getParameter("listName")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
