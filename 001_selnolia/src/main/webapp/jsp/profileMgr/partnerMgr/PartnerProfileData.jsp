<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message types PartnerProfile<Tab>[<Subtab>]Data (PartnerProfileController): the data frame
     of a tab of the partner profile: the partner, the result of the last save, and a form that
     saves the tab (_TabToCache, _SavePage=true) with the partner fields of the Info tab and the
     address fields. --%>
<% com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean bean =
     (com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean) request.getAttribute("presentationBean"); %>
<html><head><title>PartnerProfile<%= bean.getTab() %></title></head><body>
<h1>PartnerProfile <%= bean.getTab() %></h1>
<p id="saveResults"><%= bean.getSaveResults() == null ? "" : bean.getSaveResults() %></p>
<p id="tabError"><%= bean.getTabError() == null ? "" : bean.getTabError() %></p>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="presentationBean,isGatewayEnabled"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="PartnerProfileDisplay"/>
<input type="hidden" name="FrameSection" value="Data"/>
<input type="hidden" name="_Tab" value="<%= bean.getTab() %>"/>
<input type="hidden" name="_TabToCache" value="<%= bean.getTab() %>"/>
<input type="hidden" name="_SubTabToCache" value="<%= bean.getSubtab() %>"/>
<input type="hidden" name="_SavePage" value="true"/>
<input type="hidden" name="_CacheIndex" value="1"/>
PartnerName <input type="text" name="PartnerName"/><br/>
ExternalPartnerID <input type="text" name="ExternalPartnerID"/><br/>
BusinessID <input type="text" name="BusinessID"/><br/>
EmailAddress <input type="text" name="EmailAddress"/><br/>
Address_Address1 <input type="text" name="Address_Address1"/><br/>
Address_City <input type="text" name="Address_City"/><br/>
Address_State <input type="text" name="Address_State"/><br/>
Address_PostalCode <input type="text" name="Address_PostalCode"/><br/>
Address_Country <input type="text" name="Address_Country"/><br/>
<input type="submit" value="Save"/>
</form>
</body></html>
