<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type PartnerProfileDisplay (PartnerProfileController): the partner profile, one
     frame, the data frame of the current tab (_Tab), which asks again with FrameSection=Data. --%>
<% com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean bean =
     (com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean) request.getAttribute("presentationBean"); %>
<html><head><title>PartnerProfileDisplay</title></head>
<frameset rows="*">
  <frame name="data" src="dispatch?cmd=PartnerProfileDisplay&amp;FrameSection=Data&amp;_Tab=<%= bean.getTab() %>&amp;_SubTab=<%= bean.getSubtab() %>"/>
</frameset>
</html>
