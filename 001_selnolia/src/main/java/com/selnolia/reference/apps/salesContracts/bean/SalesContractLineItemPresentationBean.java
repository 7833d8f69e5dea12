/*
 * Presents a sales contract line item by adding contract-price getters to the order inquiry list
 * line item presentation bean it extends. Each getter casts the inherited lineItem to
 * ISalesContractLineItem, reads the contract price and formats it with the inherited
 * getPriceWithCurrency or getPriceNoCurrency. The computed price is overridden to use contract
 * price times quantity. Auxiliary contract prices are returned only when a preference enables
 * them.
 */
package com.selnolia.reference.apps.salesContracts.bean;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItemPresentation;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdSalesContractLineItem;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListLineItemPresentationBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SalesContractLineItemPresentationBean 
  extends OrderInquiryListLineItemPresentationBean
  implements ISalesContractLineItemPresentation
{
	private static final Logger log = LogManager.getLogger(SalesContractLineItemPresentationBean.class);
  
	// the owning sales contract
	protected SalesContractPresentationBean slsContract = null;

	public SalesContractLineItemPresentationBean(SalesContractPresentationBean cartBean,
                                               ISalesContractLineItem lineItem) {
		super(cartBean, lineItem);
		// The owning contract is also kept under its sales contract type, next to the reference
		// the superclass receives.
		slsContract = cartBean;
	}  

	public IRdSalesContractLineItem getRdSalesContractLineItem() {
    return (IRdSalesContractLineItem)getDataBean();
  }

  public String getContractPrice() throws InquiryListAPIException {
    // The cast holds when lineItem is the ISalesContractLineItem given to the constructor.
    ISalesContractLineItem iscl = (ISalesContractLineItem)lineItem;
    BigDecimal contractprice = iscl.getContractPrice();
    if(contractprice != null)
    {
      return contractprice.toString();
    }
    // A missing contract price gives an empty string rather than null, so a page can print the
    // result directly.
    return "";
  }
  
  public String getFormattedContractPrice() throws InquiryListAPIException {
    ISalesContractLineItem iscl = (ISalesContractLineItem)lineItem;
    BigDecimal contractprice = iscl.getContractPrice();
    if(contractprice != null)
    {
      return getPriceWithCurrency(contractprice);
    }
    return "";
  }
    
  public String getFormattedContractPriceNoCurrency() throws InquiryListAPIException {
    ISalesContractLineItem iscl = (ISalesContractLineItem)lineItem;
    BigDecimal contractprice = iscl.getContractPrice();
    if(contractprice != null)
    {
      return getPriceNoCurrency(contractprice);
    }
    return "";
  }

  /**
   * The extended price uses the contract price instead of the inherited price.
   */
  @Override
  public String getFormattedComputedPrice() {
    try{
      if (isProduct() || isExternalProduct() || isCoupon())
      {
        BigDecimal extPrice = null;
        ISalesContractLineItem iscl = (ISalesContractLineItem)lineItem;
        BigDecimal contractprice = iscl.getContractPrice();
        Long quantity = iscl.getDataBean().getQuantity();
  
        if (quantity != null && contractprice != null)
        {
          // For example, a contract price of 12.50 and a quantity of 3 give 37.50 before currency
          // formatting.
          extPrice = contractprice.multiply(new BigDecimal(quantity.longValue()));
        }
        // Null here means quantity or price was missing, unlike the empty string returned for
        // lines that are not products, external products or coupons.
        if(extPrice == null)
          return null;
        return getPriceWithCurrency(extPrice);
      }
      else
        return "";
    }
    catch(Exception e)
    {
      // Any failure, such as a failed cast, gives null instead of an exception.
      return null;
    }
  }
  
  /**
   * Gets the list of auxiliary Contract prices.
   * @return The filtered list of auxiliary contract prices, an empty list if
   * auxiliary prices are disabled, or null if they could not be read.
   */
  public List getAuxContractPrices() {
    List retval = null;
    // The preference defaults to false when unset.
    if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
      ISalesContractLineItem iscl = (ISalesContractLineItem)lineItem;
      try {
      	retval = getFilteredListOfLineItemAuxPrices(iscl.getAuxContractPriceIterator());
      } catch (Exception e) {
        log.error(e);
        return null;
      }
    }
    else
    {
      retval = new ArrayList();
    }
    return retval;
  }
  
}
