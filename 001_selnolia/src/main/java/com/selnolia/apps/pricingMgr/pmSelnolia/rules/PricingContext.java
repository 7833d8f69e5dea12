package com.selnolia.apps.pricingMgr.pmSelnolia.rules;

import com.selnolia.bean.simple.IRdLightWeightPartner;

import java.io.Serializable;

/**
 * What the pricing rules know about the request they price for: the partner.
 */
public class PricingContext implements Serializable {

  private Long partnerKey = null;

  private IRdLightWeightPartner partner = null;

  public PricingContext() {
  }

  public Long getPartnerKey() {
    return partnerKey;
  }

  public void setPartnerKey(Long partnerKey) {
    this.partnerKey = partnerKey;
  }

  public IRdLightWeightPartner getPartner() {
    return partner;
  }

  public void setPartner(IRdLightWeightPartner partner) {
    this.partner = partner;
  }
}
