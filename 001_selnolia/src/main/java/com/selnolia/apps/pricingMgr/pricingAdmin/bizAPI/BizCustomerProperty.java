package com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IBizCustomerProperty;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPresCustomerProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.CustomerPropertyBean;

import java.io.Serializable;

/**
 * A customer attribute that price list assignment rules can test (CustomerProperty row): its key,
 * its name (the group path and the attribute, such as user.Country) and its type as the rules
 * engine codes it (0 String, 1 Double, 2 list, 3 Integer, 4 Date). The assignment rule tester
 * also gives it a value.
 */
public class BizCustomerProperty implements IBizCustomerProperty, IPresCustomerProperty, Serializable {

  private static final String[] TYPE_NAMES = { "String", "Double", "List", "Integer", "Date" };

  private Long id;
  private String name;
  private Long propertyType;
  private String value = null;

  public BizCustomerProperty(CustomerPropertyBean bean) {
    id = bean.getCustomerPropertyKey();
    name = bean.getName();
    propertyType = (bean.getPropertyType() == null) ? new Long(0L) : bean.getPropertyType();
  }

  /**
   * The stored attribute with the key.
   */
  public BizCustomerProperty(String key) throws ICCException {
    CustomerPropertyBean bean = new CustomerPropertyBean();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    bean.restore(dc, QueryHelper.newWhereClause("CustomerPropertyKey", DsQueryOperators.EQUALS, new Long(key.trim())));
    if (bean.getCustomerPropertyKey() == null) {
      throw new ICCException("No customer property " + key);
    }
    id = bean.getCustomerPropertyKey();
    name = bean.getName();
    propertyType = (bean.getPropertyType() == null) ? new Long(0L) : bean.getPropertyType();
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  /** The rules engine type code. */
  public Long getPropertyType() {
    return propertyType;
  }

  /** The type's name, as PriceListAssignmentAttribute takes it. */
  public String getPropertyTypeAsString() {
    int type = propertyType.intValue();
    return (type >= 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : "String";
  }

  /** The kind of value to enter: 3 a date, 2 a list, 1 a number, 0 text. */
  public Long getType() {
    switch (propertyType.intValue()) {
      case 4:
        return new Long(3L);
      case 2:
        return new Long(2L);
      case 1:
      case 3:
        return new Long(1L);
      default:
        return new Long(0L);
    }
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String toString() {
    return name + "=" + value;
  }
}
