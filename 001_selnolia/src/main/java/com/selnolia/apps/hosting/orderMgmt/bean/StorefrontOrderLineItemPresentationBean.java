/*
 * Presents one storefront order line item, adding the external-configuration flag and a storefront
 * rule for whether its price may be edited.
 */
package com.selnolia.apps.hosting.orderMgmt.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderLineItem;
import com.selnolia.api.apps.hosting.orderMgmt.IStorefrontOrderLineItemPresentation;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontOrderLineItemPresentationBean extends OrderInquiryListLineItemPresentationBean
    implements IStorefrontOrderLineItemPresentation {
  private static final Logger log = LogManager.getLogger(StorefrontOrderLineItemPresentationBean.class);

  public StorefrontOrderLineItemPresentationBean(StorefrontOrderPresentationBean cartBean,
                                       IStorefrontOrderLineItem lineItem) {
    super(cartBean, lineItem);
  }
  
  /**
   * @return see interface
   */
  public boolean isExternalConfiguration() {
    // The inherited lineItem is cast to IStorefrontOrderLineItem, the type the constructor
    // accepts.
    return ((IStorefrontOrderLineItem)lineItem).isExternalConfiguration();
  }
  
  /**
   * @return true if the price of this line item can be edited
   * 
   * {@inheritDoc}
   */
  @Override
  public boolean getIsPriceEditable() {
    // Price is editable only when all hold: the current user is a storefront admin, the line is
    // modifiable, its price is not included, it is a product or external product, and it has no
    // pricing error.
    try {
      // for kits, you can't change kit price/only item prices
      if (!CommerceUtils.getIsStorefrontAdmin() ||
          !lineItem.isModifiable() || getIsPriceIncluded() ||
          (!isProduct() && !isExternalProduct()) ||
          getIsPricingError()) {
        return false;
      }
      return true;
    } catch(Exception e) {
      // Any failure while checking is logged and treated as not editable.
      log.error(e.getMessage());
      return false;
    }
  }
  
}
