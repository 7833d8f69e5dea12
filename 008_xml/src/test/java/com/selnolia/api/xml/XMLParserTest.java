/*
 * Parses documents through XMLParser and reads them back with XMLUtils, covering plain parsing,
 * DTD validation on and off, resolving Selnolia system ids from the deployed directory and a
 * missing file.
 */
package com.selnolia.api.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLParserTest {

  /**
   * Internal DTD allowing exactly one Name in Partner and giving Partner a fixed type attribute.
   */
  private static final String DOCTYPE = "<!DOCTYPE Partner [<!ELEMENT Partner (Name)>"
    + "<!ATTLIST Partner type CDATA #FIXED 'BusinessObject'><!ELEMENT Name (#PCDATA)>]>";

  @Test
  public void parsesAndReadsADocument() throws Exception {
    Document doc = new XMLParser().parse(new StringReader(
      "<Order id='7'><Line><Sku>A-1</Sku></Line><Line><Sku>B-2</Sku></Line></Order>"));
    Element root = doc.getDocumentElement();
    assertEquals("7", XMLUtils.getAttributeWithNullReturn(root, "id"));
    assertEquals("B-2", XMLUtils.getNthValue(root, "Sku", 1));
    assertEquals(2, XMLUtils.getDirectChildElementsByTagName(root, "Line").size());
    assertNull(new XMLParser().newDocument().getDocumentElement());
  }

  @Test
  public void validationRejectsWhatTheDTDForbidsAndAddsDefaults() throws Exception {
    String bad = DOCTYPE + "<Partner><Name>x</Name><Name>y</Name></Partner>";
    // Without validation the document with two Name elements parses.
    new XMLParser().parse(new StringReader(bad));
    XMLParser validating = new XMLParser();
    validating.setValidation(true);
    try {
      validating.parse(new StringReader(bad));
      fail("invalid document parsed");
    } catch (SelnoliaParserException expected) {
    }
    Document doc = validating.parse(new StringReader(DOCTYPE + "<Partner><Name>x</Name></Partner>"));
    // The fixed attribute is filled in from the DTD although the document does not write it.
    assertEquals("BusinessObject", doc.getDocumentElement().getAttribute("type"));
  }

  @Test
  public void selnoliaSystemIdsResolveUnderTheDeployedDir() throws Exception {
    File dtd = new File(SelnoliaDTDTest.dtdPath());
    // The DTD lies in the xml directory of the test resources, so its parent's parent is set as
    // deployed dir and the system id's path xml/PartnerMessage.dtd is expected to resolve under
    // it.
    System.setProperty("selnolia.deployed.dir", dtd.getParentFile().getParent());
    try {
      XMLParser parser = new XMLParser();
      parser.setValidation(true);
      Document doc = parser.parse(new StringReader("<!DOCTYPE PartnerMessage SYSTEM "
        + "'http://localhost/Selnolia/xml/PartnerMessage.dtd'><PartnerMessage><MessageHeader>"
        + "<Sender>s</Sender><MessageType>m</MessageType></MessageHeader></PartnerMessage>"));
      assertEquals("m", XMLUtils.getValue(doc.getDocumentElement(), "MessageType"));
    } finally {
      // The property is cleared so later tests parse without it.
      System.clearProperty("selnolia.deployed.dir");
    }
  }

  @Test(expected = SelnoliaParserException.class)
  public void missingFileFails() throws Exception {
    new XMLParser().parseFile("no/such/file.xml");
  }
}
