/*
 * Checks the SAX writers: DataWriter called directly, and XMLWriter as a filter over a JAXP reader
 * whose content handler, a SAXEventRouter subclass, keeps or drops each Item by committing or
 * rolling back a transaction.
 */
package com.selnolia.api.xml;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XMLWriterTest {

  @Test
  public void dataWriterWritesIndentedEscapedXML() throws Exception {
    StringWriter sw = new StringWriter();
    DataWriter dw = new DataWriter(sw);
    AttributesImpl atts = new AttributesImpl();
    atts.addAttribute("", "", "state", "", "a\"b");
    dw.startElement("", "", "Partner", atts);
    dw.startElement("", "", "Name", new AttributesImpl());
    dw.characters("A&B");
    dw.endElement("Name");
    dw.startElement("", "", "Address", new AttributesImpl());
    dw.startElement("", "", "City", new AttributesImpl());
    dw.characters("X");
    dw.endElement("City");
    dw.endElement("Address");
    dw.endElement("Partner");
    // Elements with only text stay on one line, nested ones are indented two spaces per level, and
    // the quote in the attribute value is escaped.
    assertEquals("<Partner state=\"a&quot;b\">\n  <Name>A&amp;B</Name>\n  <Address>\n"
      + "    <City>X</City>\n  </Address>\n</Partner>", sw.toString());
    // The written text is parsed again to show it is well-formed.
    new XMLParser().parse(new StringReader(sw.toString()));
  }

  /**
   * Routes Item elements to an Item handler and opens a writer transaction each time such a sub
   * element starts.
   */
  static class Items extends SAXEventRouter {
    XMLWriter writer;
    List seen = new ArrayList();

    Items() {
      super("Items", null);
      addSubElementHandler("Item", new Item(this));
    }

    public XMLWriter getXMLWriter() {
      return writer;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
      seen.add(qName);
      // Started before the event goes on; XMLWriter passes startElement on before writing the tag,
      // so the transaction also holds the Item start tag.
      if (getSubElementHandler(qName) != null) writer.startTransaction();
      super.startElement(uri, localName, qName, atts);
    }
  }

  static class Item extends SAXEventRouter {
    boolean ok;

    Item(SAXEventRouter parent) {
      super("Item", parent);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {
      // Records whether this Item has ok="y", read again at its end tag.
      if ("Item".equals(qName)) ok = "y".equals(atts.getValue("ok"));
      super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        // Runs before the event goes on; XMLWriter writes the end tag first, so the held-back text
        // already ends with </Item> when it is dropped or written.
        if ("Item".equals(qName) && ok) getXMLWriter().rollback();
        else if ("Item".equals(qName)) getXMLWriter().commit();
      } catch (IOException e) {
        throw new SAXException(e);
      }
      super.endElement(uri, localName, qName);
    }
  }

  @Test
  public void filterRoutesSubElementsAndKeepsOnlyCommittedRecords() throws Exception {
    StringWriter sw = new StringWriter();
    XMLWriter xw = new XMLWriter(SAXParserFactory.newInstance().newSAXParser().getXMLReader(), sw);
    xw.setCharacterEncoding("UTF-8");
    Items items = new Items();
    items.writer = xw;
    xw.setContentHandler(items);
    xw.parse(new InputSource(new StringReader("<Items><Item ok='y'><V>a</V></Item>"
      + "<Item ok='n'><V>b</V></Item><Tail/></Items>")));
    // V elements do not appear, so Items only sees the root, each Item and Tail.
    assertEquals("[Items, Item, Item, Tail]", items.seen.toString());
    // The Item with ok="y" was rolled back; only the ok="n" Item and the text outside transactions
    // reach the output, after the declaration with the set encoding.
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Items><Item ok=\"n\"><V>b</V></Item>"
      + "<Tail></Tail></Items>\n", sw.toString());
  }

  @Test(expected = SelnoliaSAXException.class)
  public void routingWithoutAWriterFails() throws Exception {
    // A router with no writer behind it is expected to fail with SelnoliaSAXException once a
    // registered sub element starts.
    SAXEventRouter router = new SAXEventRouter("Items", null);
    router.addSubElementHandler("Item", new Item(router));
    router.startElement("", "Item", "Item", new AttributesImpl());
  }
}
