/*
 * Declares how pricing events are raised for one price list: a product pricing modified event for
 * one SKU, a list of SKUs or the lines of a PriceLinesBean, and an all-lines event; each can throw
 * PricingAdminException.
 */
package com.selnolia.api.apps.pricingMgr.pricingAdmin;

import com.selnolia.reference.apps.pricingMgr.pricingAdmin.bean.PriceLinesBean;

import java.util.ArrayList;

/**
 * Raises the pricing events when prices change.
 */
public interface IPricingEventProducer {

  public void createProductPricingModifiedEvent(String sku, Long pricelistKey) throws PricingAdminException;

  public void createProductPricingModifiedEvent(ArrayList skuList, Long pricelistKey) throws PricingAdminException;

  public void createProductPricingModifiedEvent(PriceLinesBean pricelines, Long pricelistKey) throws PricingAdminException;

  public void createAllPricelinesModifiedEvent(Long priceListKey) throws PricingAdminException;
}
