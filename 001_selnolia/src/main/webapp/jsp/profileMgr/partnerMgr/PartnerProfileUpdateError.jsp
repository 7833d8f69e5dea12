<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type PartnerProfileUpdateErrorDisplay (PartnerProfileController): a save that failed
     outside the tabs, with its message and the partner. --%>
<% com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean bean =
     (com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean) request.getAttribute("presentationBean"); %>
<html><head><title>PartnerProfileUpdateErrorDisplay</title></head><body>
<h1>The partner was not saved</h1>
<p id="saveResults"><%= bean.getSaveResults() == null ? "" : bean.getSaveResults() %></p>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="presentationBean"/></jsp:include>
<a href="dispatch?cmd=PartnerProfileDisplay&amp;FrameSection=Data">Back to the partner</a>
</body></html>
