package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.InquiryListAddSKUInfo;
import com.selnolia.api.apps.pricingMgr.IPriceType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.dcm.caf.controller.ForwardController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the controllers that show one inquiry list (cart, order, contract ...) and apply the
 * change a request asks for. The list is the one of request parameter ShoppingCartKey (else the
 * session's current list); the change is named by parameter Operation:
 * <ul>
 * <li>ChangeQuantities: each line's quantity from parameter Quantity + line key;</li>
 * <li>DeleteLines / CopyLines / MoveLines: the lines named by parameter SelectedLine (line keys),
 * copied or moved to the list of parameter TargetListKey;</li>
 * <li>AddLines: the SKUs of parameter AddSKU with the quantities of AddQuantity (1 when
 * missing); SKUs that cannot be added are kept for the page (vBadSKUs);</li>
 * <li>AddCoupon: the coupon of parameter CouponID;</li>
 * <li>EditListDetails: the list's name from parameter listName;</li>
 * <li>ChangeOwner: the list is given to the user of parameter NewOwner.</li>
 * </ul>
 * The list is saved after a change. Subclasses add their own operations to updateCart.
 */
public abstract class CartUpdateController extends ForwardController {

  private static final Logger log = LogManager.getLogger(CartUpdateController.class);

  /** The list shown and changed. */
  protected IInquiryList list = null;
  /** Whether the request changed the list. */
  protected boolean isUpdate = false;
  /** The operation that changed it. */
  protected String updateOperation = null;
  /** The operation the request asks for (parameter Operation). */
  protected String operation = null;
  /** The SKUs the request could not add (InquiryListAddSKUInfo). */
  protected Vector vBadSKUs = new Vector();

  protected ResourceBundle rb =
      SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

  private Vector allAuxiliaryPriceTypes = null;

  /** The factory of the lists this controller shows. */
  protected abstract IInquiryListFactory getListFactory();

  /**
   * Parameter ShoppingCartKey, else the key of the session's current list.
   */
  public Long getCartKey() throws CommerceException {
    String szCartKey = request.getParameter("ShoppingCartKey");
    if (szCartKey == null || szCartKey.trim().length() == 0) {
      return CommerceUtils.getCurrentListKey();
    }
    try {
      return new Long(szCartKey.trim());
    } catch (NumberFormatException e) {
      throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));
    }
  }

  /** Whether the list is priced when it is loaded for an update. */
  protected boolean doPricingBeforeUpdate() {
    return false;
  }

  protected IInquiryList getInquiryList(Long lListKey, boolean bFillPrices) throws CommerceException {
    IInquiryListFactory factory = getListFactory();
    if (factory == null) {
      throw new CommerceException(rb.getString("CMGT_E_INVALID_LIST_FACTORY"));
    }
    return factory.getInquiryList(lListKey, bFillPrices);
  }

  public ShoppingCart getCart(Long cartKey, boolean fillPrices) throws CommerceException {
    return (ShoppingCart) getInquiryList(cartKey, fillPrices);
  }

  /** Promotions are shown unless BusinessRule.C3_Commerce.listShowPromotions is false. */
  public boolean getShowPromotions() {
    return LegacyPreferences.getBoolean("BusinessRule.C3_Commerce.listShowPromotions", true);
  }

  protected IInquiryList updateCart(Long lListKey) throws CommerceException {
    list = getInquiryList(lListKey, doPricingBeforeUpdate());
    return updateCart(list);
  }

  /**
   * Applies the request's operation to the list (see the class comment) and saves it.
   */
  protected IInquiryList updateCart(IInquiryList list) throws CommerceException {
    this.list = list;
    operation = request.getParameter("Operation");
    if (operation == null || operation.trim().length() == 0) {
      return list;
    }
    boolean known = true;
    if (operation.equalsIgnoreCase("ChangeQuantities")) {
      changeLineFields();
    } else if (operation.equalsIgnoreCase("DeleteLines")) {
      deleteLineItems();
    } else if (operation.equalsIgnoreCase("AddLines")) {
      addLineItems();
    } else if (operation.equalsIgnoreCase("CopyLines")) {
      copyLineItems();
    } else if (operation.equalsIgnoreCase("MoveLines")) {
      moveLineItems();
    } else if (operation.equalsIgnoreCase("AddCoupon")) {
      InquiryListAddSKUInfo badCoupon = addCoupon();
      if (badCoupon != null) {
        vBadSKUs.add(badCoupon);
      }
    } else if (operation.equalsIgnoreCase("EditListDetails")) {
      editListDetails();
    } else if (operation.equalsIgnoreCase("ChangeOwner")) {
      try {
        changeOwner(new Long(request.getParameter("NewOwner")));
        list.save();
      } catch (NumberFormatException e) {
        throw new CommerceException(rb.getString("CMGT_E_INVALID_TARGET_USER"));
      }
    } else {
      known = false;
    }
    if (known) {
      isUpdate = true;
      updateOperation = operation;
    }
    return list;
  }

  public void changeLineFields() throws CommerceException {
    changeLineFields(true);
  }

  /**
   * Changes every line with the parameters getChangeLineItemParameters gives (in the order of
   * the list's lines); the list is saved when save is true.
   */
  public void changeLineFields(boolean save) throws CommerceException {
    Hashtable params = getChangeLineItemParameters();
    if (params == null) {
      return;
    }
    ArrayList keys = new ArrayList();
    for (ListIterator iter = list.getAllLineItems(); iter.hasNext();) {
      keys.add(((IInquiryListLineItem) iter.next()).getDataBean().getLineKey());
    }
    list.changeLineItemFields((Long[]) keys.toArray(new Long[keys.size()]), params);
    if (save) {
      list.save();
    }
  }

  /**
   * "qtys": for each line of the list (in getAllLineItems order) the quantity of parameter
   * Quantity + line key, or its present quantity when the parameter is missing or not a number.
   */
  protected Hashtable getChangeLineItemParameters() throws InquiryListAPIException {
    ArrayList qtys = new ArrayList();
    for (ListIterator iter = list.getAllLineItems(); iter.hasNext();) {
      IInquiryListLineItem line = (IInquiryListLineItem) iter.next();
      Long qty = line.getDataBean().getQuantity();
      String szQty = request.getParameter("Quantity" + line.getDataBean().getLineKey());
      if (szQty != null) {
        try {
          qty = new Long(szQty.trim());
        } catch (NumberFormatException e) {
          log.debug("Bad quantity " + szQty);
        }
      }
      qtys.add(qty);
    }
    Hashtable params = new Hashtable();
    params.put("qtys", qtys.toArray(new Long[qtys.size()]));
    return params;
  }

  /** The keys of the lines the request selects (parameter SelectedLine). */
  protected Long[] getSelectedLineKeys() {
    String[] values = request.getParameterValues("SelectedLine");
    ArrayList keys = new ArrayList();
    for (int i = 0; values != null && i < values.length; i++) {
      try {
        keys.add(new Long(values[i].trim()));
      } catch (NumberFormatException e) {
        log.debug("Bad line key " + values[i]);
      }
    }
    return (Long[]) keys.toArray(new Long[keys.size()]);
  }

  public void deleteLineItems() throws CommerceException {
    deleteLineItems(true);
  }

  public void deleteLineItems(boolean save) throws CommerceException {
    Long[] keys = getSelectedLineKeys();
    if (keys.length == 0) {
      return;
    }
    list.deleteLineItems(keys);
    if (save) {
      list.save();
    }
  }

  /**
   * "skus" and "qtys" of the SKUs to add (parameters AddSKU and AddQuantity); null when none.
   */
  protected Hashtable getLineItemInputParameters() {
    String[] skus = request.getParameterValues("AddSKU");
    String[] qtys = request.getParameterValues("AddQuantity");
    ArrayList skuList = new ArrayList();
    ArrayList qtyList = new ArrayList();
    for (int i = 0; skus != null && i < skus.length; i++) {
      if (skus[i] == null || skus[i].trim().length() == 0) {
        continue;
      }
      Long qty = new Long(1L);
      if (qtys != null && i < qtys.length && qtys[i] != null && qtys[i].trim().length() > 0) {
        try {
          qty = new Long(qtys[i].trim());
        } catch (NumberFormatException e) {
          log.debug("Bad quantity " + qtys[i]);
        }
      }
      skuList.add(skus[i].trim());
      qtyList.add(qty);
    }
    if (skuList.isEmpty()) {
      return null;
    }
    Hashtable params = new Hashtable();
    params.put("skus", skuList.toArray(new String[skuList.size()]));
    params.put("qtys", qtyList.toArray(new Long[qtyList.size()]));
    return params;
  }

  protected void addLineItems() throws CommerceException {
    Hashtable params = getLineItemInputParameters();
    if (params == null) {
      return;
    }
    vBadSKUs.addAll(list.addLineItems(params));
    list.save();
  }

  /**
   * Adds the coupon of parameter CouponID; gives what went wrong, or null when it was added.
   */
  protected InquiryListAddSKUInfo addCoupon() throws CommerceException {
    String couponID = request.getParameter("CouponID");
    if (couponID == null || couponID.trim().length() == 0) {
      return null;
    }
    try {
      list.addCoupon(couponID.trim());
      list.save();
      return null;
    } catch (InquiryListAPIException e) {
      Hashtable params = new Hashtable();
      params.put("sku", couponID.trim());
      return new InquiryListAddSKUInfo(params, e);
    }
  }

  protected void copyLineItems() throws CommerceException {
    Long target = getTargetListKey();
    Long[] keys = getSelectedLineKeys();
    if (target == null || keys.length == 0) {
      return;
    }
    list.copyLinesToList(target, keys);
  }

  protected void moveLineItems() throws CommerceException {
    Long target = getTargetListKey();
    Long[] keys = getSelectedLineKeys();
    if (target == null || keys.length == 0) {
      return;
    }
    list.moveLinesToList(target, keys);
    list.save();
  }

  private Long getTargetListKey() throws CommerceException {
    String target = request.getParameter("TargetListKey");
    if (target == null || target.trim().length() == 0) {
      return null;
    }
    try {
      return new Long(target.trim());
    } catch (NumberFormatException e) {
      throw new CommerceException(rb.getString("CMGT_E_INVALID_CART_KEY"));
    }
  }

  public void editListDetails() throws CommerceException {
    String name = request.getParameter("listName");
    if (name == null) {
      return;
    }
    list.setName(name);
    list.save();
  }

  protected void changeOwner(Long newOwner) throws InquiryListAPIException {
    list.changeListOwner(newOwner);
  }

  /**
   * The lines that were added with a superseding SKU (superseded flag set), by line key, with
   * their supersession message.
   */
  protected Hashtable getSupersededSKUs() throws InquiryListAPIException {
    Hashtable superseded = new Hashtable();
    if (list == null) {
      return superseded;
    }
    for (ListIterator iter = list.getAllLineItems(); iter.hasNext();) {
      IInquiryListLineItem line = (IInquiryListLineItem) iter.next();
      Boolean flag = line.getDataBean().getSupersededFlag();
      String message = line.getDataBean().getSupersessionMessage();
      if (flag != null && flag.booleanValue() && message != null) {
        superseded.put(line.getDataBean().getLineKey(), message);
      }
    }
    return superseded;
  }

  /** All auxiliary price types (IPriceType); empty when none are defined. */
  protected Vector getAllAuxiliaryPriceTypes() throws InquiryListAPIException {
    try {
      if (allAuxiliaryPriceTypes == null) {
        PriceTypeHelper priceTypeHelper = (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
        allAuxiliaryPriceTypes = priceTypeHelper.getAllPriceTypes();
        if (allAuxiliaryPriceTypes == null) {
          allAuxiliaryPriceTypes = new Vector();
        }
      }
      return allAuxiliaryPriceTypes;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * The auxiliary prices of a line that the request gives: for each price type with a parameter
   * prefix + line key + "_" + price type code holding a number, a bean of beanClass with that
   * price type and price.
   */
  protected List getLineItemAuxPriceFromParams(String prefix, String lineKey, Class beanClass)
      throws InquiryListAPIException {
    try {
      ArrayList prices = new ArrayList();
      Vector types = getAllAuxiliaryPriceTypes();
      for (int i = 0; i < types.size(); i++) {
        IPriceType type = (IPriceType) types.get(i);
        String value = request.getParameter(prefix + lineKey + "_" + type.getPriceTypeCode());
        if (value == null || value.trim().length() == 0) {
          continue;
        }
        try {
          BigDecimal price = new BigDecimal(value.trim());
          IDataLineItemAuxPrice auxPrice = (IDataLineItemAuxPrice) OMWrapper.getObject(beanClass);
          auxPrice.setPriceTypeCode(type.getPriceTypeCode());
          auxPrice.setPrice(price);
          prices.add(auxPrice);
        } catch (NumberFormatException e) {
          log.debug("Bad price " + value);
        }
      }
      return prices;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }
}
