<%@ page contentType="text/html; charset=UTF-8" import="com.selnolia.api.apps.profileMgr.userMgr.*, com.selnolia.api.objmgr.OMWrapper, com.selnolia.dcm.core.SelnoliaSession" %>
<%-- message types SysUserDetailData, PartnerSysUserDetailData and CreateNewUser: a user (UserKey) or a new user
     of a group (GroupKey), and the form UserContactUpdate saves (Command createExecute or
     updateExecute). The user shown is kept in the session as "UserContactHelperObj", the user
     UserContactUpdate changes; after a failed save UserContactUpdate shows this page with the
     user it tried to save (iRdUserContactHelper) and ErrorMessage. --%>
<%! static String esc(Object o) { return o == null ? "" : String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<% IAccUserContactHelper helper = (IAccUserContactHelper) request.getAttribute("iRdUserContactHelper");
   if (helper == null) {
     IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
     String userKey = request.getParameter("UserKey");
     helper = (userKey == null || userKey.length() == 0) ? userMgr.getNewUserContactHelper()
         : userMgr.getUserContactHelper(Long.valueOf(userKey));
     request.setAttribute("iRdUserContactHelper", helper);
   }
   SelnoliaSession.getCurrentSession().cache("UserContactHelperObj", helper);
   Long userKey = helper.getDataBean().getUserKey();
   String groupKey = request.getAttribute("groupKey") != null ? String.valueOf(request.getAttribute("groupKey"))
       : request.getParameter("GroupKey"); %>
<html><head><title>User</title></head><body>
<h1>User <%= userKey == null ? "(new)" : String.valueOf(userKey) %></h1>
<p class="error" id="ErrorMessage"><%= request.getAttribute("ErrorMessage") == null ? "" : request.getAttribute("ErrorMessage") %></p>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="iRdUserContactHelper,iRdPartnerHelper,groupKey"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="UserContactUpdate"/>
<input type="hidden" name="Command" value="<%= userKey == null ? "createExecute" : "updateExecute" %>"/>
<input type="hidden" name="UserKey" value="<%= userKey == null ? "" : String.valueOf(userKey) %>"/>
<input type="hidden" name="GroupKey" value="<%= groupKey == null ? "" : groupKey %>"/>
<input type="hidden" name="ExecuteRedirectTo" value="dispatch?cmd=SysUserDetailData"/>
userLogin <input type="text" name="userLogin" value="<%= esc(helper.getDataBean().getUserLogin()) %>"/><br/>
Password1 <input type="password" name="Password1" value="<%= userKey == null ? "" : "*****" %>"/><br/>
UserContact_FirstName <input type="text" name="UserContact_FirstName" value="<%= esc(helper.getDataBean().getFirstName()) %>"/><br/>
UserContact_LastName <input type="text" name="UserContact_LastName" value="<%= esc(helper.getDataBean().getLastName()) %>"/><br/>
UserContact_EmailAddress <input type="text" name="UserContact_EmailAddress" value="<%= esc(helper.getDataBean().getEmailAddress()) %>"/><br/>
UserType <input type="text" name="UserType" value="<%= esc(helper.getDataBean().getUserType()) %>"/><br/>
<%-- the functions of the user's type, as UserContactUpdate reads them (<UserType>_<function>) --%>
<% String userType = helper.getDataBean().getUserType();
   com.selnolia.api.dispatchAuthorization.UserType type = userType == null ? null
       : com.selnolia.api.dispatchAuthorization.EntitlementFactory.getRepository().findUserType(userType);
   java.util.Set functions = new java.util.HashSet();
   for (java.util.Iterator it = helper.getDataBean().getUserXFunctionIterator(); it.hasNext();) {
     functions.add(((com.selnolia.bean.simple.IRdUserXFunction) it.next()).getFunction());
   }
   for (java.util.Iterator it = type == null ? java.util.Collections.EMPTY_LIST.iterator() : type.getFunctions().iterator(); it.hasNext();) {
     String function = ((com.selnolia.api.dispatchAuthorization.UserFunction) it.next()).getName(); %>
<input type="checkbox" name="<%= userType + "_" + function %>"<%= functions.contains(function) ? " checked" : "" %>/> <%= function %><br/>
<% } %>
<input type="submit" value="Save"/>
</form>
</body></html>
