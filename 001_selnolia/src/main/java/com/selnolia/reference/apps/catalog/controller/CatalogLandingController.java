/*
 * Shows a product category landing page. execute reads the catKey parameter, restores that
 * category through a bean from the object manager, stores it as request attribute "currPC",
 * removes two search-state entries from the catalog cache, and then renders the page with callJSP.
 * checkLandingPagePromotions stands apart from execute: it looks up a promotion for a SKU and
 * reports whether that promotion carries a URL.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.catalog.CatalogUtils;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Controller: CatalogLandingController</b> <b>Path: </b>
 * com.selnolia.reference.apps.catalog.controller. <b>Extends: </b>
 * com.selnolia.dcm.caf.controller.ForwardController.
 * <p>
 * This component displays a landing page for a given product category.
 */
public class CatalogLandingController extends ForwardController {

    private static final Logger log = LogManager.getLogger(CatalogLandingController.class);

    public static final String PROMO_SKU = "CATALOG";

    /**
     * Loads the current category and shows the landing page.
     */
    public void execute() throws ControllerException, IOException, ICCException {
        // get current category from request to construct category hierarchy
        // for jsp bread crumb display
        String tmp = null;
        long pcID = -1; // view the root category if category key is not specified as a request parameter
        tmp = request.getParameter("catKey");
        // Blank, missing or the literal text "null" keep pcID at -1, so the root category is
        // shown.
        if (tmp != null && tmp.trim().length() != 0 && !tmp.equals("null")) {
            // Non-numeric input such as "abc" throws NumberFormatException, which nothing here
            // catches.
            pcID = Long.parseLong(tmp);
        }
        Long categoryKey = new Long(pcID);
        IBizProductCategory pcb = (IBizProductCategory) OMWrapper
                .getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
        pcb.setProductCategoryKey(categoryKey);
        // The boolean result is not checked, so "currPC" is set whether or not the restore
        // succeeded.
        pcb.restoreAndReturnBoolean();
        request.setAttribute("currPC", pcb);

        // reset search state
        CatalogUtils.getCache().remove("CatalogEnhancedSearch-CacheFilter");
        // Both removals run before callJSP, so the landing page renders without any earlier filter
        // or superseded-item setting.
        CatalogUtils.getCache().remove("includeSuperseded");

        callJSP();
    }

    public Boolean checkLandingPagePromotions(String lookupSKU) throws ICCException {
        IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");
        IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
        IFlowContext currentFlow = flowMgr.getCurrentFlow();

        // The partner key comes from the effective user, while the locale comes from the current
        // user.
        User currentUser = currentFlow.getCurrentUser();
        User effectiveUser = currentFlow.getEffectiveUser();

        // The lookup combines the SKU, the partner key, the current storefront key and the locale.
        IAccPromotionSelectionBySKUDate promo = iPromotionAPI.CheckPromotion(lookupSKU,
                                                            effectiveUser.getPartnerKey(), 
                                                            StorefrontContext
								.getStorefrontContext().getCurrentStorefrontKey(),
                                                            currentUser.getLocaleName());

        // Only a non-null URL yields TRUE. promo must itself be non-null, or getURL throws
        // NullPointerException.
        if (promo.getURL()!=null){
            return Boolean.TRUE;
        }
      else {
                        return Boolean.FALSE;
                    }

    }

}
