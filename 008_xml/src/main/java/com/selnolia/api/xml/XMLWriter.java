package com.selnolia.api.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes SAX events as XML text. Called directly it writes what it is given; as a filter over
 * an XMLReader it writes the document it parses and passes every event on to its content
 * handler. Between startTransaction and commit the text is held back: commit writes it,
 * rollback drops it. With no output nothing is written.
 */
public class XMLWriter extends XMLFilterImpl {

  private Writer       output;
  private String       encoding = null;
  private StringWriter transaction = null;

  public XMLWriter(Writer writer) {
    this.output = writer;
  }

  public XMLWriter(XMLReader xmlreader, Writer writer) {
    super(xmlreader);
    this.output = writer;
  }

  /**
   * Sets the encoding named in the XML declaration.
   */
  public void setCharacterEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void flush() throws IOException {
    if (output != null) {
      output.flush();
    }
  }

  /**
   * Holds back the text written from now on until commit or rollback.
   */
  public void startTransaction() {
    if (transaction == null) {
      transaction = new StringWriter();
    }
  }

  /**
   * Writes the text held back since startTransaction.
   */
  public void commit() throws IOException {
    if (transaction != null) {
      String text = transaction.toString();
      transaction = null;
      if (output != null) {
        output.write(text);
      }
    }
  }

  /**
   * Drops the text held back since startTransaction.
   */
  public void rollback() {
    transaction = null;
  }

  public void startDocument() throws SAXException {
    if (encoding != null) {
      write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
    } else {
      write("<?xml version=\"1.0\"?>\n");
    }
    super.startDocument();
  }

  public void endDocument() throws SAXException {
    write("\n");
    super.endDocument();
    try {
      flush();
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  /**
   * Passes the event on first, so that a transaction the content handler starts here holds
   * this start tag.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
    super.startElement(uri, localName, qName, atts);
    StringBuffer sb = new StringBuffer();
    sb.append('<').append(name(localName, qName));
    if (atts != null) {
      for (int i = 0; i < atts.getLength(); i++) {
        sb.append(' ').append(name(atts.getLocalName(i), atts.getQName(i))).append("=\"");
        sb.append(XMLUtils.escapeXML(atts.getValue(i), true)).append('"');
      }
    }
    sb.append('>');
    write(sb.toString());
  }

  /**
   * Writes the end tag first, so that a transaction the content handler ends here holds it.
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    write("</" + name(localName, qName) + ">");
    super.endElement(uri, localName, qName);
  }

  public void endElement(String name) throws SAXException {
    endElement("", name, name);
  }

  public void characters(char ch[], int start, int length) throws SAXException {
    write(XMLUtils.escapeXML(new String(ch, start, length), false));
    super.characters(ch, start, length);
  }

  public void characters(String data) throws SAXException {
    char[] ch = data.toCharArray();
    characters(ch, 0, ch.length);
  }

  public void ignorableWhitespace(char ch[], int start, int length) throws SAXException {
    write(new String(ch, start, length));
    super.ignorableWhitespace(ch, start, length);
  }

  public void processingInstruction(String target, String data) throws SAXException {
    write("<?" + target + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
    super.processingInstruction(target, data);
  }

  /**
   * Writes text as it is, into the open transaction if there is one.
   */
  protected void write(String s) throws SAXException {
    try {
      if (transaction != null) {
        transaction.write(s);
      } else if (output != null) {
        output.write(s);
      }
    } catch (IOException ioe) {
      throw new SAXException(ioe);
    }
  }

  private static String name(String localName, String qName) {
    return (qName == null || qName.length() == 0) ? localName : qName;
  }
}
