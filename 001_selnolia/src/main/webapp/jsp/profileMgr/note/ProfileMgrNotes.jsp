<%@ page contentType="text/html; charset=UTF-8" %>
<%-- message type ProfileMgrNotes (ProfileMgrNoteController): the notes of a partner (ProfileType 1) or user (ProfileType 2), and a new note (operation=createNoteOperation, NoteText, privateNote=on). --%>
<html><head><title>ProfileMgrNotes</title></head><body>
<h1>ProfileMgrNotes</h1>
<jsp:include page="/jsp/profileMgr/attributes.jsp"><jsp:param name="names" value="ProfileMgr.NoteList,presentationBean,iRdUserContactHelper,iRdPartnerHelper,groupKey,pgno"/></jsp:include>
<form method="post" action="dispatch">
<input type="hidden" name="cmd" value="ProfileMgrNotes"/>
ProfileKey <input type="text" name="ProfileKey"/><br/>
ProfileType <input type="text" name="ProfileType"/><br/>
<input type="hidden" name="operation" value="createNoteOperation"/>
NoteText <input type="text" name="NoteText"/><br/>
privateNote <input type="text" name="privateNote"/><br/>
<input type="submit" value="Submit"/>
</form>
</body></html>
