package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.IAuxiliaryPrices;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceList;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineListBean;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class displays the auxiliary prices for a negotiated line.
 * For each price type which does not have an associated auxiliary price, a row is provided. The user can edit
 * pricing data for one or more of the auxiliary  prices and can also delete auxiliary prices.

 */
public class AuxPricesEditController extends ForwardController {

    private static final Logger LOG = LogManager.getLogger(AuxPricesEditController.class);

    
    /** The page number to start with. */
    protected static final int STARTING_PAGE = 1;
    

    /**
     * Value of the "operation" http parameter that requests retrieving the auxiliary prices.
     */
    protected static final String OPERATION_GET = "get";

    /**
     * Value of the "operation" http parameter that requests updating the auxiliary prices.
     */
    protected static final String OPERATION_UPDATE = "update";

    /**
     * Value of the "operation" http parameter that requests deleting the selected auxiliary prices.
     */
    protected static final String OPERATION_DELETE = "delete";

 
    /**
     * JavaBean used to store the selected one time price information.
     */
    protected PriceLineBean oneTimePrice = null;

    /**
     * The API used to get information about auxiliary prices.
     */
    protected IAuxiliaryPrices auxiliaryPricesAPI = null;
    
    /** 
     * CommonResourceBundle
     */
    private ResourceBundle commonResourceBundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");     
   

    /**
     * Performs the operations requested by the user, as specified in the http parameter called "operation".
     * 
     * @throws IOException
     * @throws ICCException
     * @throws ControllerException
     */
    @Override
    public void execute() throws IOException, ICCException, ControllerException {
        // If the operation is absent or is not get, update or delete, nothing is loaded and the
        // JSP receives a null "AuxPricelines" attribute.
        String operation = request.getParameter("operation");
        // get the one time price page number
        Integer otpPageNum = new Integer(STARTING_PAGE);
        // A non-numeric page number throws NumberFormatException here. It is not caught in this
        // method.
        String strData = request.getParameter("OTPPageNum");
        if (strData!=null && strData.length()>0) {
            otpPageNum = new Integer(strData);
        }
        // The page number is always set, defaulting to STARTING_PAGE, so the JSP can return the
        // user to the same one time price page.
        request.setAttribute("OTPPageNum", otpPageNum);
        // get one time price stored in the request
        oneTimePrice = (PriceLineBean)request.getAttribute("OneTimePrice");
        // if the one time price is not in the request attributes:
        if (oneTimePrice == null) {
            // load the bean from applicable fields on the JSP
            getOneTimePriceFromParams();
        }
        // store the bean in the request
        request.setAttribute("OneTimePrice", oneTimePrice);
        if (LOG.isDebugEnabled()) {
            displayRequestParameters();
        }
        AuxPriceLineListBean existingPricelines = null;
        AuxPriceLineListBean linesForDisplay = null;
        // The match ignores case, so "GET" and "get" behave the same. A null operation matches no
        // branch.
        if (OPERATION_GET.equalsIgnoreCase(operation)) {
            // retrieve the existing auxiliary prices
            existingPricelines = getExistingAuxPriceLines(oneTimePrice.getPriceListLineKey());
            // The API is obtained lazily and kept in a field, so it is created at most once per
            // controller instance.
            if (auxiliaryPricesAPI==null) {
                getPriceListLinesAPI();
            }
            // The list is completed with placeholder rows for price types that have no auxiliary
            // price, which gives the user a row to fill in.
            linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
        }
        else if (OPERATION_UPDATE.equalsIgnoreCase(operation)) {
            // updated the existing auxiliary prices
            existingPricelines = updateAuxPriceListLines(oneTimePrice.getPriceListLineKey());
            if (auxiliaryPricesAPI==null) {
                getPriceListLinesAPI();
            }
            linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
        }
        else if (OPERATION_DELETE.equalsIgnoreCase(operation)) {
            // delete the selected auxiliary prices
            existingPricelines = deleteAuxPriceListLines();
            if (auxiliaryPricesAPI==null) {
                getPriceListLinesAPI();
            }
            linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
        }

        // store it in the request for the JSP
        request.setAttribute("AuxPricelines", linesForDisplay);

        // get the price list name and store it in the request for display on the JSP
        strData = request.getParameter("PriceListName");
        // A name sent by the page is shown as is. Only a blank name causes a lookup by key.
        if (strData==null || strData.trim().length()==0) {
            // request parameter PriceListName is missing. Try to get PriceListKey and use it to get the name.
            strData = request.getParameter("PriceListKey");
            if (strData==null || strData.trim().length()==0) {
                // request parameter PriceListKey is also missing.
                LOG.error("AuxPricesEditController was unable to retrieve the PriceListKey parameter value from the request.");
                request.setAttribute("PriceListName", "");
            }
            // got a value for the price list key. Use it to get the name.
            Long priceListKey = null;
            try {
                priceListKey = new Long(strData);
            }
            catch(NumberFormatException ne) {
                // priceListKey was bad
                LOG.error("AuxPricesEditController was unable to retrieve a valid PriceListKey parameter value from the request.");
                request.setAttribute("PriceListName", "");
            }
            request.setAttribute("PriceListName", getPriceListName(priceListKey));
        }
        // get the product name and store it in the request for display on the JSP
        strData = request.getParameter("ProductName");
        // A product name sent by the page is shown as is. Only a blank name causes a lookup by
        // SKU.
        if (strData==null || strData.trim().length()==0) {
            // request parameter ProductName is missing. Try to get SKU and use it to get the product name.
            strData = request.getParameter("SKU");
            if (strData==null || strData.trim().length()==0) {
                // request parameter SKU is also missing.
                LOG.error("AuxPricesEditController was unable to retrieve the SKU parameter value from the request.");
                request.setAttribute("ProductName", "");
            }
            request.setAttribute("ProductName", getProductName(strData));
        }
        // get the price list header for the current price list and store it in the request for display on the JSP
        try {
            // The header is looked up with the price list key taken from the one time price, which
            // is null when the request carried none. Any failure here is rethrown as a
            // ControllerException.
            PriceListHeaderBean plh = getPriceListHeader(oneTimePrice.getPriceListKey());
            request.setAttribute("PriceListHeaderBean", plh);
        }
        catch (Exception e) {
            throw new ControllerException(e);
        }
        // The JSP is called last, so every request attribute must already be set.
        callJSP();
    }


    /**
     * Get the name of the price list from the header, given its key.
     * @param priceListKey PriceListKey to use to get the price list name.
     * @return String name of the price list.
     */
    protected String getPriceListName(Long priceListKey) {
        // This method never throws. It returns an empty string when the header is missing, when
        // the name is null, or when any exception occurs.
        IPriceList priceListHeader = null;
        String listName = "";
        try {
            priceListHeader = (IPriceList) OMWrapper.getObject(IPriceList.class);
            PriceListHeaderBean headerBean = priceListHeader.getPriceListHeader(priceListKey);
            if (headerBean==null) {
                // unable to retrieve BO for price list header
                LOG.error("AuxPricesEditController could not retrieve a price list header for price list key " + priceListKey);
                return listName;
            }
            listName = headerBean.getName();
            if (listName==null) {
                listName = "";
            }
        }
        catch (Exception oe) {
            LOG.error("AuxPricesEditController caught an exception while retrieving a price list header: " + oe.getMessage());
            LOG.error (oe.getStackTrace());
            // do not throw an exception; just use an empty name and continue
        }
        return listName;
    }


    /**
     * Get the name of the product, given its SKU.
     * @param sku sku to use to get the product name.
     * @return String product name.
     */
    protected String getProductName(String sku) {
        // This returns an empty string when the product cannot be restored or when either lookup
        // exception occurs.
        String productName = "";
        try {
            // get product name
            IBizProduct product = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
            product.setProductID (sku);
            // A false result means no product matched the SKU, and the name stays empty.
            if (product.restoreAndReturnBoolean()) {
                productName = product.getName();
            }
        }
        catch (ObjMgrException oe) {
            LOG.error("AuxPricesEditController caught an ObjMgrException while instantiating IBizProduct");
            LOG.error(oe.getMessage() + oe.getStackTrace());
            // don't throw an exception. Just use empty product name.
            productName = "";
        }
        catch (ICCException oe) {
            LOG.error("AuxPricesEditController caught an ObjMgrException while restoring IBizProduct with sku :" + sku);
            LOG.error(oe.getMessage() + oe.getStackTrace());
            // don't throw an exception. Just use empty product name.
            productName = "";
        }
        return productName;
    }
    

    
    /**
     * Get the existing auxiliary pricing information from the DB.
     * @param priceLineKey Key to use for finding auxiliary prices in the DB.
     * @return AuxPriceLineListBean List of auxiliary price lines.
     * @throws PricingAdminException
     */
    protected AuxPriceLineListBean getExistingAuxPriceLines (Long priceLineKey) throws PricingAdminException {
        AuxPriceLineListBean listBean = null;
        if (auxiliaryPricesAPI==null) {
            getPriceListLinesAPI();
        }
        listBean = auxiliaryPricesAPI.getAuxiliaryPricesByParentPriceLine(priceLineKey);
        // A null result is treated as an error and reported with a localized message. An empty
        // list is accepted.
        if (listBean==null) {
            throw new PricingAdminException(new ICCException(commonResourceBundle.getString("CMGT_E_LIST_DISPLAY_ERROR")));
        }
        return listBean;
    }


    /**
     * Update the users edits of auxiliary price line data to the DB.
     * @param priceLineKey Key of one time price associated with the auxiliary prices.
     * @return AuxPriceLineListBean List of auxiliary price lines from the DB after updating them.
     * @throws PricingAdminException
     */
    protected AuxPriceLineListBean updateAuxPriceListLines(Long priceLineKey) throws PricingAdminException {
        // The current lines are loaded first and handed to the update call together with the
        // submitted rows.
        AuxPriceLineListBean existingLines = getExistingAuxPriceLines(priceLineKey);
        if (LOG.isDebugEnabled()) {
            displayAuxiliaryPricesFromList(existingLines, "Displaying existing auxiliary prices before updating");
        }

        // loop through the page and update each edited record
        updateEditedData(existingLines);
        
        if (LOG.isDebugEnabled()) {
            displayAuxiliaryPricesFromList(existingLines, "Displaying existing auxiliary prices after updating");
        }

        // get the updated pricelines
        existingLines = getExistingAuxPriceLines(priceLineKey);
        if (LOG.isDebugEnabled()) {
            LOG.debug("After update operation, the list of existing auxiliary pricelines is as follows:");
            LOG.debug(existingLines);
        }
        return existingLines;
    }


    /**
     * Do the update to the DB using the edited data received from the client.
     * @param existingAuxPricelines List of auxiliary prices from the DB.
     * @throws PricingAdminException
     */
    protected void updateEditedData( AuxPriceLineListBean existingAuxPricelines ) throws PricingAdminException {
        // get user's edits from the page
        ArrayList rowsFromPage = getEditedRowsFromPage();

        // update the edited data                              
        if (auxiliaryPricesAPI==null) {
            getPriceListLinesAPI();
        }
        // The one time price is passed along with the edits, together with the lines already
        // stored.
        auxiliaryPricesAPI.updateAuxPricesFromList(existingAuxPricelines, rowsFromPage, oneTimePrice);
    }    


    /**
     * Delete the user's selected auxiliary price lines from the DB and return the remaining existing
     * auxiliary price record.
     * @return AuxPriceLineListBean containing remaining auxiliary price line BOs.
     * @throws PricingAdminException
     */
    protected AuxPriceLineListBean deleteAuxPriceListLines() throws PricingAdminException {
        
        deleteSelectedLines();

        // get the updated pricelines
        AuxPriceLineListBean existingPricelines = getExistingAuxPriceLines(oneTimePrice.getPriceListLineKey());
        if (LOG.isDebugEnabled()) {
            LOG.debug("After deletion operation, the list of existing auxiliary pricelines is as follows:");
            LOG.debug(existingPricelines);
        }
        return existingPricelines;
    }    


    /**
     * Delete the user's selected auxiliary price lines from the DB.
     * @throws PricingAdminException
     */
    protected void deleteSelectedLines() throws PricingAdminException {
        // get user's selected checkboxes from the page
        ArrayList selectedKeys = getSelectedRowsFromPage();

        // delete the selected pricelines                              
        if (auxiliaryPricesAPI==null) {
            getPriceListLinesAPI();
        }
        auxiliaryPricesAPI.deleteAuxPricesWithKeys(selectedKeys);
    }  


    /**
     * Get the auxiliary price detail row from each checked line of the page and return it as an AuxPriceLineBean.
     * @return an ArrayList where each element is detailed auxiliary prcing data.
     * @throws PricingAdminException
     */
    protected ArrayList getEditedRowsFromPage() throws PricingAdminException {
        String strData = null;
        BigDecimal bdData = null;
        Long longData = null;
        ArrayList rowsFromPage = new ArrayList();
        int i = 0;

        strData = request.getParameter("pricetype"+i);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Handling auxiliary priceline for price type " + strData);
        }
        try {
            // Rows are numbered from 0 with no gaps. The scan stops at the first index whose
            // "pricetype" parameter is missing or empty, so any row after a gap is never read. A
            // price type that is not numeric throws NumberFormatException, which is not wrapped
            // here.
            while (strData != null && strData.length()>0) {
                // process the data; got a row for a single price
                Long priceTypeCode = new Long(strData);

                // check if the checkbox was checked
                strData = request.getParameter("Checkbox_" + i);
                // Only checked rows are collected. "on" is the value a browser sends for a checked
                // checkbox that has no value attribute, so unchecked rows are ignored even if they
                // were edited.
                if (strData != null && strData.equals("on")) {
                    // get the priceLineBean
                    AuxPriceLineBean plBean = null;
                    try {
                        plBean = (AuxPriceLineBean) OMWrapper.getObject(AuxPriceLineBean.class);
                    }
                    catch(ObjMgrException oe) {
                        throw new PricingAdminException(oe);
                    }
    
                    //set the properties
                    plBean.setPTypeCode(priceTypeCode);
    
                    // get the line key
                    strData = request.getParameter("linekey" + i);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("linekey is " + strData);
                    }
                    if (strData!=null && strData.length()>0) {
                        longData = new Long(strData);
                        plBean.setPriceListLineKey(longData);
                    }
                    else {
                        // A blank line key is kept as null rather than rejected, so the row
                        // reaches the update call without a stored key.
                        plBean.setPriceListLineKey(null);
                    }
                    
                  // get the line price, which is a required attribute
                    strData = request.getParameter("linePrice" + i);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("linePrice is " + strData);
                    }
                    if (strData != null && strData.length()>0) {
                        bdData = new BigDecimal(strData);
                        plBean.setUnitListPrice (bdData);
                    }
                    else {
                        // A checked row with a blank price fails the whole request. Rows already
                        // collected are discarded and nothing is passed on for updating.
                        throw new PricingAdminException("Auxiliary price for price type " + priceTypeCode + " has a null unit list price.");
                    }
    
                    // get the discount
                    strData = request.getParameter("discount" + i);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("discount is " + strData);
                    }
                    if (strData != null && strData.length()>0) {
                        bdData = new BigDecimal(strData);
                        plBean.setDiscount(bdData);
                    }
                    else {
                        // Discount and difference are optional. A blank field is stored as null,
                        // not as zero.
                        plBean.setDiscount(null);
                    }
    
                    // get the difference
                    strData = request.getParameter("difference" + i);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("difference is " + strData);
                    }
                    if (strData != null && strData.length()>0) {
                        bdData = new BigDecimal(strData);
                        plBean.setPriceDifference(bdData);
                    }
                    else {
                        plBean.setPriceDifference(null);
                    }
    
                    rowsFromPage.add(plBean);
                }
                i++;
                strData = request.getParameter("pricetype"+i);
            }
        }
        catch (DataServicesException de) {
            // treat as PricingAdminException
            throw new PricingAdminException(de);
        }
        if (LOG.isDebugEnabled()) {
            for (int j=0;j<rowsFromPage.size();j++) {
                LOG.debug("rowsFromPage element " + j + " = " +rowsFromPage.get(j));
            }
        }
        return rowsFromPage;
    }    


    /**
     * Get the line keys for the selected delete checkboxes.
     * @return an ArrayList where each element is a selected line key.
     */
    protected ArrayList getSelectedRowsFromPage() {
        String strData = null;
        Long lineKey = null;
        ArrayList selectedRows = new ArrayList();
        int i = 0;

        strData = request.getParameter("pricetype"+i);
        // This uses the same row numbering as getEditedRowsFromPage and also stops at the first
        // missing price type. The price type is parsed only so that a non-numeric value throws
        // NumberFormatException.
        while (strData != null && strData.length()>0) {
            // the price type must be numeric
            new Long(strData);

            // check if the checkbox was checked
            strData = request.getParameter("Checkbox_" + i);
            if (strData != null && strData.equals("on")) {
                // get the line key
                strData = request.getParameter("linekey" + i);
                if (LOG.isDebugEnabled()) {
                    LOG.debug ("Auxiliary prices: selected linekey is " + strData);
                }
                // A checked row with a blank line key is skipped, so only rows that carry a stored
                // key are passed on for deletion.
                if (strData!=null && strData.length()>0) {
                    lineKey = new Long (strData);
                    selectedRows.add(lineKey);
                }
            }
            i++;
            strData = request.getParameter("pricetype"+i);
        }
        if (LOG.isDebugEnabled()) {
            for (int j=0;j<selectedRows.size();j++) {
                LOG.debug("selectedRows element " + j + " = " +(Long)selectedRows.get(j));
            }
        }
        return selectedRows;
    }


    /**
     * Extract the one time price parameters from the request and use them to construct a one time price for this class.
     *
     * @throws PricingAdminException
     */
    public void getOneTimePriceFromParams() throws PricingAdminException {

        String strData = null;

        try {
            // create one-time pricelinebean
            oneTimePrice = (PriceLineBean) OMWrapper.getObject (PriceLineBean.class);
            // If the object manager returns null, no fields are set and oneTimePrice stays null.
            if (oneTimePrice != null) {
                // mandatory fields
                oneTimePrice.setSKU(request.getParameter("SKU"));

                // optional fields
                strData = request.getParameter("PriceListKey");
                // The literal text "null" is treated like an absent value, the same as an empty
                // string. Numeric fields are set only when a value is present.
                if(strData!=null && strData.length()>0 && !strData.equals("null"))
                    oneTimePrice.setPriceListKey(new Long(strData));

                strData = request.getParameter("PriceLineKey");
                if(strData!=null && strData.length()>0 && !strData.equals("null"))
                    oneTimePrice.setPriceListLineKey(new Long(strData));

                strData = request.getParameter("SupplierKey");
                if(strData!=null && strData.length()>0 && !strData.equals("null"))
                    oneTimePrice.setSupplierID(new Long(strData));

                strData = request.getParameter("OwnedBy");
                if(strData!=null && strData.length()>0 && !strData.equals("null"))
                    oneTimePrice.setOwnedBy(new Long(strData));

                strData = request.getParameter("PricingStatus");
                if(strData!=null && strData.length()>0 && !strData.equals("null"))
                    oneTimePrice.setPricingStatus(new Long(strData));
                // Unlike the numeric fields, an empty supplier contract is stored. Only an absent
                // parameter or the text "null" is skipped.
                String supplierContract = request.getParameter("SupplierContract");
                if(supplierContract!=null && !supplierContract.equals("null"))
                    oneTimePrice.setSupplierContract(supplierContract);
                // All three dates are optional here. Each one is null when its parameter is blank.
                oneTimePrice.setStartDate(getDateParam("StartDate", false));
                oneTimePrice.setEndDate(getDateParam("EndDate", false));
                oneTimePrice.setObsoleteDate(getDateParam("ObsoleteDate", false));

                // The rule type and price type code are fixed and never come from the request, so
                // this bean always describes a one time price.
                oneTimePrice.setRuleType(new Long(0));
                oneTimePrice.setPTypeCode(IPriceType.ONE_TIME_PRICE_TYPE_CODE);
            }
        }
        catch(ObjMgrException oe) {
            throw new PricingAdminException(oe);
        }
        catch(NumberFormatException ne) {
            // NumberFormatException is thrown if a numeric parameter is not a valid number
            throw new PricingAdminException(ne);
        }
        catch(DataServicesException de) {
            // DataServicesException is thrown if any property set in DAO fails validation
            throw new PricingAdminException(de);
        }
        return;
    }

    /**
     * Get PriceListHeaderBean for the given priceListKey.
     *
     * @param priceListKey key of the price list
     * @return PriceListHeaderBean
     * @throws PricingAdminException
     */
    protected PriceListHeaderBean getPriceListHeader(Long priceListKey) throws PricingAdminException {
        PriceListHeaderBean plh = null;

        try {
            IPriceList api = (IPriceList) OMWrapper.getObject(IPriceList.class);
            // The result may be null. It is returned without a check, and execute stores whatever
            // comes back.
            plh = api.getPriceListHeader(priceListKey);
            return plh;
        }
        catch (ObjMgrException oe) {
            throw new PricingAdminException(oe);
        }
    }


    /**
     * gets the date param from the request and returns it as a Timestamp.
     *
     * @param paramName name of parameter that we want to get
     * @param required input parameter that flags if this date parameter is required
     * @return Timestamp date
     * @throws PricingAdminException
     */
    protected Timestamp getDateParam(String paramName, boolean required) throws PricingAdminException {
        Timestamp inputDate = null;

        // The date is parsed in the short format of the current session's locale, so the same text
        // can mean different dates for different users.
        Locale currentLocale = SelnoliaSession.getCurrentSession().getLocale();
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);

        String strData = request.getParameter(paramName);

        if (strData!=null && strData.length()>0)
        {
            if(strData!=null && strData.length()>0 && !strData.equals("null")) {
                try {
                    Date dt = df.parse(strData);
                    // The calendar uses the JVM default time zone, so the Timestamp marks midnight
                    // of the parsed day in that zone.
                    Calendar cal = new GregorianCalendar();
                    cal.setTime(dt);
                    // clear the time portion so only the date is stored
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE,      0);
                    cal.set(Calendar.SECOND,      0);
                    cal.set(Calendar.MILLISECOND, 0);
                    inputDate = new Timestamp(cal.getTimeInMillis());
                }
                catch (ParseException e) {
                    throw new PricingAdminException(e);
                }
            }
            else if (required){
                throw new PricingAdminException("Missing parameter value for " + paramName);
            }
        }
        return inputDate;
    }


    /**
     * Displays the request parameters.  Used for DEBUG.
     *
     */
    protected void displayRequestParameters() {

        if (LOG.isDebugEnabled()) {
            LOG.debug("START displaying parameters from AuxPricesEditController");

            Enumeration paramEnum = request.getParameterNames();
            while (paramEnum.hasMoreElements()) {
                String paramName = (String)paramEnum.nextElement();
                String paramVal = request.getParameter(paramName);
                if (paramVal!=null && paramVal.length()>0) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Parameter " + paramName + "=" + paramVal);
                    }
                }
            }

            LOG.debug("END displaying parameters from AuxPricesEditController");
        }
    }


    /**
     * Displays the auxiliary price list information.
     * Used for DEBUG.
     * @param existingLines AuxPriceLineListBean
     * @param textString String
     */
    protected void displayAuxiliaryPricesFromList (AuxPriceLineListBean existingLines, String textString) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("START: " + textString);
            // The list must not be null here. getExistingAuxPriceLines guarantees this because it
            // throws instead of returning null.
            Iterator iter = existingLines.getIterator();
            while (iter.hasNext()) {
                LOG.debug("Next: " + iter.next());
            }
            LOG.debug("END: " + textString);
        }
    }


    /**
     * Get the API used to get information for this list.
     */
    private IAuxiliaryPrices getPriceListLinesAPI() throws PricingAdminException {
        // This sets the shared field and also returns it. Callers in this class rely on the field.
        try {
            auxiliaryPricesAPI = (IAuxiliaryPrices)OMWrapper.getObject(IAuxiliaryPrices.class);
        }
        catch(ObjMgrException oe) {
            throw new PricingAdminException(oe);
        }
        return auxiliaryPricesAPI;
    }

}
