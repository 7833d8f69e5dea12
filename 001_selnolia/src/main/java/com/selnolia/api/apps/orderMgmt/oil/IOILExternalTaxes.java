package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import java.math.BigDecimal;

/**
 * Asks an external tax service for the taxes of an order inquiry list.
 */
public interface IOILExternalTaxes {

  BigDecimal getTaxFromExternalSystem(final BigDecimal subtotal, IRdOrderInquiryList oBean) throws ICCException;
}
