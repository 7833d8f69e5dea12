package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.exception.ICCException;

/**
 * Assigns a price list to partners (directly, and by inheritance to their child partners).
 */
public interface IPriceListAssignment {

  public void addPartner(Long partnerKey) throws ICCException;

  public void removePartner(Long partnerKey) throws ICCException;
}
