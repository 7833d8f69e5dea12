/*
 * Writes SAX events as indented XML for data documents. Before each start tag after the root it
 * breaks the line and indents two spaces per level. An end tag goes on its own line only when the
 * element held child elements. Each element saves its parent's state on a stack and restores it at
 * its end. For example, <a><b>x</b></a> comes out as "<a>", "  <b>x</b>" and "</a>" on three
 * lines.
 */
package com.selnolia.api.xml;

import java.io.Writer;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * An XMLWriter for data documents (an element holds text or elements, not both): each element
 * starts on a new line, indented by its depth.
 */
public class DataWriter extends XMLWriter {

  private static final String INDENT = "  ";
  /**
   * SEEN_NOTHING: no content yet, so an empty element closes right after its start tag.
   */
  private static final int SEEN_NOTHING = 0;
  private static final int SEEN_ELEMENT = 1;
  private static final int SEEN_DATA    = 2;

  private int   depth = 0;
  private int   state = SEEN_NOTHING;
  /**
   * One entry per open element: at the element's end, the pop sets the parent's state to
   * SEEN_ELEMENT.
   */
  private Stack stateStack = new Stack();

  public DataWriter(Writer writer) {
    super(writer);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
    stateStack.push(Integer.valueOf(SEEN_ELEMENT));
    state = SEEN_NOTHING;
    // The root gets no leading line break.
    if (depth > 0) {
      write("\n");
    }
    indent();
    super.startElement(uri, localName, qName, atts);
    depth++;
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    depth--;
    // Text-only and empty elements keep their end tag on the same line.
    if (state == SEEN_ELEMENT) {
      write("\n");
      indent();
    }
    super.endElement(uri, localName, qName);
    state = ((Integer) stateStack.pop()).intValue();
  }

  public void characters(char ch[], int start, int length) throws SAXException {
    state = SEEN_DATA;
    super.characters(ch, start, length);
  }

  private void indent() throws SAXException {
    for (int i = 0; i < depth; i++) {
      write(INDENT);
    }
  }
}
