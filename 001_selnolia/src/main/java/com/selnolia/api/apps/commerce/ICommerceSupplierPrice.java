package com.selnolia.api.apps.commerce;

import java.math.BigDecimal;
import java.util.List;

/**
 * The price a supplier offers for a line.
 */
public interface ICommerceSupplierPrice {

  Long getSupplierKey();

  boolean getIsSupplierRemote();

  String getSku();

  BigDecimal getPrice();

  void setPrice(BigDecimal supplierPrice);

  void setAuxPrices(List auxPrices);
}
