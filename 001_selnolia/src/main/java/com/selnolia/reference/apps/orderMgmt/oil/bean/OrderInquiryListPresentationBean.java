/*
 * Presents an order inquiry list to pages, mostly by delegating to the wrapped list held in ioil
 * and to object-manager helpers. Totals, tax, shipping, currency conversion, validation, header
 * and address lookups are forwarded to ioil, and the per-supplier order total is assembled here
 * from those parts. Some answers are cached in fields for the life of the bean: CV-number flags
 * per key, the partner helper for the last supplier, the currency symbol and the header check. The
 * payment-type, shipping-method and card-type lists always refresh partnerHelper through
 * getPartnerHelper before reading it. Errors and the valid flag are only stored here, and
 * validateAll passes this bean to the list.
 */
package com.selnolia.reference.apps.orderMgmt.oil.bean;

import com.selnolia.api.apps.appUtils.PunchInSession;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OILValidation;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPI;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.bean.simple.BillOrderAddressBean;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IDataOILPayment;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderAddress;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.LineItemAuxPriceBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.ShipOrderAddressBean;
import com.selnolia.bean.simple.SoldOrderAddressBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderInquiryListPresentationBean
    extends com.selnolia.reference.apps.commerce.bean.ShoppingCartPresentationBean
    implements com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListPresentation {

  private static final Logger log = LogManager.getLogger(OrderInquiryListPresentationBean.class);

  /**
   * Maps an error code to its description. addError(code) stores a null description, so hasError
   * reports the code even though getError returns null for it.
   */
  protected HashMap errors = new HashMap();
  protected boolean isValid = true;
  /**
   * Null means the header check has not run yet; after the first ensureAllLinesBelongToAHeader
   * call it holds that result and is never cleared here.
   */
  protected Boolean allLinesBelongToHeader = null;

  /**
   * Holds the same list given to the superclass, typed as an order inquiry list. It is assigned
   * only after the superclass constructor returns, so it is still null while that constructor
   * runs.
   */
  protected com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList ioil = null;

  protected IRdPartnerHelper partnerHelper = null;

  /**
   * Supplier key that partnerHelper was built for, compared in getPartnerHelper to decide whether
   * the helper can be reused.
   */
  private Long partnerHelperSupplierKey = null;

  protected HashMap supplierXHeaderMap = null;

  /**
   * Filled on the first call to getCurrencySymbolForCart that finds a currency code, then returned
   * unchanged.
   */
  protected String currencySymbol = null;

  /**
   * These three flags are only stored and returned here; callers set them.
   */
  protected boolean isShipInfoOnly = false;
  protected boolean isBillInfoOnly = false;
  protected boolean isSoldInfoOnly = false;

  /**
   * Both maps are created lazily and map a supplier or seller key to a cached Boolean answer.
   */
  protected HashMap isCVNumberRequiredForPartnerMap = null;
  protected HashMap isCVNumberRequiredForCurrentUserAndSupplierMap = null;

  public OrderInquiryListPresentationBean(IOrderInquiryList list)
      throws InquiryListAPIException {
    // Promotions are not filled when no flag is given.
    this(list, false);
  }

  public OrderInquiryListPresentationBean(IOrderInquiryList list, boolean bFillPromotions)
      throws InquiryListAPIException {
    this(list, new Boolean(bFillPromotions));
  }

  public OrderInquiryListPresentationBean(IOrderInquiryList list, Boolean bFillPromotions)
      throws InquiryListAPIException {
    super(list, bFillPromotions);
    ioil = list;
  }

  /**
   * Line items get order-specific presentation beans. The argument is cast to
   * IOrderInquiryListLineItem, and creation failures are printed and turned into null, so callers
   * must accept a null bean.
   */
  public com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {
    try {
      return (OrderInquiryListLineItemPresentationBean) OMWrapper.getObject(OrderInquiryListLineItemPresentationBean.class, this, (IOrderInquiryListLineItem) li);
    }
    catch (ICCException icce) {
      icce.printStackTrace();
      return null;
    }
  }

  public com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItemPresentation getOrderInquiryListLineItemPresentationBean(IOrderInquiryListLineItem oli)
      throws ICCException {
    // A null line item gives null, while an object-manager failure propagates as ICCException,
    // unlike the factory method above.
    if (oli == null) {
      return null;
    }
    return (OrderInquiryListLineItemPresentationBean) OMWrapper.getObject(OrderInquiryListLineItemPresentationBean.class, this, oli);
  }

  public IRdOrderInquiryList getRdOrderInquiryList() {
    // The superclass data bean is cast to the order inquiry list type.
    return (IRdOrderInquiryList) getDataBean();
  }

  public OILValidation validateAll()
      throws ICCException {
    // A plain validation is the non-change case.
    return validateAll(false);
  }

  public OILValidation validateAll(boolean isChange)
      throws ICCException {
    // The whole bean is handed to the list, so validation has access to the error map and valid
    // flag through this object.
    return ioil.validateAllEx(this, isChange);
  }

  /**
   * Determines on the validation page whether the CV number is required
   * for the current supplier.
   */
  public boolean isCVNumberRequiredForCurrentUserAndSupplier(Long supplierKey)
      throws ICCException {
    if (isCVNumberRequiredForCurrentUserAndSupplierMap == null) {
      isCVNumberRequiredForCurrentUserAndSupplierMap = new HashMap();
    }
    // A missing entry means this key has not been asked yet; a HashMap also accepts a null key, so
    // a null supplier is cached like any other.
    Boolean returnValue =
        (Boolean) isCVNumberRequiredForCurrentUserAndSupplierMap.get(supplierKey);
    if (returnValue == null) {
      // Only the first call for a key reaches ioil; later calls for the same key return the stored
      // Boolean.
      returnValue =
          new Boolean(ioil.isCVNumberRequiredForCurrentUserAndSupplier(supplierKey));
      isCVNumberRequiredForCurrentUserAndSupplierMap.put(supplierKey,
          returnValue);
    }
    return returnValue.booleanValue();
  }

  /**
   * Determines if the CV Number field should be displayed
   * on the card entry form for the specific merchant.
   * The answer is cached per merchant key.
   */
  public boolean displayCVNumberField(Long sellerKey)
      throws ICCException {

    if (isCVNumberRequiredForPartnerMap == null) {
      isCVNumberRequiredForPartnerMap = new HashMap();
    }
    Boolean returnValue =
        (Boolean) isCVNumberRequiredForPartnerMap.get(sellerKey);
    if (returnValue == null) {
      // The payment helper is fetched only on a cache miss, so repeated calls for one seller do
      // not touch the object manager again.
      IOrderPaymentHelper orderPaymentHelper =
          (IOrderPaymentHelper) OMWrapper.getObject(IOrderPaymentHelper.class);

      returnValue =
          new Boolean(orderPaymentHelper.isCVNumberRequiredForPartner(sellerKey));

      isCVNumberRequiredForPartnerMap.put(sellerKey, returnValue);
    }
    return returnValue.booleanValue();
  }

  public void setCVNumberInSession(IRdOILHeader header, Map map) {
    ioil.setCVNumberInSession(header, map);
  }

  public Map getCVNumberFromSession(IRdOILHeader header) {
    return ioil.getCVNumberFromSession(header);
  }

  public void setValid(boolean value) {
    this.isValid = value;
  }

  public boolean isValid() {
    return isValid;
  }

  /**
   * A second call with the same code replaces the earlier description.
   */
  public void addError(String code, String descr) {
    errors.put(code, descr);
  }

  public void addError(String code) {
    addError(code, null);
  }

  public String getError(String code) {
    return (String) errors.get(code);
  }

  public boolean hasError(String code) {
    return errors.containsKey(code);
  }

  public BigDecimal getOrderTotal()
      throws ICCException {
    // Sums list total, tax and shipping charge; for example a total of 100, tax 8 and shipping 5
    // give 113. Tax is computed from the same list total.
    BigDecimal subtotal = iList.getTotal();
    BigDecimal tax = getTotalTax();
    BigDecimal ship = getTotalShippingCharge();
    BigDecimal total_tax = subtotal.add(tax);
    BigDecimal total = total_tax.add(ship);
    return total;
  }

  public BigDecimal getOrderTotal(Long supKey)
      throws ICCException {
    BigDecimal subtotal = ioil.getTotal(supKey);
    BigDecimal tax = getTotalTax(supKey);
    // Only shipping is guarded against null, replaced by zero; a null subtotal or tax would fail
    // in add. The shipping query runs twice, once for the test and once for the value.
    BigDecimal ship =
        (getSupplierTotalShipping(supKey) == null) ? new BigDecimal(0) :
        getSupplierTotalShipping(supKey);
    BigDecimal total_tax = subtotal.add(tax);
    BigDecimal total = total_tax.add(ship);
    return total;
  }

  /**
   * Filters out aux prices that are not allowed to be displayed,
   * ordered by price type code.
   */
  public java.util.List getFilteredListOfLineItemAuxPriceUnitSubtotals(Long supKey) {
    // Keeps only price type codes from the allowed set that have a subtotal, and sorts them
    // ascending by insertion. For allowed codes met in order 5, 2, 7 the list grows [5], then [2,
    // 5], then [2, 5, 7]. Any exception is logged and null is returned instead of a list.
    try {

      Map subtotalMap = ioil.getUnitAuxPriceSubtotals(supKey);
      Set allowedPriceTypeCodes = getSetOfAllowedPriceTypeCodes();
      ArrayList returnList = new ArrayList();
      Iterator iter = allowedPriceTypeCodes.iterator();
      while (iter.hasNext()) {
        Long priceTypeCode = (Long) iter.next();
        BigDecimal price = (BigDecimal) subtotalMap.get(priceTypeCode);
        // Allowed codes with no subtotal for this supplier are skipped, so the list can be shorter
        // than the allowed set.
        if (price != null) {
          LineItemAuxPriceBean auxPrice =
              (LineItemAuxPriceBean) com.selnolia.api.objmgr.OMWrapper.
              getObject(LineItemAuxPriceBean.class);
          auxPrice.setPriceTypeCode(priceTypeCode);
          auxPrice.setPrice(price);
          if (returnList.isEmpty()) {
            returnList.add(auxPrice);
          }
          else {
            boolean priceInserted = false;
            for (int i = 0; i < returnList.size(); i++) {
              IDataLineItemAuxPrice currentPrice =
                  (IDataLineItemAuxPrice) returnList.get(i);
              // The first entry with a larger code marks the insertion point; the allowed codes
              // come from a set, so equal codes do not meet here.
              if (currentPrice.getPriceTypeCode() > auxPrice.getPriceTypeCode()) {
                returnList.add(i, auxPrice);
                priceInserted = true;
                break;
              }
            }
            // A code larger than every entry so far is appended at the end.
            if (!priceInserted) {
              returnList.add(auxPrice);
            }
          }
        }
      }

      return returnList;
    }
    catch (Exception e) {
      log.error(e);
    }
    return null;

  }

  public BigDecimal getTotal(Long supKey) {
    try {
      // A list failure is swallowed and reported as null, which getTotalTax(supKey) then passes on
      // to the tax calculation.
      return ioil.getTotal(supKey);
    }
    catch (InquiryListAPIException e) {
      return null;
    }
  }

  public String getFormattedSubtotal(Long supplierKey) {
    BigDecimal price = getSubtotal(supplierKey);

    // A missing subtotal yields null rather than a formatted zero.
    if (price != null) {
      return getPriceWithCurrency(price);
    }
    return null;
  }

  public BigDecimal getSubtotal(Long supKey) {
    try {
      return ioil.getSubtotal(supKey);
    }
    catch (InquiryListAPIException e) {
      return null;
    }
  }

  public BigDecimal getTotalTax()
      throws ICCException {
    // Tax is based on the whole list total, not per supplier.
    return ioil.calculateTax(iList.getTotal(), false);
  }

  public BigDecimal getTotalTax(Long supKey)
      throws ICCException {
    // The supplier total from getTotal(supKey) may be null when the list lookup failed.
    return ioil.calculateTax(getTotal(supKey), false, supKey);
  }

  public BigDecimal getTotalShipping()
      throws ICCException {
    // Uses calculateShipping on a total, whereas the order totals above use
    // calculateTotalShipping.
    return ioil.calculateShipping(iList.getTotal());
  }

  public BigDecimal getTotalShipping(Long supKey)
      throws ICCException {
    return ioil.calculateShipping(getTotal(supKey), supKey);
  }

  public BigDecimal getSupplierTotalBasicShipping(Long supKey)
      throws InquiryListAPIException {
    return ioil.calculateSupplierTotalBasicShipping(supKey);
  }

  public BigDecimal getTotalBasicShippingCharge()
      throws InquiryListAPIException {
    return ioil.calculateTotalBasicShipping();
  }

  public BigDecimal getSupplierTotalShipping(Long supKey)
      throws InquiryListAPIException {
    return ioil.calculateTotalShipping(supKey);
  }

  public BigDecimal getTotalShippingCharge()
      throws InquiryListAPIException {
    return ioil.calculateTotalShipping();
  }

  public boolean isEUCurrency(Long cKey)
      throws ICCException {
    return OILUtils.isEUCurrency(cKey);
  }

  public BigDecimal getTotalAmountInEuros(Long cKey)
      throws ICCException {
    return ioil.getTotalAmountInEuros(cKey);
  }

  public BigDecimal getTotalAmountInEuros(Long cKey, Long supplierKey)
      throws ICCException {
    return ioil.getTotalAmountInEuros(cKey, supplierKey);
  }

  public boolean isEuroCurrency(Long cKey)
      throws ICCException {
    return OILUtils.isEuroCurrency(cKey);
  }

  public boolean isEULocale()
      throws ICCException {
    return OILUtils.isEULocale();
  }

  public BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey)
      throws ICCException {
    return ioil.getTotalAmountInLocalEuropeanCurrency(cKey);
  }

  public BigDecimal getTotalAmountInLocalEuropeanCurrency(Long cKey,
      Long supplierKey)
      throws ICCException {
    return ioil.getTotalAmountInLocalEuropeanCurrency(cKey, supplierKey);
  }

  public String getLocalEuropeanCurrency()
      throws ICCException {
    return OILUtils.getLocalEuropeanCurrency();
  }

  public boolean validatePrices()
      throws ICCException {
    return ioil.validatePrices();
  }

  public boolean validateAllPrices()
      throws ICCException {
    return ioil.validatePrices();
  }

  public IAccOILHeader getFirstHeader() {
    return ioil.getFirstHeader();
  }

  public IAccOILHeader getFirstValidHeader()
      throws ICCException {
    return ioil.getFirstValidHeader();
  }

  public IAccOILHeader getHeaderForSupplier(int supplier) {
    return ioil.getHeaderForSupplier(supplier);
  }

  public Long getOrderOnBehalfOfPartnerKey() {
    return OrderInquiryListAPI.getOrderOnBehalfOfPartnerKey();
  }

  public boolean showThisSupplier(Long supplierKey)
      throws ICCException {
    // Orderable lines are collected only to be counted, so the answer is true when the supplier
    // has at least one orderable line.
    ArrayList orderableLines = new ArrayList();
    for (Iterator iter = ioil.getLineItems(supplierKey); iter.hasNext(); ) {
      IInquiryListLineItem line = (IInquiryListLineItem) iter.next();
      if (line.getIsOrderable()) {
        orderableLines.add(line);
      }
    }
    if (orderableLines.size() > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean notSplitAndAllEnterpriseProducts() {
    try {
      // A failure is logged at debug level and the method answers true.
      return ioil.notSplitAndAllEnterpriseProducts();
    }
    catch (ICCException e) {
      log.debug(e.toString());
    }
    return true;
  }

  public String[] getStringArrayOfShippingMethods(Long supplierKey)
      throws ICCException {
    ArrayList list = null;
    // Makes sure partnerHelper belongs to this supplier before it is read below.
    getPartnerHelper(supplierKey);
    try {
      list = (ArrayList) partnerHelper.getAvailableShippingMethods();
    }
    catch (ProfileMgrException e) {
      throw new ICCException(e);
    }

    int size = list.size();
    String[] listShippingMethods = new String[size];

    // Each lookup result becomes its string, keeping the helper's order.
    for (int i = 0; i < size; i++) {
      LookupResult temp = (LookupResult) list.get(i);
      listShippingMethods[i] = temp.getString();
    }

    return listShippingMethods;
  }

  public String[] getStringArrayOfPaymentTypes(Long supplierKey)
      throws ICCException {
    ArrayList list = null;
    // Refreshes the helper for this supplier before reading payment types.
    getPartnerHelper(supplierKey);
    try {
      list = (ArrayList) partnerHelper.getAvailablePaymentTypes();
    }
    catch (ProfileMgrException e) {
      throw new ICCException(e);
    }

    int size = list.size();
    String[] listPayments = new String[size];

    for (int i = 0; i < size; i++) {
      LookupResult temp = (LookupResult) list.get(i);
      listPayments[i] = temp.getString();
    }

    return listPayments;
  }

  public String[] getStringArrayOfCreditCardTypes(Long supplierKey)
      throws ICCException {
    ArrayList list = null;
    // Refreshes the helper for this supplier before reading card types.
    getPartnerHelper(supplierKey);
    try {
      list = (ArrayList) partnerHelper.getAvailableCreditCards();
    }
    catch (ProfileMgrException e) {
      throw new ICCException(e);
    }

    int size = list.size();
    String[] listCards = new String[size];

    for (int i = 0; i < size; i++) {
      LookupResult temp = (LookupResult) list.get(i);
      listCards[i] = temp.getString();
    }

    return listCards;
  }

  /**
   * The helper is created on the first call and again whenever a different supplier is requested;
   * calls for the same supplier keep the existing helper.
   */
  private void getPartnerHelper(Long supplierKey)
      throws ICCException {
    // Objects.equals also matches two null keys. Calls for supplier 7 then 7 reuse the helper; a
    // following call for 9 builds a new one and records 9.
    if (partnerHelper == null || !Objects.equals(partnerHelperSupplierKey, supplierKey)) {
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)
          com.selnolia.api.objmgr.OMWrapper.getObjectByName(
          "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
      partnerHelper = iPartnerMgrAPI.getPartnerHelper(supplierKey, false);
      partnerHelperSupplierKey = supplierKey;
    }
  }

  public IRdOrderAddress getBillOrderAddress(IAccOILHeader ohBean) {
    // The header's own address is preferred; otherwise a fresh bean comes from the object manager,
    // which is not attached to the header, and a creation failure gives null.
    BillOrderAddressBean oab = ohBean.getBillOrderAddressBean();
    if (oab == null) {
      try {
        oab = (BillOrderAddressBean)
            com.selnolia.api.objmgr.OMWrapper.getObjectByName(
            "com.selnolia.bean.simple.BillOrderAddressBean");
      }
      catch (ICCException e) {
        oab = null;
      }
    }
    return oab;
  }

  public IRdOrderAddress getShipOrderAddress(IAccOILHeader ohBean) {
    // Same fallback as the bill address: header bean first, then a new unattached bean, or null if
    // creation fails.
    ShipOrderAddressBean oab = ohBean.getShipOrderAddressBean();
    if (oab == null) {
      try {
        oab = (ShipOrderAddressBean)
            com.selnolia.api.objmgr.OMWrapper.getObjectByName(
            "com.selnolia.bean.simple.ShipOrderAddressBean");
      }
      catch (ICCException e) {
        oab = null;
      }
    }
    return oab;
  }

  public IRdOrderAddress getSoldOrderAddress(IAccOILHeader ohBean) {
    // Same fallback as the bill address, for the sold-to bean.
    SoldOrderAddressBean oab = ohBean.getSoldOrderAddressBean();
    if (oab == null) {
      try {
        oab = (SoldOrderAddressBean)
            com.selnolia.api.objmgr.OMWrapper.getObjectByName(
            "com.selnolia.bean.simple.SoldOrderAddressBean");
      }
      catch (ICCException e) {
        oab = null;
      }
    }
    return oab;
  }

  // address type 1: bill-to
  public IRdOrderAddress getRdBillOrderAddress_Supplier(int supKey) {
    // The int supplier selects the header, and the list resolves the address by type code.
    IAccOILHeader ohBean = getHeaderForSupplier(supKey);
    return ioil.getAddress(ohBean, new Long(1L));
  }

  // address type 3: sold-to
  public IRdOrderAddress getRdSoldOrderAddress_Supplier(int supKey) {
    IAccOILHeader ohBean = getHeaderForSupplier(supKey);
    return ioil.getAddress(ohBean, new Long(3L));
  }

  // address type 2: ship-to
  public IRdOrderAddress getRdShipOrderAddress_Supplier(int supKey) {
    IAccOILHeader ohBean = getHeaderForSupplier(supKey);
    return ioil.getAddress(ohBean, new Long(2L));
  }

  public boolean ensureAllLinesBelongToAHeader()
      throws ICCException {
    // The list is asked only once; later calls return the cached answer even if lines change.
    if (allLinesBelongToHeader == null) {
      allLinesBelongToHeader =
          new Boolean(ioil.ensureAllLinesBelongToAHeader());
    }
    return allLinesBelongToHeader.booleanValue();
  }

  public String getCurrencySymbolForCart()
      throws ICCException {
    Long currentCurrency = getDataBean().getCurrencyLookupCode();
    // Without a currency code an empty string is returned and nothing is cached, so a later call
    // can still fill the symbol.
    if (currentCurrency == null) {
      return "";
    }

    if (currencySymbol == null) {
      currencySymbol = AppsLookupHelper.getCurrencySymbol(currentCurrency.
          intValue());
    }

    return currencySymbol;
  }

  public boolean getIsValid() {
    return isValid();
  }

  public HashMap getErrors() {
    return errors;
  }

  public boolean getIsPunchInInspectMode() {

    // The punch-in state is read from the current session attribute named PunchInSession.
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    PunchInSession punchInSession = null;

    punchInSession = (PunchInSession) session.getAttribute("PunchInSession");

    boolean punchInInspectFlag = false;
    if (punchInSession != null) {
      // Only an inspect operation, compared ignoring case, gives true; no punch-in session gives
      // false.
      if ("inspect".equalsIgnoreCase(punchInSession.getOperation())) {
        return true;
      }
    }

    return false;
  }

  // masking payment number
  public Map getMaskedPaymentNumber(IRdOILHeader supplierHeader)
      throws ICCException {

    // Payment types 10 and 30 are the ones sent to the helper for masking.
    Long ccPaymentType = new Long(10);
    Long gcPaymentType = new Long(30);
    Map map = new HashMap();
    OILPaymentBean oilPaymentBean = null;

    // Builds a map from each payment number to the text to show, one entry per payment number.
    Iterator oilPaymentIter = supplierHeader.getOILPaymentIterator();

    while (oilPaymentIter.hasNext()) {
      String orderPaymentNumber = null;
      String maskedPaymentNumber = null;
      oilPaymentBean = (OILPaymentBean) oilPaymentIter.next();
      orderPaymentNumber = oilPaymentBean.getOrderPaymentNumber();
      // A null payment number skips masking and is stored as a null key mapped to null.
      if (orderPaymentNumber != null) {
        if (ccPaymentType.equals(oilPaymentBean.getPaymentType())
            || gcPaymentType.equals(oilPaymentBean.getPaymentType())) {
          // The helper is looked up for each payment that needs masking.
          IOrderPaymentHelper paymentHelper =
              (IOrderPaymentHelper) OMWrapper.getObjectByName(
              "com.selnolia.api.appservices.payment.IOrderPaymentHelper");
          maskedPaymentNumber =
              paymentHelper.getMaskedCreditCardNumber(orderPaymentNumber);
        }
      }
      // When no mask was produced, the number maps to itself; a repeated number overwrites its
      // earlier entry.
      if (maskedPaymentNumber != null) {
        map.put(orderPaymentNumber, maskedPaymentNumber);
      }
      else {
        map.put(orderPaymentNumber, orderPaymentNumber);
      }

    }

    return map;
  }

  public boolean isBillInfoOnly() {
    return isBillInfoOnly;
  }

  public void setBillInfoOnly(boolean isBillInfoOnly) {
    this.isBillInfoOnly = isBillInfoOnly;
  }

  public boolean isShipInfoOnly() {
    return isShipInfoOnly;
  }

  public void setShipInfoOnly(boolean isShipInfoOnly) {
    this.isShipInfoOnly = isShipInfoOnly;
  }

  public boolean isSoldInfoOnly() {
    return isSoldInfoOnly;
  }

  public void setSoldInfoOnly(boolean isSoldInfoOnly) {
    this.isSoldInfoOnly = isSoldInfoOnly;
  }

  public ArrayList getStringArrayOfPaymentTypeLookupCodes(Long supplierKey)
      throws ICCException {
    ArrayList list = null;
    // Refreshes the helper, then returns its payment-type list as is, without turning entries into
    // strings.
    getPartnerHelper(supplierKey);
    try {
      list = (ArrayList) partnerHelper.getAvailablePaymentTypes();
      return list;
    }
    catch (ProfileMgrException e) {
      throw new ICCException(e);
    }
  }

  /**
   * <p>
   * Returns whether the requested delivery date should be shown.
   * </p>
   * @return boolean
   */
  public boolean getShowDeliveryDate()
      throws InquiryListAPIException {
    return ioil.showDeliveryDate();
  }

  public ArrayList getListOfGiftCardPaymentPresentationBeansFromHeader(
      IRdOILHeader oilHeader) {
    ArrayList returnList = new ArrayList();
    // The index counts every payment, including those skipped, so each bean keeps its position in
    // the header's full payment list. For types 10, 30, null the gift card list holds one bean
    // with index 1.
    int index = 0;
    for (ListIterator iter = oilHeader.getOILPaymentIterator(); iter.hasNext(); ) {
      IDataOILPayment oilPayment = (IDataOILPayment) iter.next();
      // Only payment type 30 counts as a gift card here, the same code as gcPaymentType above.
      if (oilPayment.getPaymentType() != null &&
          oilPayment.getPaymentType().intValue() == 30) {
        returnList.add(new OILPaymentPresentationBean(oilPayment, index));
      }
      index++;
    }
    return returnList;
  }

  public ArrayList getListOfNonGiftCardPaymentPresentationBeansFromHeader(
      IRdOILHeader oilHeader) {
    ArrayList returnList = new ArrayList();
    // Indexes follow the full list as in the gift card method, so for types 10, 30, null this list
    // holds indexes 0 and 2.
    int index = 0;
    for (ListIterator iter = oilHeader.getOILPaymentIterator(); iter.hasNext(); ) {
      IDataOILPayment oilPayment = (IDataOILPayment) iter.next();
      // A null payment type is treated as non-gift, so this list and the gift card list together
      // cover every payment exactly once.
      if (oilPayment.getPaymentType() == null ||
          oilPayment.getPaymentType().intValue() != 30) {
        returnList.add(new OILPaymentPresentationBean(oilPayment, index));
      }
      index++;
    }
    return returnList;
  }
}
