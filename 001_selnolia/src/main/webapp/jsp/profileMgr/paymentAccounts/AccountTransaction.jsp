<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message types CoopAccountTransactionDisplay, MDFAccountTransactionDisplay, AccountTransactionDisplay: one payment account transaction (AccountTransactionKey). --%>
<html><head><title>AccountTransaction</title></head><body>
<h1>AccountTransaction</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="Trx"/></jsp:include>
</body></html>
