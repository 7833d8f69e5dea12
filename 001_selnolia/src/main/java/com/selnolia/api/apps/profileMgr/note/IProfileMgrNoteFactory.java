package com.selnolia.api.apps.profileMgr.note;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.bean.simple.IRdProfileMgrNoteList;

/**
 * The notes of partners and users (ProfileMgrNote: ObjectKey, ObjectType, NoteText, PrivateFlag).
 */
public interface IProfileMgrNoteFactory {

  /** ObjectType of notes on a partner. */
  public static final Long PARTNER_OBJECT_TYPE = new Long(1);

  /** ObjectType of notes on a user. */
  public static final Long USER_OBJECT_TYPE = new Long(2);

  /**
   * Stores a note on the object, written by the user.
   */
  public void createNote(String noteText, Long objectKey, Long objectType, Long userKey, boolean isPrivate)
      throws ProfileMgrException;

  /**
   * The notes of the query, at most maxResults, pageSize to a page, sorted by the field.
   */
  public IRdProfileMgrNoteList getNoteList(IDsQuery query, int maxResults, int pageSize, String sortBy, boolean ascending)
      throws ProfileMgrException;
}
