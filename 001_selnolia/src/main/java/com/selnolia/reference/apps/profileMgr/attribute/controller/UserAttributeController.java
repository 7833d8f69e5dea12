/*
 * Binds the generic profile attribute assignment screen to a single user. It reads the user key,
 * fetches that user's contact helper, finds the user's partner through the contact data bean and
 * fetches that partner's helper. Both helpers go on the request for the page, and then the base
 * controller runs, using the user profile type and entity type.
 */
package com.selnolia.reference.apps.profileMgr.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for user attribute assignment.
 */
public class UserAttributeController extends ProfileAttributeAssignmentController {

    private static final Logger log = LogManager.getLogger(UserAttributeController.class);

    /**
     * This value is returned by getTargetEntityKey, so it must be assigned before super.execute
     * runs.
     */
    private Long userKey;

    public void execute() throws ControllerException, IOException, ICCException {
        
        String userKeyString = request.getParameter("UserKey");
        // A missing or non-numeric UserKey makes the Long constructor throw NumberFormatException
        // before any lookup happens.
        userKey = new Long(userKeyString);
        request.setAttribute("UserKey", userKeyString);

        // retrieve the user contact helper and the helper of the user's partner.
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(new Long(userKeyString));
        // The partner key comes from the user's contact data, so the page also shows the
        // organization the user belongs to.
        Long partnerKey = userContactHelper.getDataBean().getPartnerKey();

        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
                
        request.setAttribute("iRdUserContactHelper", userContactHelper);
        request.setAttribute("iRdPartnerHelper", partnerHelper);
        
        // This runs last, after userKey and both helpers are in place.
        super.execute();
    }

    protected Long getProfileType() {
        return IAttributeAssignmentAPI.USER_PROFILE_ATTR;
    }

    protected Long getTargetEntityType() {
        return IAttributeAssignmentAPI.USER;
    }

    protected Object getTargetEntityKey() {
        return userKey;
    }

}
