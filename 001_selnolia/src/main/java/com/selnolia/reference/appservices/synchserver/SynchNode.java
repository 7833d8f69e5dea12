/*
 * Holds a message tree in memory and writes it out as XML. Properties keep the order in which they
 * were first set and become attributes. appendXML writes each node and then recurses into its
 * children, escaping attribute values on the way.
 */
package com.selnolia.reference.appservices.synchserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One element of a synchronization message: a name, string properties (written as XML
 * attributes) and child nodes.
 */
public class SynchNode
{
    private final String m_name;
    /**
     * Insertion-ordered, so attributes are written in the order first set; setting an existing
     * name again keeps its place.
     */
    private final Map m_properties = new LinkedHashMap();
    private final ArrayList m_children = new ArrayList();

    public SynchNode(String name)
    {
        m_name = name;
    }

    /**
     * A node with the properties of the source node, and its children too when copyChildren is
     * set.
     */
    public SynchNode(String name, SynchNode source, boolean copyChildren)
    {
        this(name);
        if (source != null)
        {
            // The property map is copied, but with copyChildren the same child objects are shared,
            // so a change to a child shows in both trees.
            m_properties.putAll(source.m_properties);
            if (copyChildren)
            {
                m_children.addAll(source.m_children);
            }
        }
    }

    public String getName()
    {
        return m_name;
    }

    public void setProperty(String name, String value)
    {
        if (value == null)
        {
            m_properties.remove(name);
        }
        else
        {
            m_properties.put(name, value);
        }
    }

    public void setProperty(String name, long value)
    {
        m_properties.put(name, Long.toString(value));
    }

    public String getProperty(String name)
    {
        return (String) m_properties.get(name);
    }

    public String getProperty(String name, String defaultValue)
    {
        String v = (String) m_properties.get(name);
        return (v == null) ? defaultValue : v;
    }

    public void addChild(SynchNode child)
    {
        // Null children are ignored, so appendXML never meets a null entry.
        if (child != null)
        {
            m_children.add(child);
        }
    }

    /**
     * Returns the live list: callers that add to or remove from it change this node.
     */
    public ArrayList getChildren()
    {
        return m_children;
    }

    public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        appendXML(sb);
        return sb.toString();
    }

    public String toString()
    {
        return toXML();
    }

    protected void appendXML(StringBuffer sb)
    {
        sb.append('<').append(m_name);
        for (Iterator it = m_properties.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            sb.append(' ').append(e.getKey()).append("=\"").append(escape((String) e.getValue())).append('"');
        }
        // A node with no children is written self-closing, whatever properties it has.
        if (m_children.size() == 0)
        {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (int i = 0; i < m_children.size(); i++)
        {
            ((SynchNode) m_children.get(i)).appendXML(sb);
        }
        sb.append("</").append(m_name).append('>');
    }

    /**
     * Only attribute values go through this; tag and property names are written as they are.
     * Newline and carriage return become character references so that an XML parser's attribute
     * normalisation does not turn them into spaces; a"b becomes a&quot;b.
     */
    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
