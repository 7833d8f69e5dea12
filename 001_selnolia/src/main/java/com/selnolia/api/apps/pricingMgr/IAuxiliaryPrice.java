package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;

import java.math.BigDecimal;

import org.w3c.dom.Node;

/**
 * An auxiliary price of a line item: its price type and the list price, discount and difference.
 */
public interface IAuxiliaryPrice {

  public Long getPriceTypeCode();

  public String getPriceTypeName();

  public String getPriceTypePropertyName();

  public Long getPriceTypeGroupCode();

  public BigDecimal getPrice();

  public BigDecimal getDiscount();

  public BigDecimal getDifference();

  public void setKindOfPrice(int kindOfPrice);

  public BigDecimal getPriceByKind(int kindOfPrice);

  public void toXML(StringBuffer buf);

  public void initialize(Node node) throws PricingAdminException;

  public Object clone();
}
