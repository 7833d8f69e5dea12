package com.selnolia.reference.apps.pricingMgr.pricingAdmin;

import java.io.PrintWriter;

/**
 * Writes the elements of the price list export: every element carries its data as attributes
 * (printStartElement, printValue ... then printEndElement or printEndClosingElement), and
 * elements with children are opened and closed on their own lines, indented by the given number
 * of spaces.
 */
public class PriceListXMLWriter {

  public PriceListXMLWriter() {
  }

  /** Opens an element without attributes: {@code <name>}. */
  public void writeStartRoot(PrintWriter pw, String name, int indent) {
    printIndent(pw, indent);
    pw.print("<" + name + ">\n");
  }

  /** Closes an element opened by writeStartRoot. */
  public void writeEndRoot(PrintWriter pw, String name, int indent) {
    writeEndElement(pw, name, indent);
  }

  /** Closes an element: {@code </name>}. */
  public void writeEndElement(PrintWriter pw, String name, int indent) {
    printIndent(pw, indent);
    pw.print("</" + name + ">\n");
  }

  public void printIndent(PrintWriter pw, int indent) {
    for (int i = 0; i < indent; i++) {
      pw.print(' ');
    }
  }

  /** Starts an element whose attributes follow: {@code <name}. */
  public void printStartElement(PrintWriter pw, String name) {
    pw.print("<" + name);
  }

  /**
   * Writes an attribute; a null value writes nothing. Text values are written as given, so they
   * must be escaped (replaceXMLReservedChar) first.
   */
  public void printValue(PrintWriter pw, String name, Object value) {
    if (value != null) {
      pw.print(" " + name + "=\"" + value + "\"");
    }
  }

  /** Ends the start tag of an element with children. */
  public void printEndElement(PrintWriter pw) {
    pw.print(">\n");
  }

  /** Ends an element without children. */
  public void printEndClosingElement(PrintWriter pw) {
    pw.print("/>\n");
  }

  /**
   * @return the text with the XML reserved characters (&amp; &lt; &gt; &quot; &apos;) escaped, null
   *         for null
   */
  public String replaceXMLReservedChar(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&':
          buf.append("&amp;");
          break;
        case '<':
          buf.append("&lt;");
          break;
        case '>':
          buf.append("&gt;");
          break;
        case '"':
          buf.append("&quot;");
          break;
        case '\'':
          buf.append("&apos;");
          break;
        default:
          buf.append(c);
      }
    }
    return buf.toString();
  }
}
