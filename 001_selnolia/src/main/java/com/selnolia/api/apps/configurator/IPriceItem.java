package com.selnolia.api.apps.configurator;

import java.math.BigDecimal;
import java.util.List;

/**
 * The price and entitlement of one model item (by full name) in a pricing cache.
 */
public interface IPriceItem {

    String getPath();

    void setPath(String path);

    String getSKU();

    void setSKU(String sku);

    /**
     * The price, or null when none was found.
     */
    BigDecimal getPrice();

    void setPrice(BigDecimal price);

    boolean getIsEntitled();

    void setIsEntitled(boolean entitled);

    List getAuxillaryPrices();

    void setAuxillaryPrices(List auxPrices);
}
