package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.pricingMgr.PricingLineItem;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * What checking a product for a list found: the SKU to use (the superseding one when the product
 * was superseded), an error code (0 when the product can be added; 1000 superseding product not
 * effective, 1020 not separately sellable, 1030 in creation, 1040 not orderable, 1050 blocked, 1060
 * minimum orderable quantity not reached, 1090 not effective, 1100 not entitled, 1110 no price),
 * the product and its pricing.
 */
public class CommerceProductValidationResult {

  protected String sku;
  protected String originalSKU;
  protected boolean isSupersedingSKU = false;
  protected int errorCode = 0;
  protected String errorString;
  protected IBizProduct iBizProduct;
  protected PricingLineItem pricingLineItem;

  public String getSKU() {
    return sku;
  }

  public void setSKU(String sku) {
    this.sku = sku;
  }

  /**
   * The product was superseded: the SKU becomes the superseding one.
   */
  public void supersedeSKU(String supersedingSKU) {
    originalSKU = sku;
    sku = supersedingSKU;
    isSupersedingSKU = true;
  }

  public boolean getIsSupersedingSKU() {
    return isSupersedingSKU;
  }

  /**
   * The bundle's CMGT_SKU_SUPERSEDED text with the original SKU as {0} and its replacement as {1};
   * null when nothing was superseded.
   */
  public String getSupersessionMessage() {
    if (!isSupersedingSKU) {
      return null;
    }
    return MessageFormat.format(getBundle().getString("CMGT_SKU_SUPERSEDED"),
        new Object[] {originalSKU, sku});
  }

  public int getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  /**
   * The message set for the error, else the bundle's text for the error code
   * (CMGT_E_PRODUCT_VALIDATION_ followed by the code, with the SKU as {0}); null for code 0.
   */
  public String getErrorString() {
    if (errorString != null || errorCode == 0) {
      return errorString;
    }
    try {
      return MessageFormat.format(getBundle().getString("CMGT_E_PRODUCT_VALIDATION_" + errorCode),
          new Object[] {sku});
    } catch (MissingResourceException e) {
      return "Product " + sku + " cannot be added (" + errorCode + ")";
    }
  }

  public void setErrorString(String errorString) {
    this.errorString = errorString;
  }

  public IBizProduct getIBizProduct() {
    return iBizProduct;
  }

  public void setIBizProduct(IBizProduct iBizProduct) {
    this.iBizProduct = iBizProduct;
  }

  public PricingLineItem getPricingLineItem() {
    return pricingLineItem;
  }

  public void setPricingLineItem(PricingLineItem pricingLineItem) {
    this.pricingLineItem = pricingLineItem;
  }

  /**
   * The supplier prices (SupplierPrice) of the pricing; null when the product was not priced.
   */
  public ArrayList getSupplierPrices() {
    if (pricingLineItem == null) {
      return null;
    }
    ArrayList prices = new ArrayList();
    for (Iterator iter = pricingLineItem.getSupplierPrices(); iter != null && iter.hasNext();) {
      prices.add(iter.next());
    }
    return prices;
  }

  private static ResourceBundle getBundle() {
    return SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");
  }
}
