package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a DOM element from the SAX events of one element that a router hands to it. At the end
 * tag of that element it hands the events back to the router (the router's XMLWriter gets the
 * router as content handler again) and passes the end tag on to the router, which then takes the
 * element with getResultElement. One builder can be registered for several element names: each
 * start at depth 0 begins a new element.
 */
public class DOMElementBuilder extends DefaultHandler
{
    private Document mDocument;
    private SAXEventRouter mParent;
    private Element mResult;
    private Node mCurrent;
    private int mDepth = 0;

    public DOMElementBuilder(Document aDocument, SAXEventRouter aParent)
    {
        mDocument = aDocument;
        mParent = aParent;
    }

    /** The element built last (complete once its end tag was seen), or null. */
    public Element getResultElement()
    {
        return mResult;
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
    {
        String name = (qName == null || qName.length() == 0) ? localName : qName;
        Element elem = mDocument.createElement(name);
        if (atts != null) {
            for (int i = 0; i < atts.getLength(); i++) {
                String an = atts.getQName(i);
                if (an == null || an.length() == 0) {
                    an = atts.getLocalName(i);
                }
                elem.setAttribute(an, atts.getValue(i));
            }
        }
        if (mDepth == 0) {
            mResult = elem;
        } else {
            mCurrent.appendChild(elem);
        }
        mCurrent = elem;
        mDepth++;
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        mDepth--;
        if (mDepth > 0) {
            mCurrent = mCurrent.getParentNode();
            return;
        }
        mDepth = 0;
        mCurrent = null;
        if (mParent != null) {
            XMLWriter writer = mParent.getXMLWriter();
            if (writer != null) {
                writer.setContentHandler(mParent);
            }
            mParent.endElement(uri, localName, qName);
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (mCurrent == null || length == 0) {
            return;
        }
        Node last = mCurrent.getLastChild();
        if (last != null && last.getNodeType() == Node.TEXT_NODE) {
            last.setNodeValue(last.getNodeValue() + new String(ch, start, length));
        } else {
            mCurrent.appendChild(mDocument.createTextNode(new String(ch, start, length)));
        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
        // whitespace between elements carries no value
    }
}
