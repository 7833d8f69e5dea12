<%@ page contentType="text/html; charset=UTF-8" %>
<%-- PRF: message type PartnerProductEntitlements (PartnerProductEntitlementsController): the product entitlements of a partner (PartnerKey) from a supplier (SupplierKey). --%>
<html><head><title>PartnerProductEntitlements</title></head><body>
<h1>PartnerProductEntitlements</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="entitlementAssignments,presentationBean,supplierBean,OrderByField,AscendingFlag,ShowAllFlag"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="PartnerProductEntitlements"/>
PartnerKey <input type="text" name="PartnerKey"/><br/>
SupplierKey <input type="text" name="SupplierKey"/><br/>
SortBy <input type="text" name="SortBy"/><br/>
Ascending <input type="text" name="Ascending"/><br/>
showAllEntitlements <input type="text" name="showAllEntitlements"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
