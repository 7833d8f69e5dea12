package com.selnolia.api.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the SAX handlers that SAXParser dispatches a document to. Start and end tags go to
 * handleStartElement and handleEndElement; the text of the element that ends is kept for
 * getTextValue.
 */
public abstract class SAXDispatchHandler extends DefaultHandler implements SAXDispatcher {

  private StringBuffer textBuffer = new StringBuffer();
  private Hashtable    parameters = new Hashtable();

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
    textBuffer.setLength(0);
    handleStartElement(uri, localName, qName, atts);
  }

  public void endElement(String uri, String localName, String qName)
    throws SAXException {
    handleEndElement(uri, localName, qName);
    textBuffer.setLength(0);
  }

  public void characters(char ch[], int start, int length) throws SAXException {
    textBuffer.append(ch, start, length);
  }

  /**
   * Returns the text read since the last start or end tag.
   */
  public String getTextValue() {
    return textBuffer.toString();
  }

  /**
   * Returns the value of the named attribute, or null when the element does not have it.
   */
  public String getAttributeValue(Attributes atts, String name) {
    return atts.getValue(name);
  }

  /**
   * Returns the parameter set under this name, or null.
   */
  public Object getParameter(String name) {
    return parameters.get(name);
  }

  public void setParameter(String name, Object value) {
    if (value == null) {
      parameters.remove(name);
    } else {
      parameters.put(name, value);
    }
  }

  public abstract void handleStartElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException;

  public abstract void handleEndElement(String uri, String localName, String qName)
    throws SAXException;

  public abstract Object getContentModel();
}
