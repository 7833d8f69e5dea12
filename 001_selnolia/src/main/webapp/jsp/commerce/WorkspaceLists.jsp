<%@ page import="java.util.*" %>
<%-- page of the message type(s) WorkspaceActiveOILListRequest, WorkspaceRoutedOILListRequest, StorefrontWorkspaceActiveOILListRequest, WorkspaceWishListRequest, WorkspaceTemplateRequest, WorkspaceRegistriesRequest, ProposalWorkspaceDisplay. Active carts (list type 100), wish lists (130), templates (140), registries (150) or proposals (11) of the user; Operation Duplicate/Delete/Route/RetrieveRoutedCart/ReturnRoutedCart/NewCart/NewCartAndView/SetDefault ...; attribute workspaceLists.
     The plainest page: a form with the parameters the controller reads and what it put on the
     request (/jsp/common/requestDump.jsp). --%>
<%! static String esc(String s) { if (s == null) return ""; return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>WorkspaceActiveOILListRequest</title></head><body>
<h1><%= esc(request.getParameter("cmd") == null ? "WorkspaceActiveOILListRequest" : request.getParameter("cmd")) %></h1>
<form method="post">
<input type="hidden" name="cmd" value="<%= esc(request.getParameter("cmd") == null ? "WorkspaceActiveOILListRequest" : request.getParameter("cmd")) %>"/>
<table>
  <tr><td>CommerceQuery_CartStatusCode</td><td><input type="text" name="CommerceQuery_CartStatusCode" value="<%= esc(request.getParameter("CommerceQuery_CartStatusCode")) %>"/></td></tr>
  <tr><td>Operation</td><td><input type="text" name="Operation" value="<%= esc(request.getParameter("Operation")) %>"/></td></tr>
  <tr><td>cartKey</td><td><input type="text" name="cartKey" value="<%= esc(request.getParameter("cartKey")) %>"/></td></tr>
  <tr><td>userKey</td><td><input type="text" name="userKey" value="<%= esc(request.getParameter("userKey")) %>"/></td></tr>
  <tr><td>InquiryListType</td><td><input type="text" name="InquiryListType" value="<%= esc(request.getParameter("InquiryListType")) %>"/></td></tr>
  <tr><td>registryType</td><td><input type="text" name="registryType" value="<%= esc(request.getParameter("registryType")) %>"/></td></tr>
  <tr><td>RowCount</td><td><input type="text" name="RowCount" value="<%= esc(request.getParameter("RowCount")) %>"/></td></tr>
  <tr><td>NewCartName</td><td><input type="text" name="NewCartName" value="<%= esc(request.getParameter("NewCartName")) %>"/></td></tr>
  <tr><td>User</td><td><input type="text" name="User" value="<%= esc(request.getParameter("User")) %>"/></td></tr>
  <tr><td>Notes</td><td><input type="text" name="Notes" value="<%= esc(request.getParameter("Notes")) %>"/></td></tr>
  <tr><td>Name</td><td><input type="text" name="Name" value="<%= esc(request.getParameter("Name")) %>"/></td></tr>
  <tr><td>ShoppingCartKey</td><td><input type="text" name="ShoppingCartKey" value="<%= esc(request.getParameter("ShoppingCartKey")) %>"/></td></tr>
  <tr><td>CommerceQuery_SKU</td><td><input type="text" name="CommerceQuery_SKU" value="<%= esc(request.getParameter("CommerceQuery_SKU")) %>"/></td></tr>
  <tr><td>CommerceQuery_SearchField</td><td><input type="text" name="CommerceQuery_SearchField" value="<%= esc(request.getParameter("CommerceQuery_SearchField")) %>"/></td></tr>
  <tr><td>CommerceQuery_SearchFieldValue</td><td><input type="text" name="CommerceQuery_SearchFieldValue" value="<%= esc(request.getParameter("CommerceQuery_SearchFieldValue")) %>"/></td></tr>
  <tr><td>changeSharingTo</td><td><input type="text" name="changeSharingTo" value="<%= esc(request.getParameter("changeSharingTo")) %>"/></td></tr>
  <tr><td>ListName</td><td><input type="text" name="ListName" value="<%= esc(request.getParameter("ListName")) %>"/></td></tr>
  <tr><td>ListTargetUser</td><td><input type="text" name="ListTargetUser" value="<%= esc(request.getParameter("ListTargetUser")) %>"/></td></tr>
  <tr><td>TargetUser</td><td><input type="text" name="TargetUser" value="<%= esc(request.getParameter("TargetUser")) %>"/></td></tr>
  <tr><td>CommerceQuery_OwnedBy</td><td><input type="text" name="CommerceQuery_OwnedBy" value="<%= esc(request.getParameter("CommerceQuery_OwnedBy")) %>"/></td></tr>
  <tr><td>CommerceQuery_ContactPartnerKey</td><td><input type="text" name="CommerceQuery_ContactPartnerKey" value="<%= esc(request.getParameter("CommerceQuery_ContactPartnerKey")) %>"/></td></tr>
  <tr><td>CommerceQuery_PartnerName</td><td><input type="text" name="CommerceQuery_PartnerName" value="<%= esc(request.getParameter("CommerceQuery_PartnerName")) %>"/></td></tr>
  <tr><td>CommerceQuery_ContactName</td><td><input type="text" name="CommerceQuery_ContactName" value="<%= esc(request.getParameter("CommerceQuery_ContactName")) %>"/></td></tr>
  <tr><td>CommerceQuery_ContactFirstName</td><td><input type="text" name="CommerceQuery_ContactFirstName" value="<%= esc(request.getParameter("CommerceQuery_ContactFirstName")) %>"/></td></tr>
  <tr><td>CommerceQuery_ContactLastName</td><td><input type="text" name="CommerceQuery_ContactLastName" value="<%= esc(request.getParameter("CommerceQuery_ContactLastName")) %>"/></td></tr>
  <tr><td>_Tab</td><td><input type="text" name="_Tab" value="<%= esc(request.getParameter("_Tab")) %>"/></td></tr>
  <tr><td>CommerceQuery_SortField</td><td><input type="text" name="CommerceQuery_SortField" value="<%= esc(request.getParameter("CommerceQuery_SortField")) %>"/></td></tr>
  <tr><td>CommerceQuery_SortOrder</td><td><input type="text" name="CommerceQuery_SortOrder" value="<%= esc(request.getParameter("CommerceQuery_SortOrder")) %>"/></td></tr>
  <tr><td>CommerceQuery_WorkspaceSort</td><td><input type="text" name="CommerceQuery_WorkspaceSort" value="<%= esc(request.getParameter("CommerceQuery_WorkspaceSort")) %>"/></td></tr>
  <tr><td>ShowAll</td><td><input type="text" name="ShowAll" value="<%= esc(request.getParameter("ShowAll")) %>"/></td></tr>
  <tr><td>pgno</td><td><input type="text" name="pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="Submit"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
