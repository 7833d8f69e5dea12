package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICommercePricing;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.configurator.IConfigurator;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.appservices.configuredItem.IBomComparator;
import com.selnolia.api.appservices.configuredItem.IBomDifference;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class can be used  for business validation of products. Validation related to the SKU's state in the catalog,
 * its sellability etc. This check ensures that the product
 * is not blocked, its corresponding superseding sku's can be retrieved etc. This class also does a doPriceCheck()
 * which determines if the user's price set is valid for this product.
 */
public class CommerceProductValidation implements ICommerceProductValidation {
    private static final Logger log = LogManager.getLogger(CommerceProductValidation.class);


  /**
   * These are compared with equals, not identity, where the assembly type is chosen.
   */
  public static final Integer ASSEMBLY_TYPE_FIXED_BUNDLE = new Integer(0);
  public static final Integer ASSEMBLY_TYPE_PARTS_ALL = new Integer(1);
  public static final Integer ASSEMBLY_TYPE_PARTS_PARTS = new Integer(2);

  /**
   * Do a handful of coarse validation tests (typically involving bizPrice, 
   * productstatuscode, etc), on the entire inquiry list. This method will set the
   * LineItem's BizProduct fields as a side effect.
   * 
   * @param list The list of items to be validated.
   * @return Returns true if any product line item in the inquiry list has an invalid SKU; false if all
   * SKUs are valid or the list has no product lines.
   * @throws CommerceException If another exceptional condition arises
   */
  @Override
  public boolean validateInquiryList(IInquiryList list) throws CommerceException {

    boolean allSKUSOK = true;
    try {
        // Values start as the SKU string itself and are replaced by the restored IBizProduct
        // below, so the later instanceof test separates restored SKUs from ones the query did not
        // return. Keying by SKU also folds duplicate SKUs across lines into one query entry.
        HashMap uniqueProducts = new HashMap();
        ArrayList majorLines = list.getIndexHelper().getSortedListOfMajorLines();
        // An empty list has nothing invalid, so it reports false.
        if(majorLines == null || majorLines.size() == 0)
            return false;
        int majorLineCount = majorLines.size();

        for(int i = 0; i < majorLineCount; i++) {
            IInquiryListLineItem majorLine = (IInquiryListLineItem) majorLines.get(i);
            if(majorLine.isProduct()) {
                uniqueProducts.put(majorLine.getDataBean().getSKU(), majorLine.getDataBean().getSKU());
                // put all the minor lines of the constituents if this is a configured item
                // the minor lines have to be in the uniqueProducts collection since the
                // configuration may have a selected default component option which may
                // not be in the uniqueProducts collection.
                if(majorLine.isConfigurableNotPCP()) {
                    ArrayList minorLines = list.getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());

                    if(minorLines != null) {
                        int minorLineCount = minorLines.size();

                        for(int j = 0; j < minorLineCount; j++) {
                            IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(j);
                            if(minorLine.isProduct()) {
                                // validate only component line items.
                                uniqueProducts.put(minorLine.getDataBean().getSKU(), minorLine.getDataBean().getSKU());
                            }
                        }
                    }
                }
            }
        }
        ArrayList prodIDs = new ArrayList();
        Set s = uniqueProducts.keySet();
        Iterator iter = s.iterator();
        while(iter.hasNext()) {
            String sku = (String) iter.next();
            prodIDs.add(sku);

        }

        // No product lines at all: skip the query and report nothing invalid.
        if(prodIDs.size() == 0) {
            return false;
        }
        // fetch the products from the database
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        // Products come back without the access check, which is why, as noted below, restored
        // products may include ones the user cannot order.
        dc.disableAccessCheck();
        IBizProductList productList = (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
        // query the products whose ProductID is among the collected SKUs
        IDsQuery q = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, prodIDs);

        productList.restore(dc, q);
        Iterator it = productList.getIterator();

        while (it.hasNext()) {
            IBizProduct p = (IBizProduct) it.next();

            // we may be restoring some products that the user is really not entitled to order
            uniqueProducts.put(p.getProductID(), p);

        }
        // Major lines are read again and matched against the map, with the products now filled in.
        majorLines = list.getIndexHelper().getSortedListOfMajorLines();
        if(majorLines == null || majorLines.size() == 0)
            return false;
        majorLineCount = majorLines.size();
        for(int i = 0; i < majorLineCount; i++) {
            IInquiryListLineItem majorLine = (IInquiryListLineItem) majorLines.get(i);
            if(majorLine.isProduct()) {
                Object o = uniqueProducts.get(majorLine.getDataBean().getSKU());
                // A value that is still the placeholder String means no product came back for this
                // SKU, so it gets a null product and is logged.
                if(!(o instanceof IBizProduct)) {
                    // this means that we were unable to restore the product for some reason.
                    // We could get into a situation where
                    // we have somehow already populated the bizProduct of a majorLine in the list
                    // and that is why we will go ahead and "set" null here.
                    log.error("Couldnt restore product for " + majorLine.getDataBean().getSKU());
                    majorLine.setIBizProduct(null);
                } else {

                    majorLine.setIBizProduct((IBizProduct)o);
                }
                // The product is set before verifySKUValidity so the check sees what this pass
                // restored, not a product left on the line earlier.
                boolean skuOK = majorLine.verifySKUValidity();
                // Once false the flag never goes back to true. Every line is still visited so each
                // one gets its product set; there is no early exit.
                if(allSKUSOK && !skuOK)
                    allSKUSOK = skuOK;
                if(majorLine.isConfigurableNotPCP()) {
                    ArrayList minorLines = list.getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());
                    if(minorLines != null) {
                        int minorLineCount = minorLines.size();
                        for(int j = 0; j < minorLineCount; j++) {
                            IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(j);
                            if(minorLine.isProduct()) {
                                o = uniqueProducts.get(minorLine.getDataBean().getSKU());
                                if(!(o instanceof IBizProduct)) {
                                    // this means that we were unable to restore the product for some reason.
                                    // We could get into a situation where
                                    // we have somehow already populated the bizProduct of a minorLine in the list
                                    // and that is why we will go ahead and "set" null here.
                                    log.error("Couldnt restore product for " + minorLine.getDataBean().getSKU());
                                    minorLine.setIBizProduct(null);
                                } else {

                                    minorLine.setIBizProduct((IBizProduct)o);
                                }
                                skuOK = minorLine.verifySKUValidity();
                                if(allSKUSOK && !skuOK)
                                    allSKUSOK = skuOK;
                            }
                        }
                    }
                }
            }
        }
    } catch(Exception e) {
        // Every exception, CommerceException included, is wrapped in a new CommerceException.
        throw new CommerceException(e);
    }

    // Inverted on return: true means at least one product line failed, false means all passed.
    return !allSKUSOK;

  }

  /**
    * This method exercises some additional business rules (specific to a commerce implementation):
   * the SKU's state in the catalog, its supersession, pricing, product status, component type and
   * assembly type.
   * 
   * @param list list where the given product exists.
   * @param skuBean SKU that is to be validated.
   * @param isMajorLine whether the product is on a major line.
   * @param doPriceCheck whether a price check needs to happen for the product.
   * @return Returns either an error or success code as well as additional information.
   * @throws CommerceException If an exceptional condition arises
   */
  protected CommerceProductValidationResult validateProductInternal(IInquiryList list,
        IBizProduct skuBean, boolean isMajorLine, boolean doPriceCheck) throws CommerceException {

    try {

        CommerceProductValidationResult result = new CommerceProductValidationResult();
        result.setSKU(skuBean.getProductID());

        // check to see if the SKU's state in the catalog is valid
        if(!skuBean.isEffective()) {
            boolean bSuperseded = skuBean.getIsSuperseded();
            if (bSuperseded) {
                skuBean = skuBean.getTopSupersedingProduct();
                // Null top superseding product gives 1000, and so does a top product that is in
                // creation or blocked. Otherwise the replacement SKU is recorded on the result.
                if(skuBean == null) {
                    // this means that there is a SKU in the supersession chain, which is
                    // not yet effective
                    result.setErrorCode(1000);
                } else {

                    if(skuBean.getProductStatusCode().equals(IBizProduct.IN_CREATION)
                        || skuBean.getProductStatusCode().equals(IBizProduct.BLOCKED))
                        result.setErrorCode(1000);
                    else
                        result.supersedeSKU(skuBean.getProductID());
                }
            } else {
                // Not effective and not superseded gives 1090.
                result.setErrorCode(1090);
            }
        }

        // When supersession applied, the result carries the superseding product.
        result.setIBizProduct(skuBean); // this can happen in cases of a product being superceded and its top
        // superceding SKU being 'effective'

        if((result.getErrorCode() == 1000)
        || (result.getErrorCode() == 1090))
            // this means that the product was not effective and one of the following
            // conditions was true
            // 1. The product was not superseded
            // 2. The product was superseded and its top superseding SKU is missing, in creation or blocked.
            return result;


        if(doPriceCheck) {

            CommerceProductValidationResult priceCheckResult = doPriceCheck(list,
                    skuBean);
            // Only 1100 stops validation here. A 1110 result still falls through, and the pricing
            // line item copied from it is the one doPriceCheck left, which it does not set for
            // 1110.
            if(priceCheckResult.getErrorCode() == 1100)
            {
                result.setErrorCode(1100);
                return result;
            }
            result.setPricingLineItem(priceCheckResult.getPricingLineItem());
        }

        // Reset to 0 so the product status alone decides. A null status, or one matching none of
        // the four branches, leaves 0.
        result.setErrorCode(0);
        Long productStatus = skuBean.getProductStatusCode();
        if (productStatus != null && productStatus.equals(IBizProduct.IN_CREATION)) {
            result.setErrorCode(1030);
        } else if (productStatus != null && productStatus.equals(IBizProduct.NOT_ORDERABLE)) {

            result.setErrorCode(1040);
        } else if (productStatus != null && productStatus.equals(IBizProduct.BLOCKED)) {

            result.setErrorCode(1050);
        } else if (productStatus != null && productStatus.equals(IBizProduct.RELEASED)) {

            result.setErrorCode(0);
        }
        // Component type and sellability are checked only when status passed. AGGREGATED is tested
        // first, so it gives 1010 even for a SKU that is also not separately sellable.
        if(result.getErrorCode() == 0) {
            // if the productStatus was orderable
            if(skuBean.getComponentType().equals(IBizProduct.AGGREGATED)) {
                result.setErrorCode(1010);
            } else if (!skuBean.isSeparatelySellable()) {

                result.setErrorCode(1020);
            }
        }
        if(result.getErrorCode() == 0) {
            // if the productStatus was orderable and is of simple or parent type
            if(isMajorLine && skuBean != null && skuBean.getIsAssembly() != null && skuBean.getIsAssembly().booleanValue()) {

                Integer assemblyType = null;
                // Compared case-insensitively. An unset or unrecognised value selects the fixed
                // bundle type.
                String sAssemblyType = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.assemblyType");
                if(sAssemblyType != null && sAssemblyType.equalsIgnoreCase("Parts_Catalog")) {

                    assemblyType = CommerceProductValidation.ASSEMBLY_TYPE_PARTS_ALL;
                }else if(sAssemblyType != null && sAssemblyType.equalsIgnoreCase("Parts_Catalog_(Only_Parts_Sellable)")) {

                    assemblyType = CommerceProductValidation.ASSEMBLY_TYPE_PARTS_PARTS;
                } else {

                    assemblyType = CommerceProductValidation.ASSEMBLY_TYPE_FIXED_BUNDLE;
                }
                // Only the parts-only setting rejects the assembly, with 1120. The other two types
                // let it through.
                if(assemblyType.equals(CommerceProductValidation.ASSEMBLY_TYPE_PARTS_PARTS)) {

                    result.setErrorCode(1120);
                }
            }
        }

        return result;
    } catch (ICCException e) {
        throw new CommerceException(e);
    }


  }
  /**
    * Reads the <code>BusinessRule.Quotes.enableAutomaticConfigurationValidation</code> preference to
   * determine whether a configuration validation needs to be done, and then validates the line with
   * the three-argument validateLine method.
   * 
   * @param lineToValidate <code>IInquiryListLineItem</code> that needs to be validated.
   * @param doPriceCheck <code>boolean</code> that specifies if a price check needs to happen for the
   * product.
   * @return true if the line passed validation, else false. This method also sets the
   * <code>cartLineProductStatusCode</code>, <code>cartLineProductStatusMessage</code> fields in this
   * line item.
   * @throws CommerceException If some other exceptional condition arises.
   */
  @Override
  public boolean validateLine(IInquiryListLineItem lineToValidate, boolean doPriceCheck) throws CommerceException {

    boolean validateConfiguration = true;

    String validateConfigurationRule = LegacyPreferences.getProperty("BusinessRule.Quotes.enableAutomaticConfigurationValidation");
    // Only the value "false", in any case, turns configuration validation off. Unset or any other
    // value keeps it on.
    if(validateConfigurationRule != null && validateConfigurationRule.equalsIgnoreCase("false"))
      validateConfiguration = false;
    return validateLine(lineToValidate, doPriceCheck, validateConfiguration);

  }

  /**
    * Validates a line of an inquiry list: optionally its configuration, then the product using
   * validateProductInternal, and finally the minimum orderable quantity.
   * 
   * @param lineToValidate The line item to validate
   * @param doPriceCheck A flag that determines whether a price check needs to happen for this line
   * @param validateConfiguration The flag that determines if a configuration needs to get validated again.
   * @return true if the line passed validation, else false. This method also sets the
   * <code>cartLineProductStatusCode</code>, <code>cartLineProductStatusMessage</code> fields in this
   * line item.
   * @throws CommerceException If an exceptional condition arises
   */
  @Override
  public boolean validateLine(IInquiryListLineItem lineToValidate, boolean doPriceCheck,
      boolean validateConfiguration) throws CommerceException {

    try {

        // The fresh result's error code is read as 0 below, so the product checks run unless
        // configuration validation sets a code.
        CommerceProductValidationResult result = (CommerceProductValidationResult) OMWrapper.getObject(CommerceProductValidationResult.class);

        // clear out any existing value for cartLineProductStatusCode
        lineToValidate.getDataBean().setCartLineProductStatusCode(null);
        lineToValidate.getDataBean().setCartLineProductStatusMessage(null);

        if(validateConfiguration) {
            if(lineToValidate.isMajorLine() && lineToValidate.isConfigurable() && lineToValidate.isConfigured()) { // need to validate the configuration everytime an item is added to the list
                ILineItemContainer config = lineToValidate.getInquiryList().getConfiguration(lineToValidate.getDataBean().getLineKey());

                if (config != null) {
                    // The pre-validation configuration is kept because validate may return a
                    // different container, and the BOM compare needs the original.
                    ILineItemContainer origConfig = (ILineItemContainer) config.clone();
                    boolean configErrors = config.getHasErrors();

                    IConfigurator configurator = (IConfigurator) OMWrapper.getObject(IConfigurator.class);
                    ArrayList logList = new ArrayList();
                    ArrayList errors = new ArrayList();

                    config = configurator.validate(config, logList, errors);
                    // A missing validated configuration, one with errors, or no configuration for
                    // the line at all all give 1080.
                    if(config == null) {
                      result.setErrorCode(1080);
                    } else {
                        configErrors = config.getHasErrors();
                        if(configErrors) {
                          result.setErrorCode(1080);
                        } else {
                            IInquiryList inquiryList = lineToValidate.getInquiryList();
                            // The BOM compare runs only when the list asks for it. Any difference
                            // gives 1130 even though the configuration itself validated.
                            if (inquiryList.getPerformBomCompareDuringValidation()) {
                                // Perform BOM compare.
                                IConfiguredItem configuredItem = (IConfiguredItem)OMWrapper.getObject(IConfiguredItem.class);
                                IBomComparator bomComparator = configuredItem.buildComparison(origConfig, config);
                                List bomDiffList = bomComparator.compare();
                                if ( ! bomDiffList.isEmpty()) {
                                    result.setErrorCode(1130);
                                    if (log.isDebugEnabled()) {
                                        StringBuffer buffer = new StringBuffer("BOM differences found by validateLine method:\n");
                                        ListIterator debugIter = bomDiffList.listIterator();
                                        while(debugIter.hasNext()) {
                                            IBomDifference diff = (IBomDifference) debugIter.next();
                                            buffer.append("AttributeName=[");
                                            buffer.append(diff.getAttributeName());
                                            buffer.append("], DifferenceType=[");
                                            buffer.append(diff.getDifferenceType());
                                            buffer.append("], OriginalValue=[");
                                            buffer.append(diff.getOriginalValue());
                                            buffer.append("], NewValue=[");
                                            buffer.append(diff.getNewValue());
                                            buffer.append("]\n");
                                        }
                                        log.debug(buffer.toString());
                                    }
                                }
                            }
                        }
                    }
                } else {
                  result.setErrorCode(1080);
                }
            }
        }
        IBizProduct skuBean = null;
        // Product checks run only if configuration validation set no code. A line with no
        // IBizProduct gets a fresh result with 1000.
        if(result.getErrorCode() == 0) {

            skuBean = lineToValidate.getIBizProduct();

            if(skuBean == null) {

                result = (CommerceProductValidationResult) OMWrapper.getObject(CommerceProductValidationResult.class);
                result.setSKU(lineToValidate.getDataBean().getSKU());
                result.setErrorCode(1000);
            } else {
                result = validateProductInternal(lineToValidate.getInquiryList(),skuBean, lineToValidate.isMajorLine(), doPriceCheck);
            }
        }
        if(result.getErrorCode() == 0) {
            IInquiryList list = lineToValidate.getInquiryList();

            // Other lines holding the same SKU count toward the minimum. Example: minimum 10, this
            // line 4, another major line 5 gives 9 < 10, so 1060. A further line of 1 makes 10,
            // which passes.
            long orderedQty = lineToValidate.getDataBean().getQuantity();
            long totalQtyAlreadyOrdered = 0;

            // With no list, only this line's quantity is compared to the minimum.
            if(list != null) {
                ArrayList linesContainingSKU = list.getIndexHelper().getSortedListOfProductLinesContainingSKU(skuBean.getProductID());
                Iterator iter = linesContainingSKU.iterator();

                while(iter.hasNext()) {
                    IInquiryListLineItem line = (IInquiryListLineItem) iter.next();

                    // consider both major line items and those minor lines which
                    // are constituents of a user choice configuration.
                    if(lineToValidate.getDataBean().getLineKey().longValue() != line.getDataBean().getLineKey().longValue())
                        if((line.isMajorLine() && line.isProduct()) ||(line.isMinorLineOfConfigurationNotPCP() && line.isProduct()))
                            totalQtyAlreadyOrdered += line.getDataBean().getQuantity();
                }
            }
            // A null minimum is treated as 0, so any non-negative total passes.
            Long minimumOrderableQuantity = skuBean.getMinimumOrderQuantity();
            long lMinimumOrderableQty = 0;

            if(minimumOrderableQuantity != null) {
                lMinimumOrderableQty = minimumOrderableQuantity.longValue();
            }

            if(orderedQty + totalQtyAlreadyOrdered < lMinimumOrderableQty) {
                result.setErrorCode(1060);
                ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

                MessageFormat form = new MessageFormat(rb.getString("CMGT_E_CANNOT_ADD_PRODUCT_MINIMUM_ORDERABLE_QUANTITY_NOT_REACHED"));
                Object args[] = { new Long(lMinimumOrderableQty)};
                String errorString = form.format(args);
                result.setErrorString(errorString);
            }
        }
        int errorCode = result.getErrorCode();
        boolean isSuperseded = result.getIsSupersedingSKU();
        // Supersession wins over the error code. A superseded SKU always fails with 1070 and the
        // supersession message, even when the error code is 0.
        if(!isSuperseded && errorCode == 0)
            return true;
        else if(!isSuperseded && errorCode != 0) {
            // minor lines pass when not separately sellable or under the minimum orderable quantity
            if(!lineToValidate.isMajorLine() && errorCode == 1020)
                return true;
            if(!lineToValidate.isMajorLine() && errorCode == 1060)
                return true;
            // Major lines, and minor lines with any other code, record the code and message on the
            // data bean and fail.
            lineToValidate.getDataBean().setCartLineProductStatusCode(new Long(errorCode));
            lineToValidate.getDataBean().setCartLineProductStatusMessage(result.getErrorString());
            return false;
        } else if(isSuperseded) {
            lineToValidate.getDataBean().setCartLineProductStatusMessage(result.getSupersessionMessage());
            lineToValidate.getDataBean().setCartLineProductStatusCode(new Long(1070L));
            return false;
        }
    } catch (Exception e) {
        throw new CommerceException(e);
    }

    return true;

  }

  /**
    * This method performs the validations in the method
   * {@link #validateProductInternal(IInquiryList,IBizProduct,boolean,boolean) validateProductInternal}
   * and checks the minimum orderable quantity, returning a
   * {@link CommerceProductValidationResult CommerceProductValidationResult} object. The other biz code
   * should be able to use the object to determine what could have possibly happened and then decide on
   * what needs to be done next.
   * 
   * @param list list where the given product exists.
   * @param sku SKU that is to be validated.
   * @param orderedQty the quantity ordered.
   * @param isMajorLine whether the product is on a major line.
   * @param doPriceCheck whether a price check needs to happen for the product.
   * @return a CommerceProductValidationResult that can be used to determine what could have
   * possibly happened. The possible error codes are in CommerceProductValidationResult class.
   */
  @Override
  public CommerceProductValidationResult validateProduct(IInquiryList list,
      String sku, long orderedQty, boolean isMajorLine, boolean doPriceCheck) throws CommerceException {

    try {

        IBizProduct skuBean = CommerceUtils.getBizProduct(sku);


        // A SKU that CommerceUtils cannot find gives 1000 without running any other check.
        if(skuBean == null) {
            // this means that the sku was not found
            CommerceProductValidationResult result = new CommerceProductValidationResult();
            result.setSKU(sku);
            result.setErrorCode(1000);
            return result;
        }

        CommerceProductValidationResult result = validateProductInternal(list, skuBean, isMajorLine, doPriceCheck);
        if(result.getErrorCode() == 0) {

            // quantities of this SKU already in a container are not counted here
            long totalQtyAlreadyOrdered = 0;

            Long minimumOrderableQuantity = skuBean.getMinimumOrderQuantity();
            long lMinimumOrderableQty = 0;

            if(minimumOrderableQuantity != null) {
                lMinimumOrderableQty = minimumOrderableQuantity.longValue();
            }

            if(orderedQty + totalQtyAlreadyOrdered < lMinimumOrderableQty) {
                result.setErrorCode(1060);
                ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

                MessageFormat form = new MessageFormat(rb.getString("CMGT_E_CANNOT_ADD_PRODUCT_MINIMUM_ORDERABLE_QUANTITY_NOT_REACHED"));
                Object args[] = { new Long(lMinimumOrderableQty)};
                String errorString = form.format(args);
                result.setErrorString(errorString);
            }
        }
        return result;
    } catch (Exception e) {
        throw new CommerceException(e);
    }
  }

  /**
    * This method does a price check on the given product for the given inquiry list.
   * 
   * @param list list the product is priced for.
   * @param product the product to price.
   * @return Returns a result with error code 1100 if the buyer is not entitled to the product, 1110 if
   * the price could not be filled; otherwise the result carries the pricing line item.
   * @throws CommerceException If an exceptional condition occurs.
   */
  @Override
  public CommerceProductValidationResult doPriceCheck(IInquiryList list,
      IBizProduct product) throws CommerceException {

    try {

        CommerceProductValidationResult result = (CommerceProductValidationResult) OMWrapper.getObject(CommerceProductValidationResult.class);
        result.setIBizProduct(product);

        ICommercePricing pricing = (ICommercePricing) OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.ICommercePricing");
        // One SKU is priced, so element 0 of the returned array is its pricing line item.
        String[] skus = new String[1];
        skus[0] = product.getProductID();


        PricingLineItem[] pricingLineItems = pricing.priceSKU(list, skus);

        PricingLineItem pricingLineItem = pricingLineItems[0];
        // Entitlement is tested before fill. The pricing line item is stored only when both pass.
        if(!pricingLineItem.getEntitled()) {
          result.setErrorCode(1100);
        } else if(!pricingLineItem.isFilled()) {
          result.setErrorCode(1110);
        } else {
            result.setPricingLineItem(pricingLineItem);
        }

        return result;
    } catch (Exception e) {
        throw new CommerceException(e);
    }
  }

  /**
   * Same steps as the one-argument validateInquiryList, except that validateConfigs is passed to
   * verifySKUValidity for every product line. It returns true when at least one product line
   * fails, and false for an empty list or one with no product lines.
   */
  @Override
  public boolean validateInquiryList(IInquiryList list, boolean validateConfigs) throws CommerceException {
    boolean allSKUSOK = true;
    try {
        HashMap uniqueProducts = new HashMap();
        ArrayList majorLines = list.getIndexHelper().getSortedListOfMajorLines();
        if(majorLines == null || majorLines.size() == 0)
            return false;
        int majorLineCount = majorLines.size();

        for(int i = 0; i < majorLineCount; i++) {
            IInquiryListLineItem majorLine = (IInquiryListLineItem) majorLines.get(i);
            if(majorLine.isProduct()) {
                uniqueProducts.put(majorLine.getDataBean().getSKU(), majorLine.getDataBean().getSKU());
                // put all the minor lines of the constituents if this is a configured item
                // the minor lines have to be in the uniqueProducts collection since the
                // configuration may have a selected default component option which may
                // not be in the uniqueProducts collection.
                if(majorLine.isConfigurableNotPCP()) {
                    ArrayList minorLines = list.getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());

                    if(minorLines != null) {
                        int minorLineCount = minorLines.size();

                        for(int j = 0; j < minorLineCount; j++) {
                            IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(j);
                            if(minorLine.isProduct()) {
                                // validate only component line items.
                                uniqueProducts.put(minorLine.getDataBean().getSKU(), minorLine.getDataBean().getSKU());
                            }
                        }
                    }
                }
            }
        }
        ArrayList prodIDs = new ArrayList();
        Set s = uniqueProducts.keySet();
        Iterator iter = s.iterator();
        while(iter.hasNext()) {
            String sku = (String) iter.next();
            prodIDs.add(sku);

        }

        if(prodIDs.size() == 0) {
            return false;
        }
        // fetch the products from the database
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.setNumPerPage(-1);
        dc.disableAccessCheck();
        IBizProductList productList = (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");
        // query the products whose ProductID is among the collected SKUs
        IDsQuery q = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, prodIDs);

        productList.restore(dc, q);
        Iterator it = productList.getIterator();

        while (it.hasNext()) {
            IBizProduct p = (IBizProduct) it.next();

            // we may be restoring some products that the user is really not entitled to order
            uniqueProducts.put(p.getProductID(), p);

        }
        majorLines = list.getIndexHelper().getSortedListOfMajorLines();
        if(majorLines == null || majorLines.size() == 0)
            return false;
        majorLineCount = majorLines.size();
        for(int i = 0; i < majorLineCount; i++) {
            IInquiryListLineItem majorLine = (IInquiryListLineItem) majorLines.get(i);
            if(majorLine.isProduct()) {
                Object o = uniqueProducts.get(majorLine.getDataBean().getSKU());
                if(!(o instanceof IBizProduct)) {
                    // this means that we were unable to restore the product for some reason.
                    // We could get into a situation where
                    // we have somehow already populated the bizProduct of a majorLine in the list
                    // and that is why we will go ahead and "set" null here.
                    log.error("Couldnt restore product for " + majorLine.getDataBean().getSKU());
                    majorLine.setIBizProduct(null);
                } else {

                    majorLine.setIBizProduct((IBizProduct)o);
                }
                // validateConfigs goes to every major and minor product line check, so it applies
                // to the whole list.
                boolean skuOK = majorLine.verifySKUValidity(validateConfigs);
                if(allSKUSOK && !skuOK)
                    allSKUSOK = skuOK;
                if(majorLine.isConfigurableNotPCP()) {
                    ArrayList minorLines = list.getIndexHelper().getMinorLinesForMajorLine(majorLine.getDataBean().getLineKey());
                    if(minorLines != null) {
                        int minorLineCount = minorLines.size();
                        for(int j = 0; j < minorLineCount; j++) {
                            IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.get(j);
                            if(minorLine.isProduct()) {
                                o = uniqueProducts.get(minorLine.getDataBean().getSKU());
                                if(!(o instanceof IBizProduct)) {
                                    // this means that we were unable to restore the product for some reason.
                                    // We could get into a situation where
                                    // we have somehow already populated the bizProduct of a minorLine in the list
                                    // and that is why we will go ahead and "set" null here.
                                    log.error("Couldnt restore product for " + minorLine.getDataBean().getSKU());
                                    minorLine.setIBizProduct(null);
                                } else {

                                    minorLine.setIBizProduct((IBizProduct)o);
                                }
                                skuOK = minorLine.verifySKUValidity(validateConfigs);
                                if(allSKUSOK && !skuOK)
                                    allSKUSOK = skuOK;
                            }
                        }
                    }
                }
            }
        }
    } catch(Exception e) {
        throw new CommerceException(e);
    }
    return !allSKUSOK;
  }
}
