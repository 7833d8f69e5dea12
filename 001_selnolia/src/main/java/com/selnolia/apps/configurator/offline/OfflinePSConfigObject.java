package com.selnolia.apps.configurator.offline;

import java.util.HashMap;
import java.util.Map;

/**
 * One partner type of the offline pricing source configuration with the currencies priced for
 * it.
 */
public class OfflinePSConfigObject {

    private String m_partnerType;
    private String m_partnerCode;
    private HashMap m_currencies = new HashMap();
    private HashMap m_revCurrencies = new HashMap();

    public OfflinePSConfigObject(String partnerType, String partnerCode) {
        m_partnerType = partnerType;
        m_partnerCode = partnerCode;
    }

    public String getPartnerType() {
        return m_partnerType;
    }

    public String getPartnerCode() {
        return m_partnerCode;
    }

    public void addCurrency(String code, String name) {
        m_currencies.put(code, name);
        m_revCurrencies.put(name, code);
    }

    /**
     * Currency code to currency name.
     */
    public Map getCurrencyList() {
        return m_currencies;
    }

    /**
     * Currency name to currency code.
     */
    public Map getRevCurrencyList() {
        return m_revCurrencies;
    }

    /**
     * The name of the partner type's pricing source (its file name without ".xml").
     */
    public String valueString() {
        return m_partnerType;
    }

    public boolean equals(Object o) {
        return (o instanceof OfflinePSConfigObject)
            && String.valueOf(m_partnerCode).equals(String.valueOf(((OfflinePSConfigObject) o).m_partnerCode));
    }

    public int hashCode() {
        return String.valueOf(m_partnerCode).hashCode();
    }

    public String toString() {
        return m_partnerType + "[" + m_partnerCode + "] " + m_currencies;
    }
}
