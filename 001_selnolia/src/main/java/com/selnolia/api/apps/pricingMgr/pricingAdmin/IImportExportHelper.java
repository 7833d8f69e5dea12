package com.selnolia.api.apps.pricingMgr.pricingAdmin;

/**
 * Converts the prices of a SKU in a price list to and from the catalog import/export XML format.
 */
public interface IImportExportHelper {

  public String getPricesInCatalogXMLFormat(Long priceListKey, String sku, String indent) throws PricingAdminException;
}
