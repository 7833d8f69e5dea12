<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type UserList (UserListGetController): the users of a partner (PartnerKey) or group (GroupKey), their functions. --%>
<html><head><title>UserList</title></head><body>
<h1>UserList</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="iRdUserList,iRdGroupHelper,UserFunctions"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="UserList"/>
PartnerKey <input type="text" name="PartnerKey"/><br/>
GroupKey <input type="text" name="GroupKey"/><br/>
OrderBy <input type="text" name="OrderBy"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
