package com.selnolia.api.apps.hosting;

/**
 * One SKU whose availability is asked of a supplier (storefront), with its unit of measure, the
 * kind of component it is and, for a list line, the keys of the line and of its parent line.
 */
public class AvailabilityParam {

  protected String sku;
  protected Long unitOfMeasureCode;
  protected Long supplierKey;
  protected Long componentType;
  protected Long lineKey;
  protected Long parentLineKey;

  public AvailabilityParam(String sku, Long unitOfMeasureCode, Long supplierKey, Long componentType,
      Long lineKey, Long parentLineKey) {
    this.sku = sku;
    this.unitOfMeasureCode = unitOfMeasureCode;
    this.supplierKey = supplierKey;
    this.componentType = componentType;
    this.lineKey = lineKey;
    this.parentLineKey = parentLineKey;
  }

  public String getSku() {
    return sku;
  }

  public Long getUnitOfMeasureCode() {
    return unitOfMeasureCode;
  }

  public Long getSupplierKey() {
    return supplierKey;
  }

  /** One of the AvailabilityConstants PRODUCT_TYPE_ codes. */
  public Long getComponentType() {
    return componentType;
  }

  /** Null when the SKU is not a list line. */
  public Long getLineKey() {
    return lineKey;
  }

  public Long getParentLineKey() {
    return parentLineKey;
  }
}
