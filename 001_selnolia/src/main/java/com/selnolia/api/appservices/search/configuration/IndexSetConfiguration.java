package com.selnolia.api.appservices.search.configuration;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One index set: its name, the path of its active index, the builders that make it and its
 * search fields. Configuration:
 * {@code <IndexSet Name="..." IndexSetPath="..." Builder="..." IncrementalBuilder="..."> <Builder .../> <SearchField .../> </IndexSet>}.
 */
public class IndexSetConfiguration
{
    private final String m_name;
    private volatile String m_indexSetPath;
    private final String m_builderClass;
    private final String m_incrementalBuilderClass;
    private BuilderConfiguration m_builder = null;
    private final Map m_searchFields = new HashMap();

    public IndexSetConfiguration(Element e)
    {
        m_name = e.getAttribute("Name");
        String path = e.getAttribute("IndexSetPath");
        m_indexSetPath = (path.length() == 0) ? m_name : path;
        m_builderClass = e.getAttribute("Builder");
        m_incrementalBuilderClass = e.getAttribute("IncrementalBuilder");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element)
            {
                Element c = (Element) n;
                if ("Builder".equals(c.getTagName()) && m_builder == null)
                {
                    m_builder = new BuilderConfiguration(c, null);
                }
                else if ("SearchField".equals(c.getTagName()))
                {
                    SearchFieldConfiguration f = new SearchFieldConfiguration(c);
                    m_searchFields.put(f.getName(), f);
                }
            }
        }
    }

    public String getName()
    {
        return m_name;
    }

    /** The path, under the index home, of the index searched now. */
    public String getIndexSetPath()
    {
        return m_indexSetPath;
    }

    public void setIndexSetPath(String path)
    {
        m_indexSetPath = path;
    }

    public String getBuilderClass()
    {
        return m_builderClass;
    }

    public String getIncrementalBuilderClass()
    {
        return m_incrementalBuilderClass;
    }

    public BuilderConfiguration getBuilderConfiguration()
    {
        return m_builder;
    }

    /** The search field of the given name, or null. */
    public SearchFieldConfiguration getSearchFieldConfiguration(String name)
    {
        return (SearchFieldConfiguration) m_searchFields.get(name);
    }
}
