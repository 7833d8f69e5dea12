package com.selnolia.api.apps.pricingMgr;

import java.io.Serializable;

/**
 * An attribute of a user that price list assignment rules are tested against: its group (the
 * property path, e.g. "user" or "organization"), name, type (String, Double, Integer or Date) and
 * value as text.
 */
public class PriceListAssignmentAttribute implements Serializable {

  private String groupName;
  private String name;
  private String type;
  private String value;

  public PriceListAssignmentAttribute(String groupName, String name, String type, String value) {
    this.groupName = groupName;
    this.name = name;
    this.type = type;
    this.value = value;
  }

  public String getGroupName() {
    return groupName;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public String toString() {
    return groupName + "." + name + "(" + type + ")=" + value;
  }
}
