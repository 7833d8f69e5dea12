/*
 * Resolves the catalog organization code for the current storefront. When
 * OmniConfigUtils.disableOmniFeatures() is true, the work goes to a StoreFrontCatalogOrgPreOmni
 * instance; otherwise the partner ID of the current storefront partner key is returned as the
 * code.
 */
package com.selnolia.apps.visualModeler.util;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.hosting.StorefrontContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * StoreFrontCatalogOrg necessary to get the store front catalog org.
 */
public class StoreFrontCatalogOrg {

    /*
     * Lazily created pre-omni implementation
     */
    private static StoreFrontCatalogOrgPreOmni preOmniInst = null;

    private static final Logger _log = LogManager.getLogger(StoreFrontCatalogOrg.class);

    public String getStoreFrontCatalogOrgCode() throws ICCException {

        if (OmniConfigUtils.disableOmniFeatures()) {
            // The pre-omni instance is static, so every StoreFrontCatalogOrg shares one, created
            // on the first pre-omni call.
            if (preOmniInst == null) {
                preOmniInst = new StoreFrontCatalogOrgPreOmni();
            }

            return preOmniInst.getStoreFrontCatalogOrgCode();
        }

        String facadeId = OFUtil.getPartnerID(StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey());
        _log.debug("facadeId = " + facadeId);

        // A whitespace-only ID such as "  " trims to length 0 and is rejected like an empty or
        // null one.
        if (facadeId == null || facadeId.trim().length() == 0) {
            String errorMsg = "Organization code couldn't be resolved. Please configure External Partner ID.";
            _log.error(errorMsg);
            throw new ICCException(errorMsg);
        }

        return facadeId;

    }
}
