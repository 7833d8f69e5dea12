<%@ page contentType="text/html; charset=UTF-8" %>
<%-- page of SavePickupOptions (CartDecisionController): after the login of a shopper with a guest
     cart, the choice between the guest cart and the user's cart. Parameter operation: 0 append the
     guest cart's items to the user's cart, 1 drop them, 2 move them to the wish list; url: where to
     go next (attribute url). --%>
<%! static String esc(Object o) { if (o == null) return ""; return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); } %>
<html><head><title>SavePickupOptions</title></head><body>
<h1>SavePickupOptions</h1>
<form method="post">
<input type="hidden" name="cmd" value="CartDecision"/>
<input type="hidden" name="url" value="<%= esc(request.getAttribute("url") != null ? request.getAttribute("url") : request.getParameter("url")) %>"/>
<input type="radio" name="operation" value="0" checked="checked"/>Add the items to my cart
<input type="radio" name="operation" value="1"/>Discard the items
<input type="radio" name="operation" value="2"/>Move the items to my wish list
<input type="submit" value="Continue"/>
</form>
<jsp:include page="/jsp/common/requestDump.jsp"/>
</body></html>
