/*
 * Collects every non-blank partid attribute from any element of a model file, in document order,
 * without duplicates. Callers read the result through getSKUList after the parse. The extractor
 * passed in is stored but not used by any method shown here.
 */
package com.selnolia.apps.configurator.offline;

import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler collecting the SKUs (the "partid" attributes) of a model file.
 */
public class SKUHandler extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(SKUHandler.class);

    private ModelSKUExtractor m_extractor;
    /**
     * Keeps the first position of each SKU and drops repeats.
     */
    private LinkedHashSet m_skus = new LinkedHashSet();

    public SKUHandler(ModelSKUExtractor extractor) {
        m_extractor = extractor;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        String sku = attr.getValue("partid");
        // Trimmed before both the blank check and the add, so " X1 " and "X1" count as one SKU.
        if (sku != null && sku.trim().length() > 0) {
            m_skus.add(sku.trim());
        }
    }

    public Collection getSKUList() {
        return m_skus;
    }

    /**
     * Fatal errors are logged and rethrown. Recoverable errors fall to DefaultHandler.error, which
     * ignores them.
     */
    public void fatalError(SAXParseException ex) throws SAXException {
        log.warn("[Fatal Error] line " + ex.getLineNumber() + ": " + ex.getMessage());
        throw ex;
    }
}
