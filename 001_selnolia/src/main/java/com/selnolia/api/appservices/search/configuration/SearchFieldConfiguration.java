package com.selnolia.api.appservices.search.configuration;

import org.w3c.dom.Element;

/**
 * A logical search field (e.g. "prodID") and the index field it is searched in (e.g. "prod.ID").
 * Configuration: {@code <SearchField Name="prodID" Key="prod.ID"/>}.
 */
public class SearchFieldConfiguration
{
    private final String m_name;
    private final String m_key;

    SearchFieldConfiguration(Element e)
    {
        m_name = e.getAttribute("Name");
        m_key = e.getAttribute("Key");
    }

    public String getName()
    {
        return m_name;
    }

    public String getKey()
    {
        return m_key;
    }
}
