/*
 * prolog keeps the request bean, and service then fills in defaults for missing fields (the whole
 * catalog, the current time). service runs the display calculation in this request and builds a
 * reply bean that echoes the values actually used. prolog must run before service, which reads the
 * stored bean; otherwise service works on the defaults alone. A non-zero result code from the
 * calculation is raised as an ICCException after the reply has been put into the table.
 */
package com.selnolia.apps.productMgr.suppressPC;

import com.selnolia.api.appservices.productService.suppressPC.SCResult;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.productService.suppressPC.SuppressPCCalcMgr;
import com.selnolia.bean.simple.UpdateCategoryBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves the ProdMgrUpdateCategory message that UpdateCategoryCron sends: recalculates which
 * categories and products are shown (SuppressPCCalcMgr) for the category tree under CategoryKey
 * (-1: the whole catalog), based on the price lists active at DateUsed. Display information older
 * than the preference BusinessRule.ProductMgr.SuppressProductCategory.TimeoutDays (default 5)
 * days is dropped. The calculation runs in this request; the reply carries the request bean.
 */
public class UpdateCategoryBLC extends BLC
{
    private static final Logger log = LogManager.getLogger(UpdateCategoryBLC.class);

    public static final String TIMEOUT_DAYS_PREFERENCE = "BusinessRule.ProductMgr.SuppressProductCategory.TimeoutDays";
    private static final int DEFAULT_TIMEOUT_DAYS = 5;

    /**
     * Null before prolog. service treats null the same as a request with no fields set.
     */
    private UpdateCategoryBean m_input = null;

    public void prolog(BizObjTable list, OutputStream os) throws ICCException
    {
        super.prolog(list, os);
        m_input = (UpdateCategoryBean) list.getBean(UpdateCategoryBean.class);
    }

    public BizObjTable service() throws ICCException
    {
        BizObjTable table = new BeanTableDefault();
        // -1 is the whole catalog and applies when the request gives no CategoryKey.
        Long categoryKey = new Long(-1);
        Timestamp from = new Timestamp(System.currentTimeMillis());
        if (m_input != null) {
            if (m_input.getCategoryKey() != null) {
                categoryKey = m_input.getCategoryKey();
            }
            if (m_input.getDateUsed() != null) {
                from = m_input.getDateUsed();
            }
        }
        // The timeout is read from the preferences on every call, through getTimeoutDays.
        SCResult result = SuppressPCCalcMgr.getInstance().doCalculation(false, categoryKey, from, getTimeoutDays());
        log.info("Category display update from " + from + " under " + categoryKey + ": display set " + result.getDisplaySetKey()
            + ", result " + result.getResultCode());
        // The reply carries the key and date actually used, defaults included, so a caller that
        // sent no values learns which ones were applied.
        UpdateCategoryBean reply = (UpdateCategoryBean) OMWrapper.getObject(UpdateCategoryBean.class);
        reply.setCategoryKey(categoryKey);
        reply.setDateUsed(from);
        table.putBean(reply);
        // The reply is already in the table, but throwing here means service does not return the
        // table.
        if (result.getResultCode() != 0) {
            throw new ICCException("Category display update failed for display set " + result.getDisplaySetKey());
        }
        return table;
    }

    static int getTimeoutDays()
    {
        // When the preference yields null, the default of 5 days applies.
        String s = LegacyPreferences.getString(TIMEOUT_DAYS_PREFERENCE);
        if (s != null) {
            try {
                // Surrounding spaces are trimmed, so " 7 " gives 7. There is no range check, so 0
                // or a negative value is passed on as is.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // A value that is not a number, such as "five", is logged, and the default of 5 is
                // used instead of failing the request.
                log.warn("Bad " + TIMEOUT_DAYS_PREFERENCE + ": " + s);
            }
        }
        return DEFAULT_TIMEOUT_DAYS;
    }
}
