/*
 * Creates store facade helpers for partners and checks the URL name of a facade before it is
 * stored. getNewStorefrontFacadeHelper builds a StoreFacadeBean through the object manager, stamps
 * partner and user keys on it and wraps it in an IStorefrontFacadeHelper. validityCheckUrl later
 * reads that helper's bean, trims its URL name, checks each character and looks for the same name
 * on another partner's facade. Each of these failures is thrown as a ProfileMgrException carrying
 * a coded Info error string, formatted with the name where the message takes one.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.StoreFacadeBean;

import java.text.MessageFormat;

/**
 * Store facades of storefront partners (object map: IStorefrontFacadeAPI).
 * <p>
 * A facade's URL name is the first path segment a storefront is reached by, so it must be given,
 * consist of letters, digits, '-' and '_' only, and belong to no other partner (compared without
 * regard to case, as the storefront context does). Errors are coded for the partner profile's Info
 * tab ("Info#message", keys CMGT_E_URL_NAME_REQUIRED, CMGT_E_URL_NAME_INVALID,
 * CMGT_E_URL_NAME_EXISTS of the partner manager bundle).
 */
public class StorefrontFacadeAPI implements IStorefrontFacadeAPI {

    public StorefrontFacadeAPI() {
    }

    public IStorefrontFacadeHelper getNewStorefrontFacadeHelper(IAccPartner partner, Long userKey) throws ICCException {
        StoreFacadeBean bean = (StoreFacadeBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.StoreFacadeBean");
        // Partner and user keys are optional; a missing one leaves that field of the bean as the
        // object manager made it.
        if (partner != null && partner.getPartnerKey() != null) {
            bean.setPartnerKey(partner.getPartnerKey());
        }
        if (userKey != null) {
            bean.setCreatedBy(userKey);
            bean.setUpdatedBy(userKey);
        }
        return (IStorefrontFacadeHelper) OMWrapper.getObject(IStorefrontFacadeHelper.class, bean);
    }

    public void validityCheckUrl(IStorefrontFacadeHelper facadeHelper) throws ProfileMgrException {
        StoreFacadeBean bean = facadeHelper.getDataBean();
        String urlName = bean.getURLName();
        // Blank counts as missing, so a name of only spaces fails here just like null.
        if (urlName == null || urlName.trim().length() == 0) {
            throw new ProfileMgrException(PartnerMgrUtil.buildCodedErrorString("Info", "CMGT_E_URL_NAME_REQUIRED"));
        }
        urlName = urlName.trim();
        // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII; "my shop"
        // fails on its space, "my-shop_2" passes.
        for (int i = 0; i < urlName.length(); i++) {
            char c = urlName.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '_')) {
                throw new ProfileMgrException(MessageFormat.format(
                        PartnerMgrUtil.buildCodedErrorString("Info", "CMGT_E_URL_NAME_INVALID"), new Object[] {urlName}));
            }
        }
        try {
            // The trimmed name is written back only when it differs, so " shop " ends up stored as
            // "shop".
            if (!urlName.equals(bean.getURLName())) {
                bean.setURLName(urlName);
            }
            StoreFacadeBean other = (StoreFacadeBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.StoreFacadeBean");
            IDsQuery query = QueryHelper.newWhereClause("URLName", DsQueryOperators.EQUALS_IGNORE_CASE, urlName);
            DataContext context = new DataContext();
            // Access checks are turned off so that facades of other partners are found too.
            context.disableAccessCheck();
            try {
                // Restore throws NoDataFoundException when no facade has the name, which is caught
                // below as a free name; the query is freed either way.
                other.restore(context, query);
            } finally {
                QueryHelper.freeQuery(query);
            }
            Long ownKey = bean.getPartnerKey();
            Long otherKey = other.getPartnerKey();
            // A clash needs a different facade owned by another, known partner; the facade being
            // edited, or another facade of the same partner, passes. Example: own partner 4, found
            // partner 8 with a different facade key raises the exists error.
            boolean sameFacade = bean.getStoreFacadeKey() != null && bean.getStoreFacadeKey().equals(other.getStoreFacadeKey());
            if (!sameFacade && otherKey != null && !otherKey.equals(ownKey)) {
                throw new ProfileMgrException(MessageFormat.format(
                        PartnerMgrUtil.buildCodedErrorString("Info", "CMGT_E_URL_NAME_EXISTS"), new Object[] {urlName}));
            }
        } catch (NoDataFoundException e) {
            // the URL name is free
        } catch (ProfileMgrException e) {
            // The errors raised above are passed on as they are rather than wrapped again.
            throw e;
        } catch (ICCException e) {
            // Any other data-service error becomes a ProfileMgrException built from the cause.
            throw new ProfileMgrException(e);
        }
    }
}
