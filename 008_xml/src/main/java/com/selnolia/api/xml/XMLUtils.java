package com.selnolia.api.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers to read and write DOM elements and to escape XML text.
 */
public class XMLUtils {

  private XMLUtils() {
  }

  /**
   * Returns the attribute's value, or null when the element does not have the attribute
   * (DOM's getAttribute gives "" then).
   */
  public static String getAttributeWithNullReturn(Element elem, String name) {
    Attr attr = elem.getAttributeNode(name);
    if (attr == null) {
      return null;
    }
    return attr.getValue();
  }

  /**
   * Returns the text of the node's own text and CDATA children (the value of an attribute
   * node), "" when it has none; null for a null node.
   */
  public static String getElementText(Node node) {
    if (node == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch.getNodeType() == Node.TEXT_NODE || ch.getNodeType() == Node.CDATA_SECTION_NODE) {
        sb.append(ch.getNodeValue());
      }
    }
    return sb.toString();
  }

  /**
   * Like getElementText, but null when the element has no text child; trimmed if asked.
   */
  public static String getElementTextWithNullRetun(Element elem, boolean trim) {
    boolean hasText = false;
    for (Node ch = elem.getFirstChild(); ch != null && !hasText; ch = ch.getNextSibling()) {
      hasText = ch.getNodeType() == Node.TEXT_NODE || ch.getNodeType() == Node.CDATA_SECTION_NODE;
    }
    if (!hasText) {
      return null;
    }
    String text = getElementText(elem);
    return trim ? text.trim() : text;
  }

  /**
   * Replaces the element's text by the value (no text for null).
   */
  public static void setTextValue(Element elem, String value) {
    Node ch = elem.getFirstChild();
    while (ch != null) {
      Node next = ch.getNextSibling();
      if (ch.getNodeType() == Node.TEXT_NODE || ch.getNodeType() == Node.CDATA_SECTION_NODE) {
        elem.removeChild(ch);
      }
      ch = next;
    }
    if (value != null) {
      elem.appendChild(elem.getOwnerDocument().createTextNode(value));
    }
  }

  /**
   * Returns the first element with this name below elem (any depth), or null.
   */
  public static Element getElement(Element elem, String name) {
    return getElementByName(elem, name);
  }

  /**
   * Returns the first element with this name below elem (any depth, document order), or null.
   */
  public static Element getElementByName(Element elem, String name) {
    for (Node ch = elem.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch.getNodeType() == Node.ELEMENT_NODE) {
        if (Match.matchName(ch, Match.QNAME, null, name)) {
          return (Element) ch;
        }
        Element found = getElementByName((Element) ch, name);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /**
   * Returns the first direct child element with this name, or null.
   */
  public static Element getElementNamed(Element elem, String name) {
    for (Node ch = elem.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch.getNodeType() == Node.ELEMENT_NODE && Match.matchName(ch, Match.QNAME, null, name)) {
        return (Element) ch;
      }
    }
    return null;
  }

  /**
   * Returns the direct child elements with this name, in document order.
   */
  public static List getDirectChildElementsByTagName(Element elem, String name) {
    List list = new ArrayList();
    for (Node ch = elem.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch.getNodeType() == Node.ELEMENT_NODE && Match.matchName(ch, Match.QNAME, null, name)) {
        list.add(ch);
      }
    }
    return list;
  }

  /**
   * Returns the text of the first element with this name below elem, or null if there is none.
   */
  public static String getValue(Element elem, String name) {
    return getNthValue(elem, name, 0);
  }

  /**
   * Returns the text of the element with this name at index n (from 0, document order) below
   * elem, or null if there are not that many.
   */
  public static String getNthValue(Element elem, String name, int n) {
    NodeList nl = elem.getElementsByTagName(name);
    if (n < 0 || n >= nl.getLength()) {
      return null;
    }
    return getElementText(nl.item(n));
  }

  /**
   * Returns the value of getValue as a long, 0 if there is no such element.
   * @throws NumberFormatException when the text is not a number
   */
  public static long getLongValue(Element elem, String name) {
    String value = getValue(elem, name);
    if (value == null) {
      return 0;
    }
    return Long.parseLong(value.trim());
  }

  /**
   * Returns the elements below elem (any depth, document order) whose attribute has the value.
   */
  public static Vector getElementsByAttribute(Element elem, String attrName, String value) {
    Vector v = new Vector();
    collectByAttribute(elem, attrName, value, v);
    return v;
  }

  /**
   * Returns elem itself, if it matches, and the elements below it whose attribute has the
   * value, in document order.
   */
  public static List searchDescendantsAllByAttribute(Element elem, String attrName, String value) {
    List list = new ArrayList();
    if (value.equals(getAttributeWithNullReturn(elem, attrName))) {
      list.add(elem);
    }
    collectByAttribute(elem, attrName, value, list);
    return list;
  }

  private static void collectByAttribute(Element elem, String attrName, String value, List list) {
    for (Node ch = elem.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch.getNodeType() == Node.ELEMENT_NODE) {
        if (value.equals(getAttributeWithNullReturn((Element) ch, attrName))) {
          list.add(ch);
        }
        collectByAttribute((Element) ch, attrName, value, list);
      }
    }
  }

  public static String DOMtoString(Document doc) {
    return DOMSerializer.DOMtoString(doc);
  }

  /**
   * Escapes &amp;, &lt; and &gt; for element text.
   */
  public static String escapeXML(String s) {
    return escapeXML(s, false);
  }

  /**
   * Escapes &amp;, &lt; and &gt;, and for an attribute value (attr true) the quotes as well.
   * Null stays null.
   */
  public static String escapeXML(String s, boolean attr) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = null;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      String rep = null;
      switch (c) {
      case '&': rep = "&amp;"; break;
      case '<': rep = "&lt;"; break;
      case '>': rep = "&gt;"; break;
      case '"': if (attr) rep = "&quot;"; break;
      case '\'': if (attr) rep = "&apos;"; break;
      }
      if (rep != null && sb == null) {
        sb = new StringBuffer(s.length() + 16);
        sb.append(s, 0, i);
      }
      if (sb != null) {
        if (rep != null) sb.append(rep); else sb.append(c);
      }
    }
    return sb == null ? s : sb.toString();
  }

  /**
   * Replaces each character XML 1.0 does not allow by the given one. Returns the same String
   * object when there is nothing to replace.
   */
  public static String replaceInvalidChars(String s, char replacement) {
    if (s == null) {
      return null;
    }
    StringBuffer sb = null;
    int i = 0;
    while (i < s.length()) {
      int cp = s.codePointAt(i);
      int len = Character.charCount(cp);
      boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD
        || (cp >= 0x20 && cp <= 0xD7FF) || (cp >= 0xE000 && cp <= 0xFFFD)
        || (cp >= 0x10000 && cp <= 0x10FFFF);
      if (!valid && sb == null) {
        sb = new StringBuffer(s.length());
        sb.append(s, 0, i);
      }
      if (sb != null) {
        if (valid) sb.append(s, i, i + len); else sb.append(replacement);
      }
      i += len;
    }
    return sb == null ? s : sb.toString();
  }
}
