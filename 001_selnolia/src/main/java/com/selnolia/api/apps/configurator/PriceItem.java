/*
 * A serializable holder of one item's price entry, which PricingCache stores under the item's
 * path.
 */
package com.selnolia.api.apps.configurator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * Concrete implementation of IPriceItem.
 */
public class PriceItem implements IPriceItem, Serializable {

    private String m_path;
    private String m_sku;
    private BigDecimal m_price;
    /**
     * Stays false unless set, so an item made with the no-argument constructor counts as not
     * entitled.
     */
    private boolean m_entitled = false;
    private List m_auxPrices;

    public PriceItem() {
    }

    public PriceItem(String path, BigDecimal price, Boolean entitled, String sku) {
        m_path = path;
        m_price = price;
        // A null Boolean counts as not entitled rather than throwing on unboxing.
        m_entitled = entitled != null && entitled.booleanValue();
        m_sku = sku;
    }

    public String getPath() {
        return m_path;
    }

    public void setPath(String path) {
        m_path = path;
    }

    public String getSKU() {
        return m_sku;
    }

    public void setSKU(String sku) {
        m_sku = sku;
    }

    public BigDecimal getPrice() {
        return m_price;
    }

    public void setPrice(BigDecimal price) {
        m_price = price;
    }

    public boolean getIsEntitled() {
        return m_entitled;
    }

    public void setIsEntitled(boolean entitled) {
        m_entitled = entitled;
    }

    public List getAuxillaryPrices() {
        return m_auxPrices;
    }

    public void setAuxillaryPrices(List auxPrices) {
        m_auxPrices = auxPrices;
    }

    public String toString() {
        // For example, path Root.Disk, SKU X1, price 10.00 and not entitled print "Root.Disk [X1]
        // 10.00 (not entitled)"; a missing price prints as "null".
        return m_path + " [" + m_sku + "] " + m_price + (m_entitled ? "" : " (not entitled)");
    }
}
