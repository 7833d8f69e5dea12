/*
 * Holds a line key, its new price and its auxiliary prices, all fixed at construction. The list is
 * kept as given, not copied, so later changes the caller makes to it show through getAuxPrices;
 * any argument may be null.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.ILineItemPrice;

import java.math.BigDecimal;
import java.util.List;

/**
 * A new price for one line, held in memory.
 */
public class LineItemPrice implements ILineItemPrice {

  private final Long lineKey;
  private final BigDecimal price;
  private final List auxPrices;

  public LineItemPrice(Long lineKey, BigDecimal price, List auxPrices) {
    this.lineKey = lineKey;
    this.price = price;
    this.auxPrices = auxPrices;
  }

  @Override
  public Long getLineKey() {
    return lineKey;
  }

  @Override
  public BigDecimal getPrice() {
    return price;
  }

  @Override
  public List getAuxPrices() {
    return auxPrices;
  }
}
