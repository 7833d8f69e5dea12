/*
 * Holds a pricing source's version, description and customer type as plain strings.
 * PricingSourceParser fills it from the header child elements.
 */
package com.selnolia.apps.configurator.offline;

/**
 * The header of an offline pricing source file.
 */
public class PSHeader {

    private String m_version;
    private String m_description;
    private String m_customerType;

    public String getVersion() {
        return m_version;
    }

    public void setVersion(String version) {
        m_version = version;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public String getCustomerType() {
        return m_customerType;
    }

    public void setCustomerType(String customerType) {
        m_customerType = customerType;
    }

    /**
     * Writes one indented line to standard output; unset fields show as "null".
     */
    public void print() {
        System.out.println("    Header [ version=" + m_version + " description=" + m_description
                           + " customerType=" + m_customerType + " ]");
    }
}
