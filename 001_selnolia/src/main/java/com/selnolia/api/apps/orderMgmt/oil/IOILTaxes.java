/*
 * Declares tax computation for an order inquiry list. One method asks an external system and may
 * throw ICCException, while the two getTax overloads take either a ship address bean or the list
 * with a header and declare no checked exception.
 */
package com.selnolia.api.apps.orderMgmt.oil;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrderAddress;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import java.math.BigDecimal;

/**
 * Computes the taxes of an order inquiry list.
 */
public interface IOILTaxes {

  BigDecimal getTaxFromExternalSystem(final BigDecimal subtotal, IRdOrderInquiryList oBean) throws ICCException;

  BigDecimal getTax(final BigDecimal subtotal, IRdOrderAddress saddressBean);

  BigDecimal getTax(BigDecimal subtotal, IOrderInquiryList iOrderInquiryList, IRdOILHeader iRdOILHeader);
}
