/*
 * Scheduled cron that builds an UpdateCategoryBean request under the ProdMgrUpdateCategory message
 * type, holding a timestamp shifted from the current time by the DayOffset parameter. init gates
 * the job: it first defers to the parent's init, then requires the storefront's SuppressFlag
 * property to equal 1. getRequestBean wraps the bean-building step so that its checked
 * ICCException reaches callers as a CronServiceException.
 */
package com.selnolia.apps.productMgr.suppressPC;

import com.selnolia.api.apps.systemAdmin.ISysPropertyMgr;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.UpdateCategoryBean;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p/>
 * Figures out the date from which to un-suppress Products and Categories.<br>
 * This cron only runs if the 'SuppressFlag' property is 1.<br>
 * Sends a message to Category to Un-Suppress Products and Categories.<br>
 * <p/>
 */
public class UpdateCategoryCron extends com.selnolia.dcm.cron.ApplicationCron {
    private static final Logger log = LogManager.getLogger(UpdateCategoryCron.class);
    /**
     * Milliseconds in 24 hours; because it is a long, it forces the offset product into long
     * arithmetic.
     */
    private static final long MS_PER_DAY = 86400000L;
    private static final String DAY_OFFSET = "DayOffset";
    private static final String MSG_NAME = "ProdMgrUpdateCategory";

    protected String getMessageType() {
        return MSG_NAME;
    }

    protected com.selnolia.api.dataservices.IData getRequestBean() throws com.selnolia.dcm.cron.CronServiceException {
        try {
            IData bean = getRequestBeanLocal();
            return bean;
        } catch (ICCException e) {
            throw new com.selnolia.dcm.cron.CronServiceException(e);
        }
    }

    protected com.selnolia.api.dataservices.IData getRequestBeanLocal() throws com.selnolia.api.exception.ICCException {
        String offsetText = getParameter(DAY_OFFSET);
        // Integer.parseInt throws an unchecked NumberFormatException for a missing or non-numeric
        // DayOffset, and the ICCException catch in getRequestBean does not convert it.
        int dayOffset = Integer.parseInt(offsetText);
        // An int times a long is computed as a long, so large offsets do not overflow int. For
        // example, DayOffset -30 gives now minus 2,592,000,000 ms, and a positive offset gives a
        // future date.
        Timestamp ts = new Timestamp(new Date().getTime() + (dayOffset * MS_PER_DAY));

        UpdateCategoryBean updateBean = (UpdateCategoryBean) OMWrapper.getObject(UpdateCategoryBean.class);
        updateBean.setDateUsed(ts);
        updateBean.setCategoryKey(new Long(-1));
        return updateBean;
    }

    /**
     * Returns true to indicate the cron should continue, or false to
     * indicate failure of the initialization.
     */
    public boolean init() {
        if (!super.init()) {
            return false;
        }

        try {
            IStorefrontContext storefrontContext = StorefrontContext.getStorefrontContext();
            Long sfKey = storefrontContext.getCurrentStorefrontKey();

            ISysPropertyMgr _propertyMgr = (ISysPropertyMgr) OMWrapper.getObject(ISysPropertyMgr.class);


            // The property is read per storefront, using the key of the storefront that is current
            // for this thread.
            String tmp = _propertyMgr.getProperty("BusinessRule.ProductMgr.SuppressProductCategory.SuppressFlag", sfKey);
            int suppressFlag = Integer.parseInt(tmp);
            // Only the exact value 1 enables the run; any other number logs a warning and returns
            // false, and a non-numeric value throws NumberFormatException past these catches.
            if (suppressFlag == 1) {
                return true;
            }

            log.warn("Suppression disabled: ProductMgr.SuppressProductCategory.SuppressFlag = " + suppressFlag);
            return false;
        } catch (ObjMgrException e) {
            log.warn("ObjectMgr exception when getting 'SuppressFlag' property - " + e);
            return false;
        } catch (ICCException e) {
            log.warn("ICCException exception when getting 'SuppressFlag' property - " + e);
            return false;
        }
    }
}
