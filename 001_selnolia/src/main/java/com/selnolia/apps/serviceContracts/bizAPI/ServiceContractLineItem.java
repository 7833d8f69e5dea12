/*
 * A service contract line whose price and auxiliary prices switch to the stored contract values
 * once a contract price is present, while the Superclass getters still reach the inherited pricing
 * underneath. changeContractPrices writes a new contract price and rebuilds the auxiliary contract
 * prices from the ones it is given. It can optionally carry over old price types that the caller
 * left out.
 */
package com.selnolia.apps.serviceContracts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ILineItemPrice;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.serviceContracts.IServiceContractLineItem;
import com.selnolia.api.apps.serviceContracts.ServiceContractAPIException;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryListLineItem;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ServiceContractLineItemBean;
import com.selnolia.bean.simple.ServiceContractLineItemExtensionAuxContractPriceBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * A line of a service contract. Once the contract price is set it is the line's price (and the
 * auxiliary contract prices its auxiliary prices); before that the line is priced as an order
 * inquiry list line.
 */
public class ServiceContractLineItem extends OrderInquiryListLineItem implements IServiceContractLineItem {

  public ServiceContractLineItem(ShoppingCart list, LineItemBean lineItemBean) throws InquiryListAPIException {
    super(list, lineItemBean);
  }

  public ServiceContractLineItem(LineItemBean lineItemBean) throws InquiryListAPIException {
    super(lineItemBean);
  }

  /**
   * Narrows lineItemBean, so the line must have been built with a ServiceContractLineItemBean or
   * this cast fails.
   */
  protected ServiceContractLineItemBean getContractLineBean() {
    return (ServiceContractLineItemBean) lineItemBean;
  }

  @Override
  public BigDecimal getPrice() throws InquiryListAPIException {
    BigDecimal contractPrice = getContractLineBean().getContractPrice();
    // A null contract price falls back to the inherited price; for example, contract 80 beside a
    // usual price of 100 gives 80, and no contract price gives 100.
    return contractPrice != null ? contractPrice : super.getPrice();
  }

  @Override
  public ListIterator getAuxPriceIterator() throws InquiryListAPIException {
    // Uses the same null test as getPrice, so the main price and the auxiliary prices come from
    // the same source even when the contract auxiliary list is empty.
    if (getContractLineBean().getContractPrice() != null) {
      return getContractLineBean().getServiceContractLineItemExtensionAuxContractPriceIterator();
    }
    return super.getAuxPriceIterator();
  }

  /** The price the line would have without a contract price. */
  public BigDecimal getSuperclassPrice() throws InquiryListAPIException {
    return super.getPrice();
  }

  /** The auxiliary prices the line would have without a contract price. */
  public ListIterator getSuperclassAuxPriceIterator() throws InquiryListAPIException {
    return super.getAuxPriceIterator();
  }

  @Override
  public void changeContractPrices(ILineItemPrice price, boolean keepAbsentAuxPriceTypes)
      throws ServiceContractAPIException {
    try {
      ServiceContractLineItemBean bean = getContractLineBean();
      // Set first, even when the new price is null, in which case getPrice goes back to the
      // inherited price.
      bean.setContractPrice(price.getPrice());
      List source = new ArrayList();
      Set types = new HashSet();
      // The new auxiliary prices are gathered first and their types noted, so that an old entry of
      // the same type is not added a second time.
      if (price.getAuxPrices() != null) {
        for (int i = 0; i < price.getAuxPrices().size(); i++) {
          IDataLineItemAuxPrice p = (IDataLineItemAuxPrice) price.getAuxPrices().get(i);
          source.add(p);
          types.add(p.getPriceTypeCode());
        }
      }
      // Example: old types A and B and a new price for A only; with the flag on, source holds the
      // new A and the old B, and with it off, only the new A.
      if (keepAbsentAuxPriceTypes) {
        for (ListIterator it = bean.getServiceContractLineItemExtensionAuxContractPriceIterator(); it.hasNext();) {
          IDataLineItemAuxPrice old = (IDataLineItemAuxPrice) it.next();
          if (!types.contains(old.getPriceTypeCode())) {
            source.add(old);
          }
        }
      }
      // The old entries are read into source before this copy writes into the same auxiliary
      // contract price list of the bean.
      CommerceUtils.copyLineItemAuxPrices(
          bean.getServiceContractLineItemExtensionAuxContractPriceIterator(),
          ServiceContractLineItemExtensionAuxContractPriceBean.class, source.listIterator(), false);
    } catch (CommerceException e) {
      throw new ServiceContractAPIException(e);
    } catch (Exception e) {
      throw new ServiceContractAPIException(e);
    }
  }
}
