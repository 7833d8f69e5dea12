/*
 * Looks up price types by code or by property name, and lists all of them or their property names.
 * isOneTimePriceIncluded tells whether a set of codes contains the one-time price; the String form
 * may throw PricingAdminException, while the list form declares no checked exception.
 */
package com.selnolia.api.apps.pricingMgr;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Knows the price types defined in the system.
 */
public interface IPriceTypeHelper {

  public Vector getAllPriceTypes();

  public IPriceType getPriceType(Long priceTypeCode);

  public IPriceType getPriceType(String priceTypeProperty);

  public ArrayList getPriceTypePropertyNames();

  public boolean isOneTimePriceIncluded(String priceTypeCodes) throws PricingAdminException;

  public boolean isOneTimePriceIncluded(ArrayList priceTypeCodes);
}
