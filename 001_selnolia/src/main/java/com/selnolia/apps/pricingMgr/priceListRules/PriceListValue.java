/*
 * Wraps a literal value with a type code. The constructors take the code as given, so it is not
 * checked against the Java class of the value.
 */
package com.selnolia.apps.pricingMgr.priceListRules;

import com.selnolia.api.appservices.rulesEngine.IValue;

import java.io.Serializable;

/**
 * A literal value a price list rule compares with: String (type 0), Double (1), Integer (3) or a
 * date as a Long (6).
 */
public class PriceListValue implements IValue, Serializable {

  private Object value;
  private int type;

  public PriceListValue(String value, int type) {
    this((Object) value, type);
  }

  public PriceListValue(Double value, int type) {
    this((Object) value, type);
  }

  public PriceListValue(Integer value, int type) {
    this((Object) value, type);
  }

  public PriceListValue(Long value, int type) {
    this((Object) value, type);
  }

  private PriceListValue(Object value, int type) {
    this.value = value;
    this.type = type;
  }

  public int getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  public double doubleValue() {
    if (value instanceof Number) {
      return ((Number) value).doubleValue();
    }
    // A non-number is parsed from its trimmed text, e.g. " 12.5 " gives 12.5; null, or text that
    // is not a number, gives 0.0.
    try {
      return (value == null) ? 0.0 : Double.parseDouble(value.toString().trim());
    } catch (NumberFormatException e) {
      return 0.0;
    }
  }

  public String toString() {
    // A null value prints as "null".
    return String.valueOf(value);
  }
}
