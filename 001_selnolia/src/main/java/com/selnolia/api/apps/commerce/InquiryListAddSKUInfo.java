package com.selnolia.api.apps.commerce;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A SKU (or coupon) that could not be added to a list, with the quantity asked for and why it
 * failed; pages list these next to the list.
 */
public class InquiryListAddSKUInfo implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Hashtable lineParameters;
  private final String message;
  private final String error;

  /**
   * @param lineParameters the line's parameters ("sku", "qty", ...); may be null
   * @param e why the line was not added; a list exception may carry an error code
   */
  public InquiryListAddSKUInfo(Hashtable lineParameters, Exception e) {
    this.lineParameters = lineParameters == null ? new Hashtable() : lineParameters;
    this.message = e == null ? null : e.getMessage();
    this.error = (e instanceof InquiryListAPIException) ? ((InquiryListAPIException) e).getError() : null;
  }

  /** The SKU (or coupon code) asked for. */
  public String getSKU() {
    Object sku = lineParameters.get("sku");
    return sku == null ? null : sku.toString();
  }

  /** The quantity asked for, or null. */
  public Object getQuantity() {
    return lineParameters.get("qty");
  }

  /** The text of the failure. */
  public String getErrorMessage() {
    return message;
  }

  /** The failure's error code, or null. */
  public String getErrorCode() {
    return error;
  }

  /** All parameters of the line. */
  public Hashtable getLineParameters() {
    return lineParameters;
  }
}
