package com.selnolia.apps.proposal.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.IRdProposal;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.bean.simple.ProposalLineItemBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;

/**
 * A proposal (list type 11): an order inquiry list offered to a lead or customer. Each line can
 * carry a markup and a discount (absolute or percentage) on its list price, for the line and for
 * each auxiliary price, and can be shown below the line or hidden. A quote (QUOTE_TYPE) is a
 * proposal that is placed as an order.
 */
public class Proposal extends OrderInquiryList implements IProposal {

  /** Status code of a proposal that is still being worked on. */
  public static final Long STATUS_OPEN = new Long(10L);

  protected BigDecimal[] newMarkups;
  protected BigDecimal[] newDiscounts;
  protected Boolean[] newBelowTheLines;
  protected Boolean[] newDoNotDisplays;
  protected Boolean[] newAbsDiscounts;
  protected List[] newAuxMarkups;
  protected List[] newAuxDiscountMarkups;

  public Proposal(Long cartKey, Boolean fillWithPrices) throws OrderInquiryListAPIException {
    super(cartKey, fillWithPrices);
  }

  public Proposal(IRdProposal bean) throws OrderInquiryListAPIException {
    super((OrderInquiryListBean) bean);
  }

  public Proposal(String name) throws OrderInquiryListAPIException {
    super(name);
  }

  /** A new proposal of the current user in the currency and customer type; it is saved. */
  public Proposal(String name, Long currencyCode, Long customerType) throws OrderInquiryListAPIException {
    super(name, currencyCode, customerType);
  }

  public Proposal(String name, Long currencyCode, Long customerType, Long createdBy, Long ownedBy,
      Boolean persist) throws OrderInquiryListAPIException {
    super(name, currencyCode, customerType, createdBy, ownedBy, persist);
  }

  /**
   * A new proposal of a lead, owned by the user, in the current currency and customer type; it is
   * saved.
   */
  public Proposal(String name, Long partnerKey, Long userKey, Long leadKey) throws OrderInquiryListAPIException {
    super(name, CommerceUtils.getCurrentCurrencyCode(), CommerceUtils.getCurrentCustomerType(), userKey,
        userKey, Boolean.FALSE);
    try {
      ProposalBean bean = (ProposalBean) cartBean;
      bean.setLeadKey(leadKey);
      if (partnerKey != null) {
        bean.setPartnerKey(partnerKey);
      }
      save();
    } catch (InquiryListAPIException e) {
      throw new OrderInquiryListAPIException(e);
    } catch (ICCException e) {
      throw new OrderInquiryListAPIException(e);
    }
  }

  /**
   * A proposal of a lead from a proposal bean: a copy of it with new keys (copy true), or the bean
   * itself; owned by the user, saved when persist is true.
   */
  public Proposal(ProposalBean source, Long userKey, Long leadKey, Boolean persist, Boolean copy)
      throws OrderInquiryListAPIException {
    try {
      ProposalBean bean = source;
      if (copy != null && copy.booleanValue()) {
        bean = (ProposalBean) getCurrentBean();
        bean.copyBean(source);
        bean.setShoppingCartKey(null);
        bean.generateKeys();
      }
      bean.setLeadKey(leadKey);
      bean.setOwnedBy(userKey);
      bean.setUpdatedBy(userKey);
      if (bean.getCreatedBy() == null) {
        bean.setCreatedBy(userKey);
      }
      if (bean.getProposalTypeCode() == null) {
        bean.setProposalTypeCode(PROPOSAL_TYPE);
      }
      if (bean.getProposalStatusCode() == null) {
        bean.setProposalStatusCode(STATUS_OPEN);
      }
      cartBean = bean;
      if (persist != null && persist.booleanValue()) {
        save();
      }
    } catch (InquiryListAPIException e) {
      throw new OrderInquiryListAPIException(e);
    } catch (ICCException e) {
      throw new OrderInquiryListAPIException(e);
    }
  }

  public int getInquiryListType() {
    return 11;
  }

  protected OrderInquiryListBean getCurrentBean() {
    try {
      return (ProposalBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProposalBean");
    } catch (ICCException e) {
      return null;
    }
  }

  protected LineItemBean getNewLineItemBean() throws ICCException {
    return (ProposalLineItemBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProposalLineItemBean");
  }

  /**
   * A new proposal is a proposal (not a quote) and open, and expires the days of preference
   * BusinessRule.Quotes.proposalExpirationDays after now.
   */
  protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType,
      Long createdBy, Long ownedBy) throws ICCException {
    super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);
    ProposalBean bean = (ProposalBean) cartBean;
    bean.setProposalTypeCode(PROPOSAL_TYPE);
    bean.setProposalStatusCode(STATUS_OPEN);
    Calendar expiry = Calendar.getInstance();
    expiry.add(Calendar.DATE,
        Integer.parseInt(LegacyPreferences.getString("BusinessRule.Quotes.proposalExpirationDays", "30").trim()));
    bean.setExpiryDate(new Timestamp(expiry.getTimeInMillis()));
  }

  protected IOrderInquiryListLineItem getOrderInquiryListLineItem(OrderInquiryListLineItemBean li)
      throws InquiryListAPIException {
    try {
      return (ProposalLineItem) OMWrapper.getObject(ProposalLineItem.class, this, li);
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Sets the status and expiration date that are given (null leaves one as it is) and saves.
   */
  public void updateWritableFields(Long status, Timestamp expiryDate) throws ICCException {
    ProposalBean bean = (ProposalBean) cartBean;
    if (status != null) {
      bean.setProposalStatusCode(status);
    }
    if (expiryDate != null) {
      bean.setExpiryDate(expiryDate);
    }
    save();
  }

  /**
   * Turns the proposal into a cart of its owner: a new cart with the proposal's name, currency
   * and customer type and a copy of all its lines. Gives the cart's key.
   */
  public Long convertProposal() throws ICCException {
    IInquiryList cart = CommerceAPI.getFactory(100).createNewInquiryListTransient(getName(),
        getCurrencyCode(), getCustomerTypeCode(), CommerceUtils.getCurrentUserKey(),
        getDataBean().getOwnedBy());
    ArrayList keys = new ArrayList();
    for (ListIterator iter = getMajorLineItems(); iter.hasNext();) {
      keys.add(((IInquiryListLineItem) iter.next()).getDataBean().getLineKey());
    }
    if (!keys.isEmpty()) {
      copyLinesToList(cart, (Long[]) keys.toArray(new Long[keys.size()]));
    }
    cart.save();
    return cart.getKey();
  }

  public void moveLinesToQuote(Proposal toQuote, Long[] lineKeys) throws InquiryListAPIException {
    moveLinesToCart(toQuote, lineKeys);
  }

  /**
   * A copied proposal line keeps its markup, discount and display flags.
   */
  protected void copyLineItem(LineItemBean copyFrom, LineItemBean copyTo) throws InquiryListAPIException {
    super.copyLineItem(copyFrom, copyTo);
    if (copyFrom instanceof ProposalLineItemBean && copyTo instanceof ProposalLineItemBean) {
      try {
        ProposalLineItemBean from = (ProposalLineItemBean) copyFrom;
        ProposalLineItemBean to = (ProposalLineItemBean) copyTo;
        to.setMarkup(from.getMarkup());
        to.setDiscount(from.getDiscount());
        to.setDiscountAbsFlag(from.getDiscountAbsFlag());
        to.setBelowTheLineFlag(from.getBelowTheLineFlag());
        to.setDoNotDisplayFlag(from.getDoNotDisplayFlag());
      } catch (ICCException e) {
        throw new InquiryListAPIException(e);
      }
    }
  }

  /**
   * Besides the quantities, the arrays of the proposal page: MarkupArray, DiscountArray, BLTArray
   * (below the line), DNDArray (do not display), AbsOrPctDiscountArray, AuxMarkUpParam and
   * AuxDiscountMarkUpParam, each indexed like the lines.
   */
  protected void extractChangeParameters(Hashtable parameters) {
    super.extractChangeParameters(parameters);
    if (parameters == null) {
      return;
    }
    newMarkups = (BigDecimal[]) parameters.get("MarkupArray");
    newDiscounts = (BigDecimal[]) parameters.get("DiscountArray");
    newBelowTheLines = (Boolean[]) parameters.get("BLTArray");
    newDoNotDisplays = (Boolean[]) parameters.get("DNDArray");
    newAbsDiscounts = (Boolean[]) parameters.get("AbsOrPctDiscountArray");
    newAuxMarkups = (List[]) parameters.get("AuxMarkUpParam");
    newAuxDiscountMarkups = (List[]) parameters.get("AuxDiscountMarkUpParam");
  }

  protected Hashtable getChangeLineItemParameters(int noLine) {
    Hashtable lineParam = super.getChangeLineItemParameters(noLine);
    if (newMarkups == null || noLine >= newMarkups.length) {
      return lineParam;
    }
    if (lineParam == null) {
      lineParam = new Hashtable();
    }
    put(lineParam, "markup", newMarkups, noLine);
    put(lineParam, "discount", newDiscounts, noLine);
    put(lineParam, "belowTheLine", newBelowTheLines, noLine);
    put(lineParam, "doNotDisplay", newDoNotDisplays, noLine);
    put(lineParam, "absDiscount", newAbsDiscounts, noLine);
    put(lineParam, "auxMarkups", newAuxMarkups, noLine);
    put(lineParam, "auxDiscountMarkups", newAuxDiscountMarkups, noLine);
    return lineParam;
  }

  private static void put(Hashtable table, String key, Object[] values, int i) {
    if (values != null && i < values.length && values[i] != null) {
      table.put(key, values[i]);
    }
  }

  /**
   * Applies the proposal fields of the change (markup, discount, flags and auxiliary markups and
   * discounts, whose prices follow from the line's auxiliary list prices), then the quantity.
   */
  public IInquiryListLineItem[] changeLineItemFields(Long lineKey, Hashtable changeParams)
      throws InquiryListAPIException {
    if (changeParams != null && changeParams.get("markup") != null) {
      ProposalLineItem line = (ProposalLineItem) getLineItem(lineKey);
      if (line != null) {
        try {
          ProposalLineItemBean bean = (ProposalLineItemBean) line.getDataBean();
          bean.setMarkup((BigDecimal) changeParams.get("markup"));
          bean.setDiscount((BigDecimal) changeParams.get("discount"));
          bean.setBelowTheLineFlag((Boolean) changeParams.get("belowTheLine"));
          bean.setDoNotDisplayFlag((Boolean) changeParams.get("doNotDisplay"));
          Boolean abs = (Boolean) changeParams.get("absDiscount");
          bean.setDiscountAbsFlag(abs);
          List auxMarkups = (List) changeParams.get("auxMarkups");
          List auxDiscounts = (List) changeParams.get("auxDiscountMarkups");
          if (auxMarkups != null) {
            line.setAuxMarkups(auxMarkups, auxDiscounts);
          }
          bean.setDirty(Boolean.TRUE);
          setDirty(true);
        } catch (ICCException e) {
          throw new InquiryListAPIException(e);
        }
      }
    }
    return super.changeLineItemFields(lineKey, changeParams);
  }
}
