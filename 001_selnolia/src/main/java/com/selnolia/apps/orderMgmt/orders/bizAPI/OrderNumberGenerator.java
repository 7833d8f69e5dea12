package com.selnolia.apps.orderMgmt.orders.bizAPI;

/**
 * Order numbers of placed orders, made from the cart key: "SO" and the key with at least eight
 * digits (key 123 gives "SO00000123").
 */
public class OrderNumberGenerator {

  public String getOrderNumberFromCartKey(int cartKey) {
    StringBuffer digits = new StringBuffer(String.valueOf(cartKey));
    while (digits.length() < 8) {
      digits.insert(0, '0');
    }
    return "SO" + digits;
  }
}
