package com.selnolia.api.apps.commerce;

import java.math.BigDecimal;
import java.util.List;

/**
 * A new price for one line: the line's key, its price and its auxiliary prices.
 */
public interface ILineItemPrice {

  Long getLineKey();

  BigDecimal getPrice();

  /** The auxiliary prices (line aux price beans), or null for none. */
  List getAuxPrices();
}
