/*
 * Creates notes and reads filtered lists of them. createNote ignores blank text or a missing
 * object key or type without error; otherwise it persists a new note with access checks turned
 * off. getNoteList applies result limit, page size and sort, then ANDs the caller's query with the
 * clause from getVisibilityQuery so that the current user gets only the notes they may see. A
 * query with no matches yields an empty list, not an error, and ICCExceptions are wrapped in
 * ProfileMgrException.
 */
package com.selnolia.apps.profileMgr.note;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.note.IProfileMgrNoteFactory;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdProfileMgrNoteList;
import com.selnolia.bean.simple.ProfileMgrNoteBean;
import com.selnolia.bean.simple.ProfileMgrNoteListBean;
import com.selnolia.dcm.authentication.User;

/**
 * Notes on partners and users of the profile manager (object map: IProfileMgrNoteFactory).
 * <p>
 * A note (ProfileMgrNote) names the object it is about (ObjectKey, ObjectType: 1 partner, 2 user),
 * its text, whether it is private and its writer (CreatedBy). Private notes are shown to users of
 * the enterprise (the storefront owner's partners) and to their writers only.
 */
public class ProfileMgrNoteFactory implements IProfileMgrNoteFactory {

    public ProfileMgrNoteFactory() {
    }

    public void createNote(String noteText, Long objectKey, Long objectType, Long userKey, boolean isPrivate)
            throws ProfileMgrException {
        // Blank or whitespace-only text, or a note without its object, is dropped silently. The
        // return does not tell the caller whether a note was stored.
        if (noteText == null || noteText.trim().length() == 0 || objectKey == null || objectType == null) {
            return;
        }
        try {
            ProfileMgrNoteBean note = (ProfileMgrNoteBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProfileMgrNoteBean");
            note.setObjectKey(objectKey);
            note.setObjectType(objectType);
            note.setNoteText(noteText);
            // Stored as a Boolean object; the visibility clauses match PrivateFlag equal to FALSE.
            note.setPrivateFlag(Boolean.valueOf(isPrivate));
            // CreatedBy is what getVisibilityQuery compares with the current user's key to show
            // that user's own private notes.
            note.setCreatedBy(userKey);
            note.setUpdatedBy(userKey);
            DataContext context = new DataContext();
            // Access checks are off for this write; who sees a note is decided when lists are
            // read, by the visibility clause.
            context.disableAccessCheck();
            note.persist(context);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    public IRdProfileMgrNoteList getNoteList(IDsQuery query, int maxResults, int pageSize, String sortBy, boolean ascending)
            throws ProfileMgrException {
        try {
            ProfileMgrNoteListBean list = (ProfileMgrNoteListBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.ProfileMgrNoteListBean");
            DataContext context = new DataContext();
            context.disableAccessCheck();
            // A value of zero or less leaves the context's own setting in place, for both the
            // limit and the page size.
            if (maxResults > 0) {
                context.setMaxResults(maxResults);
            }
            if (pageSize > 0) {
                context.setNumPerPage(pageSize);
            }
            if (sortBy != null && sortBy.length() > 0) {
                list.addSort(sortBy, ascending);
            }
            IDsQuery visible = getVisibilityQuery();
            if (visible != null) {
                // The visibility clause is joined with AND, so a caller's query can only narrow
                // what the user sees. Without a caller query the clause is used alone.
                query = query == null ? visible : QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, visible);
            }
            try {
                // When no rows match, restore throws NoDataFoundException. It is caught, so the
                // caller gets the empty list bean.
                list.restore(context, query);
            } catch (NoDataFoundException e) {
                // an empty list
            }
            return list;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * Null for enterprise users (they see all notes); else: the public notes and the user's own.
     */
    protected IDsQuery getVisibilityQuery() {
        User user;
        try {
            // A RuntimeException from getCurrentUser is handled as if there were no current user.
            user = User.getCurrentUser();
        } catch (RuntimeException e) {
            user = null;
        }
        if (user == null) {
            // Without a current user, only public notes are visible.
            return QueryHelper.newWhereClause("PrivateFlag", DsQueryOperators.EQUALS, Boolean.FALSE);
        }
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName(
                    "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            // For a user of an enterprise partner this returns null, which getNoteList reads as
            // "no filter".
            if (iPartnerMgrAPI.isEnterprisePartner(user.getPartnerKey())) {
                return null;
            }
        } catch (ICCException e) {
            // not known to be an enterprise user
        }
        IDsQuery publicNotes = QueryHelper.newWhereClause("PrivateFlag", DsQueryOperators.EQUALS, Boolean.FALSE);
        IDsQuery ownNotes = QueryHelper.newWhereClause("CreatedBy", DsQueryOperators.EQUALS, user.getUserKey());
        // Example: user 42 sees every note whose PrivateFlag is false, plus the private notes
        // whose CreatedBy is 42.
        return QueryHelper.joinWhereClauses(publicNotes, DsQueryOperators.OR, ownNotes);
    }
}
