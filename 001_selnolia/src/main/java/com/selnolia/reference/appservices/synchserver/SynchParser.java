/*
 * Parses the stream into a DOM and copies it into a SynchDocument. fill copies an element's
 * attributes into properties and then recurses into each child element, in document order.
 */
package com.selnolia.reference.appservices.synchserver;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a synchronization message: each element becomes a node, its attributes the node's
 * properties.
 */
public class SynchParser
{
    public static SynchDocument parse(InputStream is) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setExpandEntityReferences(false);
        // With this parser feature set, a message that has a DOCTYPE declaration fails to parse
        // and throws.
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(is).getDocumentElement();
        SynchDocument doc = new SynchDocument(root.getTagName());
        fill(doc, root);
        return doc;
    }

    private static void fill(SynchNode node, Element e)
    {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++)
        {
            Attr a = (Attr) attrs.item(i);
            node.setProperty(a.getName(), a.getValue());
        }
        // Only element children become nodes; text and comments are dropped, so element text
        // content does not reach the tree.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                SynchNode child = new SynchNode(((Element) n).getTagName());
                fill(child, (Element) n);
                node.addChild(child);
            }
        }
    }
}
