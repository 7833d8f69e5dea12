package com.selnolia.apps.profileMgr.inventoryCollection.blc;

import com.selnolia.api.apps.commerce.IPriceAvailability;
import com.selnolia.api.apps.commerce.IRemotePriceAvailabilityInput;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccPriceAvailability;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.InventoryCollectionListBean;
import com.selnolia.bean.simple.InventoryLogBean;
import com.selnolia.bean.simple.InventoryLogLineItemAvailabilityBean;
import com.selnolia.bean.simple.InventoryLogLineItemBean;
import com.selnolia.bean.simple.LightWeightSKUBean;
import com.selnolia.bean.simple.LightWeightSKUListBean;
import com.selnolia.bean.simple.PaAvailabilityBean;
import com.selnolia.bean.simple.PaLineItemBean;
import com.selnolia.dcm.cron.SystemCron;

import java.sql.Timestamp;
import java.util.Date;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p/>
 * This class implements SystemCron to perform scheduled inventory collection (information
 * returned via Price & Availability exchange) sorted by distributor.
 * <p/>
 */
public class InventoryCollection extends SystemCron {
    private static final Logger log = LogManager.getLogger(InventoryCollection.class);

    private boolean m_okToExecute = true;
    private Long m_skuCountLimit = null;
    private String m_userLogin = null;
    private String m_userAuthenticator = null;
    private Long m_distiAccess = null;
    private Long m_distributorKey = null;
    private InventoryLogBean m_invLogBean = null;
    private LightWeightSKUListBean m_skuList = null;
    private com.selnolia.api.apps.commerce.RemoteDistributorInfo m_remoteDistInfoObj = null;

    /**
     * Method to set the storefrontKey and facadeKey for this thread to the default partner.
     */
    private void setDefaultPartner() throws ICCException {
        String defaultPartner = com.selnolia.api.preferences.LegacyPreferences
                .getString("Hosting.DefaultHostedPartner");
        // A null or empty preference raises a localized error. service catches it and reports the
        // run as failed before any distributor is processed.
        if (defaultPartner == null || defaultPartner.length() <= 0) {
            java.util.ResourceBundle resourceBundle = com.selnolia.api.i18nbase
                    .SelnoliaI18N
                    .getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");

            StringBuffer description = new StringBuffer(resourceBundle
                    .getString("CMGT_E_DEFAULT_PARTNER_NOT_FOUND"));

            throw new ICCException(description.toString());
        }

        // This sets the thread's storefront and facade. It must run before the SKU and distributor
        // restores below.
        com.selnolia.dcm.hosting.StorefrontContext.getStorefrontContext()
                .setCurrentStorefrontAndFacade(defaultPartner);
    }

    /**
     * Runs the inventory collection for all distributors.
     *
     * @return bool to indicate whether the cron job is scheduled to run again
     */
    public boolean service() {
        java.util.ResourceBundle resourceBundle = com.selnolia.api.i18nbase
                .SelnoliaI18N
                .getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");

        log.info("## Inventory Collection: execute." + new Date().toString()
                + " vs. SchedTime: " + getSchedule());
        log.info("Starting inventory collection");
        // This stays SUCCESS when single distributors fail, because those failures are caught
        // inside the loop. Only errors outside the loop set FAILED.
        String sResult = "CRON_EXEC_STATUS_SUCCESS"; //default, for cases when no error reaches the outer catch
        // This is never set to false, so the cron stays scheduled even after a failed run.
        boolean doRepeat = true;

        try {
            setDefaultPartner();  // Set current storefront to the default partner

            //Get the list of all manufacturer skus
            log.info("Obtaining manufacturer sku list");
            try {
                m_skuList = (LightWeightSKUListBean) com.selnolia.api.objmgr.OMWrapper.getObject(LightWeightSKUListBean.class);
                m_skuList.restore(-1, false);
            } catch (InvalidBizobjException ibe) {
                // The error is printed and passed on to the outer catch, which reports the run
                // as failed.
                ibe.printStackTrace();
                throw ibe;
            }
            log.info("Found " + m_skuList.getCount() + " skus");
            // The debug dump writes serialized bytes, not readable text, to standard output.
            if (log.isDebugEnabled()) {
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(System.out);
                m_skuList.writeExternal(out);    // Testing code
            }

            //Get the distributor list
            log.info("Obtaining distributor list");
            com.selnolia.api.dataservices.IDsQuery dsQuery = com.selnolia.api.dataservices.QueryHelper
                    .newWhereClause("InvCollection", DsQueryOperators.EQUALS_IGNORE_CASE, new Long(1));
            com.selnolia.api.dataservices.DataContext dataContext = new com.selnolia.api.dataservices.DataContext();
            // The cron restores the distributor list without the per-user access check.
            dataContext.disableAccessCheck();
            InventoryCollectionListBean distributorList = (InventoryCollectionListBean) com.selnolia.api.objmgr.OMWrapper
                    .getObject(InventoryCollectionListBean.class);
            distributorList.restore(dataContext, dsQuery);
            // The query is freed once the restore has used it.
            com.selnolia.api.dataservices.QueryHelper.freeQuery(dsQuery);
            log.info("Found " + distributorList.getCount() + " distributors");
            if (log.isDebugEnabled()) {
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(System.out);
                distributorList.writeExternal(out);    // Testing code
            }

            ListIterator iterator = distributorList.getIterator();

            while (iterator.hasNext()) {  // Loop all the distributors
                // This per-distributor catch lets one distributor's failure, such as a bad
                // currency parameter, skip only that distributor.
                try {   // Catches exceptions from individual distributor collection, so that you can run the collection
                    // for other distributors.
                    InventoryCollectionBean distData = (InventoryCollectionBean) iterator.next();
                    // This must run first, because the remote session, the log bean and the P&A
                    // input all read the member fields it sets.
                    getDistributorData(distData);  //Get the distributor data and store it in member variables

                    // Create a remote session [partner] and add it to the application environment
                    com.selnolia.dcm.core.RemoteSession remoteSession = new com.selnolia.dcm.core.RemoteSession(m_distributorKey);
                    // Any nonzero DistiAccess attaches the per-user login to the session.
                    if (m_distiAccess.longValue() != 0) {
                        // DISTI_ACCESS value is 0 (Selnolia does proxy-based login into disti)
                        // 1 (Selnolia logs into disti on a per-user basis)
                        remoteSession.setUser(m_userLogin);
                        remoteSession.setAuthenticator(m_userAuthenticator);
                    }
                    com.selnolia.dcm.core.SelnoliaAppEnv.addRemoteSession(remoteSession);
                    try {
                        // A fresh log bean is created for each distributor. It must exist before
                        // collectInventory, whose replies are recorded into it.
                        createInventoryLogBizObj();  // Create the InventoryLog BizObject for this distributor
                        log.info("Collecting inventory from distributor " + m_distributorKey);
                        collectInventory();       // Collect inventory for this distributor
                        log.info("Saving inventory information for distributor " +
                                m_distributorKey);
                        writeInventoryData();  // Write out the inventory information
                    } finally {
                        com.selnolia.dcm.core.SelnoliaAppEnv.removeRemoteSession(remoteSession);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }//end while
        } catch (Exception e) {
            e.printStackTrace();
            sResult = "CRON_EXEC_STATUS_FAILED";
        }

        log.info("Finished inventory collection");

        setExecutionOutcome(sResult);
        return doRepeat;
    }

    /**
     * Sets various instance variables obtained from the distributor data.
     *
     * @param partnerData Data containing the distributor information.
     * @throws ICCException if something goes wrong when creating bizobjects.
     */

    private void getDistributorData(InventoryCollectionBean partnerData) throws ICCException {
        log.info("Gathering distributor data");
        m_distributorKey = partnerData.getPartnerKey();
        m_distiAccess = partnerData.getDistiAccess();
        if (m_distiAccess.longValue() == 1) {  //If the individual's logging in then
            m_userLogin = partnerData.getUserLogin();
            m_userAuthenticator = partnerData.getUserAuthenticator();
        } else {
            m_userLogin = null;
            m_userAuthenticator = null;
        }
        m_skuCountLimit = partnerData.getSKUCount();

        // This is built after the credentials are read, so the P&A requests carry them.
        m_remoteDistInfoObj = new com.selnolia.api.apps.commerce.RemoteDistributorInfo(m_distributorKey, m_userLogin, m_userAuthenticator);

        log.info("DistributorKey = " + m_distributorKey);
        log.info("UserLogin = " + m_userLogin);
        // The authenticator is masked; only its presence is logged.
        log.info("UserAuthenticator = " + (m_userAuthenticator == null ? null : "********"));
        log.info("SKUCount = " + m_skuCountLimit);
    }

    /**
     * Creates a new InventoryLog bizobject for storing inventory collection data.
     *
     * @throws ICCException if something goes wrong when creating bizobjects.
     */
    private void createInventoryLogBizObj() throws ICCException {
        m_invLogBean = (InventoryLogBean) com.selnolia.api.objmgr.OMWrapper
                .getObject(InventoryLogBean.class);
        m_invLogBean.setStorefrontKey(m_distributorKey);
        m_invLogBean.setInventoryDate(new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Do the actual inventory collection.
     *
     * @throws ICCException if something goes wrong when creating bizobjects or issuing the Price & Availability
     */
    private void collectInventory() throws ICCException {
        ListIterator skuListIterator = m_skuList.getIterator();
        // A null, zero or negative SKUCount sends every SKU in one request.
        if (m_skuCountLimit == null || m_skuCountLimit.longValue() <= 0) {
            m_skuCountLimit = new Long(m_skuList.getCount());
        }

        String defaultCurrencyCode = getParameter("defaultCurrencyCode");
        // A missing or non-numeric parameter throws NumberFormatException. This aborts only the
        // current distributor.
        Long currencyCode = new Long(defaultCurrencyCode);
        String defaultCustomerType = getParameter("defaultVerticalMarket");
        Long customerType = new Long(defaultCustomerType);

        // The SKU iterator is shared across batches, so each SKU goes into exactly one request.
        // For example, 12,000 SKUs with a limit of 5000 give requests of 5000, 5000 and 2000.
        while (skuListIterator.hasNext()) {
            log.info("Issuing P&A request...");

            IAccPriceAvailability paBean = null;
            IPriceAvailability pa = null;
            IRemotePriceAvailabilityInput iRemotePriceAvailabilityInput = null;

            // New P&A objects are made for each batch so that line items do not build up across
            // requests.
            pa = (IPriceAvailability) OMWrapper.getObject(IPriceAvailability.class);
            iRemotePriceAvailabilityInput = (IRemotePriceAvailabilityInput) OMWrapper.getObject(IRemotePriceAvailabilityInput.class);
            iRemotePriceAvailabilityInput.setCurrencyCode(currencyCode);
            iRemotePriceAvailabilityInput.setCustomerType(customerType);
            iRemotePriceAvailabilityInput.setRemoteDistributorInfo(m_remoteDistInfoObj);

            int currentSkuSetCount = 0;

            while (skuListIterator.hasNext() && (currentSkuSetCount < m_skuCountLimit.longValue())) {
                LightWeightSKUBean lwSKU = (LightWeightSKUBean) skuListIterator.next();
                String SKUName = lwSKU.getSKUName();

                PaLineItemBean iAccPaLineItem = (PaLineItemBean) OMWrapper.getObject(PaLineItemBean.class);

                iAccPaLineItem.setBuyerSKU(SKUName);
                // Each SKU is queried for a quantity of 1.
                iAccPaLineItem.setQuantity(new Long(1));

                iRemotePriceAvailabilityInput.addPaLineItemBean(iAccPaLineItem);

                currentSkuSetCount++;
            }

            pa.doPriceAvailability(iRemotePriceAvailabilityInput);
            paBean = pa.getDataBean();

            log.info("Gathering availability information from P&A reply...");
            // Every batch's reply is added to the same log bean for this distributor.
            recordAvailabilityData(m_distributorKey, paBean);

        } //end while skuListIterator.hasNext()
    }

    /**
     * Creates an InventoryLogLineItem for each SKU returned in the Price & Availability response and
     * adds it to the InventoryLogBean.
     *
     * @param partnerKey key to determine the distributor.
     * @param paBean P&A response.
     * @throws ICCException if something goes wrong when creating the appropriate bizobjects.
     */
    private void recordAvailabilityData(Long partnerKey, IAccPriceAvailability paBean) throws ICCException {

        // Get MsgStatusCode of the Price & Availability bean
        String msgStatusCode = paBean.getStatusCode();
        if ((msgStatusCode == null) || msgStatusCode.equals("")) {
            // An empty message status is recorded as 0.
            msgStatusCode = (new Integer(0)).toString(); // Should be overwritten with line item status code
        }
        // Each batch overwrites this, so the log keeps the last batch's message status. A
        // non-numeric code throws NumberFormatException.
        m_invLogBean.setMsgStatusCode(Long.valueOf(msgStatusCode));

        ListIterator srcIter = paBean.getPaLineItemIterator();
        InventoryLogLineItemBean logLineItem = null;

        while (srcIter.hasNext()) {
            PaLineItemBean paLineItemBean = (PaLineItemBean) srcIter.next();
            logLineItem = (InventoryLogLineItemBean) OMWrapper.getObject(InventoryLogLineItemBean.class);

            // Get SellerSKU
            String sku = paLineItemBean.getSellerSKU();
            if (sku != null) {
                logLineItem.setSellerSKU(sku);
            }

            // Get BuyerSKU
            sku = paLineItemBean.getBuyerSKU();
            logLineItem.setBuyerSKU(sku);

            // Get LineStatusCode. If not there, use global msgstatuscode.
            String statusCode = paLineItemBean.getStatusCode();
            // An empty line status takes the message status, which is already numeric at this
            // point.
            if (statusCode == null || statusCode.equals("")) {
                logLineItem.setLineStatusCode(Long.valueOf(msgStatusCode));
            } else {
                // A non-numeric line status throws NumberFormatException.
                logLineItem.setLineStatusCode(Long.valueOf(statusCode));
            }
            // Insert all availability data from paLineItemBean into log line item availability
            ListIterator paAvailabilityList = paLineItemBean.getPaAvailabilityIterator();
            // Each availability entry gets its own availability bean, which insertAvailabilityList
            // fills in. A line item without entries still gets one bean.
            long totalAvailable = 0;
            do {
                InventoryLogLineItemAvailabilityBean logLineItemAvailBean = (InventoryLogLineItemAvailabilityBean) OMWrapper.getObject(InventoryLogLineItemAvailabilityBean.class);
                java.util.List paAvailabilityEntry = new java.util.ArrayList();
                if (paAvailabilityList.hasNext()) {
                    paAvailabilityEntry.add(paAvailabilityList.next());
                }
                totalAvailable += insertAvailabilityList(paAvailabilityEntry.listIterator(), logLineItemAvailBean);
                logLineItem.addInventoryLogLineItemAvailability(logLineItemAvailBean);
            } while (paAvailabilityList.hasNext());
            logLineItem.setQuantity(new Long(totalAvailable));

            // Now add this line item availability log to main InventoryLog
            m_invLogBean.addInventoryLogLineItem(logLineItem);
        }
    }

    /**
     * Writes the InventoryLog BizObject to the database.
     *
     * @throws ICCException if something goes wrong when writing out the inventory info.
     */
    private void writeInventoryData() throws ICCException {
        try {
            if (log.isDebugEnabled()) {
                java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(System.out);
                m_invLogBean.writeExternal(out);
            }
            // The log is written once per distributor, after all batches have been recorded.
            m_invLogBean.persist(false);
        } catch (java.io.IOException ioe) {
            throw new com.selnolia.api.exception.ICCException(ioe);
        }
    }

    /**
     * Iterate over all PaAvailabilityBeans and extract warehouse quantity. Copies the data of
     * each PaAvailabilityBean into the given InventoryLogLineItemAvailabilityBean.
     *
     * @param paAvailListIterator ListIterator from PaLineItem object.
     * @param logLineItemAvailBean InventoryLogLineItemAvailability bizobject.
     * @return long containing the total quantity available, summed for all warehouses.
     * @throws ICCException if something goes wrong when creating bizobjects.
     */
    protected long insertAvailabilityList(ListIterator paAvailListIterator, InventoryLogLineItemAvailabilityBean logLineItemAvailBean)
            throws ICCException {
        // A line item with no availability entries totals 0.
        long totalAvailable = 0;

        while (paAvailListIterator.hasNext()) {
            PaAvailabilityBean paAvailabilityBean = (PaAvailabilityBean) paAvailListIterator.next();

            // copy paAvailabilityBean data to logLineItemAvailBean entry

            String warehouseLocation = paAvailabilityBean.getWarehouseLocation();
            Long warehouseQty = paAvailabilityBean.getWarehouseQuantity();
            Timestamp restockDate = paAvailabilityBean.getRestockDate();
            Long restockQty = paAvailabilityBean.getRestockQuantity();

            logLineItemAvailBean.setWarehouseLocation(warehouseLocation);
            logLineItemAvailBean.setWarehouseQuantity(warehouseQty);
            logLineItemAvailBean.setRestockDate(restockDate);
            logLineItemAvailBean.setRestockQuantity(restockQty);

            // add to running total
            totalAvailable += warehouseQty.longValue();
        }
        return totalAvailable;
    }
}
