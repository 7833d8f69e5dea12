/*
 * Shows a sales contract on pages or in mail by reusing the order inquiry list view and only
 * changing the line type. The parent calls createLineItemPresentationBean once per line, and this
 * class answers with a SalesContractLineItemPresentationBean obtained through the object manager.
 * The contract is reachable in two ways: as the API object given to the constructor, and, through
 * getRdSalesContract, as the parent's data bean cast to IRdSalesContract.
 */
package com.selnolia.reference.apps.salesContracts.bean;

import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.apps.salesContracts.ISalesContractLineItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdSalesContract;
import com.selnolia.reference.apps.commerce.bean.LineItemPresentationBean;
import com.selnolia.reference.apps.orderMgmt.oil.bean.OrderInquiryListPresentationBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What a page or mail shows of a sales contract: the order inquiry list view with each line's
 * contract price.
 */
public class SalesContractPresentationBean extends OrderInquiryListPresentationBean {

  private static final Logger log = LogManager.getLogger(SalesContractPresentationBean.class);

  protected ISalesContract salesContract;

  public SalesContractPresentationBean(ISalesContract salesContract) throws InquiryListAPIException {
    this(salesContract, Boolean.FALSE);
  }

  public SalesContractPresentationBean(ISalesContract salesContract, Boolean bFillPromotions)
      throws InquiryListAPIException {
    super(salesContract, bFillPromotions);
    this.salesContract = salesContract;
  }

  /**
   * Each line is cast to ISalesContractLineItem. When the object manager cannot build the line
   * presentation, the error is logged and null is returned in its place.
   */
  @Override
  public LineItemPresentationBean createLineItemPresentationBean(IInquiryListLineItem li) {
    try {
      return (SalesContractLineItemPresentationBean) OMWrapper.getObject(
          SalesContractLineItemPresentationBean.class, this, (ISalesContractLineItem) li);
    } catch (ICCException e) {
      log.error("Cannot create the presentation of a sales contract line", e);
      return null;
    }
  }

  public ISalesContract getSalesContract() {
    return salesContract;
  }

  public IRdSalesContract getRdSalesContract() {
    return (IRdSalesContract) getDataBean();
  }
}
