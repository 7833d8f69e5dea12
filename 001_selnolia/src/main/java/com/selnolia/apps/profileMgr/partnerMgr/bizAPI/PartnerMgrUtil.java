package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LightWeightPartnerBean;

/**
 * Small helpers of the partner manager.
 */
public class PartnerMgrUtil {

    public static final String BUNDLE = "com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle";

    /** Separates the tab name from the message (PartnerProfileController.extractTabInfo splits on it). */
    public static final String TAB_SEPARATOR = "#";

    private PartnerMgrUtil() {
    }

    /**
     * Returns "<tab>#<message>": the message of bundleKey in the partner manager bundle, prefixed by
     * the name of the profile tab the error belongs to, so that the partner profile page can show the
     * message on that tab. An unknown key stands for itself.
     */
    public static String buildCodedErrorString(String tab, String bundleKey) {
        String message;
        try {
            ResourceBundle bundle = SelnoliaI18N.getBundle(BUNDLE);
            message = bundle.getString(bundleKey);
        } catch (MissingResourceException e) {
            message = bundleKey;
        }
        if (tab == null || tab.length() == 0) {
            return message;
        }
        return tab + TAB_SEPARATOR + message;
    }

    /**
     * Tells whether a partner of this name exists already (name compared as given, without access
     * check). A failed lookup other than "no data" counts as existing, so that no duplicate is made.
     */
    public static boolean checkPartnerNames(String partnerName) {
        if (partnerName == null) {
            return false;
        }
        IDsQuery dsQuery = null;
        try {
            DataContext dataContext = new DataContext();
            dataContext.disableAccessCheck();
            dsQuery = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS_IGNORE_CASE, partnerName);
            LightWeightPartnerBean partnerBean = (LightWeightPartnerBean) OMWrapper
                    .getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
            partnerBean.restore(dataContext, dsQuery);
            return partnerBean.getPartnerKey() != null;
        } catch (NoDataFoundException e) {
            return false;
        } catch (ICCException e) {
            return true;
        } finally {
            if (dsQuery != null) {
                try {
                    QueryHelper.freeQuery(dsQuery);
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
