package com.selnolia.reference.apps.proposal.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.proposal.bizAPI.ProposalLineItem;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxDiscountMarkupListPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxMarkupListPrice;
import com.selnolia.bean.simple.ProposalLineItemBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a page shows of a proposal line: list price, markup, discount and the prices that follow
 * from them (markup price, offered price and its extension), and the line's display flags.
 */
public class ProposalLineItemPresentationBean extends OrderInquiryListLineItemPresentationBean {

  private static final Logger log = LogManager.getLogger(ProposalLineItemPresentationBean.class);

  protected ProposalPresentationBean proposalPB;

  public ProposalLineItemPresentationBean(ProposalPresentationBean cartBean, IOrderInquiryListLineItem lineItem) {
    super(cartBean, lineItem);
    this.proposalPB = cartBean;
  }

  protected ProposalLineItemBean getProposalLineBean() {
    return (ProposalLineItemBean) lineItem.getDataBean();
  }

  protected ProposalLineItem getProposalLine() {
    return (ProposalLineItem) lineItem;
  }

  /** The markup as saved, rounded to the list price precision; 0 when none. */
  public BigDecimal getMarkup() {
    BigDecimal m = getProposalLineBean().getMarkup();
    return CommerceUtils.roundDecimalToListPricePrecision(m == null ? BigDecimal.ZERO : m);
  }

  /** The markup shown on pages. */
  public BigDecimal getDisplayMarkup() {
    return getMarkup();
  }

  /** The discount as saved, rounded to the list price precision; 0 when none. */
  public BigDecimal getDiscount() {
    BigDecimal d = getProposalLineBean().getDiscount();
    return CommerceUtils.roundDecimalToListPricePrecision(d == null ? BigDecimal.ZERO : d);
  }

  public String getFormattedDiscount() {
    MessageFormat form = new MessageFormat(SelnoliaI18N
        .getBundle("com.selnolia.reference.apps.proposal.ProposalResourceBundle")
        .getString("CMGT_PROPOSAL_FORMATTED_DISCOUNT_LINE_ITEM"));
    return form.format(new Object[] {getDiscount().toString()});
  }

  public Boolean getDiscountAbsFlag() {
    return getProposalLineBean().getDiscountAbsFlag();
  }

  /** True when markup and discount are amounts, false when they are percentages. */
  public boolean getIsAbsDiscount() {
    Boolean abs = getDiscountAbsFlag();
    return abs != null && abs.booleanValue();
  }

  public boolean getIsBelowTheLine() {
    Boolean b = getProposalLineBean().getBelowTheLineFlag();
    return b != null && b.booleanValue();
  }

  public boolean getIsDoNotDisplay() {
    Boolean b = getProposalLineBean().getDoNotDisplayFlag();
    return b != null && b.booleanValue();
  }

  public BigDecimal getMarkupPrice() {
    try {
      return getProposalLine().getMarkupPrice();
    } catch (Exception e) {
      return null;
    }
  }

  public BigDecimal getDiscountMarkupPrice() {
    try {
      return getProposalLine().getDiscountMarkupPrice();
    } catch (Exception e) {
      return null;
    }
  }

  public String getFormattedMarkupPrice() {
    BigDecimal p = getMarkupPrice();
    return p == null ? null : getPriceWithCurrency(p);
  }

  public String getFormattedDiscountMarkupPrice() {
    BigDecimal p = getDiscountMarkupPrice();
    return p == null ? null : getPriceWithCurrency(p);
  }

  /** The offered price times the quantity; "" for text lines, null when not known. */
  public String getFormattedDiscountMarkupComputedPrice() {
    if (!isProduct() && !isExternalProduct() && !isCoupon()) {
      return "";
    }
    BigDecimal p = getDiscountMarkupPrice();
    Long qty = getProposalLineBean().getQuantity();
    if (p == null || qty == null) {
      return null;
    }
    return getPriceWithCurrency(p.multiply(BigDecimal.valueOf(qty.longValue())));
  }

  /** False: this is a product line, not one of its auxiliary prices. */
  public boolean getIsAuxPriceLine() {
    return false;
  }

  /** Prefix of the request parameters of an auxiliary price line; "" for a product line. */
  public String getAuxPricePrefix() {
    return "";
  }

  /** Suffix of the request parameters of an auxiliary price line; "" for a product line. */
  public String getAuxPriceSuffix() {
    return "";
  }

  /**
   * The minor lines; when the proposal shows auxiliary prices as minor lines (and auxiliary
   * prices are enabled), one more line per auxiliary list price of a major line.
   */
  @Override
  public Vector getMinorLineItems() {
    Vector v = super.getMinorLineItems();
    if (v == null || proposalPB == null || !proposalPB.getShowAuxPriceAsMinorLine() || !isMajorLine()
        || !LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
      return v;
    }
    try {
      ProposalLineItemBean bean = getProposalLineBean();
      Map markups = new HashMap();
      for (ListIterator it = bean.getProposalLineItemExtensionAuxMarkupListPriceIterator(); it.hasNext();) {
        IDataProposalLineItemExtensionAuxMarkupListPrice m = (IDataProposalLineItemExtensionAuxMarkupListPrice) it.next();
        markups.put(m.getPriceTypeCode(), m);
      }
      Map discounts = new HashMap();
      for (ListIterator it = bean.getProposalLineItemExtensionAuxDiscountMarkupListPriceIterator(); it.hasNext();) {
        IDataProposalLineItemExtensionAuxDiscountMarkupListPrice d =
            (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice) it.next();
        discounts.put(d.getPriceTypeCode(), d);
      }
      for (ListIterator it = lineItem.getAuxPriceIterator(); it != null && it.hasNext();) {
        IDataLineItemAuxPrice listPrice = (IDataLineItemAuxPrice) it.next();
        ProposalLineItemAuxPricePresentationBean aux = (ProposalLineItemAuxPricePresentationBean)
            OMWrapper.getObject(ProposalLineItemAuxPricePresentationBean.class, proposalPB,
                (IOrderInquiryListLineItem) lineItem);
        aux.setAuxListPrice(listPrice);
        aux.setAuxMarkupPrice((IDataProposalLineItemExtensionAuxMarkupListPrice) markups.get(listPrice.getPriceTypeCode()));
        aux.setAuxDiscountMarkupPrice(
            (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice) discounts.get(listPrice.getPriceTypeCode()));
        v.add(aux);
      }
    } catch (Exception e) {
      log.warn("Cannot show the auxiliary prices of line " + getDataBean().getLineKey() + ": " + e);
    }
    return v;
  }
}
