/*
 * Builds the display data for an inquiry-list page and renders it with callJSP. execute first
 * sends anonymous direct sessions on most message types to a login-or-registration redirect.
 * Otherwise it applies pending changes through updateCart and wraps the list in a presentation
 * bean. It then adds availability, header, address-book, supplier, accessory and payment data as
 * request attributes, and for SelectSupplier it resolves partners for each supplier of one line.
 * Availability lookups split line parameters into dynamic and static batches for
 * AvailabilityAPI.find and merge the results into a map keyed by supplier. That map becomes an
 * OrderAvailabilityBean, which is cached in the session per cart key. The methods share the
 * inherited request, session, response, list, operation and update fields.
 */
package com.selnolia.reference.apps.orderMgmt.oil.controller;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommerceSupplierPrice;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.hosting.AvailabilityAPI;
import com.selnolia.api.apps.hosting.AvailabilityParam;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.IPaymentCalculation;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingAPIHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IPresProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.appservices.availability.AvailabilityConstants;
import com.selnolia.appservices.productService.BizProductBean;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.AvailabilityListBean;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IAccOrderInquiryList;
import com.selnolia.bean.simple.IAccUserContactAddress;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OrderAvailabilityBean;
import com.selnolia.bean.simple.OrderAvailabilityLineItemBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderLineAvailabilityBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.commerce.controller.CartUpdateController;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OILAvailabilityPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;
import com.selnolia.reference.apps.savedList.SavedListUtils;

import crysec.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends CartUpdateController and relies on its request, session, response, list, operation,
 * isUpdate, updateOperation and vBadSKUs fields, so it only works inside that controller's request
 * cycle.
 */
public class OrderInquiryListDisplayController extends CartUpdateController {
  private static final Logger log = LogManager.getLogger(OrderInquiryListDisplayController.class);

  /**
   * Prefix of the session key that caches availability; the shopping cart key is appended, so cart
   * 42 is cached under "SessionAvailabilityLookup42" and each cart keeps its own entry.
   */
  protected static final String SESSION_AVAILABILITY_LOOKUP = "SessionAvailabilityLookup";
  /**
   * Message-type names compared with request.getMessageType() in execute to pick which steps run.
   */
  protected static final String OIL_DATA_DISPLAY = "OILDataDisplay";
  protected static final String OIL_PREPARE_DATA = "OILPrepareData";
  protected static final String OIL_LINE_ADDR_CHANGE = "OILLineAddrChange";
  protected static final String OIL_LINE_ADDR_DETAIL = "OILLineAddrDetail";
  protected static final String OIL_ADDR_CHANGE = "OILAddrChange";
  protected static final String OIL_RECOVERY_OIL_DISPLAY = "OILRecoveryOILDisplay";
  protected static final String SELECT_SUPPLIER = "SelectSupplier";
  /**
   * Request parameter holding a line key as decimal text; callers parse it with new Long, so a
   * non-numeric value raises NumberFormatException unless caught.
   */
  protected static final String LINE_KEY = "LineKey";
  /**
   * Request attribute names under which the selected line's presentation bean and a supplier's
   * header are published for the JSP.
   */
  protected static final String LINE_PRESENTATION = "oilLinePBean";
  protected static final String SUPPLIER_HEADER = "oilh";
  protected static final String JSP_ATTRIBUTE_MESSAGE = "message";
  /**
   * Session flag that makes displayWaitSplashPage alternate between showing the wait page and
   * letting the caller continue.
   */
  protected static final String SESSION_ATTRIBUTE_WAIT = "waitPage";
  protected static final String CMGT_PA_WAIT_MESSAGE = "CMGT_PA_WAIT_MESSAGE";
  /**
   * Request attribute for the supplier map built in execute for SelectSupplier.
   */
  protected static final String SUPPLIER_MAP = "SupplierMap";
  /**
   * Bean-name prefixes used to build address parameter names such as "IRdShipOrderAddress$$City",
   * and to choose which address role flag addNewAddrToAddressBook sets.
   */
  protected static final String ADDR_SHIPORDER_BEANNAME = "IRdShipOrderAddress";
  protected static final String ADDR_BILLORDER_BEANNAME = "IRdBillOrderAddress";
  protected static final String ADDR_SOLDORDER_BEANNAME = "IRdSoldOrderAddress";
  protected static final String LINEADDR_SHIPORDER_BEANNAME = "OrderLineItemIRdShipOrderAddress";
  protected static final String CHANGE_QUANTITIES_CMD = "ChangeQuantities";
  /**
   * Value of the inherited operation field that allows lookups when the availability rule is "On
   * Demand Real-Time".
   */
  protected static final String ON_DEMAND_AVAILABILITY = "onDemandAvailability";

  /**
   * Extra message types for which setPaymentAmount runs payment processing, together with
   * OIL_PREPARE_DATA.
   */
  protected static final String ORDER_CHANGE_PREPARE = "OrderChangePrepare";
  protected static final String QUOTE_PREPARE_DATA = "QuoteOILPrepareData";

  /* Shows the wait page on the first call, returns false on the next one */
  protected boolean displayWaitSplashPage()
      throws ControllerException, IOException, ICCException {
    // Works as a toggle. The first call sets the flag, renders WaitDisplay and returns true so the
    // caller stops. The next call clears the flag and returns false so the caller proceeds. A
    // third call shows the wait page again.
    if (session.getAttribute(SESSION_ATTRIBUTE_WAIT) == null) {
      session.setAttribute(SESSION_ATTRIBUTE_WAIT, Boolean.TRUE);
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
      String message = rb.getString(CMGT_PA_WAIT_MESSAGE);
      request.setAttribute(JSP_ATTRIBUTE_MESSAGE, message);
      callJSP("WaitDisplay");
      return true;
    } else {
      session.removeAttribute(SESSION_ATTRIBUTE_WAIT);
      return false;
    }
  }

  /**
   * Supplies the factory for type code 100; getOILPresentationBean(Long, boolean) and createNewOIL
   * use it by default, so an override changes both.
   */
  protected IInquiryListFactory getListFactory() {
    // Cart factory
    return CommerceAPI.getFactory(100);
  }

  protected OrderInquiryListPresentationBean getOILPresentationBean(Long cartKey, boolean bFillPromos)
      throws InquiryListAPIException {
    IInquiryListFactory factory = getListFactory();
    // Loads the list by key and delegates to the overload that takes a list, so both overloads
    // build the bean the same way.
    IInquiryList list = factory.getInquiryList(cartKey, false);
    return getOILPresentationBean(list, bFillPromos);
  }

  protected OrderInquiryListPresentationBean getOILPresentationBean(
      IInquiryList list, boolean bFillPromos) throws InquiryListAPIException {
    try {
      // Builds the presentation bean through OMWrapper from the list cast to IOrderInquiryList and
      // the promotion flag, then runs verifyLineItems before handing it back. ICCException is
      // rewrapped so callers only handle InquiryListAPIException.
      OrderInquiryListPresentationBean presentationBean =
          (OrderInquiryListPresentationBean)
              OMWrapper.getObject(OrderInquiryListPresentationBean.class, (IOrderInquiryList)list, new Boolean(bFillPromos));
      presentationBean.verifyLineItems();
      return presentationBean;
    } catch (ICCException icce) {
      throw new InquiryListAPIException(icce);
    }
  }

  /**
   * Message name used as the redirect target for anonymous direct sessions in execute; overriding
   * it changes where those users are sent.
   */
  protected String getLoginOrRegistrationMessage() {
    return ("LoginOrRegisterDataDisplay");
  }

  // checks the configuration to see if estimated delivery dates are needed
  // if so, they are fetched
  protected void processEstimatedDeliveryDate(IOrderInquiryList iOrderInquiryList) throws ICCException {
    // if order check availability is not allowed, then return
    if (!LegacyPreferences.getBoolean("C3_Orders.checkAvailabilityAllowed", true))
      return;

    // Uses the same gate as processAvailability. The rule defaults to "Static", and under "On
    // Demand Real-Time" dates are fetched only when the operation is onDemandAvailability.
    String availabilityBusinessRule = LegacyPreferences.getString("C3_Commerce_Manager.General.Availability",
        "Static");

    if ("On Demand Real-Time".equals(availabilityBusinessRule) && !ON_DEMAND_AVAILABILITY.equals(operation))
      return;
    // Called only for its effect on the list; any return value is not used. execute calls this
    // only for OILPrepareData, after payment amounts are set.
    iOrderInquiryList.getEstimatedDeliveryDates();
  }

  /**
   * Computes availability for every major line and its minor lines, using only the supplier each
   * line has selected. The cached entry is removed first, so every early null return leaves no
   * stale availability in the session for this cart.
   */
  protected OILAvailabilityPresentationBean processAvailability(IOrderInquiryList iOrderInquiryList)
      throws ICCException {
    // Remove any prior availability data from the session.
    session.removeAttribute(SESSION_AVAILABILITY_LOOKUP + iOrderInquiryList.getDataBean().getShoppingCartKey());

    // if order check availability is not allowed, then return null
    if (!LegacyPreferences.getBoolean("C3_Orders.checkAvailabilityAllowed", true))
      return null;

    String availabilityBusinessRule = LegacyPreferences.getString("C3_Commerce_Manager.General.Availability",
        "Static");
    // With "On Demand Real-Time" the lookup happens only for the onDemandAvailability operation;
    // with the "Static" default it always proceeds.
    if ("On Demand Real-Time".equals(availabilityBusinessRule) && !ON_DEMAND_AVAILABILITY.equals(operation))
      return null;

    // Check if this is a recovery display
    if (OIL_RECOVERY_OIL_DISPLAY.equals(request.getMessageType()))
      return null;

    // Check User Preference to not display availability on this page
    User ownerUser = getOwnerUserOptimized(iOrderInquiryList);
    // Availability is skipped when the list owner's "availabilityTextsToDisplay" preference is
    // "LeadTime_Only"; the owner, not the viewer, decides.
    String availabilityUserPreference = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(ownerUser, "availabilityTextsToDisplay");
    if ("LeadTime_Only".equals(availabilityUserPreference))
      return null;

    // In "Static" mode even the current storefront's own lines go to the static batch, so no
    // dynamic lookup is made.
    boolean staticOnly = "Static".equals(availabilityBusinessRule);
    
    
    ArrayList staticAvailabilityItemList = new ArrayList();
    ArrayList dynamicAvailabilityItemList = new ArrayList();

    // A line is a dynamic candidate only when its selected supplier is the current storefront.
    Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();

    Iterator iter = iOrderInquiryList.getMajorProductLineItems();
    // Lines with no selected supplier add no parameters; addAvailabilityParamsForLineItem adds one
    // parameter for the major line and one per minor line.
    while (iter.hasNext()) {
      IInquiryListLineItem line = (IInquiryListLineItem) iter.next();
      Long selectedSupplier = line.getSelectedSupplier();

      if (selectedSupplier != null) {
        if ((currentStorefrontKey.equals(selectedSupplier)) && !staticOnly) {
          addAvailabilityParamsForLineItem(line, dynamicAvailabilityItemList, null);
        } else {
          addAvailabilityParamsForLineItem(line, staticAvailabilityItemList, null);
        }
      }
    }

    // Merged result: supplier key mapped to a map of SKU to AvailabilityListBean.
    HashMap availabilityMap = new HashMap();

    // Dynamic lookups are skipped for any message type containing "Prepare", so such pages get
    // only static data for storefront lines.
    if ((dynamicAvailabilityItemList.size() > 0) && !isPrepareMessageType()) {
      HashMap dynamicAvailabilityMap = AvailabilityAPI.find((AvailabilityParam[])dynamicAvailabilityItemList.toArray(new AvailabilityParam[dynamicAvailabilityItemList.size()]), true);
      if (dynamicAvailabilityMap != null)
        availabilityMap.putAll(dynamicAvailabilityMap);
    }

    // Static results are merged after dynamic ones, so if both maps held the same supplier key the
    // static entry would replace the dynamic one.
    if (staticAvailabilityItemList.size() > 0) {
      HashMap staticAvailabilityMap = AvailabilityAPI.find((AvailabilityParam[])staticAvailabilityItemList.toArray(new AvailabilityParam[staticAvailabilityItemList.size()]), false);
      if (staticAvailabilityMap != null)
        availabilityMap.putAll(staticAvailabilityMap);
    }

    // availabilityMap is keyed by supplier; only the selected supplier of each line is picked up

    OrderAvailabilityBean orderAvailabilityBean = (OrderAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityBean");

    // Second pass over the same lines builds the output beans, so the order of the beans follows
    // the order of the lines.
    iter = iOrderInquiryList.getMajorProductLineItems();
    while (iter.hasNext()) {
      IInquiryListLineItem line = (IInquiryListLineItem) iter.next();
      Long supplierKey = line.getSelectedSupplier();

      // No supplier is selected.
      if (supplierKey == null)
        continue;

      // A missing supplier entry or SKU entry still yields a line bean with supplier, line key,
      // SKU and requested quantity, but with no availability rows.
      HashMap skuMap = (HashMap) availabilityMap.get(supplierKey);
      OrderAvailabilityLineItemBean orderAvailabilityLineItemBean = (OrderAvailabilityLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityLineItemBean");
      orderAvailabilityLineItemBean.setSupplierKey(supplierKey);
      orderAvailabilityLineItemBean.setLineKey(line.getDataBean().getLineKey());
      orderAvailabilityLineItemBean.setRequestSKU(line.getDataBean().getSKU());
      orderAvailabilityLineItemBean.setRequestedQuantity(line.getDataBean().getQuantity());

      if (skuMap != null) {
        AvailabilityListBean availabilityListBean = (AvailabilityListBean) skuMap.get(line.getDataBean().getSKU());

        if (availabilityListBean != null) {
          Iterator avblIter = availabilityListBean.getIterator();
          // Each AvailabilityBean for the SKU becomes one OrderLineAvailabilityBean; a SKU with
          // two warehouse rows gives two rows on the line bean.
          while (avblIter.hasNext()) {
            AvailabilityBean availBean = (AvailabilityBean) avblIter.next();
            OrderLineAvailabilityBean orderLineAvailability = (OrderLineAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderLineAvailabilityBean");
            orderLineAvailability.setSKU(availBean.getSKU());
            orderLineAvailability.setETA(availBean.getETA());
            orderLineAvailability.setRestockDate(availBean.getRestockDate());
            orderLineAvailability.setRestockQuantity(availBean.getRestockQuantity());
            orderLineAvailability.setWarehouseLocation(availBean.getWarehouseLocation());
            orderLineAvailability.setWarehouseQuantity(availBean.getWarehouseQuantity());
            orderAvailabilityLineItemBean.add(orderLineAvailability);
          }
        }
      }

      orderAvailabilityBean.addOrderAvailabilityLineItem(orderAvailabilityLineItemBean);

      // Process all the minor lines
      Vector v = line.getMinorLines();
      // Minor lines reuse the major line's supplier key and SKU map, because their parameters were
      // sent with that same supplier.
      int numMinorLines = v.size();

      for (int i = 0; i < numMinorLines; i++) {
        IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(i);

        orderAvailabilityLineItemBean = (OrderAvailabilityLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityLineItemBean");
        orderAvailabilityLineItemBean.setSupplierKey(supplierKey);
        orderAvailabilityLineItemBean.setLineKey(minorLine.getDataBean().getLineKey());
        orderAvailabilityLineItemBean.setRequestSKU(minorLine.getDataBean().getSKU());
        orderAvailabilityLineItemBean.setRequestedQuantity(minorLine.getDataBean().getQuantity());

        if (skuMap != null) {
          AvailabilityListBean availabilityListBean = (AvailabilityListBean) skuMap.get(minorLine.getDataBean().getSKU());

          if (availabilityListBean != null) {
            Iterator avblIter = availabilityListBean.getIterator();
            while (avblIter.hasNext()) {
              AvailabilityBean availBean = (AvailabilityBean) avblIter.next();
              OrderLineAvailabilityBean orderLineAvailability = (OrderLineAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderLineAvailabilityBean");
              orderLineAvailability.setSKU(availBean.getSKU());
              orderLineAvailability.setETA(availBean.getETA());
              orderLineAvailability.setRestockDate(availBean.getRestockDate());
              orderLineAvailability.setRestockQuantity(availBean.getRestockQuantity());
              orderLineAvailability.setWarehouseLocation(availBean.getWarehouseLocation());
              orderLineAvailability.setWarehouseQuantity(availBean.getWarehouseQuantity());
              orderAvailabilityLineItemBean.add(orderLineAvailability);
            }
          }
        }

        orderAvailabilityBean.addOrderAvailabilityLineItem(orderAvailabilityLineItemBean);
      }
    }

    // Converts the assembled bean into a presentation bean and caches it under the per-cart
    // session key.
    OILAvailabilityPresentationBean availabilityPresentation = (OILAvailabilityPresentationBean) OMWrapper.getObject(OILAvailabilityPresentationBean.class, orderAvailabilityBean);

    // Store the availability data in the session for retrieval at a later date
    session.setAttribute(SESSION_AVAILABILITY_LOOKUP + iOrderInquiryList.getDataBean().getShoppingCartKey(), availabilityPresentation);

    return availabilityPresentation;
  }

  /**
   * Appends one AvailabilityParam for the line and one for each minor line, all with the same
   * supplier key. When supplierKey is null the line's selected supplier is used; if none is
   * selected, an error is logged and nothing is added.
   */
  protected void addAvailabilityParamsForLineItem(IInquiryListLineItem lineItem, ArrayList paramList, Long supplierKey) throws InquiryListAPIException {
    try {
      // Set the supplier key.  If none was passed in, then get the supplier
      // key that is currently assigned to this line item.
      if (supplierKey == null) {
        supplierKey = lineItem.getSelectedSupplier();

        if (supplierKey == null) {
          log.error("OrderInquirysListDisplayController.addAvailabilityParamsForLineItem called with line item that does not yet have supplier selected.");
          return;
        }
      }

      Long productComponentType = lineItem.getDataBean().getComponentType();
      // Maps the product component type to an availability type: aggregated and assembly map
      // directly, and configurable becomes PCP when the config flag is "P" and non-PCP otherwise.
      // Any other type, including null, stays normal.
      Long availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_NORMAL;
      if (IPresProduct.AGGREGATED.equals(productComponentType)) {
        availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_AGGREGATED;
      } else if (IPresProduct.ASSEMBLY.equals(productComponentType)) {
        availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_ASSEMBLY;
      } else if (IPresProduct.CONFIGURABLE.equals(productComponentType)) {
        if ("P".equals(lineItem.getDataBean().getConfigFlag())) {
          availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION;
        } else {
          availabilityComponentType = AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION;
        }
      }

      AvailabilityParam param = (AvailabilityParam) OMWrapper.getObject(AvailabilityParam.class,
          lineItem.getDataBean().getSKU(),
          lineItem.getDataBean().getUnitOfMeasureCode(),
          supplierKey,
          availabilityComponentType,
          lineItem.getDataBean().getLineKey(),
          lineItem.getDataBean().getParentLineKey());
      paramList.add(param);

      // Process all the minor lines
      Vector v = lineItem.getMinorLines();
      int numMinorLines = v.size();

      for (int i = 0; i < numMinorLines; i++) {
        IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(i);

        // Minor-line parameters carry the minor line's own component type as stored, without the
        // mapping applied to the major line.
        param = (AvailabilityParam) OMWrapper.getObject(AvailabilityParam.class,
            minorLine.getDataBean().getSKU(),
            minorLine.getDataBean().getUnitOfMeasureCode(),
            supplierKey,
            minorLine.getDataBean().getComponentType(),
            minorLine.getDataBean().getLineKey(),
            minorLine.getDataBean().getParentLineKey());
        paramList.add(param);
      }
    } catch (InquiryListAPIException e) {
      // InquiryListAPIException is rethrown unchanged; any other ICCException is wrapped into
      // InquiryListAPIException.
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  // Process availability for just a single line item (as for
  // the select another supplier action).
  protected OILAvailabilityPresentationBean processAvailability(IOrderInquiryList iOrderInquiryList, Long lineKey) throws ICCException {
    // Single-line variant: it looks up availability from every supplier that has a price for the
    // line, not only the selected one. It returns null when the line key is not found. Unlike the
    // whole-list version it neither checks the preferences nor removes the cached entry first.
    IInquiryListLineItem line = iOrderInquiryList.getLineItem(lineKey);
    String availabilityBusinessRule = LegacyPreferences.getString("C3_Commerce_Manager.General.Availability", "Static");
    boolean isStatic = "Static".equals(availabilityBusinessRule);

    if (line != null) {
      ArrayList supplierPrices = line.getSupplierPrices();
      ArrayList staticAvailabilityItemList = new ArrayList();
      ArrayList dynamicAvailabilityItemList = new ArrayList();
      
      Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();

      // Create two lists of the params -- one static one dynamic
      int numSuppliers = supplierPrices.size();
      // Each supplier price adds the line and its minor lines to the dynamic batch when the
      // supplier is the current storefront and the rule is not "Static", and to the static batch
      // otherwise.
      for (int i = 0; i < numSuppliers; i++) {
        ICommerceSupplierPrice supplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
        Long supplierKey = supplierPrice.getSupplierKey();

        AvailabilityParam param = (AvailabilityParam) OMWrapper.getObject(AvailabilityParam.class,
            line.getDataBean().getSKU(),
            line.getDataBean().getUnitOfMeasureCode(),
            supplierKey,
            line.getDataBean().getComponentType(),
            line.getDataBean().getLineKey(),
            line.getDataBean().getParentLineKey());

        if ((currentStorefrontKey.equals(supplierKey)) && !isStatic) {
          addAvailabilityParamsForLineItem(line, dynamicAvailabilityItemList, supplierKey);
        } else {
          addAvailabilityParamsForLineItem(line, staticAvailabilityItemList, supplierKey);
        }
      }

      // Make the calls to the availability API
      HashMap availabilityMap = new HashMap();

      // ETA lookups
      if (dynamicAvailabilityItemList.size() > 0) {
        // Here dynamic lookups run regardless of message type, unlike the whole-list version's
        // Prepare check.
        HashMap dynamicAvailabilityMap = AvailabilityAPI.find((AvailabilityParam[])dynamicAvailabilityItemList.toArray(new AvailabilityParam[dynamicAvailabilityItemList.size()]), true);
        if (dynamicAvailabilityMap != null)
          availabilityMap.putAll(dynamicAvailabilityMap);
      }

      // Static lookups
      if (staticAvailabilityItemList.size() > 0) {
        HashMap staticAvailabilityMap = AvailabilityAPI.find((AvailabilityParam[])staticAvailabilityItemList.toArray(new AvailabilityParam[staticAvailabilityItemList.size()]), false);
        if (staticAvailabilityMap != null)
          availabilityMap.putAll(staticAvailabilityMap);
      }

      // availabilityMap now contains the availability of the item from all vendors.
      // Construct the OrderAvailability API

      OrderAvailabilityBean orderAvailabilityBean = (OrderAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityBean");
      // Builds one bean for the major line and one per minor line for each supplier; 3 suppliers
      // and 2 minor lines give 3 × (1 + 2) = 9 line beans.
      for (int i = 0; i < numSuppliers; i++) {
        ICommerceSupplierPrice supplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
        Long supplierKey = supplierPrice.getSupplierKey();
        HashMap skuMap = (HashMap) availabilityMap.get(supplierKey);

        OrderAvailabilityLineItemBean orderAvailabilityLineItemBean = (OrderAvailabilityLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityLineItemBean");
        orderAvailabilityLineItemBean.setSupplierKey(supplierKey);
        orderAvailabilityLineItemBean.setLineKey(line.getDataBean().getLineKey());
        orderAvailabilityLineItemBean.setRequestSKU(line.getDataBean().getSKU());
        orderAvailabilityLineItemBean.setRequestedQuantity(line.getDataBean().getQuantity());

        if (skuMap != null) {
          AvailabilityListBean availabilityListBean = (AvailabilityListBean) skuMap.get(line.getDataBean().getSKU());

          if (availabilityListBean != null) {
            Iterator iter = availabilityListBean.getIterator();
            while (iter.hasNext()) {
              AvailabilityBean availBean = (AvailabilityBean) iter.next();

              OrderLineAvailabilityBean orderLineAvailability = (OrderLineAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderLineAvailabilityBean");
              orderLineAvailability.setSKU(availBean.getSKU());
              orderLineAvailability.setETA(availBean.getETA());
              orderLineAvailability.setRestockDate(availBean.getRestockDate());
              orderLineAvailability.setRestockQuantity(availBean.getRestockQuantity());
              orderLineAvailability.setWarehouseLocation(availBean.getWarehouseLocation());
              orderLineAvailability.setWarehouseQuantity(availBean.getWarehouseQuantity());

              orderAvailabilityLineItemBean.add(orderLineAvailability);
            }
          }
        }

        orderAvailabilityBean.addOrderAvailabilityLineItem(orderAvailabilityLineItemBean);

        // Add minor lines as well
        Vector v = line.getMinorLines();
        int numMinorLines = v.size();

        for (int j = 0; j < numMinorLines; j++) {
          IInquiryListLineItem minorLine = (IInquiryListLineItem) v.get(j);

          orderAvailabilityLineItemBean = (OrderAvailabilityLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderAvailabilityLineItemBean");
          orderAvailabilityLineItemBean.setSupplierKey(supplierKey);
          orderAvailabilityLineItemBean.setLineKey(minorLine.getDataBean().getLineKey());
          orderAvailabilityLineItemBean.setRequestSKU(minorLine.getDataBean().getSKU());
          orderAvailabilityLineItemBean.setRequestedQuantity(minorLine.getDataBean().getQuantity());

          if (skuMap != null) {
            AvailabilityListBean availabilityListBean = (AvailabilityListBean) skuMap.get(minorLine.getDataBean().getSKU());

            if (availabilityListBean != null) {
              Iterator avblIter = availabilityListBean.getIterator();
              while (avblIter.hasNext()) {
                AvailabilityBean availBean = (AvailabilityBean) avblIter.next();
                OrderLineAvailabilityBean orderLineAvailability = (OrderLineAvailabilityBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.OrderLineAvailabilityBean");
                orderLineAvailability.setSKU(availBean.getSKU());
                orderLineAvailability.setETA(availBean.getETA());
                orderLineAvailability.setRestockDate(availBean.getRestockDate());
                orderLineAvailability.setRestockQuantity(availBean.getRestockQuantity());
                orderLineAvailability.setWarehouseLocation(availBean.getWarehouseLocation());
                orderLineAvailability.setWarehouseQuantity(availBean.getWarehouseQuantity());
                orderAvailabilityLineItemBean.add(orderLineAvailability);
              }
            }
          }

          orderAvailabilityBean.addOrderAvailabilityLineItem(orderAvailabilityLineItemBean);
        }

      }

      // Convert the OrderAvailabilityBean into a presentation-ready one
      OILAvailabilityPresentationBean availabilityPresentation = (OILAvailabilityPresentationBean) OMWrapper.getObject(OILAvailabilityPresentationBean.class, orderAvailabilityBean);

      // Store the availability data in the session for retrieval at a later date
      session.setAttribute(SESSION_AVAILABILITY_LOOKUP + iOrderInquiryList.getDataBean().getShoppingCartKey(), availabilityPresentation);

      return availabilityPresentation;
    }

    return null;
  }

  /**
   * Resolves the line named by the LineKey parameter and publishes its presentation bean for the
   * address JSPs. It returns null when the parameter is missing or not numeric; the parse failure
   * is only logged at debug level.
   */
  protected OrderInquiryListLineItemPresentationBean processLineDetail(OrderInquiryListPresentationBean cartPresentationBean) {
    String lineKeyParam = request.getParameter(LINE_KEY);
    if (lineKeyParam != null) {
      try {
        Long lineKey = new Long(lineKeyParam);
        OrderInquiryListLineItemPresentationBean linePresentation =
            (OrderInquiryListLineItemPresentationBean) cartPresentationBean.getPresentationLineItemBean(lineKey);
        request.setAttribute(LINE_PRESENTATION, linePresentation);
        return linePresentation;
      } catch (NumberFormatException e) {
        log.debug(e.getMessage());
      }
    }
    return null;
  }

  protected IAccOILHeader processHeader(IOrderInquiryList list) throws ICCException {
    // A missing or non-numeric SupplierKey, or a supplier without a header, ends up as an
    // ICCException because the catch wraps every exception.
    String supplierKeyParam = request.getParameter("SupplierKey");

    try {
      Long supplierKey = new Long(supplierKeyParam);

      // The supplier key is passed as an int through intValue.
      IAccOILHeader header = list.getHeaderForSupplier(supplierKey.intValue());

      if (header == null)
        throw new InquiryListAPIException("Order Header missing for Supplier - " + supplierKey);

      request.setAttribute(SUPPLIER_HEADER, header);

      return header;
    } catch (Exception e) {
      throw new ICCException(e);
    }
  }

  /**
   * Message types whose display loads promotions; subclasses can override to return a larger set.
   */
  protected Set getMTToRetrievePromosFor() {
    HashSet set = new HashSet();
    set.add(OIL_DATA_DISPLAY);
    return set;
  }

  /**
   * Returns false unless the current message type is in the set, and only then asks the
   * superclass. Any exception is logged and treated as false so display continues.
   */
  public boolean getShowPromotions() {
    try {
      Set set = getMTToRetrievePromosFor();
      String messageType = request.getMessageType();
      //just decide if you need to retrieve promos or not. Don't put a InquiryChange * message here

      if (!set.contains(messageType))
        return false;

      return super.getShowPromotions();
    } catch (Exception e) {
      log.error("Error in OrderInquiryListDisplayController::getShowPromotions" + e.getMessage());
      return false;
    }
  }

  public void execute() throws ControllerException, ICCException, IOException {

    // Published so the JSP can tell which message type produced the page.
    String messageType = request.getMessageType();
    request.setAttribute("CurrMessageType", messageType);
    String OP = request.getParameter("OP");
    request.getParameter("ownedBy");


    // OP=add adds products through CatalogUtils before the cart is updated or displayed.
    if (OP != null) {
      if (OP.equals("add")) {
        handleAddProductToCart();
      }
    }

    if (messageType.equals(SELECT_SUPPLIER)) {
    }

    // Anonymous direct sessions are redirected for every message type except the cart display,
    // supplier selection, wishlist and registry displays. Cart key, header check, supplier,
    // checkout flag, Option parameters and other inputs are carried along so the flow can resume
    // after login or registration.
    if (messageType != null &&
        !messageType.equals(OIL_DATA_DISPLAY) &&
        !messageType.equals(SELECT_SUPPLIER) &&
        !messageType.equals("WishlistListDataDisplay") &&
        !messageType.equals("RegistryDataDisplay") &&
        session.isDirect() && session.isAnonymous()) {
      session.setAttribute("anonymousflow", request.getParameter("anonymousflow"));
      Boolean allLinesBelongToHeader = new Boolean(false);
      // The header check is passed on as the text "true" or "false".
      IOrderInquiryList list = (IOrderInquiryList) getInquiryList(getCartKey(), false);
      if (list.ensureAllLinesBelongToAHeader()) {
        allLinesBelongToHeader = new Boolean(true);
      }

      Hashtable ht = new Hashtable(1);
      ht.put("ShoppingCartKey", request.getParameter("ShoppingCartKey"));

      //due to the return from LoginOrRegisterDataDisplay we have to return here
      //all the important settings

      ht.put("allLinesBelongToHeader", allLinesBelongToHeader.toString());
      String supplierKey = request.getParameter("SupplierKey");
      String fromCheckout = request.getParameter("fromCheckout");

      // Hashtable rejects null values, so optional parameters are added only when present.
      if (supplierKey != null) {
        ht.put("SupplierKey", supplierKey);
      }
      if (fromCheckout != null) {
        ht.put("fromCheckout", fromCheckout);
      }

      String hasPickupOption = "false";
      Enumeration names = request.getParameterNames();
      // Every parameter whose name starts with "Option" is copied; hasPickupOption becomes "true"
      // if any of their values equals the pickup option code as text.
      while (names.hasMoreElements()) {
        String name = (String) names.nextElement();
        if (name.startsWith("Option")) {
          String value = request.getParameter(name);
          ht.put(name, value);
          if (value != null && value.equals(OrderInquiryListLineItemPresentationBean.PICKUP_OPTION.toString())) {
            hasPickupOption = "true";
          }
        }
      }
      ht.put("hasPickupOption", hasPickupOption);

      String anonymousflow = request.getParameter("anonymousflow");
      if (anonymousflow != null) {
        ht.put("anonymousflow", anonymousflow);
      }
      String zipcode = request.getParameter("zipcode");
      if (zipcode != null) {
        ht.put("zipcode", zipcode);
      }
      String orderTotal = request.getParameter("orderTotal");
      if (orderTotal != null) {
        ht.put("orderTotal", orderTotal);
      }
      String brokeredFlag = request.getParameter("brokeredFlag");
      if (brokeredFlag != null) {
        ht.put("brokeredFlag", brokeredFlag);
      }

      // Returns right after the redirect, so no update, availability or JSP step runs for these
      // sessions.
      response.localRedirect(request, getLoginOrRegistrationMessage(), ht);
      return;
    }
    /* Apply the pending cart updates, including quantities changed if the operation was update.*/
    Long cartKey = getCartKey();
    // Applies pending updates, including supplier selection and list operations, before any
    // display data is built.
    IOrderInquiryList updatedCart = (IOrderInquiryList) updateCart(cartKey);
    Hashtable supersededSKUsFromAdd = getSupersededSKUs();
    OrderInquiryListPresentationBean opb = null;
    boolean bShowPromos = getShowPromotions();
    // In update mode the presentation bean is rebuilt from the cart key; otherwise it wraps the
    // list returned by updateCart.
    if (isUpdate) {
      opb = getOILPresentationBean(cartKey, bShowPromos);
    } else {
      opb = getOILPresentationBean((IInquiryList) updatedCart, bShowPromos);
    }

    if ((messageType != null) && (messageType.equals(OIL_PREPARE_DATA))) {
      // For OILPrepareData, addresses are restored on the list unless the cart status is ORDERED.
      if (!ICartStatusConstants.ORDERED.equals(opb.getRdOrderInquiryList().getCartStatusCode()))
        ((IOrderInquiryList) opb.getInquiryList()).restoreAllAddresses();
    }

    boolean isCartType;
    int currentCartType = 100;

    // isCartType is true when no list type is stored in the session, or when the stored type
    // equals 100.
    if (session.getAttribute("CommerceCurrentListType") == null) {
      isCartType = true;
    } else {
      isCartType = (currentCartType == (((Integer)
          session.getAttribute("CommerceCurrentListType")).intValue()));
    }

    // only look up availability if order check availability is allowed
    if (LegacyPreferences.getBoolean("C3_Orders.checkAvailabilityAllowed", true)) {
      // The returned bean is not kept here; the JSP reaches availability through the per-cart
      // session entry.
      processAvailability((IOrderInquiryList) opb.getInquiryList());
    }

    /*retrieve the details of the current address back*/
    if (messageType.equals(OIL_LINE_ADDR_CHANGE) || messageType.equals(OIL_LINE_ADDR_DETAIL)) {
      // Line address pages need the selected line's presentation bean; order and line address
      // changes also need the supplier header.
      processLineDetail(opb);
    }

    if (messageType.equals(OIL_ADDR_CHANGE) || messageType.equals(OIL_LINE_ADDR_CHANGE)) {
      processHeader((IOrderInquiryList) opb.getInquiryList());
    }

    if (messageType.equals(OIL_LINE_ADDR_CHANGE)) {
      // A line address change triggers a local redirect to the address book, after which this
      // method still goes on to set attributes and render.
      setAddressBookForOrder(opb, "ShipToAddresses", LINEADDR_SHIPORDER_BEANNAME);
    }
    // Prices are filled for the whole cart before the SelectSupplier branch adds remote prices for
    // one line.
    opb.getInquiryList().fillCartWithPrices();
    /* For the Select Another Supplier UI: look up availability and prices of all suppliers
        * for the selected line and map each supplier key to its partner.
        */
    if (messageType.equals(SELECT_SUPPLIER)) {
      // SelectSupplier requires a numeric LineKey parameter; a missing or invalid value throws
      // NumberFormatException.
      Long lineKey = new Long(request.getParameter(LINE_KEY));
      processAvailability((IOrderInquiryList) opb.getInquiryList(), lineKey);
      opb.getInquiryList().fillWithRemotePrices(lineKey);

      LineItemPresentationBean li =
          (LineItemPresentationBean) opb.getPresentationLineItemBean(new Long(request.getParameter(LINE_KEY)));

      // The map first holds each supplier key mapped to itself, which removes duplicates. Keys
      // matched by a partner query are then remapped to their IAccLightWeightPartner. For example,
      // suppliers 5 and 7 with only 5 found give {5: partner, 7: 7}.
      HashMap supplierKeyMap = new HashMap();
      ArrayList supplierPrices = li.getInquiryListLineItem().getSupplierPrices();

      int numSuppliers = supplierPrices.size();
      for (int i = 0; i < numSuppliers; i++) {
        ICommerceSupplierPrice iCommerceSupplierPrice = (ICommerceSupplierPrice) supplierPrices.get(i);
        Long supplierKey = iCommerceSupplierPrice.getSupplierKey();
        supplierKeyMap.put(supplierKey, supplierKey);
      }

      ArrayList supplierKeyList = new ArrayList();

      Set keySet = supplierKeyMap.keySet();
      if (keySet != null) {
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
          supplierKeyList.add(iterator.next());
        }
      }

      DataContext dataContext;
      IDsQuery query;
      IPartnerMgrAPI iPartnerMgrAPI;
      IAccLightWeightPartnerList iAccLightWeightPartnerList;
      // One query with all supplier keys fetches the partners, with access checks turned off on
      // the data context.
      if (supplierKeyList.size() > 0) {
        dataContext = new DataContext();
        dataContext.disableAccessCheck();
        query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, supplierKeyList);

        iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
        iAccLightWeightPartnerList = iPartnerMgrAPI.getLightWeightPartnerList(dataContext, query);

        Iterator iterator = iAccLightWeightPartnerList.getIterator();
        while (iterator.hasNext()) {
          IAccLightWeightPartner iAccLightWeightPartner = (IAccLightWeightPartner) iterator.next();
          supplierKeyMap.put(iAccLightWeightPartner.getPartnerKey(), iAccLightWeightPartner);
        }
      }

      request.setAttribute(SUPPLIER_MAP, supplierKeyMap);
    }

    // Copies the update state, operation, bad SKUs and superseded SKUs from the update step onto
    // the bean the JSP reads.
    opb.setUpdate(isUpdate);
    opb.setOperation(updateOperation);
    opb.setAddSKUErrors(vBadSKUs);
    opb.setSupersededSKUs(supersededSKUsFromAdd);

    request.setAttribute("oilPBean", opb);
    // Accessories are looked up only after the bean is published, and they go to separate request
    // and session attributes.
    processAccessories(opb);

    extractAndSaveAckUrl();

    if (messageType.equals(OIL_DATA_DISPLAY)) {
      // Only the cart display page gets the owner's view, cart-mode, checkout and availability
      // preference attributes.
      User user = getOwnerUserOptimized(opb.getInquiryList());

      setAdditionalPresentationAttributes(opb, user);
    }

    // Payment amounts are computed after all other presentation data, then the subclass hook runs.
    setPaymentAmount(opb);

    postExecuteProcessing();

    // Estimated delivery dates are fetched only for OILPrepareData, just before rendering.
    if (OIL_PREPARE_DATA.equals(messageType)) processEstimatedDeliveryDate((IOrderInquiryList) opb.getInquiryList());

    callJSP();
  }

  /**
   * Empty hook that subclasses can fill; execute calls it after payment amounts and before
   * delivery dates.
   */
  public void postExecuteProcessing() throws ICCException {
  }

  protected void setAdditionalPresentationAttributes(OrderInquiryListPresentationBean opb, User user)
      throws ICCException {
    // Preferences are read for the list owner passed in. For anonymous sessions checkoutType and
    // soldToAddress come from the current user instead.
    final String cartViewMode =
        UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "cartView");
    final String userCartMode =
        UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "userCartMode");
    String checkoutType =
        UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "checkoutType");
    String soldToDisplay =
        UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "soldToAddress");

    if (session.isAnonymous()) {
      // anonymous oil header does not have user prefs.
      checkoutType =
          UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
              "checkoutType");
      soldToDisplay =
          UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
              "soldToAddress");
    }

    // Ask if availability is to be displayed to the user
    String availabilityStr = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "availability");

    // Get the option that details the type of data to be shown and not to be shown
    String textDisplay = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "availabilityTextsToDisplay");

    // A missing preference counts as the default: a null cartView gives a simple view and a null
    // userCartMode gives a single cart.
    boolean isSimpleView = !"Complex_View".equals(cartViewMode);
    boolean isSingleCart = !"Multiple_Cart".equals(userCartMode);
    boolean isDefaultShoppingCart = false;

    // isDefaultShoppingCart can be true only in single-cart mode, and then only when the list's
    // default type equals CART_CODE.
    if (isSingleCart) {
      Long defaultType = ((OrderInquiryListBean) opb.getDataBean()).getDefaultType();
      if ((defaultType != null) && (defaultType.equals(ICommerceConstants.CART_CODE))) {
        isDefaultShoppingCart = true;
      }
    }
    request.setAttribute("isSingleCart", new Boolean(isSingleCart));
    request.setAttribute("isSimpleView", new Boolean(isSimpleView));
    request.setAttribute("isDefaultShoppingCart", new Boolean(isDefaultShoppingCart));
    request.setAttribute("ownedBy", user);
    request.setAttribute("userCartMode", userCartMode);
    request.setAttribute("checkoutType", checkoutType);
    request.setAttribute("soldToDisplay", soldToDisplay);
    request.setAttribute("availabilityStr", availabilityStr);
    request.setAttribute("textDisplay", textDisplay);
  }

  protected void extractAndSaveAckUrl() throws ICCException {
    // The DebsDistUrl parameter is hex-decoded to bytes and turned into a String with the platform
    // default charset. The text after the first '=' is taken, so "key=value" gives "value", and
    // text without '=' is kept whole because indexOf returns -1.
    String mfgUrl = null;
    String debsDistUrl = request.getParameter("DebsDistUrl");
    if (debsDistUrl != null) {
      byte[] b = Utils.fromHexString(debsDistUrl);
      debsDistUrl = new String(b);
      mfgUrl = debsDistUrl.substring(debsDistUrl.indexOf('=') + 1);
      // An empty result leaves the list untouched; otherwise the ack URL is set on the inherited
      // list and saved.
      if ((mfgUrl != null) && (!mfgUrl.equals(""))) {
        IAccOrderInquiryList order = (IAccOrderInquiryList) list.getDataBean();
        order.setAckUrl(mfgUrl);
        list.save();
      }
    }
  }

  /* Overriding this method from CartUpdateController to handle "selectsupplier" operation */
  protected IInquiryList updateCart(Long lListKey) throws CommerceException {
    // The superclass update runs first, then the Operation request parameter (not the inherited
    // operation field) selects any extra action. The list is returned whether or not an extra
    // action ran.
    IOrderInquiryList io = (IOrderInquiryList) super.updateCart(lListKey);
    String operation = request.getParameter("Operation");
    if (operation != null && operation.trim().length() != 0) {
      if (operation.equals(SELECT_SUPPLIER)) {
        Long lineKey = new Long(request.getParameter(LINE_KEY));
        // SelectSupplier requires numeric LineKey and Supplier parameters; a missing one throws
        // NumberFormatException.
        Long supplierKey = new Long(request.getParameter("Supplier"));
        IOrderInquiryListLineItem line = (IOrderInquiryListLineItem) io.getLineItem(lineKey);
        Long currentSupplierKey = line.getDataBean().getSupplierKey();

        // Only if the supplier is being changed do we require a save
        boolean changingSupplier = false;

        // The supplier is set in every case, but the list is saved only when it changes; current
        // supplier 5 and requested 5 means no save, while null and 5 means a save.
        if ((currentSupplierKey == null) || ((currentSupplierKey != null) && !(currentSupplierKey.equals(supplierKey)))) {
          changingSupplier = true;
        }

        line.setSupplierKey(supplierKey);

        if (changingSupplier) {
          io.save();
        }

      } else if (operation.equalsIgnoreCase("CreateNewListType")) {
        addItemsToNewList();
      } else if (operation.equalsIgnoreCase("replaceItem")) {
        addAltProductsToOthersCart();
      }
      return io;
    } else {
      return io;
    }
  }

  protected void changeOwner(Long newOwner) throws InquiryListAPIException {
    // The current owner key is read after the route reset and passed with the new owner to the
    // list's changeOwner.
    list.resetRouteFields();//this one have to be done before changing owner
    Long lCurrentOwnerKey = (list.getDataBean()).getOwnedBy();
    ((IOrderInquiryList) list).changeOwner(lCurrentOwnerKey, newOwner);
  }

  /**
   * For each major line whose product is found, the related items are loaded and priced, then
   * stored under the trimmed SKU. A session map records per SKU whether all accessories are shown.
   * Products that are not found are logged and skipped.
   */
  protected void processAccessories(OrderInquiryListPresentationBean opb) throws ICCException {
    ArrayList alMajorLines = opb.getMajorProductLineItems();
    IBizProduct prodBean;
    String strSKU;
    BizProductBean bizProductBean = new BizProductBean();
    HashMap htAccesoriesForProduct = new HashMap();
    String strMoreClicked = "";
    // htMoreFlag lives in the session, so a "more" choice survives across requests.
    HashMap htMoreFlag =
        (session.getAttribute("htMoreFlag") == null) ? (new HashMap()) : (HashMap) session.getAttribute("htMoreFlag");

    if (getAccessories()) {
      for (int i = 0; i < alMajorLines.size(); i++) {
        strSKU = ((OrderInquiryListLineItemPresentationBean) alMajorLines.get(i)).getSKU();
        prodBean = CommerceUtils.getBizProduct(strSKU);
        if (prodBean != null) {
          List ibiz = prodBean.getRelatedItemSortList(prodBean, new Long(1), new Long(1), null);

          Iterator ibizIt = ibiz.iterator();
          while (ibizIt.hasNext()) {
            bizProductBean = (BizProductBean) (ibizIt.next());
            bizProductBean.computePrice();
          }

          htAccesoriesForProduct.put(strSKU.trim(), ibiz);
          strMoreClicked = (request.getParameter("moreClicked") == null) ? "" : request.getParameter("moreClicked").trim();
          // If moreClicked names a SKU already in the map, that SKU is set to "true". Otherwise a
          // SKU with more than 3 accessories gets "false" and one with 3 or fewer gets "true". For
          // example, 5 accessories and no click gives "false", and a later request with
          // moreClicked set to that SKU gives "true".
          if (htMoreFlag.get(strMoreClicked) != null && !strMoreClicked.trim().equals("")) {
            htMoreFlag.put(strMoreClicked, "true");
          } else if ((ibiz.size() > 3) && (htMoreFlag.get(strMoreClicked) == null)) {
            htMoreFlag.put(strSKU, "false");
          } else {
            htMoreFlag.put(strSKU, "true");
          }
          request.setAttribute("accessories", htAccesoriesForProduct);
          session.setAttribute("htMoreFlag", htMoreFlag);
        } else {
          log.info("Since the product is not validated passing away the exception for accessories");
        }
      }
    }
  }

  //     use new CatalogUtils
  protected void handleAddProductToCart() throws ICCException {
    CatalogUtils cu = new CatalogUtils();
    String prodIDListStr = request.getParameter("AddToCartProductID");
    String qtyListStr = request.getParameter("quantity");
    String promoKey = null;
    String inquiryListID = null;
    String tmp = request.getParameter("LogAddToCartEvent");
    String skipSettingAsCurrentList = null;
    // skipSettingAsCurrentList becomes null when absent or blank, and otherwise holds the trimmed
    // value.
    skipSettingAsCurrentList = (request.getParameter("skipSettingAsCurrentList") == null) ? (null) :
                               (((request.getParameter("skipSettingAsCurrentList").trim()).equals("")) ? (null) :
                                request.getParameter("skipSettingAsCurrentList").trim());

    boolean logEvent = false;
    String newListName = null;
    if (tmp != null) {
      // Event logging is enabled only when LogAddToCartEvent is "true" after trimming.
      if (tmp.trim().equals("true")) {
        logEvent = true;
      }
    }
    promoKey = request.getParameter("AddToCartPromKey");

    inquiryListID = request.getParameter("inquiryListID");
    newListName = request.getParameter("newListName");
    User user = User.getCurrentUser();
    // All parsing of the product and quantity lists is left to CatalogUtils, with the current user
    // as the one adding.
    cu.processAddItem(prodIDListStr, qtyListStr, logEvent, promoKey, inquiryListID, newListName,
        user, skipSettingAsCurrentList);
  }

  protected void setAddress(IAccUserContactAddress address, String address1,
                            String address2, String city, String state,
                            String postalCode, String country)
      throws ICCException {
    // Null arguments leave the matching address field unchanged, so callers can update only some
    // fields.
    if (address1 != null)
      address.setAddress1(address1);
    if (address2 != null)
      address.setAddress2(address2);
    if (city != null)
      address.setCity(city);
    if (state != null) {
      // State and country names are turned into numeric codes through AppsLookupHelper before
      // being stored.
      Long valueLong = new Long(AppsLookupHelper.getCodeForState(state));
      address.setStateCode(valueLong);
    }
    if (postalCode != null)
      address.setPostalCode(postalCode);

    if (country != null) {
      Long valueLong = new Long(AppsLookupHelper.getCodeForCountry(country));
      if (valueLong != null)
        address.setCountryCode(valueLong);
    }
  }

  protected void setAddressBookForOrder(OrderInquiryListPresentationBean opb,
                                        String addressType, String beanName)
      throws ControllerException, ICCException, IOException {
    IRdOrderInquiryList roil = opb.getRdOrderInquiryList();
    Hashtable params = new Hashtable();

    /* redirect to the address book with the owner, address type and cart key */
    params.put("oid", FormattingUtils.formatString(roil.getOwnedBy()));
    params.put("AddressType", addressType);
    params.put("currentShoppingCartKey", FormattingUtils.formatString(roil.getShoppingCartKey()));
    response.localRedirect(request, "AddressBook", params);
    request.setAttribute("bean_name", beanName);
  }

  protected void addNewAddrToAddressBook(String currBeanName, Long ownerKey)
      throws ICCException {
    // Reads the six address fields from parameters prefixed with the bean name, finds or creates a
    // matching address in the owner's contact helper, and flags its role. It then applies the same
    // fields again through setAddress and saves the helper.
    IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
    IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(ownerKey);
    IAccUserContactAddress address;
    String currentBeanName = null;
    currentBeanName = currBeanName;

    String addr1 = request.getParameter(currentBeanName + "$$Address1");
    String addr2 = request.getParameter(currentBeanName + "$$Address2");
    String city = request.getParameter(currentBeanName + "$$City");
    String state = request.getParameter(currentBeanName + "$$State");
    String postal = request.getParameter(currentBeanName + "$$PostalCode");
    String country = request.getParameter(currentBeanName + "$$Country");

    // field indexes: address1, address2, city, state, postal code, country
    IAddressInfo addrInfo = (IAddressInfo) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IAddressInfo");
    addrInfo.setField(0, addr1);
    addrInfo.setField(1, addr2);
    addrInfo.setField(4, city);
    addrInfo.setField(5, state);
    addrInfo.setField(6, postal);
    addrInfo.setField(8, country);

    address = userContactHelper.getOrCreateIAccAddress(addrInfo);
    // Both the order and line ship-to names set the ship-to flag; an unknown bean name sets no
    // role flag.
    if (ADDR_SOLDORDER_BEANNAME.equals(currBeanName)) {
      address.setSoldTo(Boolean.TRUE);
    } else if (ADDR_BILLORDER_BEANNAME.equals(currBeanName)) {
      address.setBillTo(Boolean.TRUE);
    } else if (ADDR_SHIPORDER_BEANNAME.equals(currBeanName) || LINEADDR_SHIPORDER_BEANNAME.equals(currBeanName)) {
      address.setShipTo(Boolean.TRUE);
    }
    setAddress(address,
        request.getParameter(currentBeanName + "$$Address1"),
        request.getParameter(currentBeanName + "$$Address2"),
        request.getParameter(currentBeanName + "$$City"),
        request.getParameter(currentBeanName + "$$State"),
        request.getParameter(currentBeanName + "$$PostalCode"),
        request.getParameter(currentBeanName + "$$Country"));
    iUserMgrAPI.saveUserContactHelper(userContactHelper);
  }


  // copies or moves the selected lines into a newly created list
  protected IInquiryList addItemsToNewList()
      throws InquiryListAPIException {
    // TargetInquiryListType must be numeric. The quantity defaults to "1" and the list name to
    // "NewList" when they are missing or empty.
    String targetInquiryListType = request.getParameter("TargetInquiryListType");
    String subOperation = request.getParameter("SubOperation");
    Long targetInquiryListTypeCode = new Long(targetInquiryListType);
    String newCartName = request.getParameter("NewCartName");
    String defaulltQty = "1";
    String qty = request.getParameter("qtyToBuy");
    String qtyToBuy = (qty == null || "".equals(qty)) ? defaulltQty : qty;

    if (SavedListUtils.checkForNullOrEmpty(newCartName)) {
      newCartName = "NewList";
    }

    IInquiryListFactory newListFactory = CommerceAPI.getFactory(targetInquiryListTypeCode.intValue());
    IInquiryList newList = null;
    // With no factory for the target type, nothing is created or saved and null is returned.
    if (newListFactory != null) {
      newList = newListFactory.createNewInquiryList(newCartName);
      Long[] lineKeys = getSelectedLineKeys();
      if ((subOperation).equals("Copy")) {
        // copying from another list type into a cart uses the requested quantity
        if ((100 == targetInquiryListTypeCode.intValue()) && (list.getInquiryListType() != 100)) {
          Long[] quantityArr = new Long[lineKeys.length];
            for (int i = 0; i < lineKeys.length; i++) {
                quantityArr[i] = new Long(qtyToBuy);
            }
            list.copyLinesToListWithNewQuantities(newList, lineKeys, quantityArr);

        } else {
          list.copyLinesToList(newList, lineKeys);
        }
      } else if (subOperation.equalsIgnoreCase("Move")) {
        list.moveLinesToList(newList, lineKeys);
      }
      // Both lists are saved, so a move persists its removal from the source and its addition to
      // the new list.
      list.save();
      newList.save();
    }
    return newList;
  }

  public IInquiryList createNewOIL(User usr, Long listType)
      throws CommerceException {
    // Uses the default factory unless a list type is given. Returns null without creating anything
    // when usr is null.
    try {
      // use the cart factory unless a list type is given
      IInquiryListFactory factory = getListFactory();

      if (listType != null) {
        factory = CommerceAPI.getFactory(listType.intValue());
      }

      IInquiryList list = null;
      if (usr != null) {
        Long currencyCode = null, customerType = null, ownedBy = null;
        Long createdBy = null;
        Long createdForPartnerKey = null;

        try {
          // The owner and partner come from usr, while createdBy is the current user, so an agent
          // can create a list owned by someone else.
          ownedBy = usr.getUserKey();
          createdForPartnerKey = usr.getPartnerKey();
          PricingAPIHelper pricingAPIHelper = APIPriceListAttribute.getCutomerTypeAndCurrency(createdForPartnerKey);

          currencyCode = pricingAPIHelper.getDefaultCurrencyCode();
          customerType = pricingAPIHelper.getDefaultCustomerType();
          createdBy = User.getCurrentUser().getUserKey();
        } catch (ICCException iccException) {
          throw (new CommerceException(iccException));
        }
        // Currency and customer type come from the owner's partner pricing attributes; the
        // transient list is saved at once.
        list = factory.createNewInquiryListTransient(null, currencyCode, customerType, createdBy, ownedBy);
        list.save();
      }

      return list;
    } catch (InquiryListAPIException e) {
      throw new CommerceException(e);
    }
  }

  protected void addAltProductsToOthersCart() throws CommerceException {
    // The ownedBy parameter must be numeric. One of three branches runs, and every ICCException is
    // rethrown as CommerceException.
    Hashtable lineItemInputParams = getLineItemInputParameters();
    String strOwnedBy = request.getParameter("ownedBy");
    Long ownedBy = new Long(strOwnedBy);

    try {
      User user = User.getInstance(ownedBy);
      // When the current user holds CSREntitlement and the owner's login is the default target
      // user, the items go into a new type-100 list created for that owner.
      if ((User.getCurrentUser().canRequest("CSREntitlement")) &&
          CommerceUtils.getDefaultTargetUser().equals(user.getUserLogin())) {

        IInquiryList oil = createNewOIL(user, new Long(100));
        if (lineItemInputParams != null) {
          oil.addLineItems(lineItemInputParams);
          oil.save();
        }
      } else if (ownedBy != null && ownedBy.equals(list.getDataBean().getOwnedBy())) {
        //operation on itself
        deleteLineItems(false);
        addLineItems();
      } else {
        // Otherwise only the first SKU and its quantity are added to the current user's cart
        // through CatalogUtils, passing "skip" for the current-list setting.
        CatalogUtils cu = new CatalogUtils();
        String[] skus = (String[]) lineItemInputParams.get("skus");
        Long[] quantities = (Long[]) lineItemInputParams.get("qtys");
        cu.processAddItem(skus[0], quantities[0].toString(), false, null, null, null, User.getCurrentUser(), "skip");
      }
    } catch (ICCException iccException) {
      throw new CommerceException(iccException);
    }
  }

  /**
   * Always true here, so processAccessories runs on every display; subclasses can return false to
   * skip it.
   */
  public boolean getAccessories() {
    return true;
  }

  protected User getOwnerUserOptimized(IInquiryList inquiryList) throws ICCException {
    // Reuses the identified user when they own the list and loads the owner by key only otherwise,
    // which saves a lookup in the common case.
    User user = User.getIdentifiedUser(false);
    Long ownerKey = inquiryList.getDataBean().getOwnedBy();

    if (!ownerKey.equals(user.getUserKey())) {
      user = User.getInstance(ownerKey);
    }

    return user;
  }
  
  //gets the payment amount for the different existing payment methods
  protected void setPaymentAmount(OrderInquiryListPresentationBean opb)
      throws ICCException {
    // Runs only for OILPrepareData, OrderChangePrepare and QuoteOILPrepareData.
    String messageType = request.getMessageType();

    if ((messageType != null)) {
      if ((messageType.equals(OIL_PREPARE_DATA) || messageType.equals(ORDER_CHANGE_PREPARE) || messageType.equals(QUOTE_PREPARE_DATA)) && opb != null) {
        OILHeaderBean oilHeader   = null;
        BigDecimal    orderTotal  = new BigDecimal(0);

        IInquiryList               orderInquiryList          = opb.getInquiryList();
        OrderInquiryListBean       orderInquiryListBean      = (OrderInquiryListBean)orderInquiryList.getDataBean();
        ListIterator               oilHeaderIterator         = orderInquiryListBean.getOILHeaderIterator();
        IPaymentCalculation        paymentCalculation        = (IPaymentCalculation)OMWrapper.getObject(IPaymentCalculation.class);

        // For each supplier header, that supplier's order total is formatted without currency at
        // list-price precision and parsed into a BigDecimal. It is then passed with the list's
        // currency and false to doPaymentProcessing.
        while (oilHeaderIterator.hasNext()) {
          oilHeader = (OILHeaderBean) oilHeaderIterator.next();

          orderTotal = new BigDecimal(FormattingUtils.formatPriceWithoutCurrency(opb.getOrderTotal(oilHeader.getSupplierKey()), FormattingUtils.getListPriceDecimalPrecision()));

          paymentCalculation.doPaymentProcessing(oilHeader, orderInquiryListBean.getCurrencyLookupCode(), orderTotal,false);
        }
      }
    }
  }

  protected boolean isPrepareMessageType() throws ICCException {
    String messageType = request.getMessageType();
    // The match is case-sensitive and anywhere in the name: OILPrepareData, OrderChangePrepare and
    // QuoteOILPrepareData match, while OILDataDisplay does not.
    if (messageType != null && messageType.indexOf("Prepare") > -1)
      return true;
    else
      return false;
  }
}
