/*
 * Extends the page view of an inquiry list with a validity flag, checks for sold, bill or ship
 * info only, error collection by code with an optional description, and per-header CV number
 * lookup.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.bean.simple.IRdOILHeader;
import java.util.Map;

/**
 * What a page shows of an order inquiry list.
 */
public interface IOrderInquiryListPresentation extends IInquiryListPresentation {

  void setValid(boolean value);

  boolean isSoldInfoOnly();

  boolean isBillInfoOnly();

  boolean isShipInfoOnly();

  void addError(String code, String descr);

  void addError(String code);

  Map getCVNumberFromSession(IRdOILHeader header);
}
