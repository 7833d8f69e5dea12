package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.orderMgmt.oil.IPaymentCalculation;
import com.selnolia.api.appservices.payment.IOrderPaymentHelper;
import com.selnolia.api.appservices.stateMachine.IActionHandler;
import com.selnolia.api.appservices.stateMachine.IInput;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.OILHeaderBean;
import com.selnolia.bean.simple.OILPaymentBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.bean.simple.OrderLineItemBean;

import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * Order state machine action of placing an order (first of the place inputs' actions): the order
 * is priced and keeps the cart's discount, each line keeps the price it has now as its order price,
 * the cart becomes an ordered list with an order number (OrderNumberGenerator) and an order date,
 * and the credit card payments are authorized
 * (a declined card fails the placing); payments given no amount at checkout (the card of the
 * buyer's profile) share the order's total first (IPaymentCalculation).
 */
public class OrderPlaceHandler implements IActionHandler {

  public void performInputAction(IInput input, Object obj, IRdUser user, Hashtable ht)
      throws InputFailedException {
    Order order = (Order) obj;
    try {
      OrderBean oBean = (OrderBean) order.getDataBean();
      order.fillCartWithPrices();
      // the cart's discount, which a placed order reads stored (Order.getCartTotalDiscount)
      oBean.setCartTotalDiscount(oBean.getCartTotalDiscountTransient());
      oBean.setDiscountAppliedFlag(oBean.getDiscountAppliedFlagTransient());
      for (ListIterator it = order.getAllLineItems(); it.hasNext();) {
        OrderLineItem line = (OrderLineItem) it.next();
        OrderLineItemBean lBean = (OrderLineItemBean) line.getDataBean();
        if (lBean.getOrderListPrice() == null) {
          lBean.setOrderListPrice(line.getPrice());
        }
      }
      // the total a placed order reads back (Order.getTotal) and its lists show
      oBean.setTotalValue(order.getTotal());
      oBean.setTotalAmount(oBean.getTotalValue());
      if (oBean.getOrderNumber() == null) {
        OrderNumberGenerator ong = (OrderNumberGenerator) OMWrapper.getObjectByName(
            "com.selnolia.apps.orderMgmt.orders.bizAPI.OrderNumberGenerator");
        oBean.setOrderNumber(ong.getOrderNumberFromCartKey(oBean.getShoppingCartKey().intValue()));
      }
      oBean.setOrderDate(new Timestamp(System.currentTimeMillis()));
      oBean.setCartStatusCode(ICartStatusConstants.ORDERED);
      oBean.setCartType(new Long(order.getInquiryListType()));
      oBean.setUpdatedBy(user.getUserKey());

      OILHeaderBean header = null;
      for (ListIterator it = oBean.getOILHeaderIterator(); it.hasNext();) {
        header = (OILHeaderBean) it.next();
      }
      for (ListIterator it = header.getOILPaymentIterator(); it.hasNext();) {
        if (((OILPaymentBean) it.next()).getPaymentAmount() == null) {
          ((IPaymentCalculation) OMWrapper.getObject(IPaymentCalculation.class)).doPaymentProcessing(header,
              oBean.getCurrencyLookupCode(), order.getTotal(), false);
          break;
        }
      }
      IOrderPaymentHelper oph = (IOrderPaymentHelper) OMWrapper.getObjectByName(
          "com.selnolia.api.appservices.payment.IOrderPaymentHelper");
      oph.performAuthorization(oBean, true, user.getUserKey());
    } catch (ICCException e) {
      throw new InputFailedException(e);
    }
  }
}
