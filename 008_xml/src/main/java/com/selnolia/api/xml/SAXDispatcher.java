package com.selnolia.api.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A handler the SAX events of an element are dispatched to; it builds a content model
 * from them.
 */
public interface SAXDispatcher {

  public void handleStartElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException;

  public void handleEndElement(String uri, String localName, String qName)
    throws SAXException;

  /**
   * Returns the object built from the events so far.
   */
  public Object getContentModel();
}
