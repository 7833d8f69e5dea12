package com.selnolia.api.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Element;

public class XMLUtilsTest {

  private static Element parse(String xml) throws Exception {
    return new XMLParser().parse(new StringReader(xml)).getDocumentElement();
  }

  @Test
  public void namedLooksAtChildrenOnlyByNameLooksAtAnyDepth() throws Exception {
    Element prices = parse("<Prices><QuantityTier><Price v='2'/></QuantityTier></Prices>");
    assertNull(XMLUtils.getElementNamed(prices, "Price"));
    assertEquals("2", XMLUtils.getElementByName(prices, "Price").getAttribute("v"));
  }

  @Test
  public void missingValuesGiveNullOrZero() throws Exception {
    Element e = parse("<C empty=''><Value>a</Value><Empty/><Blank> x </Blank></C>");
    assertNull(XMLUtils.getAttributeWithNullReturn(e, "none"));
    assertEquals("", XMLUtils.getAttributeWithNullReturn(e, "empty"));
    assertNull(XMLUtils.getNthValue(e, "Value", 1));
    assertEquals(0, XMLUtils.getLongValue(e, "AllowNull"));
    assertNull(XMLUtils.getElementTextWithNullRetun(XMLUtils.getElement(e, "Empty"), false));
    assertEquals("x", XMLUtils.getElementTextWithNullRetun(XMLUtils.getElement(e, "Blank"), true));
  }

  @Test
  public void attributeSearchIncludesTheRoot() throws Exception {
    Element e = parse("<A type='BusinessObject'><B type='BusinessObject'/></A>");
    assertSame(e, XMLUtils.searchDescendantsAllByAttribute(e, "type", "BusinessObject").get(0));
    assertEquals(1, XMLUtils.getElementsByAttribute(e, "type", "BusinessObject").size());
  }

  @Test
  public void escapingAndInvalidCharacters() {
    assertEquals(" SKU='a&lt;b&amp;", XMLUtils.escapeXML(" SKU='a<b&"));
    assertEquals("&quot;&apos;&gt;", XMLUtils.escapeXML("\"'>", true));
    String clean = "ok\ttext";
    assertSame(clean, XMLUtils.replaceInvalidChars(clean, ' '));
    assertEquals("a b", XMLUtils.replaceInvalidChars("a\u0001b", ' '));
  }
}
