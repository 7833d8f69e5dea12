package com.selnolia.api.appservices.search.configuration;

import org.w3c.dom.Element;

/**
 * How a builder writes one value into the index: the property it comes from (id), the field name
 * after the builder's prefix (key), and whether the field is stored, indexed and tokenized.
 * Configuration: {@code <IndexField Id="Name" Key="Name" Store="true" Index="true" Tokenize="true"/>};
 * Key defaults to Id.
 */
public class IndexFieldConfiguration
{
    private final String m_id;
    private final String m_key;
    private final boolean m_store;
    private final boolean m_index;
    private final boolean m_tokenize;

    IndexFieldConfiguration(Element e)
    {
        m_id = e.getAttribute("Id");
        String key = e.getAttribute("Key");
        m_key = (key.length() == 0) ? m_id : key;
        m_store = !"false".equalsIgnoreCase(e.getAttribute("Store"));
        m_index = !"false".equalsIgnoreCase(e.getAttribute("Index"));
        m_tokenize = "true".equalsIgnoreCase(e.getAttribute("Tokenize"));
    }

    public String getId()
    {
        return m_id;
    }

    public String getKey()
    {
        return m_key;
    }

    public boolean getIsStore()
    {
        return m_store;
    }

    public boolean getIsIndex()
    {
        return m_index;
    }

    public boolean getIsTokenize()
    {
        return m_tokenize;
    }
}
