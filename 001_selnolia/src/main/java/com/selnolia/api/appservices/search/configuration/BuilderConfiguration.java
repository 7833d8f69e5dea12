package com.selnolia.api.appservices.search.configuration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One index builder of an index set: its class, the key its fields are named under, the fields it
 * writes and its child builders. Configuration:
 * {@code <Builder Key="pc" Class="..." Source="..."> <IndexField .../> <Builder .../> </Builder>}.
 * The key of a child builder is its parent's key, ".", and its own Key (e.g. "prod.pc"). Source
 * names the property of the parent's entities that gives the child its entities; without it the
 * child gets the parent's entities.
 */
public class BuilderConfiguration
{
    private final String m_key;
    private final String m_builderClass;
    private final String m_source;
    private final Map m_fields = new LinkedHashMap();
    private final List m_children = new ArrayList();

    BuilderConfiguration(Element e, String parentKey)
    {
        String key = e.getAttribute("Key");
        if (parentKey != null && parentKey.length() > 0 && key.length() > 0)
        {
            key = parentKey + "." + key;
        }
        else if (key.length() == 0 && parentKey != null)
        {
            key = parentKey;
        }
        m_key = key;
        m_builderClass = e.getAttribute("Class");
        String source = e.getAttribute("Source");
        m_source = (source.length() == 0) ? null : source;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element c = (Element) n;
                if ("IndexField".equals(c.getTagName()))
                {
                    IndexFieldConfiguration f = new IndexFieldConfiguration(c);
                    m_fields.put(f.getId(), f);
                }
                else if ("Builder".equals(c.getTagName()))
                {
                    m_children.add(new BuilderConfiguration(c, m_key));
                }
            }
        }
    }

    public String getKey()
    {
        return m_key;
    }

    public String getBuilderClass()
    {
        return m_builderClass;
    }

    public String getSource()
    {
        return m_source;
    }

    /** The field configuration of the given property, or null. */
    public IndexFieldConfiguration getIndexFieldConfiguration(String id)
    {
        return (IndexFieldConfiguration) m_fields.get(id);
    }

    public List getIndexFieldConfigurations()
    {
        return new ArrayList(m_fields.values());
    }

    /** The child builders, as BuilderConfiguration elements. */
    public List getChildren()
    {
        return m_children;
    }

    /** This builder and every builder under it. */
    public List getAllBuilders()
    {
        List all = new ArrayList();
        all.add(this);
        for (Iterator it = m_children.iterator(); it.hasNext();)
        {
            all.addAll(((BuilderConfiguration) it.next()).getAllBuilders());
        }
        return all;
    }
}
