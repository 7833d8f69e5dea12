package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItem;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderAddressBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * A line of an order inquiry list: a cart line with a supplier (and so an order header), its own
 * ship-to address and delivery date. Its price is the saved price when one is saved, else the
 * list price of the last pricing.
 */
public class OrderInquiryListLineItem extends ShoppingCartLineItem implements IOrderInquiryListLineItem {

  /** An iterator over no prices. */
  protected static final ListIterator emptyListIterator = new ArrayList().listIterator();

  protected ResourceBundle ordersResBundle =
      SelnoliaI18N.getBundle("com.selnolia.reference.apps.orderMgmt.orders.OrdersResourceBundle");

  public OrderInquiryListLineItem(ShoppingCart list, LineItemBean lineItemBean) throws InquiryListAPIException {
    super(list, lineItemBean);
  }

  /**
   * A line without its list; methods that reach the list need the other constructor.
   */
  public OrderInquiryListLineItem(LineItemBean lineItemBean) throws InquiryListAPIException {
    super(lineItemBean);
  }

  /** A line can be changed while its list can (a line read alone: its list is checked by the caller). */
  public boolean isModifiable() throws InquiryListAPIException {
    return (list == null) || list.isModifiable();
  }

  public BigDecimal getPrice() throws InquiryListAPIException {
    if (isPriceSaved()) {
      return lineItemBean.getSavedListPrice();
    }
    return lineItemBean.getListPrice();
  }

  public ListIterator getAuxPriceIterator() throws InquiryListAPIException {
    if (isPriceSaved()) {
      return lineItemBean.getLineItemAuxSavedListPriceIterator();
    }
    return lineItemBean.getLineItemAuxListPriceIterator();
  }

  protected ShoppingCartLineItem getShoppingCartLineItem(LineItemBean lineItemBean)
      throws InquiryListAPIException {
    try {
      return (OrderInquiryListLineItem) OMWrapper.getObject(OrderInquiryListLineItem.class, list,
          lineItemBean);
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Makes the supplier the line's supplier and gives the list's header for that supplier, adding
   * one when the list has none yet; a null supplier clears the line's supplier and gives null.
   */
  public IRdOILHeader setSupplierKey(Long supplierKey) throws InquiryListAPIException {
    try {
      getDataBean().setSupplierKey(supplierKey);
      if (supplierKey == null) {
        return null;
      }
      OrderInquiryList oil = (OrderInquiryList) list;
      if (oil.isNewHeaderNeeded(supplierKey)) {
        return oil.addNewHeader(supplierKey);
      }
      return oil.getHeaderForSupplier(supplierKey.intValue());
    } catch (InquiryListAPIException e) {
      throw e;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /** Whether delivery dates are shown for the list's owner. */
  public boolean showDeliveryDate() throws InquiryListAPIException {
    return ((OrderInquiryList) list).showDeliveryDate();
  }

  /**
   * Product lines that are shipped (not picked up) and ship on their own get an estimated
   * delivery date.
   */
  public boolean isElligibleForEstimatedDeliveryDate() throws InquiryListAPIException {
    return (isProduct() || isExternalProduct()) && getIsShippableLine() && getIsShipped();
  }

  /**
   * Checks the line's quantity and, for a line with its own shipping instructions that is shipped,
   * its ship-to address (street, city, postal code and country). With a presentation bean each
   * failure is added to it as an error (for example "Quantity_invalid_12" for line 12) and false is
   * given; without one the first failure throws.
   */
  public boolean validateAll(OrderInquiryListLineItemPresentationBean lipBean) throws ICCException {
    OrderInquiryListLineItemBean olib = (OrderInquiryListLineItemBean) lineItemBean;
    boolean isValid = true;
    Long quantity = olib.getQuantity();
    if ((isProduct() || isExternalProduct()) && (quantity == null || quantity.longValue() <= 0)) {
      isValid = validationError(lipBean, "Quantity_invalid_", "CMGT_ORDERS_INVALID_LINE_QUANTITY");
    }
    Boolean ownAddress = olib.getSpecialInstructionsFlag();
    if (ownAddress != null && ownAddress.booleanValue() && getIsShipped()) {
      OrderAddressBean address = olib.getOrderLineItemShipOrderAddressBean();
      if (address == null || isBlank(address.getAddress1()) || isBlank(address.getCity())
          || isBlank(address.getPostalCode()) || (address.getCountryCode() == null && isBlank(address.getCountry()))) {
        isValid = validationError(lipBean, "ShipToAddress_null_", "CMGT_ORDERS_NULL_LINE_SHIP_TO_ADDRESS")
            && isValid;
      }
    }
    if (lipBean != null && !isValid) {
      lipBean.setValid(false);
    }
    return isValid;
  }

  private static boolean isBlank(String s) {
    return (s == null) || (s.trim().length() == 0);
  }

  /**
   * Records the failure on the presentation bean and gives false, or throws without a bean.
   */
  private boolean validationError(OrderInquiryListLineItemPresentationBean lipBean, String code,
      String messageKey) throws ICCException {
    Long lineKey = lineItemBean.getLineKey();
    if (lipBean != null) {
      lipBean.addError(code + lineKey, "NULL");
      return false;
    }
    String message = MessageFormat.format(ordersResBundle.getString(messageKey),
        new Object[] {String.valueOf(lineKey)});
    throw new OrderInquiryListAPIException(message);
  }
}
