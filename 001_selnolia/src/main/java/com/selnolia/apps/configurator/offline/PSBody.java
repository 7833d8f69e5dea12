/*
 * Holds the prices of one pricing source, grouped by currency: each currency code maps to a
 * PricingData and may be paired with a display symbol. A lookup goes from currency to PricingData
 * to the PricingLineItem for a SKU. getPrice returns "0" when either lookup misses, and print
 * dumps the content.
 */
package com.selnolia.apps.configurator.offline;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PSBody {

    private static final Logger log  = LogManager.getLogger( PSBody.class );

    /**
     * Maps a currency code to its PricingData; a second add for the same currency replaces the
     * first.
     */
    private HashMap lineItemsTable = new HashMap();
    /**
     * Maps a currency code to its symbol. Only the three-argument add fills it, so it may hold
     * fewer currencies than lineItemsTable.
     */
    private HashMap currVsSymbol = new HashMap();
    private PSHeader header = null;

    public PSBody() {
    }

    public void setPSHeader(PSHeader header) {
        this.header = header;
    }

    public PSHeader getPSHeader() {
        return header;
    }

    public void addPricingData(String currency, PricingData pricingData) {
        lineItemsTable.put(currency, pricingData);
    }

    /**
     * Replaces any earlier PricingData and symbol for the same currency.
     */
    public void addPricingData(String currency,
                               String symbol,
                               PricingData pricingData) {
        lineItemsTable.put(currency, pricingData);
        currVsSymbol.put(currency, symbol);
    }

    /**
     * The live map is returned, so changes made by the caller show up in this body.
     */
    public Map getCurrVsSymbolTable() {
        return currVsSymbol;
    }

    public PricingData getPricingData(String currency) {
        return (PricingData)lineItemsTable.get(currency);
    }

    /**
     * Method returns the Pricing Line Item based using
     * the currency and SKU values.
     * @param currency String
     * @param sku String
     * @return PricingLineItem
     */
    public PricingLineItem getPricingLineItem(String currency, String sku) {
        PricingData temp = getPricingData(currency);
        if (null != temp)
            return temp.getLineItem(sku);
        return null;
    }

    /**
     * Method returns the Price based using
     * the currency and SKU values.
     * @param currency String
     * @param sku String
     * @return String
     */
    public String getPrice(String currency, String sku) {
        // A missing currency or SKU is logged as an error and priced "0" rather than null, e.g.
        // getPrice("EUR", "X1") with no EUR data returns "0".
        PricingLineItem temp = getPricingLineItem(currency,sku);
        if (temp == null) {
            log.error("Error: Pricing Line Item is NULL for " +currency + " and SKU  = " + sku);
        }
        if (null != temp)
            return temp.getPrice();
        else
            return "0";
    }

    /**
     * A new Vector of the currency keys is built each call; because the keys come from a HashMap,
     * their order is not fixed.
     */
    public Vector getCurrencyList() {
        Vector temp = new Vector();
        Iterator currIterator = lineItemsTable.keySet().iterator();
        while (currIterator.hasNext()) {
            String nextCurr = (String)currIterator.next();
            temp.add(nextCurr);
        }
        return temp;
    }

    public void print() {
        System.out.print("    Body [ Supported currencies=");

        Iterator currencyIterator = lineItemsTable.keySet().iterator();
        while (currencyIterator.hasNext()) {
            System.out.print((String)currencyIterator.next() + ",");
        }
        System.out.println(" ] ");

        // The second pass prints each currency followed by its PricingData, whose own print writes
        // through log4j at debug level rather than to standard output.
        Iterator currencyIterator1 = lineItemsTable.keySet().iterator();
        while (currencyIterator1.hasNext()) {
            String curr = (String)currencyIterator1.next();
            System.out.println(" ----------> " +curr);
            PricingData next = (PricingData)lineItemsTable.get(curr);
            next.print();
            System.out.println();
        }
    }

}
