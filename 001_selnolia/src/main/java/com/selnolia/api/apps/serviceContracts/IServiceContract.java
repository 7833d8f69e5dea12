/*
 * Declares a service contract built from orders. Its header and body are created or updated from
 * an order line, and header end dates are recomputed from the body. Prices are replaced line by
 * line, and state changes are driven by sending inputs into the state machine. Most methods throw
 * ServiceContractAPIException; saveHard throws the broader InquiryListAPIException.
 */
package com.selnolia.api.apps.serviceContracts;

import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A service contract: an inquiry list of contracted service lines with its own state machine.
 */
public interface IServiceContract extends IOrderInquiryList {

  IInquiryListPresentation getPresentationBean(boolean bFillPromos) throws ServiceContractAPIException;

  boolean isModifiable();

  /**
   * Lists the inputs that sendInputIntoStateMachine can be given, as a raw ArrayList.
   */
  ArrayList getValidInputs() throws ServiceContractAPIException;

  /**
   * Takes an int input and a history comment.
   */
  void sendInputIntoStateMachine(int input, String historyComment) throws ServiceContractAPIException;

  /**
   * keepAbsentAuxPriceTypes follows IServiceContractLineItem.changeContractPrices: true keeps
   * auxiliary price types that the new prices leave out, false drops them.
   */
  void changeContractPrices(java.util.List newLineItemPrices, boolean keepAbsentAuxPriceTypes) throws ServiceContractAPIException;

  int getInquiryListType();

  void updateHeaderEndDatesFromBodyContents() throws ServiceContractAPIException;

  void updateContractHeaderFromOrder(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException;

  void createContractBodyFromOrderLine(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException;

  void create() throws ServiceContractAPIException;

  void updateContractBodyFromOrderLine(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException;

  /**
   * The boolean result reports whether the order was moved to data complete.
   */
  boolean transitionOrderToDataCompleteIfReady(IOrder originalOrder, Long orderLineKey) throws ServiceContractAPIException;

  void saveHard() throws InquiryListAPIException;
}
