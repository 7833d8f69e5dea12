package com.selnolia.api.appservices.configuredItem;

import com.selnolia.api.appservices.rulesEngine.IProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of a configured item's bill of material; lines nest.
 */
public interface ILineItem {

    String getName();

    void setName(String name);

    /**
     * The names of the line and its parents joined by '.', which is the full name of the model
     * item the line was made from.
     */
    String getFullName();

    String getSku();

    void setSku(String sku);

    String getDescription();

    void setDescription(String description);

    int getQuantity();

    void setQuantity(int quantity);

    BigDecimal getPrice();

    void setPrice(BigDecimal price);

    /**
     * The user entered value of the line, or null.
     */
    String getValue();

    void setValue(String value);

    String getItemId();

    void setItemId(String itemId);

    Long getItemKey();

    void setItemKey(Long itemKey);

    Long getCommerceItemKey();

    void setCommerceItemKey(Long key);

    Double getLeadTime();

    void setLeadTime(double leadTime);

    boolean getIsVisible();

    void setIsVisible(boolean visible);

    boolean getIsRulePicked();

    void setIsRulePicked(boolean rulePicked);

    boolean getIsPriceLocked();

    void setIsPriceLocked(boolean locked);

    /**
     * Sets the price lock of this line and all lines below it.
     */
    void setIsPriceLockedRecursive(boolean locked);

    /**
     * The price lock, or null when the line does not say.
     */
    Boolean getPriceLockedFlag();

    void setPriceLockedFlag(Boolean locked);

    List getAuxilaryPrices();

    void setAuxilaryPrices(List auxPrices);

    /**
     * The line's properties (IProperty).
     */
    List getProperties();

    void setProperties(List properties);

    /**
     * The property of that name, or null.
     */
    IProperty get(String name);

    /**
     * Sets the value of the property of that name, adding the property when there is none.
     */
    void set(String name, Object value);

    /**
     * Records the current value of the property so that ILineItemContainer.resetProperties can
     * restore it (or remove the property when it did not exist).
     */
    void preserveProperty(String name);

    ArrayList getLineItems();

    void addLineItem(ILineItem item);

    Object clone();
}
