package com.selnolia.reference.apps.profileMgr.note.controller;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.profileMgr.note.IProfileMgrNoteFactory;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProfileMgrNoteList;
import com.selnolia.bean.simple.IRdProfileMgrNoteList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.common.controller.PaginatedListController;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for note management code
 */
public class ProfileMgrNoteController extends PaginatedListController {
    private final static Logger log = LogManager.getLogger(ProfileMgrNoteController.class);

    public static final String NOTE_LIST = "ProfileMgr.NoteList";
    public static final String PROFILE_KEY = "ProfileKey";
    public static final String PROFILE_TYPE = "ProfileType";
    public static final String SORT_BY = "sortBy";
    public static final String ASCENDING = "ascending";
    public static final String NOTE_OPERATION = "operation";
    public static final String NOTE_TEXT = "NoteText";
    public static final String NOTE_PRIVATE_FLAG = "privateNote";
    public static final String NOTE_CREATE = "createNoteOperation";

    /**
     * @return a String to use as a key to store the list in the session
     */
    protected String getListKey() {
        return NOTE_LIST;
    }

    /**
     * Restores the note list for the requested profile and caches it in the session.
     */
    protected IDataList restoreAndCacheList() throws ICCException {
        //Remove the old cached list.
        session.removeAttribute(getListKey());

        //Grab the request parameters
        String szObjectKey = request.getParameter(PROFILE_KEY);
        String szObjectType = request.getParameter(PROFILE_TYPE);
        String sortByField = request.getParameter(SORT_BY);
        String ascending = request.getParameter(ASCENDING);
        if (sortByField == null) {
            //No sort field was provided - use a default sort
            ascending = "false";
            sortByField = "UpdateDate";
        }
        if (ascending == null) {
            ascending = "false";
        }
        boolean bAscending = false;
        if (ascending.equalsIgnoreCase("true")) {
            bAscending = true;
        } else {
            bAscending = false;
        }

        //Construct a query object used to get the list of records
        IDsQuery query = null;
        query = QueryHelper.newWhereClause("ObjectKey", DsQueryOperators.EQUALS, szObjectKey);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ObjectType", DsQueryOperators.EQUALS, szObjectType);

        int pageSize = getDefaultPageSize();
        //Now, get the list of records from the IProfileMgrNoteFactory.getNoteList method
        IProfileMgrNoteFactory profileMgrNoteFactory = (IProfileMgrNoteFactory)OMWrapper.getObjectByName(IProfileMgrNoteFactory.class.getName());
        IRdProfileMgrNoteList noteList = profileMgrNoteFactory.getNoteList(query, 125, pageSize, sortByField, bAscending);
        //Store the list in the session
        session.setAttribute(getListKey(), noteList);

        //Return the list to display
        return (IDataProfileMgrNoteList)(Object)noteList;
    }

    /**
     * @return the list to display
     */
    protected IDataList retrieveListFromCache() {
        IRdProfileMgrNoteList list = (IRdProfileMgrNoteList)session.getAttribute(getListKey());
        return (IDataProfileMgrNoteList)(Object)list;
    }

    /**
     * Do any pre-display operations needed. 
     */
    protected void doControllerSpecificPreProcessing()
    throws ICCException {

        //Grab the request parameters
        String szObjectKey = request.getParameter(PROFILE_KEY);
        String szObjectType = request.getParameter(PROFILE_TYPE);
        String operation = request.getParameter(NOTE_OPERATION);
        String szNoteText = request.getParameter(NOTE_TEXT);
        String szNotePrivateFlag = request.getParameter(NOTE_PRIVATE_FLAG);

        if (operation != null && !operation.equals("")) {
            performOperation(operation, szObjectKey, szObjectType, szNoteText, szNotePrivateFlag);
        }
        
        //Now, get the profile information used for the popup headder.
        Long lObjectType = null;
        Long lObjectKey = null;
        try {
            //Get the partner or user profile
            lObjectType = new Long(szObjectType);
            lObjectKey = new Long(szObjectKey);
            if (lObjectType.equals(IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE)) {
                //Get the partners helper
                IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
                IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(lObjectKey);
                //Create the presentation bean for the partner helper
                PartnerProfilePresentationBean presentationBean =
                    (PartnerProfilePresentationBean)OMWrapper.getObject(PartnerProfilePresentationBean.class,
                    partnerHelper,
                    User.getCurrentUser().getUserKey(),
                    request,
                    session);

                //Cache the helper results
                request.setAttribute("presentationBean", presentationBean);
            } else if (lObjectType.equals(IProfileMgrNoteFactory.USER_OBJECT_TYPE)) {
                //Get the user contact helper
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getName());
                IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(lObjectKey);
                //Get the partners helper
                IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getName());
                IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(userContactHelper.getDataBean().getPartnerKey());
                Long groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(userContactHelper.getDataBean().getPartnerKey());

                //Cache the helper results
                request.setAttribute("iRdUserContactHelper", userContactHelper);
                request.setAttribute("iRdPartnerHelper", partnerHelper);
                request.setAttribute("groupKey", groupKey);
            }
        } catch(NumberFormatException e) {
            log.error("Restoring Notes for invalid profile type: " + szObjectType);
        }
    }

    /**
     * Called from doControllerSpecificPreProcessing. Return true if the current operation is complete.
     * False otherwise.
     */
    protected boolean performOperation(String operation, String objectKey, String objectType,
                                       String szNoteText, String szNotePrivateFlag) throws ICCException {
        //Specify the initial operation success - will be overridden by the code below if successful
        boolean returnStatus = false;

        //Get information on the current user - needed in many operations
        User user = CommerceUtils.getCurrentUser();
        Long userKey = user.getUserKey();
 
        //Perform the code for the specified operation. More operations can be easily
        //added here (such as modify and delete operations)
        if (operation.equals(NOTE_CREATE) && objectKey != null && objectType != null) {
            //Create the new note object
            Long objKey = new Long(objectKey);
            Long objType = new Long(objectType);
            IProfileMgrNoteFactory profileMgrNoteFactory = 
                (IProfileMgrNoteFactory)OMWrapper.getObjectByName(IProfileMgrNoteFactory.class.getName());
            boolean bPrivate = false;
            if (szNotePrivateFlag != null && szNotePrivateFlag.equals("on")) {
                bPrivate = true;
            }
            profileMgrNoteFactory.createNote(szNoteText, objKey, objType, userKey, bPrivate);
            returnStatus = true;
        }
        
        return returnStatus;
    }
}
