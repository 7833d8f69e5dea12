<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %>
<%-- message type Advisor (AdvisorController). Product advisor: forwards itself to the query page's Template or BusinessRule.C3_Advisor.defaultTemplate (/jsp/advisor/Advisor.jsp). Parameters begin=yes, advisorCmd (continue, findmatches, back), queryPageKey, pathIndex, advisorCrumb, advisorCondition_&lt;conditionKey>=&lt;filterKey> (answers), advisorStartFilters, advisorStartPage, OP (sort, add). Attributes conditionSet (PresConditionSetBean), queryPage, productList, sessionPicks, picksMod.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>Advisor</title></head><body>
<h1>Advisor</h1>
<form method="post">
<input type="hidden" name="cmd" value="Advisor"/>
<table>
  <tr><td>begin</td><td><input type="text" name="begin" value="<%= esc(request.getParameter("begin")) %>"/></td></tr>
  <tr><td>queryPageKey</td><td><input type="text" name="queryPageKey" value="<%= esc(request.getParameter("queryPageKey")) %>"/></td></tr>
  <tr><td>advisorCmd</td><td><input type="text" name="advisorCmd" value="<%= esc(request.getParameter("advisorCmd")) %>"/></td></tr>
  <tr><td>pathIndex</td><td><input type="text" name="pathIndex" value="<%= esc(request.getParameter("pathIndex")) %>"/></td></tr>
  <tr><td>OP</td><td><input type="text" name="OP" value="<%= esc(request.getParameter("OP")) %>"/></td></tr>
  <tr><td>advisorCrumb</td><td><input type="text" name="advisorCrumb" value="<%= esc(request.getParameter("advisorCrumb")) %>"/></td></tr>
  <tr><td>targetInquiryListTypeCode</td><td><input type="text" name="targetInquiryListTypeCode" value="<%= esc(request.getParameter("targetInquiryListTypeCode")) %>"/></td></tr>
  <tr><td>NewCartName</td><td><input type="text" name="NewCartName" value="<%= esc(request.getParameter("NewCartName")) %>"/></td></tr>
  <tr><td>NewCart</td><td><input type="text" name="NewCart" value="<%= esc(request.getParameter("NewCart")) %>"/></td></tr>
  <tr><td>AddToCartProductID</td><td><input type="text" name="AddToCartProductID" value="<%= esc(request.getParameter("AddToCartProductID")) %>"/></td></tr>
  <tr><td>quantity</td><td><input type="text" name="quantity" value="<%= esc(request.getParameter("quantity")) %>"/></td></tr>
  <tr><td>LogAddToCartEvent</td><td><input type="text" name="LogAddToCartEvent" value="<%= esc(request.getParameter("LogAddToCartEvent")) %>"/></td></tr>
  <tr><td>AddToCartPromKey</td><td><input type="text" name="AddToCartPromKey" value="<%= esc(request.getParameter("AddToCartPromKey")) %>"/></td></tr>
  <tr><td>inquiryListID</td><td><input type="text" name="inquiryListID" value="<%= esc(request.getParameter("inquiryListID")) %>"/></td></tr>
  <tr><td>newListName</td><td><input type="text" name="newListName" value="<%= esc(request.getParameter("newListName")) %>"/></td></tr>
  <tr><td>isAddToWishList</td><td><input type="text" name="isAddToWishList" value="<%= esc(request.getParameter("isAddToWishList")) %>"/></td></tr>
  <tr><td>AddToDefaultWishList</td><td><input type="text" name="AddToDefaultWishList" value="<%= esc(request.getParameter("AddToDefaultWishList")) %>"/></td></tr>
  <tr><td>AddToSavedList</td><td><input type="text" name="AddToSavedList" value="<%= esc(request.getParameter("AddToSavedList")) %>"/></td></tr>
  <tr><td>advisorCondition_1</td><td><input type="text" name="advisorCondition_1" value="<%= esc(request.getParameter("advisorCondition_1")) %>"/></td></tr>
  <tr><td>advisorStartFilters</td><td><input type="text" name="advisorStartFilters" value="<%= esc(request.getParameter("advisorStartFilters")) %>"/></td></tr>
  <tr><td>advisorStartPage</td><td><input type="text" name="advisorStartPage" value="<%= esc(request.getParameter("advisorStartPage")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
