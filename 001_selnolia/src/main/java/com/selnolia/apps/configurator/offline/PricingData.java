/*
 * Maps SKUs to PricingLineItem objects for a single currency, which defaults to "USD". Lines are
 * added with appendLineItem and read back by SKU.
 */
package com.selnolia.apps.configurator.offline;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricingData {

    private static final Logger log  = LogManager.getLogger( PricingData.class );

    private PSHeader psHeader = null;

    private String currency = "USD";
    private HashMap lineItems = new HashMap();

    public PricingData() {
    }

    public PricingData(String currency) {
        this.currency = currency;
    }

    /**
     * The given map is used itself rather than copied, so later changes to it show up here.
     */
    public PricingData(String currency, HashMap lineItems) {
        this.currency = currency;
        this.lineItems = lineItems;
    }

    public String getCurrency() { return currency; }

    public PricingLineItem getLineItem(String sku) {
        return (PricingLineItem)lineItems.get(sku);
    }

    /**
     * A second item for the same SKU replaces the first.
     */
    public void appendLineItem(String sku, PricingLineItem lineItem) {
        lineItems.put(sku, lineItem);
    }

    /**
     * Expects a line item to exist for the SKU; PSBody.getPrice instead looks the item up itself
     * and falls back to "0".
     */
    public String getPrice(String sku) {
        PricingLineItem temp = getLineItem(sku);
        return temp.getPrice();
    }

    public PSHeader getPricingHeader() { return psHeader; }


    public void print() {
        Iterator skuIterator = lineItems.keySet().iterator();
        while (skuIterator.hasNext()) {
            String sku = (String)skuIterator.next();
            String price = ((PricingLineItem)
                    lineItems.get(sku)).getPrice();
            log.debug(".          SKU=" + sku +
                    "  Price=" + price);
        }
    }

}
