/*
 * Binds the generic profile attribute assignment screen to an organization. It reads the partner
 * key from the request, stores it as the target entity key, and puts a partner presentation bean
 * on the request for the page. Then it hands over to the base controller, which calls back into
 * the three overrides below to choose the profile type, the entity type and the entity.
 */
package com.selnolia.reference.apps.profileMgr.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller for organization attribute assignment.
 */
public class OrgAttributeController extends ProfileAttributeAssignmentController {

    private static final Logger log = LogManager.getLogger(OrgAttributeController.class);

    /**
     * This value is set on each execute and returned by getTargetEntityKey; the base class reads
     * it while loading or saving assignments.
     */
    private Long partnerKey;

    public void execute() throws ControllerException, IOException, ICCException {
        
        String partnerKeyString = request.getParameter("PartnerKey");
        // A missing or non-numeric PartnerKey makes the Long constructor throw
        // NumberFormatException before anything is loaded.
        partnerKey = new Long(partnerKeyString);
        request.setAttribute("PartnerKey", partnerKeyString);

        // retrieve the objects necessary for the organization presentation bean.
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
        // The presentation bean is built from the partner helper, the current user's key, the
        // request and the session.
        PartnerProfilePresentationBean presentationBean = (PartnerProfilePresentationBean)OMWrapper.getObject(
                PartnerProfilePresentationBean.class,
                partnerHelper, User.getCurrentUser().getUserKey(), request, session);
        request.setAttribute("presentationBean", presentationBean);
        // This must come last: the base execute uses partnerKey, so partnerKey has to be set
        // before it runs.
        super.execute();
    }

    protected Long getProfileType() {
        return IAttributeAssignmentAPI.ORG_PROFILE_ATTR;
    }

    protected Long getTargetEntityType() {
        return IAttributeAssignmentAPI.ORG;
    }

    protected Object getTargetEntityKey() {
        return partnerKey;
    }

}
