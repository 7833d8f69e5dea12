/*
 * SAX handler that counts elements and attributes across a document and buffers character data per
 * element for subclasses. Trace output goes to standard output only when debug is true, and
 * nothing here sets it. endDocument prints the totals regardless. startDocument resets the
 * counters, so one instance can parse several documents in turn.
 */
package com.selnolia.api.xml;

import java.io.StringWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SelnoliaHandler
        extends DefaultHandler {

    /**
     * Package-private counters, reset in startDocument and printed in endDocument.
     */
    int nodes = 0;
    int attribs = 0;
    private boolean debug = false;

    private StringWriter textWriter = new StringWriter();

    public SelnoliaHandler() {
    }

    public void startDocument() {
        nodes = 0;
        attribs = 0;
        println(">>> SelnoliaHandler.startDocument");
    }

    /**
     * Each start tag adds one to nodes, and the loop adds atts.getLength() to attribs. For
     * example, <a x="1" y="2"> adds 1 node and 2 attributes.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        nodes++;
        print(">>> SelnoliaHandler.startElement");
        print(" uri=");
        print(uri);
        print(" localName=");
        print(localName);
        print(" qName=");
        println(qName);

        if (atts.getLength() > 0) {
            println("Attributes:");
            for (int i = 0; i < atts.getLength(); i++) {
                attribs++;
            }
        }
    }

    /**
     * The text buffer is reset at every end tag, so a subclass must read getTextValue before
     * calling super.endElement. For <a>x<b>y</b>z</a>, the buffer holds "xy" at </b> and "z" at
     * </a>.
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        print("<<< SelnoliaHandler.endElement");
        print(" uri=");
        print(uri);
        print(" localName=");
        print(localName);
        print(" qName=");
        println(qName);
        resetContent();
    }

    /**
     * A single text run may arrive in several calls, and appending keeps the pieces together in
     * order.
     */
    public void characters(char ch[], int start, int length)
            throws SAXException {
        textWriter.write(ch, start, length);
    }

    public void endDocument() {
        println("<<< SelnoliaHandler.endDocument");
        System.out.print("[nodes=" + nodes + " attributes=" + attribs + "]");
    }

    protected String getTextValue() {
        return textWriter.toString();
    }

    protected void resetContent() {
        textWriter = new StringWriter();
    }

    protected void print(String msg) {
        if (debug) {
            System.out.print(msg);
        }
    }

    protected void println(String msg) {
        if (debug) {
            System.out.println(msg);
        }
    }
}
