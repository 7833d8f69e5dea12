<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type UserPreferences (UserPreferencesController): the properties of a user (UserKey) and their values; Operation=SaveAll with prop<key> and prop<key>_controlType, or ResetAll. --%>
<html><head><title>UserPreferences</title></head><body>
<h1>UserPreferences</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="iRdUserContactHelper,iRdPartnerHelper,UserPropertyListBean,userXPropertyValue"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="UserPreferences"/>
UserKey <input type="text" name="UserKey"/><br/>
Operation <input type="text" name="Operation"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
