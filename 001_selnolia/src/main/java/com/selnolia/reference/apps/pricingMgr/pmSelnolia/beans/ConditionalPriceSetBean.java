package com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans;

import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PriceSetBean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of the conditional price editor: a price set (SKU, effectivity, rule variables and
 * constants, prices) with the texts of the rule options it stands for.
 */
public class ConditionalPriceSetBean implements Serializable {

  private PriceSetBean priceSet;
  private String description1;
  private String description2;

  public ConditionalPriceSetBean(PriceSetBean priceSet, String description1, String description2) {
    this.priceSet = priceSet;
    this.description1 = description1;
    this.description2 = description2;
  }

  public PriceSetBean getPriceSetBean() {
    return priceSet;
  }

  /** The text of the option of the first rule variable. */
  public String getDescription1() {
    return description1;
  }

  /** The text of the option of the second rule variable. */
  public String getDescription2() {
    return description2;
  }

  public Long getPriceListLineKey() {
    return priceSet.getPriceListLineKey();
  }

  public BigDecimal getUnitListPrice() {
    return priceSet.getUnitListPrice();
  }

  public void setUnitListPrice(BigDecimal unitListPrice) throws ICCException {
    priceSet.setUnitListPrice(unitListPrice);
  }

  public BigDecimal getDiscount() {
    return priceSet.getDiscount();
  }

  public void setDiscount(BigDecimal discount) throws ICCException {
    priceSet.setDiscount(discount);
  }

  public BigDecimal getPriceDifference() {
    return priceSet.getPriceDifference();
  }

  public void setPriceDifference(BigDecimal priceDifference) throws ICCException {
    priceSet.setPriceDifference(priceDifference);
  }

  public void setActiveFlag(String activeFlag) throws ICCException {
    priceSet.setActiveFlag(activeFlag);
  }

  public void setRuleVariable(Long ruleVariable) throws ICCException {
    priceSet.setRuleVariable(ruleVariable);
  }

  public void setSecondRuleVariable(Long ruleVariable) throws ICCException {
    priceSet.setSecondRuleVariable(ruleVariable);
  }
}
