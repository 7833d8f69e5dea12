package com.selnolia.api.appservices.availability;

import com.selnolia.appservices.availability.AvailabilityConstants;

/**
 * One line of an availability request: the SKU, the quantity wanted, and where the line sits in
 * its list (its key, the key of its parent line and the kind of component it is).
 */
public class AvailabilityRequest {

  protected Long lineKey;
  protected Long parentLineKey;
  protected String sku;
  protected Long requiredQty;
  protected Long unitOfMeasureCode;
  protected Long componentType;

  public Long getLineKey() {
    return lineKey;
  }

  public void setLineKey(Long lineKey) {
    this.lineKey = lineKey;
  }

  /** Null for a top level line. */
  public Long getParentLineKey() {
    return parentLineKey;
  }

  public void setParentLineKey(Long parentLineKey) {
    this.parentLineKey = parentLineKey;
  }

  public String getSKU() {
    return sku;
  }

  public void setSKU(String sku) {
    this.sku = sku;
  }

  public Long getRequiredQty() {
    return requiredQty;
  }

  public void setRequiredQty(Long requiredQty) {
    this.requiredQty = requiredQty;
  }

  /** The unit of measure as a code of lookup type UnitOfMeasure. */
  public Long getUnitOfMeasureCode() {
    return unitOfMeasureCode;
  }

  public void setUnitOfMeasureCode(Long unitOfMeasureCode) {
    this.unitOfMeasureCode = unitOfMeasureCode;
  }

  /** One of the AvailabilityConstants PRODUCT_TYPE_ codes. */
  public Long getComponentType() {
    return componentType;
  }

  public void setComponentType(Long componentType) {
    this.componentType = componentType;
  }

  /**
   * True for a configured product (PCP or non-PCP configuration): its components are requested
   * as lines of their own with it as their bundle parent.
   */
  public boolean isConfigurable() {
    return AvailabilityConstants.PRODUCT_TYPE_PCP_CONFIGURATION.equals(componentType)
        || AvailabilityConstants.PRODUCT_TYPE_NON_PCP_CONFIGURATION.equals(componentType);
  }
}
