/*
 * Builds the set of partner types from the pricing source configuration. Each pricingSource start
 * tag creates an OfflinePSConfigObject and makes it current. Nested currency elements add to the
 * current object. The end tag clears it, so currency elements outside any pricingSource are
 * dropped.
 */
package com.selnolia.apps.configurator.offline;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the offline pricing source configuration:
 * <pre>
 * &lt;pricingSources&gt;
 *   &lt;pricingSource partnerType="General" partnerCode="1"&gt;
 *     &lt;currency code="1" name="USD"/&gt;
 *   &lt;/pricingSource&gt;
 * &lt;/pricingSources&gt;
 * </pre>
 */
public class PSConfigReader extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(PSConfigReader.class);

    /**
     * A HashSet, so its order is unspecified. Entries are equal by partnerCode, so two
     * pricingSource elements with the same code count as one, and the first one added stays in the
     * set.
     */
    private HashSet m_configurations = new HashSet();
    private OfflinePSConfigObject m_current = null;

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        if (qName.equals("pricingSource")) {
            m_current = new OfflinePSConfigObject(attr.getValue("partnerType"), attr.getValue("partnerCode"));
            m_configurations.add(m_current);
        } else if (qName.equals("currency") && m_current != null) {
            // Stored in both directions. Two currencies with the same name leave the reverse map
            // pointing at the later code.
            m_current.addCurrency(attr.getValue("code"), attr.getValue("name"));
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (qName.equals("pricingSource")) {
            m_current = null;
        }
    }

    public Set getPSConfigurations() {
        return m_configurations;
    }

    /**
     * Recoverable errors are logged and parsing continues.
     */
    public void error(SAXParseException ex) {
        log.warn("[Error] line " + ex.getLineNumber() + ": " + ex.getMessage());
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        log.warn("[Fatal Error] line " + ex.getLineNumber() + ": " + ex.getMessage());
        // Rethrown so a broken file fails the parse.
        throw ex;
    }
}
