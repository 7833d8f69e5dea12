package com.selnolia.reference.apps.productMgr.controller;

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
 * This controller performs the each of following operations for Auxiliary
 * Prices:
 * <ul>
 * <li>Get/display associated auxiliary pricelines for a price list line.</li>
 * <li>Update auxiliary pricelines</li>
 * <li>Delete auxiliary pricelines</li>
 * </ul>
 */
public class AuxPricesEditController extends ForwardController {

  private static final Logger LOG = LogManager.getLogger(AuxPricesEditController.class);

  // Default starting page number.
  protected static final int STARTING_PAGE = 1;

  protected static final String OPERATION_GET = "get";

  protected static final String OPERATION_UPDATE = "update";

  protected static final String OPERATION_DELETE = "delete";

  protected PriceLineBean oneTimePrice = null;

  protected IAuxiliaryPrices auxiliaryPricesAPI = null;

  private ResourceBundle commonResourceBundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");

  /**
   * Performs the specific logic for the controller.
   */
  @Override
  public void execute() throws IOException, ICCException, ControllerException {
    // A missing operation, or one other than get, update or delete, runs none of the branches
    // below, so AuxPricelines is set to null.
    String operation = request.getParameter("operation");
    // Page 1 is used when OTPPageNum is absent or empty; a non-numeric value throws
    // NumberFormatException out of execute.
    Integer otpPageNum = new Integer(STARTING_PAGE);
    String strData = null;

    // Starting page of the one-time price page view.
    strData = request.getParameter("OTPPageNum");
    if (strData != null && strData.length() > 0){
      otpPageNum = new Integer(strData);
    }
    request.setAttribute("OTPPageNum", otpPageNum);

    // Populate the one time price attribute if we are coming from AddPriceLine.
    oneTimePrice = (PriceLineBean) request.getAttribute("OneTimePrice");
    // The attribute is present only when another controller forwarded here. Otherwise the price
    // line is rebuilt from request parameters. This must come first, because every operation below
    // reads its keys.
    if (oneTimePrice == null) {
      getOneTimePriceFromParams();
    }
    request.setAttribute("OneTimePrice", oneTimePrice);
    if (LOG.isDebugEnabled()) {
      displayRequestParameters();
    }

    AuxPriceLineListBean existingPricelines = null;
    AuxPriceLineListBean linesForDisplay = null;

    // Display one-time prices.
    if (OPERATION_GET.equalsIgnoreCase(operation)) {
      // getExistingAuxPriceLines already creates the API, but the null check below keeps
      // addMissingPriceTypes safe if that method is overridden.
      existingPricelines = getExistingAuxPriceLines(oneTimePrice.getPriceListLineKey());
      if (auxiliaryPricesAPI == null) {
        getPriceListLinesAPI();
      }
      // Make sure that every Price Type Exists.
      linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
    }
    // Execute updates, then display prices.
    else if (OPERATION_UPDATE.equalsIgnoreCase(operation)) {
      // Writes the checked rows, then re-reads from storage, so the page shows what was persisted.
      existingPricelines = updateAuxPriceListLines(oneTimePrice.getPriceListLineKey());
      if (auxiliaryPricesAPI == null) {
        getPriceListLinesAPI();
      }
      // Make sure that every Price Type Exists.
      linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
    }
    // Execute deletions, then display prices.
    else if (OPERATION_DELETE.equalsIgnoreCase(operation)) {
      // Deletes by the key of the one-time price line, not by a request parameter.
      existingPricelines = deleteAuxPriceListLines();
      if (auxiliaryPricesAPI == null) {
        getPriceListLinesAPI();
      }
      // Make sure that every Price Type Exists.
      linesForDisplay = auxiliaryPricesAPI.addMissingPriceTypes(existingPricelines);
    }
    request.setAttribute("AuxPricelines", linesForDisplay);

    // Display the name of the Price List that owns the item.
    strData = request.getParameter("PriceListName");
    if ((strData == null) || (strData.trim().length() == 0)) {
      strData = request.getParameter("PriceListKey");
      if ((strData == null) || (strData.trim().length() == 0)) {
        LOG.error("AuxPricesEditController was unable to retrieve the PriceListKey parameter value from the request.");
        request.setAttribute("PriceListName", "");
      }
      Long priceListKey = null;
      // Get the priceListKey from the parameter value and use it to get the price list name.
      try {
        // A missing or non-numeric key leaves priceListKey null, and it is still passed to
        // getPriceListName. That method returns an empty name when no header is found or any
        // exception occurs.
        priceListKey = new Long(strData);
      }
      catch (NumberFormatException ne) {
        LOG.error("AuxPricesEditController was unable to retrieve a valid PriceListKey parameter value from the request.");
        request.setAttribute("PriceListName", "");
      }
      // Overwrites any empty name set above in this block.
      request.setAttribute("PriceListName", getPriceListName(priceListKey));
    }

    // Display the name of the item.
    strData = request.getParameter("ProductName");
    if ((strData == null) || (strData.trim().length() == 0)) {
      strData = request.getParameter("SKU");
      if ((strData == null) || (strData.trim().length() == 0)) {
        LOG.error("AuxPricesEditController was unable to retrieve the SKU parameter value from the request.");
        request.setAttribute("ProductName", "");
      }
      // Get the product sku from the parameter value and use it to get the product name.
      request.setAttribute("ProductName", getProductName(strData));
    }

    // Retrieve the header of the price list that owns the one time price.
    try {
      // Uses the key held on oneTimePrice, not the PriceListKey parameter. Any failure is wrapped
      // so the page is not rendered.
      PriceListHeaderBean plh = getPriceListHeader(oneTimePrice.getPriceListKey());
      request.setAttribute("PriceListHeaderBean", plh);
    }
    // Chaining in the Exception in order to prevent unnecessary Exception code in the controller class.
    catch(Exception e ) {
      throw new ControllerException(e);
    }
    request.setAttribute("RefreshParent", "true");
    
    // If there are no auxiliary prices, then put up a message indicating this.
    if ((existingPricelines != null) && (existingPricelines.getCount() > 0)) {
      request.setAttribute("AuxPricesExist","true");
    } else {
      request.setAttribute("AuxPricesExist","false");
    }

    // Must stay last: the JSP reads every attribute set above.
    callJSP();
  }

  /**
   * Get the name of the price list for the given price list key.
   */
  protected String getPriceListName(Long priceListKey) {
    IPriceList priceListHeader = null;
    String listName = "";
    // Every exception is logged and swallowed, so the name falls back to an empty string and the
    // page still renders.
    try {
      priceListHeader = (IPriceList) OMWrapper.getObject(IPriceList.class);
      // Retrieve the price list header
      PriceListHeaderBean headerBean = priceListHeader.getPriceListHeader(priceListKey);
      if (headerBean == null) {
        LOG.error("AuxPricesEditController could not retrieve a price list header for price list key " + priceListKey);
        return listName;
      }
      listName = headerBean.getName();
      // A header with a null name is shown as an empty string rather than "null".
      if (listName == null) {
        listName = "";
      }
    }
    catch (Exception oe) {
      LOG.error("AuxPricesEditController caught an exception while retrieving a price list header: " + oe.getMessage());
      LOG.error(oe.getStackTrace());
    }
    return listName;
  }

  /**
   * Get the name of the product for the given sku.
   */
  protected String getProductName(String sku) {
    String productName = "";

    // Create an instance of IBizProduct
    try {
      IBizProduct product = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      product.setProductID(sku);

      // A false return means no product matched the SKU; the name stays empty.
      if ( product.restoreAndReturnBoolean() ) {
        productName = product.getName();
      }
    } catch (ObjMgrException oe) {
      LOG.error("AuxPricesEditController caught an ObjMgrException while instantiating IBizProduct");
      LOG.error(oe.getMessage() + oe.getStackTrace());
      productName = "";
    } catch (ICCException oe) {
      LOG.error("AuxPricesEditController caught an ObjMgrException while restoring IBizProduct with sku :" + sku );
      LOG.error(oe.getMessage() + oe.getStackTrace());
      productName = "";
    }

    return productName;
  }
  
  
  /**
   * Get the existing Auxiliary Price Lines.
   */
  protected AuxPriceLineListBean getExistingAuxPriceLines(Long priceLineKey) throws PricingAdminException {
    AuxPriceLineListBean listBean = null;

    if (auxiliaryPricesAPI == null) {
      getPriceListLinesAPI();
    }
    listBean = auxiliaryPricesAPI.getAuxiliaryPricesByParentPriceLine(priceLineKey);
    // Callers never receive null: a missing list becomes an exception with a localized message.
    if (listBean == null) {
      throw new PricingAdminException(new ICCException(commonResourceBundle.getString("CMGT_E_LIST_DISPLAY_ERROR")));
    }

    return listBean;
  }

  /**
   * Process the updates of Auxiliary Price Lines.
   */
  protected AuxPriceLineListBean updateAuxPriceListLines(Long priceLineKey) throws PricingAdminException {
    // Get existing auxiliary price lines.
    AuxPriceLineListBean existingLines = getExistingAuxPriceLines(priceLineKey);
    if (LOG.isDebugEnabled()) {
      displayAuxiliaryPricesFromList(existingLines, "Displaying existing auxiliary prices before updating");
    }
    // Read the data to edit.
    updateEditedData(existingLines);
    if (LOG.isDebugEnabled()) {
      displayAuxiliaryPricesFromList(existingLines, "Displaying existing auxiliary prices after updating");
    }
    // Refresh the list.
    existingLines = getExistingAuxPriceLines(priceLineKey);
    if (LOG.isDebugEnabled()) {
      LOG.debug("After update operation, the list of existing auxiliary pricelines is as follows:");
      LOG.debug(existingLines);
    }
    return existingLines;
  }

  /**
   * This method retrieves the edited data from the page and updates it.
   * 
   * @param existingAuxPricelines
   *            should contain the pricelines before updating.
   */
  protected void updateEditedData(AuxPriceLineListBean existingAuxPricelines) throws PricingAdminException {
    // Gather the selected checkbox data.
    ArrayList rowsFromPage = getEditedRowsFromPage();
    
    if (auxiliaryPricesAPI == null) {
      getPriceListLinesAPI();
    }
    // oneTimePrice is passed as the parent line of every auxiliary row written.
    auxiliaryPricesAPI.updateAuxPricesFromList(existingAuxPricelines,rowsFromPage,oneTimePrice);
  }

  /**
   * Process the deletion of Auxiliary Price Lines.
   */
  protected AuxPriceLineListBean deleteAuxPriceListLines() throws PricingAdminException {
    deleteSelectedLines();
    // Refresh the list.
    AuxPriceLineListBean existingPricelines = getExistingAuxPriceLines(oneTimePrice.getPriceListLineKey());
    if (LOG.isDebugEnabled()) {
      LOG.debug("After deletion operation, the list of existing auxiliary pricelines is as follows:");
      LOG.debug(existingPricelines);
    }
    return existingPricelines;
  }

  /**
   * This method deletes the lines selected on the page.
   */
  protected void deleteSelectedLines() throws PricingAdminException {
    // Gather the selected checkbox data
    // to be deleted.
    ArrayList selectedKeys = getSelectedRowsFromPage();
    if (auxiliaryPricesAPI == null) {
      getPriceListLinesAPI();
    }
    auxiliaryPricesAPI.deleteAuxPricesWithKeys(selectedKeys);
  }

  /**
   * This method reads the edited auxiliary price lines of the selected rows
   * from the currently displayed page.
   * 
   * @return an ArrayList of AuxPriceLineBean objects for the selected rows.
   */
  protected ArrayList getEditedRowsFromPage() throws PricingAdminException {
    String strData = null;
    BigDecimal bdData = null;
    Long longData = null;

    // Attempt to fetch the details edited in the GUI for all type codes.
    ArrayList rowsFromPage = new ArrayList();
    // Rows are numbered from 0 and read until the first absent or empty pricetype parameter, so
    // the indexes must be contiguous. For example, with pricetype0=5, pricetype1=7 and
    // Checkbox_1=on, one bean with type code 7 is returned, and a pricetype3 would never be read.
    int i = 0;
    strData = request.getParameter("pricetype" + i);
    if (LOG.isDebugEnabled()) {
      LOG.debug("Handling auxiliary priceline for price type " + strData);
    }
    try {
      while ((strData != null) && (strData.length() > 0)) {
        // Non-numeric values here and in the fields below throw NumberFormatException, which the
        // catch below does not cover.
        Long priceTypeCode = new Long(strData);

        // strData is reused for every field, so it must be reset from pricetype at the end of the
        // loop before the test runs again.
        strData = request.getParameter("Checkbox_" + i);
        // Only rows whose checkbox is submitted as "on" are returned; unchecked rows are ignored
        // even if edited.
        if ((strData != null) && (strData.equals("on"))) {
          AuxPriceLineBean plBean = null;
          try {
            plBean = (AuxPriceLineBean) OMWrapper.getObject(AuxPriceLineBean.class);

          }
          catch (ObjMgrException oe) {
            throw new PricingAdminException(oe);
          }
          plBean.setPTypeCode(priceTypeCode);
          strData = request.getParameter("linekey" + i);
          if (LOG.isDebugEnabled()) {
            LOG.debug("linekey is " + strData);
          }
          if ((strData != null) && (strData.length() > 0)) {
            longData = new Long(strData);
            plBean.setPriceListLineKey(longData);
          }
          else {
            // A row without a line key gets a null key.
            plBean.setPriceListLineKey(null);
          }
          strData = request.getParameter("linePrice" + i);
          if (LOG.isDebugEnabled()) {
            LOG.debug("linePrice is " + strData);
          }
          if ((strData != null) && (strData.length() > 0)) {
            bdData = new BigDecimal(strData);
            plBean.setUnitListPrice(bdData);
          }
          else {
            // One checked row without a price aborts the whole update. Rows are only written after
            // this loop completes, so nothing is written in that case.
            throw new PricingAdminException("Auxiliary price for price type " + priceTypeCode + " has a null unit list price.");

          }
          strData = request.getParameter("discount" + i);
          if (LOG.isDebugEnabled()) {
            LOG.debug("discount is " + strData);
          }
          if ((strData != null) && (strData.length() > 0)) {
            bdData = new BigDecimal(strData);
            plBean.setDiscount(bdData);
          }
          else {
            // Discount and difference are optional and are cleared when the field is blank.
            plBean.setDiscount(null);
          }

          strData = request.getParameter("difference" + i);
          if (LOG.isDebugEnabled()) {
            LOG.debug("difference is " + strData);
          }
          if ((strData != null) && (strData.length() > 0)) {
            bdData = new BigDecimal(strData);
            plBean.setPriceDifference(bdData);
          }
          else {
            plBean.setPriceDifference(null);
          }

          rowsFromPage.add(plBean);
          // Other fields on the page are not editable.
        }
        i++;
        // Moves to the next row; this value ends the loop when it is absent.
        strData = request.getParameter("pricetype" + i);
      }
    }
    catch (DataServicesException de) {
      throw new PricingAdminException(de);
    }
    if (LOG.isDebugEnabled()) {
      for (int j = 0; j < rowsFromPage.size(); j++) {
        LOG.debug("rowsFromPage element " + j + " = " + rowsFromPage.get(j));
      }
    }
    return rowsFromPage;
  }

  /**
   * This method gets the selected line keys from the currently displayed page.
   * 
   * @return an ArrayList of the selected rows.
   */
  protected ArrayList getSelectedRowsFromPage() {
    String strData = null;
    Long lineKey = null;

    // Collect the line keys of the selected rows.
    ArrayList selectedRows = new ArrayList();
    int i = 0;
    strData = request.getParameter("pricetype" + i);
    while ((strData != null) && (strData.length() > 0)) {
      // The price type is only parsed to validate that it is numeric.
      new Long(strData);

      strData = request.getParameter("Checkbox_" + i);
      if ((strData != null) && (strData.equals("on"))) {
        strData = request.getParameter("linekey" + i);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Auxiliary prices: selected linekey is " + strData);
        }
        // Checked rows without a line key are skipped, so the list holds only keys of rows that
        // have one.
        if ((strData != null) && (strData.length() > 0)) {
          lineKey = new Long(strData);
          selectedRows.add(lineKey);
        }
      }
      i++;
      strData = request.getParameter("pricetype" + i);
    }

    if (LOG.isDebugEnabled()) {
      for (int j = 0; j < selectedRows.size(); j++) {
        LOG.debug("selectedRows element " + j + " = " + (Long) selectedRows.get(j));
      }
    }
    return selectedRows;
  }

  /**
   * Reads the one time price data from the request parameters.
   */
  public void getOneTimePriceFromParams() throws PricingAdminException {
    String strData = null;

    try {
      oneTimePrice = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);
      if (oneTimePrice != null) {
        oneTimePrice.setSKU(request.getParameter("SKU"));

        strData = request.getParameter("PriceListKey");
        // The literal string "null" is treated like an absent value for every numeric field.
        if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
          oneTimePrice.setPriceListKey(new Long(strData));
        }
        strData = request.getParameter("PriceLineKey");
        if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
          oneTimePrice.setPriceListLineKey(new Long(strData));
        }
        strData = request.getParameter("SupplierKey");
        if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
          oneTimePrice.setSupplierID(new Long(strData));
        }
        strData = request.getParameter("OwnedBy");
        if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
          oneTimePrice.setOwnedBy(new Long(strData));
        }
        strData = request.getParameter("PricingStatus");
        if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
          oneTimePrice.setPricingStatus(new Long(strData));
        }
        String supplierContract = request.getParameter("SupplierContract");
        // Unlike the numeric fields, an empty contract string is accepted and set.
        if ((supplierContract != null) && (!supplierContract.equals("null"))) {
          oneTimePrice.setSupplierContract(supplierContract);
        }

        // Dates are optional here; a missing value leaves the field null.
        oneTimePrice.setStartDate(getDateParam("StartDate", false));
        oneTimePrice.setEndDate(getDateParam("EndDate", false));
        oneTimePrice.setObsoleteDate(getDateParam("ObsoleteDate", false));
        // Rule type 0 and the one-time price type code are always forced, whatever the request
        // contains.
        oneTimePrice.setRuleType(new Long(0));
        oneTimePrice.setPTypeCode(IPriceType.ONE_TIME_PRICE_TYPE_CODE);
      }
    }
    catch (ObjMgrException oe) {
      throw new PricingAdminException(oe);
    }
    catch (DataServicesException de) {
      throw new PricingAdminException(de);
    }
    catch (NumberFormatException ne) {
      throw new PricingAdminException(ne);
    }
  }

  /**
   * Retrieve the header data for the price list line object.
   * 
   * @param priceListKey
   * @return PriceListHeaderBean
   * @throws PricingAdminException
   */
  protected PriceListHeaderBean getPriceListHeader(Long priceListKey) throws PricingAdminException {
    PriceListHeaderBean plh = null;
    try {
      IPriceList api = (IPriceList) OMWrapper.getObject(IPriceList.class);
      plh = api.getPriceListHeader(priceListKey);
    }
    catch (ObjMgrException oe) {
      throw new PricingAdminException(oe);
    }

    return plh;
  }

  /**
   * This method extracts a date from the request. The values may only be in a
   * short format. The date received is truncated so that it does not include
   * any time information.
   */
  protected Timestamp getDateParam(String paramName, boolean required) throws PricingAdminException {
    Timestamp inputDate = null;
    Date dt = null;
    Calendar cal = null;

    // Get the locale for the current session and set the dateFormat object
    // to the short format of that locale.
    Locale currentLocale = SelnoliaSession.getCurrentSession().getLocale();
    // DateFormat is not thread-safe, so it is built per call rather than shared. Only the locale's
    // SHORT date pattern parses; any other form throws.
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);

    String strData = request.getParameter(paramName);
    if ((strData != null) && (strData.length() > 0)) {
      if ((strData != null) && (strData.length() > 0) && (!strData.equals("null"))) {
        // Use the current Locale in order to retrieve the date.
        try {
          dt = df.parse(strData);
          // Truncation uses the JVM default time zone, so the stored value is midnight of that day
          // in that zone.
          cal = new GregorianCalendar();
          cal.setTime(dt);
          // Set the time to zero.
          cal.set(Calendar.HOUR_OF_DAY, 0);
          cal.set(Calendar.MINUTE, 0);
          cal.set(Calendar.SECOND, 0);
          cal.set(Calendar.MILLISECOND, 0);

          inputDate = new Timestamp(cal.getTimeInMillis());
        }
        catch (ParseException e) {
          throw new PricingAdminException(e);
        }
      }
      else if (required) {
        throw new PricingAdminException("Missing parameter value for " + paramName);
      }
    }

    return inputDate;
  }

  /**
   * This method displays parameters from the request object.
   */
  protected void displayRequestParameters() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("START displaying parameters from AuxPricesEditController");
      Enumeration paramEnum = request.getParameterNames();
      while (paramEnum.hasMoreElements()) {
        String paramName = (String) paramEnum.nextElement();
        // Only non-empty values are logged.
        String paramVal = request.getParameter(paramName);
        if ((paramVal != null) && (paramVal.length() > 0)) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Parameter " + paramName + "=" + paramVal);
          }
        }
      }
      LOG.debug("END displaying parameters from AuxPricesEditController");
    }
  }

  /**
   * This is a debugging method for displaying the contents of an
   * AuxPriceLineListBean.
   * 
   * @param existingLines
   * @param textString
   */
  protected void displayAuxiliaryPricesFromList(AuxPriceLineListBean existingLines, String textString) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("START: " + textString);
      Iterator iter = existingLines.getIterator();
      while (iter.hasNext()) {
        LOG.debug("Next: " + iter.next());
      }
      LOG.debug("END: " + textString);
    }
  }

  /**
   * This method fetches a reference to the IAuxiliaryPrices API and creates the
   * auxiliaryPricesAPI object.
   */
  private IAuxiliaryPrices getPriceListLinesAPI() throws PricingAdminException {
    try {
      // Callers use the field, not the return value; after one successful call the API is reused
      // for the life of this controller instance.
      auxiliaryPricesAPI = (IAuxiliaryPrices) OMWrapper.getObject(IAuxiliaryPrices.class);
    }
    catch (ObjMgrException oe) {
      throw new PricingAdminException(oe);
    }
    return auxiliaryPricesAPI;
  }
} // End AuxPricesEditController class
