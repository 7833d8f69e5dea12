/*
 * Turns SAX events from one saved configuration file into a ConfigurationsHeader. A header start
 * tag creates the object and opens capture. Text is buffered only while capture is open. Each
 * closing child element copies the buffered text into the matching setter, and closing header
 * stops capture. Elements outside the header are ignored. Callers run the parse first, then call
 * getConfigurationHeader.
 */
package com.selnolia.apps.configurator.offline;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that reads the header element of a saved offline configuration file.
 */
public class ConfigurationsHeaderParser extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(ConfigurationsHeaderParser.class);

    /**
     * Null until a header start tag is seen. A second header element replaces the first with a new
     * object.
     */
    private ConfigurationsHeader m_header = null;
    private String m_file;
    private boolean m_inHeader = false;
    /**
     * SAX may split one text node over several characters calls, so the pieces are joined here
     * until the element ends.
     */
    private StringBuffer m_text = new StringBuffer();

    public ConfigurationsHeaderParser(String configurationsFile) {
        m_file = configurationsFile;
    }

    /**
     * The header read, or null when the file has none.
     */
    public ConfigurationsHeader getConfigurationHeader() {
        return m_header;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
        if (qName.equals("header")) {
            m_header = new ConfigurationsHeader();
            // The File comes from the path string passed to the constructor, not from anything
            // inside the document.
            m_header.setFileURL(new File(m_file));
            m_inHeader = true;
        }
        // Cleared on every start tag, so each child's value begins empty and holds only its own
        // text.
        m_text.setLength(0);
    }

    public void characters(char[] ch, int start, int length) {
        if (m_inHeader) {
            m_text.append(ch, start, length);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (!m_inHeader) {
            return;
        }
        // Not trimmed, so surrounding whitespace is kept in the value. An empty element gives "".
        String value = m_text.toString();
        if (qName.equals("header")) {
            // Once the header closes, later elements with the same names, such as status, change
            // nothing.
            m_inHeader = false;
        } else if (qName.equals("dateSaved")) {
            m_header.setDateSaved(value);
        } else if (qName.equals("modelName")) {
            m_header.setModelName(value);
        } else if (qName.equals("userGivenName")) {
            m_header.setUserGivenName(value);
        } else if (qName.equals("modelVersion")) {
            m_header.setModelVersion(value);
        } else if (qName.equals("customerType")) {
            m_header.setCustomerType(value);
        } else if (qName.equals("currency")) {
            m_header.setCurrency(value);
        } else if (qName.equals("status")) {
            m_header.setStatus(value);
        } else if (qName.equals("modelFile")) {
            m_header.setModelFile(value);
        } else if (qName.equals("savedFile")) {
            m_header.setSavedFile(value);
        }
        // Cleared after each end tag, so text between sibling elements does not leak into the next
        // value.
        m_text.setLength(0);
    }

    /**
     * Recoverable errors are only logged, with file and line, and parsing continues.
     */
    public void error(SAXParseException ex) {
        log.warn("[Error] " + m_file + ":" + ex.getLineNumber() + ": " + ex.getMessage());
    }

    public void fatalError(SAXParseException ex) throws SAXException {
        log.warn("[Fatal Error] " + m_file + ":" + ex.getLineNumber() + ": " + ex.getMessage());
        // Rethrown so the parse call fails instead of returning a partial header.
        throw ex;
    }
}
