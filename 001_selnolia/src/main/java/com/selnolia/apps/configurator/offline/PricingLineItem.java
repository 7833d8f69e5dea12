package com.selnolia.apps.configurator.offline;

/**
 * The price of one SKU in an offline pricing source, as written in the file.
 */
public class PricingLineItem {

    private String m_sku;
    private String m_price;

    public PricingLineItem(String sku, String price) {
        m_sku = sku;
        m_price = price;
    }

    public String getSKU() {
        return m_sku;
    }

    public String getPrice() {
        return m_price;
    }
}
