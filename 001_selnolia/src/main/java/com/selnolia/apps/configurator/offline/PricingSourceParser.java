/*
 * Fills one PSHeader and one PSBody from SAX events; the body already holds the header when
 * parsing starts. Header fields come from element text. Each lineItems element collects its
 * lineItem attributes into a fresh map, keyed by sku. When lineItems closes, that map is handed to
 * the body with the element's currency and symbol. Getters return the same objects, so read them
 * after the parse finishes.
 */
package com.selnolia.apps.configurator.offline;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an offline pricing source file as OfflinePricingSourceCreator writes it: a
 * header (version, description, customerType) and, per currency, lineItems of lineItem sku price.
 */
public class PricingSourceParser extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(PricingSourceParser.class);

    private String m_file;
    private PSHeader m_header = new PSHeader();
    /**
     * Linked to m_header in the constructor, so the body sees the header fields as they are set.
     */
    private PSBody m_body = new PSBody();
    private HashMap m_lineItems = null;
    private String m_currency = null;
    private String m_symbol = null;
    private StringBuffer m_text = new StringBuffer();

    public PricingSourceParser(String sourceFile) {
        m_file = sourceFile;
        m_body.setPSHeader(m_header);
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        // Text is cleared at every start tag, so a text element holds only text that follows its
        // own start tag.
        m_text.setLength(0);
        if (qName.equals("lineItems")) {
            m_currency = attr.getValue("currency");
            m_symbol = attr.getValue("symbol");
            // A new map for each currency block, so line items of different currencies never mix.
            m_lineItems = new HashMap();
        } else if (qName.equals("lineItem") && m_lineItems != null) {
            String sku = attr.getValue("sku");
            // Keyed by sku, so a repeated sku in one block keeps only the last price. For example,
            // sku A at 10 and then A at 12 leaves 12.
            m_lineItems.put(sku, new PricingLineItem(sku, attr.getValue("price")));
        }
    }

    public void characters(char[] ch, int start, int length) {
        m_text.append(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Trimmed, so indentation around the version or description does not end up in the header.
        String value = m_text.toString().trim();
        if (qName.equals("version")) {
            m_header.setVersion(value);
        } else if (qName.equals("description")) {
            m_header.setDescription(value);
        } else if (qName.equals("customerType")) {
            m_header.setCustomerType(value);
        } else if (qName.equals("lineItems") && m_lineItems != null) {
            m_body.addPricingData(m_currency, m_symbol, new PricingData(m_currency, m_lineItems));
            // Cleared after the hand-over, so a stray lineItem after the block is ignored.
            m_lineItems = null;
        }
        m_text.setLength(0);
    }

    public PSHeader getSourceHeader() {
        return m_header;
    }

    public PSBody getSourceBody() {
        return m_body;
    }

    /**
     * Recoverable errors are logged with file and line; parsing goes on.
     */
    public void error(SAXParseException ex) {
        log.warn("[Error] " + m_file + ":" + ex.getLineNumber() + ": " + ex.getMessage());
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        log.warn("[Fatal Error] " + m_file + ":" + ex.getLineNumber() + ": " + ex.getMessage());
        // Rethrown so the parse fails on malformed input.
        throw ex;
    }
}
