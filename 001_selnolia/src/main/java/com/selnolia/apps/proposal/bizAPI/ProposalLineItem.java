package com.selnolia.apps.proposal.bizAPI;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.proposal.IProposalLineItem;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.commerce.bizAPI.ShoppingCartLineItem;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxDiscountMarkupListPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxMarkupListPrice;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ProposalLineItemBean;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * A line of a proposal. Its offered price starts from the list price: the markup is added, then
 * the discount taken off, both as amounts when the line's discount is absolute, else as
 * percentages (list 100, markup 10, discount 5 gives 110 and then 104.50).
 */
public class ProposalLineItem extends OrderInquiryListLineItem implements IProposalLineItem {

  private static final BigDecimal HUNDRED = new BigDecimal(100);

  public ProposalLineItem(ShoppingCart list, LineItemBean lineItemBean) throws InquiryListAPIException {
    super(list, lineItemBean);
  }

  protected ShoppingCartLineItem getShoppingCartLineItem(LineItemBean lineItemBean)
      throws InquiryListAPIException {
    try {
      return (ProposalLineItem) OMWrapper.getObject(ProposalLineItem.class, list, lineItemBean);
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  private ProposalLineItemBean bean() {
    return (ProposalLineItemBean) lineItemBean;
  }

  private boolean isAbsolute() {
    Boolean abs = bean().getDiscountAbsFlag();
    return (abs != null) && abs.booleanValue();
  }

  private static BigDecimal adjust(BigDecimal price, BigDecimal delta, boolean absolute, int sign) {
    if (price == null) {
      return null;
    }
    if (delta == null) {
      return price;
    }
    BigDecimal change = absolute ? delta : price.multiply(delta).divide(HUNDRED, 10, BigDecimal.ROUND_HALF_UP);
    return (sign > 0) ? price.add(change) : price.subtract(change);
  }

  /** The list price with the markup added. */
  public BigDecimal getMarkupPrice() throws InquiryListAPIException {
    BigDecimal price = adjust(getPrice(), bean().getMarkup(), isAbsolute(), 1);
    return CommerceUtils.roundDecimalToListPricePrecision(price);
  }

  /** The price offered: the markup price less the discount. */
  public BigDecimal getDiscountMarkupPrice() throws InquiryListAPIException {
    BigDecimal price = adjust(getPrice(), bean().getMarkup(), isAbsolute(), 1);
    price = adjust(price, bean().getDiscount(), isAbsolute(), -1);
    return CommerceUtils.roundDecimalToListPricePrecision(price);
  }

  /** The offered auxiliary prices (IDataLineItemAuxPrice), one per price type. */
  public ListIterator getAuxDiscountMarkupListPriceIterator() {
    return bean().getProposalLineItemExtensionAuxDiscountMarkupListPriceIterator();
  }

  /**
   * Replaces the line's auxiliary markups and discounts. The price of each follows from the line's
   * auxiliary list price of its price type and its delta: the markup price is the list price with
   * the markup, the discount price is that markup price less the discount.
   */
  void setAuxMarkups(List auxMarkups, List auxDiscounts) throws InquiryListAPIException {
    HashMap listPrices = new HashMap();
    for (ListIterator iter = getAuxPriceIterator(); iter != null && iter.hasNext();) {
      IDataLineItemAuxPrice listPrice = (IDataLineItemAuxPrice) iter.next();
      listPrices.put(listPrice.getPriceTypeCode(), listPrice.getPrice());
    }
    HashMap markupPrices = new HashMap();
    ListIterator dest = bean().getProposalLineItemExtensionAuxMarkupListPriceIterator();
    clear(dest);
    for (int i = 0; i < auxMarkups.size(); i++) {
      IDataProposalLineItemExtensionAuxMarkupListPrice markup =
          (IDataProposalLineItemExtensionAuxMarkupListPrice) auxMarkups.get(i);
      Boolean abs = markup.getDiscountAbsFlag();
      BigDecimal price = adjust((BigDecimal) listPrices.get(markup.getPriceTypeCode()), markup.getDelta(),
          (abs != null) && abs.booleanValue(), 1);
      try {
        markup.setPrice(CommerceUtils.roundDecimalToListPricePrecision(price));
        bean().addProposalLineItemExtensionAuxMarkupListPrice(markup);
      } catch (DataServicesException e) {
        throw new InquiryListAPIException(e);
      }
      markupPrices.put(markup.getPriceTypeCode(), price);
    }
    dest = bean().getProposalLineItemExtensionAuxDiscountMarkupListPriceIterator();
    clear(dest);
    for (int i = 0; auxDiscounts != null && i < auxDiscounts.size(); i++) {
      IDataProposalLineItemExtensionAuxDiscountMarkupListPrice discount =
          (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice) auxDiscounts.get(i);
      Boolean abs = discount.getDiscountAbsFlag();
      BigDecimal base = (BigDecimal) markupPrices.get(discount.getPriceTypeCode());
      if (base == null) {
        base = (BigDecimal) listPrices.get(discount.getPriceTypeCode());
      }
      BigDecimal price = adjust(base, discount.getDelta(), (abs != null) && abs.booleanValue(), -1);
      try {
        discount.setPrice(CommerceUtils.roundDecimalToListPricePrecision(price));
        bean().addProposalLineItemExtensionAuxDiscountMarkupListPrice(discount);
      } catch (DataServicesException e) {
        throw new InquiryListAPIException(e);
      }
    }
  }

  private static void clear(ListIterator iter) {
    while (iter.hasNext()) {
      iter.next();
      iter.remove();
    }
  }
}
