/*
 * Cron that builds a SyncCronMsgBean for the SendProductSync message type. It sets the number of
 * records to retrieve from the NumProductsToBeSynched parameter, or to 5000 when that parameter is
 * absent, blank or not a valid long. getRequestBean turns an ICCException from building the bean
 * into a CronServiceException.
 */
package com.selnolia.apps.productMgr.sync;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.dcm.cron.CronServiceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductSyncCron extends com.selnolia.dcm.cron.ApplicationCron {

    private static final Logger log = LogManager.getLogger("SYNC." + ProductSyncCron.class);
    private static final String NUM_PRODUCTS_TO_BE_SYNCHED = "NumProductsToBeSynched";
    protected static final String MSG_NAME = "SendProductSync";
    protected static final Long DEFAULT_NUMBER_OF_PRODUCTS_TO_SYNC = new Long(5000);

    /**
     * Returns a type for the request bean
     */
    protected String getMessageType(){
        return ProductSyncCron.MSG_NAME;
    }

    /**
     * Returns an IData bean that represents the body of the message
     * that should be sent by this cron job.
     */
    protected IData getRequestBean() throws CronServiceException {
        try {
            return getRequestBeanLocal();
        } catch (ICCException e) {
            throw new CronServiceException(e);
        }
    }

    private IData getRequestBeanLocal() throws ICCException {
        SyncCronMsgBean aSyncMsg = (SyncCronMsgBean) OMWrapper.getObject(SyncCronMsgBean.class);
        String tmp = getParameter(NUM_PRODUCTS_TO_BE_SYNCHED);
        Long numberOfProductsToSynch = null;
        // A null or whitespace-only parameter falls back to the default; for example, "  " trims
        // to empty and yields 5000.
        if (tmp ==null || (tmp.trim().length() <= 0)) {
            numberOfProductsToSynch = ProductSyncCron.DEFAULT_NUMBER_OF_PRODUCTS_TO_SYNC;
        } else {
            try {
                numberOfProductsToSynch = new Long(tmp);
            } catch (Exception e) {
                numberOfProductsToSynch = ProductSyncCron.DEFAULT_NUMBER_OF_PRODUCTS_TO_SYNC;
            }
        }
        aSyncMsg.setNumRecordsToRetrieve(numberOfProductsToSynch);
        return aSyncMsg;
    }
}
