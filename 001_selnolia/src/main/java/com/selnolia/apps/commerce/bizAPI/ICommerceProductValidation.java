/*
 * Lists the checks for inquiry lists: one product by SKU and ordered quantity, a price check of
 * one product, a whole list, or one line. The overloads add a flag that also checks
 * configurations.
 */
package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.appservices.productService.IBizProduct;

/**
 * Checks that products can be added to a list.
 */
public interface ICommerceProductValidation {

  /**
   * The result carries the SKU that was used, which may be a superseding one, together with the
   * error code, where 0 means the product can be added.
   */
  CommerceProductValidationResult validateProduct(IInquiryList list, String sku, long orderedQty, boolean isMajorLine, boolean doPriceCheck) throws CommerceException;

  CommerceProductValidationResult doPriceCheck(IInquiryList list, IBizProduct product) throws CommerceException;

  boolean validateInquiryList(IInquiryList list) throws CommerceException;

  boolean validateInquiryList(IInquiryList list, boolean validateConfigs) throws CommerceException;

  boolean validateLine(IInquiryListLineItem lineToValidate, boolean doPriceCheck) throws CommerceException;

  boolean validateLine(IInquiryListLineItem lineToValidate, boolean doPriceCheck, boolean validateConfiguration) throws CommerceException;
}
