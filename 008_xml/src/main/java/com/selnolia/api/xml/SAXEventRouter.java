package com.selnolia.api.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles the SAX events of one element and routes those of its sub-elements. The events come
 * through an XMLWriter filter: when a sub-element with a registered handler starts, that handler
 * becomes the writer's content handler and gets the start tag; a router hands the events back
 * to its parent after the end tag of its own element (the parent does not get that end tag).
 */
public class SAXEventRouter extends DefaultHandler {

  private String         elementName;
  private SAXEventRouter parent;
  private Hashtable      subElementHandlers = new Hashtable();

  /**
   * @param elementName the element whose end hands the events back to the parent
   * @param parent the router to hand back to; null for the first one
   */
  public SAXEventRouter(String elementName, SAXEventRouter parent) {
    this.elementName = elementName;
    this.parent = parent;
  }

  /**
   * Routes the events of the elements with this name to the handler.
   */
  public void addSubElementHandler(String qName, ContentHandler handler) {
    subElementHandlers.put(qName, handler);
  }

  /**
   * Returns the handler registered for this element name, or null.
   */
  public ContentHandler getSubElementHandler(String qName) {
    return (ContentHandler) subElementHandlers.get(qName);
  }

  /**
   * Returns the XMLWriter the events come through: the parent's, or null without a parent.
   * A router that is given the writer returns it.
   */
  public XMLWriter getXMLWriter() {
    return parent == null ? null : parent.getXMLWriter();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
    ContentHandler handler = getSubElementHandler(qName);
    if (handler != null && handler != this) {
      getRoutingWriter().setContentHandler(handler);
      handler.startElement(uri, localName, qName, atts);
    }
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (parent != null && qName.equals(elementName)) {
      getRoutingWriter().setContentHandler(parent);
    }
  }

  private XMLWriter getRoutingWriter() throws SAXException {
    XMLWriter xw = getXMLWriter();
    if (xw == null) {
      throw new SelnoliaSAXException("No XMLWriter to route the events of [" + elementName + "]");
    }
    return xw;
  }
}
