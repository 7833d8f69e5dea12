/*
 * Feeds small documents through SAXParser into a handler that records each start and end event,
 * checking what the callbacks receive and that a malformed document ends in
 * SelnoliaParserException.
 */
package com.selnolia.api.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.Attributes;

public class SAXParserTest {

  static class Collector extends SAXDispatchHandler {
    List events = new ArrayList();

    public void handleStartElement(String uri, String localName, String qName, Attributes atts) {
      // A missing "state" attribute shows up as "null" in the record, as Name does below.
      events.add(qName + ":" + getAttributeValue(atts, "state"));
    }

    public void handleEndElement(String uri, String localName, String qName) {
      events.add("/" + qName + "=" + getTextValue());
    }

    public Object getContentModel() {
      return events;
    }
  }

  @Test
  public void dispatchesElementsAttributesAndText() throws Exception {
    Collector c = new Collector();
    new SAXParser().parse(new ByteArrayInputStream(
      "<P state='M'><Name>a &amp; b</Name></P>".getBytes("UTF-8")), c);
    // Name's text arrives with the entity decoded, and P, which holds only a child element,
    // reports "" at its end.
    assertEquals("[P:M, Name:null, /Name=a & b, /P=]", c.getContentModel().toString());
  }

  @Test(expected = SelnoliaParserException.class)
  public void malformedDocumentFails() throws Exception {
    new SAXParser().parse(new ByteArrayInputStream("<P><Q></P>".getBytes("UTF-8")), new Collector());
  }
}
