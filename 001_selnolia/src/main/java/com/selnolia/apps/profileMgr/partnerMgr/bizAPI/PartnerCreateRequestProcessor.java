package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.CreateObjectExistsException;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PartnerBean;

/**
 * Handles a PartnerCreate request (PartnerMgrBizAPI.processPartnerCreateMessage): the partner of
 * the request, not stored yet, is saved as a new partner with all the checks of the partner
 * persister (group, assignments, mandatory customers, PartnerCreateEvent).
 * <p>
 * A partner whose PartnerID is already used by a stored partner is refused
 * (CreateObjectExistsException); so is a partner that already carries a partner key.
 */
public class PartnerCreateRequestProcessor {

    protected final PartnerBean partner;

    public PartnerCreateRequestProcessor(PartnerBean partner) {
        this.partner = partner;
    }

    public void processRequest() throws ProfileMgrException {
        if (partner == null) {
            throw new ProfileMgrException("PartnerCreate request without a partner");
        }
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName(
                    "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            if (partner.getPartnerKey() != null) {
                throw new CreateObjectExistsException("Partner " + partner.getPartnerKey() + " exists already");
            }
            String partnerID = partner.getPartnerID();
            if (partnerID != null && partnerID.trim().length() > 0
                    && iPartnerMgrAPI.getPartnerKeyForPartnerID(partnerID) != null) {
                throw new CreateObjectExistsException("A partner with PartnerID " + partnerID + " exists already");
            }
            IAccPartnerHelper helper = (IAccPartnerHelper) OMWrapper.getObject(PartnerHelper.class, partner);
            iPartnerMgrAPI.savePartnerHelper(helper);
        } catch (ProfileMgrException e) {
            throw e;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }
}
