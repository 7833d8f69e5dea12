/*
 * Helper routines for pricing-manager code: a case-insensitive uniqueness query on price list
 * header names, debug dumps of request parameters and of a selection bean, and price-total
 * arithmetic where the discount is a percentage and the difference is a flat amount. It also reads
 * a row-count preference and copies fields between the different price line bean types. The total
 * methods round to the scale from getDefaultDecimalPrecision, and the two list converters hand
 * each element to the matching single-bean converter. Beans are obtained through OMWrapper, and
 * the only shared state is the static logger and the resource bundle holding error message
 * templates.
 */
package com.selnolia.apps.pricingMgr.pmSelnolia.core;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.pricingMgr.pricingEngine.bizAPI.PricingEngineInternalException;
import com.selnolia.bean.simple.AuxPriceLineBean;
import com.selnolia.bean.simple.AuxPriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataBean;
import com.selnolia.bean.simple.PriceLineDataListBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;
import com.selnolia.bean.simple.PriceListSelectionBean;
import com.selnolia.bean.simple.PricingCurrenciesBean;
import com.selnolia.bean.simple.PricingVerticalMarketsBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** 
 * The PricingMgrHelper class provides helper methods for PricingMgr to use.
 *
 */
public class PricingMgrHelper {

  private final static Logger log = LogManager.getLogger(PricingMgrHelper.class);

  /**
   * Error message templates looked up by key in validateTotatPrice and getRowsPerView; being
   * protected static, one bundle is shared by this class and any subclass.
   */
  protected static ResourceBundle bundle 
        = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr."
                                  + "PricingMgrResourceBundle");

  /**
   * Checks if the priceName is unique 
   *
   * @param priceListName - new price name to be validated in list header
   * @return true if new pricelist name is unique; false otherwise.
   */
  public boolean isUniquePriceListName(String priceListName) throws ICCException {
    // Starts as unique and is cleared only when the header query finds at least one match.
    boolean flag = true;
    DataContext dc = new DataContext();
    // Case-insensitive equality, so "Spring" and "SPRING" count as the same name.
    IDsQuery query = QueryHelper.newWhereClause("Name",
        DsQueryOperators.EQUALS_IGNORE_CASE,
        priceListName);
    // Access checks are off so that headers hidden from the current user still count toward the
    // match; otherwise a hidden duplicate would pass as unique.
    dc.disableAccessCheck();
    // Both limits are set to -1 before the restore; the result is then read only through getCount.
    dc.setMaxResults(-1);
    dc.setNumPerPage(-1);

    PriceListHeaderListBean plhb = 
      (PriceListHeaderListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceListHeaderListBean");
    plhb.restore(dc,query);

    // Any match makes the name non-unique, including a price list that already has this name, so
    // checking a list against its own unchanged name returns false.
    if (plhb.getCount() != 0) {
      flag = false;
    } 
    return flag;
  }
      
  /**
   * Prints the request parameters.
   *
   * @param header - name of the bean being written, useful for differentiating
   * when multiple beans are being set.
   */
  public static void printRequest (String header) {
    // Debug level only; the "$" delimiters around names and values make leading or trailing spaces
    // visible in the log.
    log.debug("####### "+header+" ######");
    SelnoliaRequest request = SelnoliaAppEnv.getRequest();
    Enumeration en = request.getParameterNames();
    while (en.hasMoreElements()) { 
      String reqName = (String)en.nextElement();
      String reqValue = request.getParameter(reqName);
      log.debug("Name = $"+reqName+"$ value = $"+reqValue+"$");
    }
    log.debug ("############################################");
  }

  /**
   * Prints PriceListSelectionBean.
   *
   * @param priceListSelection - the selection bean to print
   */
  public static void printSelectionBean(PriceListSelectionBean priceListSelection) {
    
    log.debug(" name " + priceListSelection.getName());
    log.debug(" startDate  " + priceListSelection.getStartDateActive());
    log.debug(" endDate " + priceListSelection.getEndDateActive());
    log.debug(" sortedBy " + priceListSelection.getSortedBy());
    log.debug(" statusActive " + priceListSelection.getPricingStatusActive());
    log.debug(" createUserName " + priceListSelection.getCreatedBy());
    log.debug(" updateUserName " + priceListSelection.getUpdatedBy());
    log.debug(" ascending " + priceListSelection.getAscending());
    log.debug(" priceListKey " + priceListSelection.getPriceListKey());
    log.debug(" partnerName " + priceListSelection.getPartnerName());
    log.debug(" queryStatus " + priceListSelection.getCachedQueryStatus());
    log.debug(" sku " + priceListSelection.getSKU());
    log.debug(" paginationStatus " + priceListSelection.getPaginationStatus());

   
    // The currency and vertical market sections are logged only when their counts are positive, so
    // an empty selection prints just the scalar fields.
    if (priceListSelection.getPricingCurrenciesCount() > 0) {
      log.debug("   currencyCode ");
      ListIterator iter = priceListSelection.getPricingCurrenciesIterator();
      PricingCurrenciesBean aCurrency = null;
      while ( iter.hasNext()) {
        aCurrency = (PricingCurrenciesBean)iter.next();
        log.debug(aCurrency.getCurrencyCode());
      }
    }

    if (priceListSelection.getPricingVerticalMarketsCount() > 0){
      log.debug("   verticalKey ");
      PricingVerticalMarketsBean aMarket = null;
      APIPriceListAttribute _attrib = new APIPriceListAttribute();
      ListIterator iter = priceListSelection.getPricingVerticalMarketsIterator();
      while (iter.hasNext()) {
        aMarket = (PricingVerticalMarketsBean)iter.next();
        log.debug(aMarket.getVerticalMarketName());
      }
    }
  }

  /**
   * Validates price.
   *
   * @param price -Unit price.
   * @param discount -discount percentage.
   * @param surcharge -Difference amount.
   * @param SKU -SKU identifier.
   */
  public String validateTotatPrice (BigDecimal price,
                                    BigDecimal discount,
                                    BigDecimal surcharge,
                                    String SKU ) 
                                   throws ICCException {
    // Stays null unless the computed total is negative, so a null return means the price passed
    // validation.
    String errorMessage = null;
    double priceValue = 0;
    double discountValue = 0;
    double surchargeValue = 0;
    double totalValue = 0;
    String priceSt = null;
    String discountSt = null;
    String surchargeSt = null;
    int dp = getDefaultDecimalPrecision();
    // A null argument counts as 0 in the arithmetic and leaves its display string null in the
    // message.
    if (price != null) {
      priceValue = price.doubleValue();
      priceSt = price.setScale(dp, BigDecimal.ROUND_HALF_UP).toString();
    }
    if (discount != null) { 
      discountValue = discount.doubleValue();
      discountSt = discount.setScale(dp, BigDecimal.ROUND_HALF_UP).toString();
    }
    if (surcharge != null) {
      surchargeValue = surcharge.doubleValue();
      surchargeSt = surcharge.setScale(dp, BigDecimal.ROUND_HALF_UP).toString();
    }
    // Discount is a signed percentage applied to the price, and surcharge is added afterwards.
    // Example: price 100, discount -10, surcharge -95 gives 100 * 0.9 - 95 = -5, which triggers
    // the error.
    totalValue = priceValue * (1 + 0.01*discountValue) + surchargeValue;
    if (totalValue < 0) {
      MessageFormat form= new MessageFormat(bundle.getString("CMGT_E_TOTAL_PRICE_NEGATIVE"));
      // new BigDecimal(double) keeps the full binary expansion of the double, so it is rounded to
      // the default precision before display.
      BigDecimal total = new BigDecimal(totalValue);
      // Positional MessageFormat arguments: {0} SKU, {1} price, {2} discount, {3} surcharge, {4}
      // rounded total.
      Object[] formatObject = {SKU, priceSt, 
                               discountSt, surchargeSt, 
                               total.setScale(dp, BigDecimal.ROUND_HALF_UP)
                              };
      errorMessage = form.format(formatObject);
    }
    return errorMessage;
  }  

  /**
   * Method for getting the row per view
   * retrieved from the preferences.
   *
   * @return rowPerView - # of rows
   */
  public static int getRowsPerView() throws ICCException {
    int row = 0;
    // Read as a string from the preference store and parsed here, so a bad setting is reported as
    // an ICCException rather than a raw parse error.
    String numRow = LegacyPreferences.getString("BusinessRule.C3_Pricing.rowSKUItems");
    String[] message = {numRow};
    try{
      // Integer.parseInt throws NumberFormatException on null as well, so a missing preference
      // also ends in the INT_CAST message, carrying the raw value.
      row = Integer.parseInt(numRow);
      }catch(NumberFormatException ex){
        throw new ICCException(MessageFormat.format(bundle.getString(
                             "CMGT_E_BUZRULE_INT_CAST"), message));
      }
    // Zero and negative values are rejected as well, so callers can rely on a result of at least
    // 1.
    if (row <= 0){
      throw new ICCException(MessageFormat.format(bundle.getString(
                             "CMGT_E_BUZRULE_INT_VALUE"), message));
    }
    return row;
  }
  
  /**
   * Method for getting the Total price.
   *
   * @param unitPrice - unit price.
   * @param discount - discount percentage.
   * @param diff - diff amount.
   * @return totalPrice - total price.
   */
  public static Double getTotalPrice(BigDecimal unitPrice, 
                                     BigDecimal discount, 
                                     BigDecimal diff) {
    double unitPriceValue = 0;
    double discountValue = 0;
    double diffValue = 0;
    BigDecimal total;
    int dp = getDefaultDecimalPrecision();

    // Discount and diff default to 0 when null; only a null unit price changes the outcome.
    if (unitPrice != null){
      unitPriceValue = unitPrice.doubleValue();
    }
    if (discount != null){
      discountValue = discount.doubleValue();
    }
    if (diff != null){ 
      diffValue = diff.doubleValue();
    }
    // A null unit price yields null even if a discount or diff is given. Example with precision 2:
    // 19.99 * (1 + 0.05) + 1 = 21.9895, rounded half-up to 21.99.
    if (unitPrice != null){
      total = new BigDecimal(unitPriceValue * (1+ 0.01*discountValue) + diffValue);
      total = total.setScale(dp, BigDecimal.ROUND_HALF_UP);
      // Converting back to Double drops the BigDecimal scale, so 21.90 comes back as 21.9; callers
      // that need fixed digits must format the value again.
      return new Double(total.doubleValue());
    } else {
      return null;
    }
  }



  /**
   * Return default decimal precision found in properties
   *
   * @return integer.
   */
  public static int getDefaultDecimalPrecision() {
    // The only source of the rounding scale used by validateTotatPrice and getTotalPrice, so a
    // change here affects both.
    return FormattingUtils.getListPriceDecimalPrecision();
  }
  
  /**
   * Convert a PriceLineOnlyBean to a PricingLineItem
   * (PriceLineOnlyBean is a general object used by the PricingMgr;
   * PricingLineItem is the one used by the Pricing Engine)
   *
   * @param bean the PriceLineOnlyBean to be converted
   * @return the converted PricingLineItem equivalent of the passed in bean
   */
  public PricingLineItem convertPriceLineOnlyBeanToPricingLineItem(PriceLineOnlyBean bean, 
                                                                   String currency,
                                                                   long quantity)
  throws ICCException
  {
	// Explicit guard so that a null bean gives a descriptive ICCException instead of failing
	// inside the setters below.
	if (bean == null) {
		throw new ICCException("Attempt to convert null PriceLineOnlyBean to PricingLineItem");
    }

    PricingLineItem lineItem = null;
    try { 
      // A failure to obtain the line item from the object manager is rethrown wrapped in
      // PricingEngineInternalException.
      lineItem = (PricingLineItem)OMWrapper.getObject(PricingLineItem.class);
    } catch (ObjMgrException oe) {
      throw new PricingEngineInternalException(oe);
    }

    // Currency and quantity are taken from the parameters, while price, discount, difference and
    // supplier come from the bean.
    lineItem.setSKU(bean.getSKU());
	lineItem.setCurrency(currency);
	lineItem.setQuantity(quantity);
	lineItem.setListPrice(bean.getUnitListPrice());
	lineItem.setDiscount(bean.getDiscount());
	lineItem.setDifference(bean.getPriceDifference());
	lineItem.setSupplierID(bean.getSupplierID());
	lineItem.setFilledFlag(true);
	
	return lineItem;	
  }
  

  /**
   * Convert an AuxPriceLineDataBean to an AuxPriceLineBean
   *
   * @param sourceBean the AuxPriceLineDataBean
   * @return the AuxPriceLineBean
   */
  public AuxPriceLineBean convertAuxPriceLineDataBeanToAuxPriceLineBean(AuxPriceLineDataBean sourceBean) throws ICCException{
    // No null guard here: a null source fails on its first getter. Each field is copied one by
    // one, so a field added to both bean types needs a matching line here.
    AuxPriceLineBean targetBean = (AuxPriceLineBean)OMWrapper.getObject(AuxPriceLineBean.class);

    targetBean.setActiveFlag(sourceBean.getActiveFlag());
    targetBean.setCost(sourceBean.getCost());
    targetBean.setCreateDate(sourceBean.getCreateDate());
    targetBean.setCreatedBy(sourceBean.getCreatedBy());
    targetBean.setDiscount(sourceBean.getDiscount());
    targetBean.setEndDate(sourceBean.getEndDate());
    targetBean.setObsoleteDate(sourceBean.getObsoleteDate());
    targetBean.setOwnedBy(sourceBean.getOwnedBy());
    // The parent line key and the SKU are copied by this converter but are absent from the
    // PriceLineOnly/PriceLineData converters below.
    targetBean.setParentLineKey(sourceBean.getParentLineKey());
    targetBean.setPriceDifference(sourceBean.getPriceDifference());
    targetBean.setPriceListKey(sourceBean.getPriceListKey());
    targetBean.setPriceListLineKey(sourceBean.getPriceListLineKey());
    targetBean.setPricingStatus(sourceBean.getPricingStatus());
    targetBean.setPTypeCode(sourceBean.getPTypeCode());
    targetBean.setPTypeString(sourceBean.getPTypeString());
    targetBean.setReplacesKey(sourceBean.getReplacesKey());
    targetBean.setRuleConstant(sourceBean.getRuleConstant());
    targetBean.setRuleType(sourceBean.getRuleType());
    targetBean.setRuleVariable(sourceBean.getRuleVariable());
    targetBean.setSecondRuleConstant(sourceBean.getSecondRuleConstant());
    targetBean.setSecondRuleVariable(sourceBean.getSecondRuleVariable());
    targetBean.setSKU(sourceBean.getSKU());
    targetBean.setStartDate(sourceBean.getStartDate());
    targetBean.setStartingPoint(sourceBean.getStartingPoint());
    targetBean.setSupplierContract(sourceBean.getSupplierContract());
    targetBean.setSupplierID(sourceBean.getSupplierID());
    targetBean.setUnitListPrice(sourceBean.getUnitListPrice());
    targetBean.setUpdateDate(sourceBean.getUpdateDate());
    targetBean.setUpdatedBy(sourceBean.getUpdatedBy());

    return targetBean;
  }


  /**
   * Convert a PriceLineOnlyBean to a PriceLineDataBean
   * (the SKU is not copied)
   *
   * @param sourceBean the PriceLineOnlyBean
   * @return the PriceLineDataBean 
   */
  public PriceLineDataBean convertPriceLineOnlyBeanToPriceLineDataBean(PriceLineOnlyBean sourceBean) throws ICCException{
    // The SKU is not copied, so a caller that needs it on the result must set it separately.
    PriceLineDataBean targetBean = (PriceLineDataBean)OMWrapper.getObject(PriceLineDataBean.class);

    targetBean.setActiveFlag(sourceBean.getActiveFlag());
    targetBean.setCost(sourceBean.getCost());
    targetBean.setCreateDate(sourceBean.getCreateDate());
    targetBean.setCreatedBy(sourceBean.getCreatedBy());
    targetBean.setDiscount(sourceBean.getDiscount());
    targetBean.setEndDate(sourceBean.getEndDate());
    targetBean.setObsoleteDate(sourceBean.getObsoleteDate());
    targetBean.setOwnedBy(sourceBean.getOwnedBy());
    targetBean.setPriceDifference(sourceBean.getPriceDifference());
    targetBean.setPriceListKey(sourceBean.getPriceListKey());
    targetBean.setPriceListLineKey(sourceBean.getPriceListLineKey());
    targetBean.setPricingStatus(sourceBean.getPricingStatus());
    targetBean.setPTypeCode(sourceBean.getPTypeCode());
    targetBean.setPTypeString(sourceBean.getPTypeString());
    targetBean.setReplacesKey(sourceBean.getReplacesKey());
    targetBean.setRuleConstant(sourceBean.getRuleConstant());
    targetBean.setRuleType(sourceBean.getRuleType());
    targetBean.setRuleVariable(sourceBean.getRuleVariable());
    targetBean.setSecondRuleConstant(sourceBean.getSecondRuleConstant());
    targetBean.setSecondRuleVariable(sourceBean.getSecondRuleVariable());
    targetBean.setStartDate(sourceBean.getStartDate());
    targetBean.setStartingPoint(sourceBean.getStartingPoint());
    targetBean.setSupplierContract(sourceBean.getSupplierContract());
    targetBean.setSupplierID(sourceBean.getSupplierID());
    targetBean.setUnitListPrice(sourceBean.getUnitListPrice());
    targetBean.setUpdateDate(sourceBean.getUpdateDate());
    targetBean.setUpdatedBy(sourceBean.getUpdatedBy());

    return targetBean;
  }

  /**
   * Convert a PriceLineDataBean to a PriceLineOnlyBean
   * (the SKU is not copied)
   *
   * @param sourceBean the PriceLineDataBean
   * @return the PriceLineOnlyBean 
   */
  public PriceLineOnlyBean convertPriceLineDataBeanToPriceLineOnlyBean(PriceLineDataBean sourceBean) throws ICCException{
    // Mirror of the converter above with the same field list, also without the SKU; keeping the
    // two lists in step keeps a round trip consistent apart from SKU.
    PriceLineOnlyBean targetBean = (PriceLineOnlyBean)OMWrapper.getObject(PriceLineOnlyBean.class);

    targetBean.setActiveFlag(sourceBean.getActiveFlag());
    targetBean.setCost(sourceBean.getCost());
    targetBean.setCreateDate(sourceBean.getCreateDate());
    targetBean.setCreatedBy(sourceBean.getCreatedBy());
    targetBean.setDiscount(sourceBean.getDiscount());
    targetBean.setEndDate(sourceBean.getEndDate());
    targetBean.setObsoleteDate(sourceBean.getObsoleteDate());
    targetBean.setOwnedBy(sourceBean.getOwnedBy());
    targetBean.setPriceDifference(sourceBean.getPriceDifference());
    targetBean.setPriceListKey(sourceBean.getPriceListKey());
    targetBean.setPriceListLineKey(sourceBean.getPriceListLineKey());
    targetBean.setPricingStatus(sourceBean.getPricingStatus());
    targetBean.setPTypeCode(sourceBean.getPTypeCode());
    targetBean.setPTypeString(sourceBean.getPTypeString());
    targetBean.setReplacesKey(sourceBean.getReplacesKey());
    targetBean.setRuleConstant(sourceBean.getRuleConstant());
    targetBean.setRuleType(sourceBean.getRuleType());
    targetBean.setRuleVariable(sourceBean.getRuleVariable());
    targetBean.setSecondRuleConstant(sourceBean.getSecondRuleConstant());
    targetBean.setSecondRuleVariable(sourceBean.getSecondRuleVariable());
    targetBean.setStartDate(sourceBean.getStartDate());
    targetBean.setStartingPoint(sourceBean.getStartingPoint());
    targetBean.setSupplierContract(sourceBean.getSupplierContract());
    targetBean.setSupplierID(sourceBean.getSupplierID());
    targetBean.setUnitListPrice(sourceBean.getUnitListPrice());
    targetBean.setUpdateDate(sourceBean.getUpdateDate());
    targetBean.setUpdatedBy(sourceBean.getUpdatedBy());

    return targetBean;
  }


  /**
   * Convert a PriceLineDataListBean to a PriceLineOnlyListBean
   *
   * @param sourceList the PriceLineDataListBean
   * @return the PriceLineOnlyListBean
   */
  public PriceLineOnlyListBean convertPriceLineDataListToPriceLineOnlyList(PriceLineDataListBean sourceList) throws ICCException{
    // Elements are converted in iteration order, so the new list keeps the source order; an empty
    // source gives an empty list. Each element is cast, so an element of another type throws
    // ClassCastException.
    PriceLineOnlyListBean newList = (PriceLineOnlyListBean)OMWrapper.getObject(PriceLineOnlyListBean.class);
    ListIterator sourceIter = sourceList.getIterator();

    while (sourceIter.hasNext()) {
      PriceLineDataBean resultBean = (PriceLineDataBean)sourceIter.next();
      newList.addPriceLineOnly(convertPriceLineDataBeanToPriceLineOnlyBean(resultBean));
    }

    return newList;
  }

  /**
   * Convert a PriceLineOnlyListBean to a PriceLineDataListBean
   *
   * @param sourceList the PriceLineOnlyListBean
   * @return the PriceLineDataListBean
   */
  public PriceLineDataListBean convertPriceLineOnlyListToPriceLineDataList(PriceLineOnlyListBean sourceList) throws ICCException{
    // Same pattern in the opposite direction; SKUs are lost here because the per-bean converter
    // does not copy them.
    PriceLineDataListBean newList = (PriceLineDataListBean)OMWrapper.getObject(PriceLineDataListBean.class);
    ListIterator sourceIter = sourceList.getIterator();

    while (sourceIter.hasNext()) {
      PriceLineOnlyBean resultBean = (PriceLineOnlyBean)sourceIter.next();
      newList.addPriceLineData(convertPriceLineOnlyBeanToPriceLineDataBean(resultBean));
    }

    return newList;
  }

}
