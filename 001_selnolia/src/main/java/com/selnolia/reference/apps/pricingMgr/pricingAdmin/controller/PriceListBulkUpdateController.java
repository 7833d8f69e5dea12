package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminInvalidCategoryException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PriceListBulkUpdateController extends ForwardController {

    public final static String ACTION = "actionType";
    public final static String ACTION_UPDATE = "update";
    public final static String ACTION_DELETE = "delete";

    public final static String SCOPE = "scope";
    public final static String SCOPE_PRICELIST = "priceList";
    public final static String SCOPE_CATEGORY = "category";

    public final static String CATEGORY_NAME= "categoryName";
    public final static String CATEGORY_ID = "categoryId";

    public final static String RECURSIVE = "recursive";

    public final static String OPERATION_CATEGORY = "category";


    // Operation names
    public final static String PRICE_OPERATION_RESET         = "Reset";
    public final static String PRICE_OPERATION_RELATIVE_PERCENT  = "RelPct";
    public final static String PRICE_OPERATION_RELATIVE_ABSOLUTE = "RelAbs";

    // The price operations, passed as parameters
    public final static String LIST_PRICE_OPERATION          = "listPriceOperation";
    public final static String LIST_PRICE_SUFFIX             = "listPrice";
    public final static String LIST_PRICE_RESET            = "listPriceReset";
    public final static String LIST_PRICE_RELATIVE_PERCENT   = "listPriceRelPct";
    public final static String LIST_PRICE_RELATIVE_ABSOLUTE  = "listPriceRelAbs";

    public final static String PCT_DISCOUNT_OPERATION          = "pctDiscountOperation";
    public final static String PCT_DISCOUNT_SUFFIX             = "pctDiscount";
    public final static String PCT_DISCOUNT_RESET            = "pctDiscountReset";
    public final static String PCT_DISCOUNT_RELATIVE_PERCENT   = "pctDiscountRelPct";
    public final static String PCT_DISCOUNT_RELATIVE_ABSOLUTE  = "pctDiscountRelAbs";

    public final static String ABS_DISCOUNT_OPERATION          = "absDiscountOperation";
    public final static String ABS_DISCOUNT_SUFFIX             = "absDiscount";
    public final static String ABS_DISCOUNT_RESET            = "absDiscountReset";
    public final static String ABS_DISCOUNT_RELATIVE_PERCENT   = "absDiscountRelPct";
    public final static String ABS_DISCOUNT_RELATIVE_ABSOLUTE  = "absDiscountRelAbs";

    protected static final String PRICE_LIST_KEY = "priceListKey";
    protected static final String WARNING_MSG = "warningMessage";

    protected static final String PRICELIST_LINES_API = "com.selnolia.apps.pricingAdmin.api.IPriceListLines";

    protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle");

    private static final Logger LOG = LogManager.getLogger(PriceListBulkUpdateController.class);

    private Long listPriceOperation;
    private BigDecimal listPrice;
    private Long pctDiscountOperation;
    private BigDecimal pctDiscount;
    private Long absDiscountOperation;
    private BigDecimal absDiscount;
    private Long categoryId;
    private boolean bRecursive;

    // a NO OP is when no updates should be performed on the current field
    private static final Long NO_OP = new Long(0);

    /**
     *  Can receive two possible actions: update and delete.  An exception is thrown
     *  when no actions are selected.
     *
     */
    public void execute()
    throws IOException, ICCException, ControllerException {

        // Get the Price List Key which is used to determine which Price List is affected
        Long priceListKey = getPriceListKey();
        // Checked before the action so that both update and delete refuse to run without a price
        // list.
        if (priceListKey == null) {
            throw new PricingAdminException(rb.getString("CMGT_E_MISSING_PRICELIST_KEY"));
        }

        // Determine which action to perform (update or delete)
        String action  = request.getParameter("actionType");
        if ((action == null) || (action.length() == 0)) {
            throw new PricingAdminException(rb.getString("CMGT_E_UNKNOWN_OPERATION"));
        }

        // Validated before the action is dispatched, so a non-numeric code rejects update and
        // delete alike.
        String selectedPriceTypeCodes = request.getParameter("selectedPriceTypeCodes");
        // The method throws an exception if a non-numeric ID is found:
        String priceTypeCodes = checkPriceTypeCodes(selectedPriceTypeCodes);

        // Only an invalid-category failure is caught here. It becomes a warning shown on the same
        // page, and the JSP still renders with the price list key. Other PricingAdminExceptions
        // propagate.
        try {
        if (ACTION_UPDATE.equalsIgnoreCase(action)) {
            updatePrices(priceListKey, priceTypeCodes);
        }
        else if (ACTION_DELETE.equalsIgnoreCase(action)) {
            deletePrices(priceListKey, priceTypeCodes);
        }
        else {
            throw new PricingAdminException(rb.getString("CMGT_E_UNKNOWN_OPERATION"));
        }
    }
        catch (PricingAdminInvalidCategoryException ice) {
            String msg = ice.getUserMessage();
            request.setAttribute(WARNING_MSG, msg);
        }

        request.setAttribute(PRICE_LIST_KEY, priceListKey);
        callJSP();
    }

    protected Long getPriceListKey() {
        String priceListKey = request.getParameter("priceListKey");
        // A non-numeric value makes new Long throw NumberFormatException, which is not caught
        // here.
        if ((priceListKey != null) && (priceListKey.compareTo("") != 0)) {
            return new Long(priceListKey);
        }
        return null;
    }

    /**
     *  This is supposed to be called when the "Update" button is pressed.  It calls the API that updates the Price
     *  Type Prices as specified by the selection and price operation.
     *
     */
    protected void updatePrices(Long priceListKey, String priceTypeCodes)
    throws PricingAdminException {

        // retrieve whether we should update the whole price list or pricelines only
        // belonging to a category
        String scope = request.getParameter(SCOPE);
        if ((scope == null)|| (scope.length() == 0)) {
            throw new PricingAdminException(rb.getString("CMGT_E_SCOPE_NOT_SELECTED"));
        }
        // A non-empty scope other than priceList or category makes no update and raises no error.
        if (SCOPE_PRICELIST.equalsIgnoreCase(scope)) {
            updatePricesInPriceList(priceListKey, priceTypeCodes);
        }
        else if (SCOPE_CATEGORY.equalsIgnoreCase(scope)) {
            updatePricesByCategory(priceListKey, priceTypeCodes);
        }
    }

    protected void updatePricesInPriceList(Long priceListKey, String priceTypeCodes)
    throws PricingAdminException {
        // retrieve the newly set prices and operations. These are stored in member variables
        retrievePricesAndOperations();

        // check that at lease one of the price types has an operation set
        if ((listPriceOperation == NO_OP) &&
            (pctDiscountOperation == NO_OP) &&
            (absDiscountOperation == NO_OP)) {
            // An operation chosen with a blank amount has already been turned into NO_OP, so this
            // also catches a form where every amount was left empty.
            throw new PricingAdminException(rb.getString("CMGT_E_CRITERIA_NOT_SELECTED"));
        }
        // create an instance of the PriceList API
        IPriceListLines api = null;
        try {
            api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        // execute the prepared pricetype update
        api.updatePriceListLines(priceListKey, priceTypeCodes,
            listPrice, listPriceOperation,
            pctDiscount, pctDiscountOperation,
            absDiscount, absDiscountOperation);
    }

    /**
     * The category is resolved before the prices are parsed, so an invalid category aborts with no
     * price parsing. Unlike the price-list scope, this path does not require at least one
     * operation to be set.
     */
    protected void updatePricesByCategory(Long priceListKey, String priceTypeCodes)
    throws PricingAdminException {
        // retrieve the category to which the prices should be restricted
        // this will also check whether one can be found
        retrieveCategorySelection();

        // retrieve the new prices and operations
        retrievePricesAndOperations();

        // create the API
        IPriceListLines api = null;
        try {
            api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }

        // call the update API
        api.updatePriceListLines(priceListKey, priceTypeCodes,
            categoryId, bRecursive,
            listPrice, listPriceOperation,
            pctDiscount, pctDiscountOperation,
            absDiscount, absDiscountOperation);
    }

    /**
     *  This is supposed to be called when the "Delete" operation is selected. It calls the API that removes the
     *  Price Type Prices.
     *
     */
    protected void deletePrices(Long priceListKey, String priceTypeCodes)
    throws PricingAdminException {
        // determine whether we are removing all prices in the price list
        // or restricted to pricelines belonging to products in a specified category
        String scope = request.getParameter(SCOPE);
        if ((scope == null)|| (scope.length() == 0)) {
            throw new PricingAdminException(rb.getString("CMGT_E_SCOPE_NOT_SELECTED"));
        }
        // The API is obtained before the scope is checked. The category is looked up only for the
        // category scope.
        IPriceListLines api = null;
        try {
            api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
        } catch (ICCException icce) {
            throw new PricingAdminException(icce);
        }
        if (SCOPE_PRICELIST.equalsIgnoreCase(scope)) {
            api.deletePriceListLines(priceListKey, priceTypeCodes);
        }
        else if (SCOPE_CATEGORY.equalsIgnoreCase(scope)) {
            retrieveCategorySelection();
            api.deletePriceListLines(priceListKey, priceTypeCodes, categoryId, bRecursive);
        }
        else {
            throw new PricingAdminException("Unknown scope");
        }
    }

    // Retrieves the category selection - can be by either name or id (represented in a hidden field)
    // as well as whether we should recurse within subcategories.
    // Stores the resulting category_id in categoryId and the recursion flag in bRecursive
    // throws an exception if no category could be determined
    private void retrieveCategorySelection()
    throws PricingAdminException {
        // determine which category we are restricting our changes to.  As the form has both a
        // textview field for entering the category name as well as a hidden field with the current
        // value of the category ID, we check that field first.  If it is empty, we use the textview
        // field and try getting the corresponding category by looking up the name.
        String strData = request.getParameter(CATEGORY_ID);
        // The hidden id field wins over the typed name. A non-numeric id makes new Long throw
        // NumberFormatException.
        if ((strData != null) && (strData.length() > 0)) {
            categoryId = new Long(strData);
        }
        else {
            // the category id field was not set, check the name field
            strData = request.getParameter(CATEGORY_NAME);
            if ((strData != null) && (strData.length() > 0)) {
                // try retrieving the category by looking up the category name
                IPriceListLines api;
                try {
                    api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
                    categoryId = api.getCategoryIdFromName(strData);
                } catch (ICCException icce) {
                    throw new PricingAdminException(icce);
                }
            }
        }
        // Reached with null when both fields are empty or the name lookup returned null. The
        // caller in execute turns this exception type into a warning rather than an error.
        if (categoryId == null) {
            throw new PricingAdminInvalidCategoryException(rb.getString("CMGT_E_INVALID_PRODUCT_CATEGORY"));
        }

        // determine whether the selected operation should recurse within subcategories
        strData = request.getParameter(RECURSIVE);
        // "on" is the value a browser sends for a checked checkbox with no value attribute. "1" is
        // also accepted. Anything else, including absence, means no recursion.
        if ((strData != null) && ((strData.equalsIgnoreCase("on")) || (strData.equals("1")))) {
            bRecursive = true;
        }
        else {
            bRecursive = false;
        }
    }

    /**
     *  Returns the price operation Long instance values that were set in the request.  Returns NO_OP if none
     *  was set; throws an exception for an unknown operation.
     *
     */
    private Long getPriceOperation(String operationField)
    throws PricingAdminException {
        // Codes: 1 reset, 2 relative absolute, 3 relative percent, NO_OP (0) when blank. getPrice
        // and getPriceString decode the same numbers, so all three must change together.
        String priceOperation = request.getParameter(operationField);
        if ((priceOperation != null) && (priceOperation.length() != 0) ) {
            if (PRICE_OPERATION_RESET.equalsIgnoreCase(priceOperation)) {
                return new Long(1);
            }
            else if (PRICE_OPERATION_RELATIVE_ABSOLUTE.equalsIgnoreCase(priceOperation)) {
                return new Long(2);
            }
            else if (PRICE_OPERATION_RELATIVE_PERCENT.equalsIgnoreCase(priceOperation)) {
                return new Long(3);
            }
            else {
                throw new PricingAdminException(rb.getString("CMGT_E_UNKNOWN_PRICING_OPERATION"));
            }
        }

        // a blank operation was passed as parameter
        return NO_OP;
    }

    /**
     *  Returns the price value big decimal value that was set in the request.  Throws an exception if this was
     *  not set.
     *
     */
    private BigDecimal getPrice(String fieldSuffix, Long operation)
    throws PricingAdminException {
        BigDecimal price = null;
        // Codes outside 0..3 return null. A missing parameter for 1..3 passes null to the
        // BigDecimal constructor.
        if (operation.longValue() == 0) { // no-op
            price = new BigDecimal(0);
        }
        else if (operation.longValue() == 1) { // reset
            price = new BigDecimal( request.getParameter(fieldSuffix + PRICE_OPERATION_RESET));
        }
        else if (operation.longValue() == 2) { // absolute change
            price = new BigDecimal( request.getParameter(fieldSuffix + PRICE_OPERATION_RELATIVE_ABSOLUTE));
        }
        else if (operation.longValue() == 3) { // percentage change
            price = new BigDecimal( request.getParameter(fieldSuffix + PRICE_OPERATION_RELATIVE_PERCENT));
        }

        return price;
    }

    /**
     *  Returns the price value string value that was set in the request, or null if this was
     *  not set. The string is also trimmed for whitespace.
     *
     */
    private String getPriceString(String fieldSuffix, Long operation)
    throws PricingAdminException {
        String price = null;
        // The parameter name is the suffix plus the operation name. For example, "listPrice" +
        // "RelPct" gives "listPriceRelPct", the value of LIST_PRICE_RELATIVE_PERCENT. NO_OP reads
        // no parameter and returns null.
        if (operation.longValue() == 1) { // reset
            price = request.getParameter(fieldSuffix + PRICE_OPERATION_RESET);
        }
        else if (operation.longValue() == 2) { // absolute change
            price = request.getParameter(fieldSuffix + PRICE_OPERATION_RELATIVE_ABSOLUTE);
        }
        else if (operation.longValue() == 3) { // percentage change
            price = request.getParameter(fieldSuffix + PRICE_OPERATION_RELATIVE_PERCENT);
        }
        if (price != null) {
            price = price.trim();
        }
        return price;
    }

    /**
     *  Retrieves all the price values and operation values from the request and store in instance variables.
     *
     */
    private void retrievePricesAndOperations()
    throws PricingAdminException {

        // Each price type is read independently. A chosen operation with a null or blank amount is
        // downgraded to NO_OP with amount 0. A non-numeric amount makes BigDecimal throw
        // NumberFormatException.
        String price;
        // store list price values
        listPriceOperation = getPriceOperation(LIST_PRICE_OPERATION);
        price = getPriceString(LIST_PRICE_SUFFIX, listPriceOperation);
        if ((price != null) && (price.length() != 0) ) {
            listPrice = new BigDecimal(price);
        }
        else {
            listPriceOperation = NO_OP;
            listPrice = new BigDecimal(0);
        }

        // store percentage discount values
        pctDiscountOperation = getPriceOperation(PCT_DISCOUNT_OPERATION);
        price = getPriceString(PCT_DISCOUNT_SUFFIX, pctDiscountOperation);
        if ((price != null) && (price.length() != 0) ) {
            pctDiscount = new BigDecimal(price);
        }
        else {
            pctDiscountOperation = NO_OP;
            pctDiscount = new BigDecimal(0);
        }

        // store absolute discount values
        absDiscountOperation = getPriceOperation(ABS_DISCOUNT_OPERATION);
        price = getPriceString(ABS_DISCOUNT_SUFFIX, absDiscountOperation);
        if ((price != null) && (price.length() != 0) ) {
            absDiscount = new BigDecimal(price);
        }
        else {
            absDiscountOperation = NO_OP;
            absDiscount = new BigDecimal(0);
        }
    }



/**
 *  Method to validate PriceTypeCodes values.  Converts each one to Long to assure it is numeric.
 *  Does not check if the associated PriceType is valid.
 *
 * @param selectedPriceTypeCodes A comma-delimited list of build specific price type ids
 * @return        The same priceTypeCodes that was passed in, or an exception if a non-numeric ID was found.
 */
protected String checkPriceTypeCodes(String selectedPriceTypeCodes) throws PricingAdminException {
    Long nextCode = null;
    String nextCodeStr = null;
    java.util.List codesList = new ArrayList();

    // Empty tokens are skipped, so "1,,2" yields 1 and 2. A token with spaces, such as " 2", fails
    // Long parsing and is rejected. An empty string passes.
    if (selectedPriceTypeCodes == null) {
        throw new PricingAdminException("No price type code found while performing mass price update.");
    }
    StringTokenizer strTok = new StringTokenizer(selectedPriceTypeCodes, ",");
    while (strTok.hasMoreTokens()) {
        nextCodeStr = strTok.nextToken();
         try {
            nextCode = new Long(nextCodeStr);
        } catch (NumberFormatException ne) {
            throw new PricingAdminException("Invalid price type code found while performing mass price update.");
        }
    }
    // Returned unchanged: the parsed Longs serve only to validate the input.
    return selectedPriceTypeCodes;
}


/**
 * Per the log messages, 500 codes and 3072 characters are expected to pass, while 501 codes and
 * 3077 characters are expected to fail in the API.
 */
private void testMaxPriceTypeCodes() {
    String logString;
    LOG.info("!!!!!!! BEGIN TEST MAX PRICE TYPE CODES !!!!!!!!!!!!!!!!!");
    logString = "Unexpected exception caught during testing max number of price type codes.";
    // The 500-code string "1,2,...,500" has 9 + 180 + 1203 digits plus 499 commas, 1891 characters
    // in all.
    String priceTypeCodes = generatePriceTypeCodeStringByNumber(500);
    runPriceTypeTests(priceTypeCodes, logString);

    logString = "Unexpected exception caught during testing max number of price type codes.";
    // Gives exactly 3072 characters: 6 for the first code plus 438 entries of 7. The 3077 request
    // overshoots to 3079, with 439 entries.
    priceTypeCodes = generatePriceTypeCodeStringByStringLength(3072);
    runPriceTypeTests(priceTypeCodes, logString);

    logString = "Expected exception caught during testing max number of price type codes.";
    priceTypeCodes = generatePriceTypeCodeStringByNumber(501);
    runPriceTypeTests(priceTypeCodes, logString);

    logString = "Expected exception caught during testing max number of price type codes.";
    priceTypeCodes = generatePriceTypeCodeStringByStringLength(3077);
    runPriceTypeTests(priceTypeCodes, logString);

    LOG.info("!!!!!!! END TEST MAX PRICE TYPE CODES !!!!!!!!!!!!!!!!!");
}

/**
 * Runs every update and delete variant with fixed values. Each call's PricingAdminException is
 * logged with the given text, so the remaining calls still run.
 */
private void runPriceTypeTests(String priceTypeCodes, String logString) {
        // test object values
        Long priceListKey = new Long(10000000);
        BigDecimal listPrice = new BigDecimal("144325.000000000001");
        BigDecimal pctDiscount = new BigDecimal("10.9567");
        BigDecimal absDiscount = new BigDecimal("10.9567");

        // percentage change operation
        Long listPriceOperation = new Long(3);
        Long pctDiscountOperation = new Long(3);
        Long absDiscountOperation = new Long(3);


        // Passes operation code 3 for all three price types.
        Long categoryId = new Long(10000000);  // not meaningful for the test, but not null either
        IPriceListLines api = null;
        try {
            api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
        } catch (ICCException icce) {
            LOG.error("Caught a non-intended ICCException!");
        }

        try {
            api.updatePriceListLines(priceListKey, priceTypeCodes,
            listPrice, listPriceOperation,
            pctDiscount, pctDiscountOperation,
            absDiscount, absDiscountOperation);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }
        boolean bRecursive = false;
        try {
            api.updatePriceListLines(priceListKey, priceTypeCodes,
            categoryId, bRecursive,
            listPrice, listPriceOperation,
            pctDiscount, pctDiscountOperation,
            absDiscount, absDiscountOperation);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }
        bRecursive = true;
        try {
            api.updatePriceListLines(priceListKey, priceTypeCodes,
            categoryId, bRecursive,
            listPrice, listPriceOperation,
            pctDiscount, pctDiscountOperation,
            absDiscount, absDiscountOperation);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }
        // Now run Price Type DELETE tests
        try {
            api.deletePriceListLines(priceListKey, priceTypeCodes);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }
        bRecursive = false;
        try {
            api.deletePriceListLines(priceListKey, priceTypeCodes, categoryId, bRecursive);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }
        bRecursive = true;
        try {
            api.deletePriceListLines(priceListKey, priceTypeCodes, categoryId, bRecursive);
        } catch (PricingAdminException pe) {
            logTestError(logString, pe);
        }

}

private String generatePriceTypeCodeStringByNumber(int numPriceTypeCodes) {
   StringBuffer codeStringBuf = new StringBuffer();
   int code = 1;
   codeStringBuf.append(code);
   for (int i = 2; i <= numPriceTypeCodes; i++) {
       codeStringBuf.append("," + i);
   }
   LOG.info("generatePriceTypeCodeStringByNumber, requested number of codes = " + numPriceTypeCodes + ",  generated a string of length " + codeStringBuf.length());
   return codeStringBuf.toString();
}

/**
 * Stops at the first length at or above the limit, so the result can exceed it by up to 6
 * characters. The first code is 1 * 100000 = 100000 and later codes are code + 100000, starting at
 * 100002. Every code has 6 digits, so every entry after the first adds 7 characters.
 */
private String generatePriceTypeCodeStringByStringLength(int maxStringLength) {
   StringBuffer codeStringBuf = new StringBuffer();
   int code = 1;
   codeStringBuf.append( (code * 100000));

   while (codeStringBuf.length() < maxStringLength) {
      code++;
      codeStringBuf.append("," +  (code + 100000));
   }
   LOG.info("generatePriceTypeCodeStringByStringLength, requested length = " + maxStringLength + ",  generated a string of length " + codeStringBuf.length());
   return codeStringBuf.toString();
}

private void logTestError(String requiredExplanation, Exception myE) {
   LOG.error(requiredExplanation);
   LOG.error(myE.getMessage());
   LOG.error(myE.getStackTrace());
}

}
