package com.selnolia.apps.salesContracts.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.salesContracts.IOILFromSalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractFactory;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.LineItemAuxSavedListPriceBean;
import com.selnolia.bean.simple.OrderInquiryListLineItemBean;
import com.selnolia.bean.simple.SalesContractLineItemBean;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Order inquiry list built from a sales contract. Prices come from the contract lines, and
 * quantities are checked against what remains on each contract line.
 */
public class OILFromSalesContract extends OrderInquiryList implements IOILFromSalesContract {

  public OILFromSalesContract(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException {
    super(cartKey, boolFillWithPrices);
  }

  public void fillCartWithPrices() throws InquiryListAPIException {
    boolean runRules = false;
    fillCartWithPrices(runRules);
  }

  public void fillCartWithPrices(boolean runRules) throws InquiryListAPIException {
    // Must do nothing. Prices are set directly in Sales Contract Line
    // items.
  }

  /**
   * Validate the OIL.
   * While validating check all unfulfilled Order items aginst the
   * respective Sales Contract line Item's qty_ord and qty fields.
   * @return boolean
   */
  public boolean verifyLineItems() throws InquiryListAPIException {
    // Returns true when any line asks for more than its contract line has left. Flagged lines get
    // status code 1002 and stay in the list.
    boolean hasErrors = false;
    // Running total of requested quantity per contract line key, to catch several list lines
    // drawing on the same contract line.
    HashMap oilLines = new HashMap();
    try {
      m_salesContract = getSalesContract();
      ListIterator iter = getMajorLineItems();
      while (iter.hasNext()) {
        IOrderInquiryListLineItem line = (IOrderInquiryListLineItem) iter.next();
        OrderInquiryListLineItemBean oliBean = (OrderInquiryListLineItemBean) line.getDataBean();
        // check the Qty with sales contract
        int qty = oliBean.getQuantity().intValue();
        Long lineSourceKey = oliBean.getSourceKey();
        if (lineSourceKey == null)   {
          // This is not visible yet.
          continue;
        }
        SalesContractLineItem scLine = (SalesContractLineItem) m_salesContract.getLineItem(lineSourceKey);
        if (scLine == null){
          // must be a line copied from OIL.
          continue;
        }
        SalesContractLineItemBean scLineBean = (SalesContractLineItemBean) scLine.getDataBean();
        int orderedQty = 0;
        if (scLineBean.getOrderedQuantity() != null)
          orderedQty = scLineBean.getOrderedQuantity().intValue();
        int targetQty = scLineBean.getQuantity().intValue();
        // Example: contract quantity 100 with 60 already ordered leaves 40, so a line of 50 is
        // flagged. A null ordered quantity counts as 0.
        int remainingQty = targetQty - orderedQty;
        if ( qty > remainingQty) {
          // quantity exceeds what is left on the sales contract line
          oliBean.setCartLineQuantityStatusCode(new Long(1002L));
          hasErrors = true;
        }
        // Check if there are multiple lines from OIL pertaining to the same  Sales Contract line.
        if (oilLines.get(lineSourceKey) != null) {
          Long existingQty = (Long) oilLines.get(lineSourceKey);
          int updatedQty = existingQty.intValue() + qty;
          oilLines.put(lineSourceKey, new Long(updatedQty));
          // Example: two lines of 25 against 40 remaining. The first passes, the second brings the
          // total to 50 and only that second line is flagged.
          if (updatedQty > remainingQty) {
            oliBean.setCartLineQuantityStatusCode(new Long(1002L));
            hasErrors = true;
          }
        } else {
          // The first line's Long quantity seeds the total, which the branch above reads back as
          // an int.
          oilLines.put(lineSourceKey, oliBean.getQuantity());
        }
      }
      return hasErrors;
    } catch (ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }


  /**
   * Sales contract referred by the oil.
   */
  public ISalesContract getSalesContract()
      throws InquiryListAPIException {
    // Returns a contract that callers have already stored in m_salesContract. This method does not
    // store what it loads.
    if (m_salesContract != null) {
      return m_salesContract;
    }
    try {
      boolean bFillPrices = false;
      // 40 is the sales contract inquiry list type
      ISalesContractFactory fctry = (ISalesContractFactory)
          CommerceAPI.getFactory(40);
      ISalesContract sc = null;
      // The contract is the one named by the list header's source key, loaded without prices.
      Long salesContractKey =  cartBean.getSourceKey();
      sc = (ISalesContract) fctry.getInquiryList(salesContractKey, bFillPrices);
      return sc;
    } catch(ICCException e) {
      throw new InquiryListAPIException(e.getMessage(), e);
    }
  }



/**
   * Adds a line.
   *
   * @param params  Attributes that need to be copied to the line item being created
   * @exception InquiryListAPIException
   * @return IInquiryListLineItem
   */
  public IInquiryListLineItem addLineItem(Hashtable params) throws InquiryListAPIException {
    // This method always returns null.
    IInquiryListLineItem newLine = null;
    try {

      String sku = (String) params.get("sku");
      // "qty" must be a Long, otherwise ClassCastException. The same quantity is applied to every
      // line the copy adds.
      Long quantity = (Long) params.get("qty");
      //find the sku in the sales contract.
      IInquiryListLineItem scLine = findSKUInSalesContract(sku);
      if (scLine == null) {
        // the sku is not in the sales contract.
        // We should not add the sku. Throw the exception.
        String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
        throw new InquiryListAPIException(error);
      }
      // I would like to know whether the line existed in the OIL before adding sales contract line.
      Hashtable existingLines = new Hashtable();
      ListIterator iter = getAllLineItems();
      while (iter.hasNext()) {
        IInquiryListLineItem i = (IInquiryListLineItem) iter.next();
        log.info("Existing line is " + i.getDataBean().getSKU() + " and key = " + i.getDataBean().getLineKey());
        existingLines.put(i.getDataBean().getLineKey(), i.getDataBean().getLineKey());
      }
      // add the sales contract line.
      // find the lines for the the newly created sales contract lines.
      Long[] lineKeys = new Long[1];
      lineKeys[0] = scLine.getDataBean().getLineKey();
      // Relies on m_salesContract having been set by findSKUInSalesContract above, so that call
      // must come first.
      m_salesContract.copyLinesToList(this,lineKeys);
      // If there were existing sales contract lines then the indices have to be deleted.
      getIndexHelper().deleteLineItemIndices();
      iter = getAllLineItems();
      boolean enableAuxPrice = LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false);
      while (iter.hasNext()) {
        IInquiryListLineItem lineItem = (IInquiryListLineItem) iter.next();
        OrderInquiryListLineItemBean lineItemBean = (OrderInquiryListLineItemBean)lineItem.getDataBean();
        // check if this line existed.
        if (existingLines.get(lineItemBean.getLineKey()) != null) {
          // new line items are already saved. If they have not changed, even default values need not be copied.
          continue;
        }
        Long sourceKey = lineItemBean.getSourceKey();
        // Each newly added line must have a source key that exists in the contract, or fromLine is
        // null.
        ISalesContractLineItem fromLine = (ISalesContractLineItem) m_salesContract.getLineItem(sourceKey);
        SalesContractLineItemBean fromLineBean = (SalesContractLineItemBean)fromLine.getDataBean();
        // Contract price comes first, and list price is used only when the contract price is null.
        // Aux prices follow the same choice when enableAuxPrice is on.
        lineItemBean.setSavedListPrice(fromLineBean.getContractPrice());
        if (enableAuxPrice) {
          copyLineItemAuxPrices(lineItemBean.getLineItemAuxSavedListPriceIterator(), LineItemAuxSavedListPriceBean.class, fromLineBean.getSalesContractLineItemExtensionAuxContractPriceIterator(), false);
        }
        if (fromLineBean.getContractPrice() == null) {
          lineItemBean.setSavedListPrice(fromLineBean.getListPrice());
          if (enableAuxPrice) {
            copyLineItemAuxPrices(lineItemBean.getLineItemAuxSavedListPriceIterator(), LineItemAuxSavedListPriceBean.class, fromLineBean.getLineItemAuxListPriceIterator(), false);
          }
          // Only major lines must have a price. A minor line with neither price keeps a null saved
          // price.
          if (fromLineBean.getListPrice() == null && fromLine.isMajorLine()) {
           //The contract price and list price are null then this isnot allowed for major lines.
            throw new ICCException("Null contract price in contract line item");
          }
        }
        lineItemBean.setSavePriceFlag(Boolean.TRUE);
        lineItemBean.setQuantity(quantity);
      }
      return newLine;
    } catch(ICCException e) {
      throw new InquiryListAPIException(e);
    }
  }

  /**
   * Returns the line item in the Sales Contract whose SKU matches the given sku.
   * It ignores fulfilled lines. Fulfilled line means that this line has no more balance to order.
   */
  protected IInquiryListLineItem findSKUInSalesContract( String sku ) throws InquiryListAPIException {
    // A blank SKU returns null, which addLineItem reports as not addable. Only the input is
    // trimmed; contract SKUs must match exactly.
    if (sku == null || sku.trim().length() == 0) {
      return null;
    }
    sku = sku.trim();
    m_salesContract = getSalesContract();
    ListIterator iter = m_salesContract.getMajorLineItems();
    while (iter.hasNext()){
      IInquiryListLineItem line = (IInquiryListLineItem)iter.next();
      SalesContractLineItemBean scLineItemBean = (SalesContractLineItemBean) line.getDataBean();
      String lineSKU = scLineItemBean.getSKU();
      if ( lineSKU == null || !lineSKU.equals(sku) ) {
        continue;
      }
      Boolean fulfilled = scLineItemBean.getFulfilled();
      // A null fulfilled flag counts as open.
      if (fulfilled != null && fulfilled.booleanValue()) {
        continue;
      }
      // When a SKU appears on several open lines, the first one in iteration order wins.
      return line;
    }
    // Did not find the SKU in the sales contract.
    return null;
  }

  public boolean getPerformBomCompareDuringValidation() {
    return false;
  }


  protected ISalesContract m_salesContract = null;
  private static final  Logger log        = LogManager.getLogger(OILFromSalesContract.class);

}
