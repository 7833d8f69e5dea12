package com.selnolia.api.appservices.productService.entitlement;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Who asks for product entitlement and when: the partner, the storefront(s), the date to check
 * at, and the entitlement items found for them. Other values travel as named attributes.
 */
public interface IProductEntitlementContext
{
    Long getPartnerKey();

    void setPartnerKey(Long partnerKey);

    List getStoreFrontKey();

    void setStoreFrontKey(Long storeFrontKey);

    boolean isFilterByStoreFront();

    void setFilterByStoreFront(boolean filter);

    Timestamp getCheckDate();

    void setCheckDate(Timestamp checkDate);

    Map getEntitlementItems();

    void setEntitlementItems(Map entitlementItems);

    Object getAttribute(String name);

    void setAttribute(String name, Object value);
}
