<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type PartnerList (PartnerListDisplayController): one page (pgno) of the partners found, with the search form. --%>
<html><head><title>PartnerList</title></head><body>
<h1>PartnerList</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="iRdListWeightPartnerList,pgno,queryCache"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="PartnerList"/>
PartnerName <input type="text" name="PartnerName"/><br/>
SortField <input type="text" name="SortField"/><br/>
SortOrder <input type="text" name="SortOrder"/><br/>
pgno <input type="text" name="pgno"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
