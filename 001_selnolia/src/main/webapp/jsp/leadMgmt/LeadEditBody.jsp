<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Lead edit
     Message type LeadEditBody (LeadEditController): shows (ACTION_TYPE View) or saves the lead header and its detail (opportunity) of LeadKey; the request attribute C3LeadMgmt.LeadHeaderBean is the LeadPresentationBean. Any setter name of the lead bean is read from the request (LeadUtilities.BeanifyInput). --%>
<%!
  static String esc(Object o) {
    if (o == null) return "";
    String s = String.valueOf(o);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '<') b.append("&lt;"); else if (c == '>') b.append("&gt;"); else if (c == '&') b.append("&amp;"); else if (c == '"') b.append("&quot;"); else b.append(c);
    }
    return b.toString();
  }
  /** The bean's value of the field (its getter), else the request's parameter of that name. */
  static Object v(Object bean, javax.servlet.http.HttpServletRequest request, String name) {
    if (bean != null) {
      try { return bean.getClass().getMethod("get" + name, new Class[0]).invoke(bean, new Object[0]); } catch (Exception e) { }
    }
    return request.getParameter(name);
  }
%>
<%
  // the lead the controller hands on (C3LeadMgmt.LeadHeaderBean) and its contact of page CurPage
  com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean pres =
      (com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean) request.getAttribute("C3LeadMgmt.LeadHeaderBean");
  com.selnolia.bean.simple.LeadBean lead = pres == null ? null : pres.getLeadBean();
  Object contact = null;
  if (lead != null && request.getAttribute("CurPage") != null && lead.getLeadXContactInfoCount() > 0) {
    contact = lead.getLeadXContactInfoVector().get(((Integer) request.getAttribute("CurPage")).intValue() - 1);
  }
  // the contact's address and its phones as Real__PhoneList reads them ("type: number", comma separated)
  Object address = null;
  String phones = request.getParameter("Real__PhoneList");
  if (contact != null) {
    com.selnolia.bean.simple.LeadXContactInfoBean c = (com.selnolia.bean.simple.LeadXContactInfoBean) contact;
    address = c.getLeadXAddressCount() > 0 ? c.getLeadXAddressVector().get(0) : null;
    StringBuffer list = new StringBuffer();
    for (java.util.Iterator it = c.getLeadXPhonesVector().iterator(); it.hasNext();) {
      com.selnolia.bean.simple.LeadXPhonesBean phone = (com.selnolia.bean.simple.LeadXPhonesBean) it.next();
      list.append(list.length() > 0 ? "," : "").append(phone.getPhoneTypeCode()).append(": ").append(phone.getPhoneNumber());
    }
    phones = list.toString();
  }
%>
<html><head><title>Lead edit</title></head><body>
<h2>Lead edit</h2>
<form method="post" action="dispatch?cmd=LeadEditBody" id="form_LeadEditBody">
<fieldset><legend>Lead</legend>
<table>
  <tr><td><label for="LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="LeadKey" value="<%= esc(v(lead, request, "LeadKey")) %>"/></td></tr>
  <tr><td><label for="ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="ACTION_TYPE"><option value="View"<%= "View".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>View</option><option value="Save"<%= "Save".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>Save</option><option value="SaveAndNew"<%= "SaveAndNew".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SaveAndNew</option><option value="Close"<%= "Close".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>Close</option><option value="NewContact"<%= "NewContact".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>NewContact</option><option value="PreviousContact"<%= "PreviousContact".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>PreviousContact</option><option value="NextContact"<%= "NextContact".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>NextContact</option><option value="DeleteContact"<%= "DeleteContact".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>DeleteContact</option><option value="DuplicateContact"<%= "DuplicateContact".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>DuplicateContact</option></select></td></tr>
  <tr><td><label for="CurPage">CurPage</label></td><td><input type="text" name="CurPage" id="CurPage" value="<%= esc(request.getAttribute("CurPage")) %>"/></td></tr>
  <tr><td><label for="LeadContactKey">LeadContactKey</label></td><td><input type="text" name="LeadContactKey" id="LeadContactKey" value="<%= esc(v(contact, request, "LeadContactKey")) %>"/></td></tr>
  <tr><td><label for="Name">Name</label></td><td><input type="text" name="Name" id="Name" value="<%= esc(v(lead, request, "Name")) %>"/></td></tr>
  <tr><td><label for="Description">Description</label></td><td><input type="text" name="Description" id="Description" value="<%= esc(v(lead, request, "Description")) %>"/></td></tr>
  <tr><td><label for="LeadPriorityCode">LeadPriorityCode</label></td><td><input type="text" name="LeadPriorityCode" id="LeadPriorityCode" value="<%= esc(v(lead, request, "LeadPriorityCode")) %>"/></td></tr>
  <tr><td><label for="LeadStatusCode">LeadStatusCode</label></td><td><input type="text" name="LeadStatusCode" id="LeadStatusCode" value="<%= esc(v(lead, request, "LeadStatusCode")) %>"/></td></tr>
  <tr><td><label for="FirstName">FirstName</label></td><td><input type="text" name="FirstName" id="FirstName" value="<%= esc(v(contact, request, "FirstName")) %>"/></td></tr>
  <tr><td><label for="LastName">LastName</label></td><td><input type="text" name="LastName" id="LastName" value="<%= esc(v(contact, request, "LastName")) %>"/></td></tr>
  <tr><td><label for="Address1">Address1</label></td><td><input type="text" name="Address1" id="Address1" value="<%= esc(v(address, request, "Address1")) %>"/></td></tr>
  <tr><td><label for="Real__PhoneList">Real__PhoneList</label></td><td><input type="text" name="Real__PhoneList" id="Real__PhoneList" value="<%= esc(phones) %>"/></td></tr>
  <tr><td><label for="OpportunityStatusCode">OpportunityStatusCode</label></td><td><input type="text" name="OpportunityStatusCode" id="OpportunityStatusCode" value="<%= esc(v(lead, request, "OpportunityStatusCode")) %>"/></td></tr>
  <tr><td><label for="ExpectedRevenue">ExpectedRevenue</label></td><td><input type="text" name="ExpectedRevenue" id="ExpectedRevenue" value="<%= esc(v(lead, request, "ExpectedRevenue")) %>"/></td></tr>
  <tr><td><label for="ProbabilityOfSale">ProbabilityOfSale</label></td><td><input type="text" name="ProbabilityOfSale" id="ProbabilityOfSale" value="<%= esc(v(lead, request, "ProbabilityOfSale")) %>"/></td></tr>
  <tr><td><label for="BudgetApproved">BudgetApproved</label></td><td><select name="BudgetApproved" id="BudgetApproved"><option value=""<%= "".equals(request.getParameter("BudgetApproved")) ? " selected" : "" %>>(none)</option><option value="true"<%= "true".equals(request.getParameter("BudgetApproved")) ? " selected" : "" %>>true</option><option value="false"<%= "false".equals(request.getParameter("BudgetApproved")) ? " selected" : "" %>>false</option></select></td></tr>
  <tr><td><label for="BudgetPrice">BudgetPrice</label></td><td><input type="text" name="BudgetPrice" id="BudgetPrice" value="<%= esc(v(lead, request, "BudgetPrice")) %>"/></td></tr>
  <tr><td><label for="ExpectedCloseMonth">ExpectedCloseMonth</label></td><td><input type="text" name="ExpectedCloseMonth" id="ExpectedCloseMonth" value="<%= esc(request.getParameter("ExpectedCloseMonth")) %>"/></td></tr>
  <tr><td><label for="ExpectedCloseDate">ExpectedCloseDate</label></td><td><input type="text" name="ExpectedCloseDate" id="ExpectedCloseDate" value="<%= esc(request.getParameter("ExpectedCloseDate")) %>"/></td></tr>
  <tr><td><label for="ExpectedCloseYear">ExpectedCloseYear</label></td><td><input type="text" name="ExpectedCloseYear" id="ExpectedCloseYear" value="<%= esc(request.getParameter("ExpectedCloseYear")) %>"/></td></tr>
  <tr><td><label for="WinFlag">WinFlag</label></td><td><select name="WinFlag" id="WinFlag"><option value="">(none)</option><option value="50">won</option><option value="60">lost</option></select></td></tr>
  <tr><td><label for="CloseText">CloseText</label></td><td><textarea name="CloseText" id="CloseText" rows="4" cols="60"><%= esc(request.getParameter("CloseText")) %></textarea></td></tr>
</table>
<input type="submit" value="LeadEditBody"/>
</fieldset>
</form>
<form method="post" action="dispatch?cmd=LeadNotesList" id="form_LeadNotesList">
<fieldset><legend>Notes of the lead</legend>
<table>
  <tr><td><label for="f2_LeadKey">LeadKey</label></td><td><input type="text" name="LeadKey" id="f2_LeadKey" value="<%= esc(request.getParameter("LeadKey")) %>"/></td></tr>
  <tr><td><label for="f2_SortBy">SortBy</label></td><td><input type="text" name="SortBy" id="f2_SortBy" value="<%= esc(request.getParameter("SortBy")) %>"/></td></tr>
  <tr><td><label for="f2_Ascending">Ascending</label></td><td><input type="text" name="Ascending" id="f2_Ascending" value="<%= esc(request.getParameter("Ascending")) %>"/></td></tr>
  <tr><td><label for="f2_ACTION_TYPE">ACTION_TYPE</label></td><td><select name="ACTION_TYPE" id="f2_ACTION_TYPE"><option value=""<%= "".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>(none)</option><option value="SORTING"<%= "SORTING".equals(request.getParameter("ACTION_TYPE")) ? " selected" : "" %>>SORTING</option></select></td></tr>
  <tr><td><label for="f2_pgno">pgno</label></td><td><input type="text" name="pgno" id="f2_pgno" value="<%= esc(request.getParameter("pgno")) %>"/></td></tr>
</table>
<input type="submit" value="LeadNotesList"/>
</fieldset>
</form>
<jsp:include page="/jsp/mktMgr/requestDump.jsp"/>
</body></html>
