package com.selnolia.api.appservices.search;

import com.selnolia.api.appservices.search.configuration.IndexSetConfiguration;
import com.selnolia.api.appservices.search.exception.ConfigurationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What one search or build works with: the index set, the locale of the index, the currency and
 * price lists of the shopper, and the most hits kept (stop count).
 */
public class SessionContext implements Serializable
{
    private final String m_indexSetName;
    private transient IndexSetConfiguration m_conf;
    private String m_locale = "en_US";
    private String m_currency = null;
    private Long m_stopCount = new Long(500);
    private List m_priceListKeys = new ArrayList(0);
    private String m_newIndexSetPath = null;

    public SessionContext(String indexSetName) throws ConfigurationException
    {
        m_indexSetName = indexSetName;
        m_conf = ConfigurationBroker.getInstance().getIndexSetConfiguration(indexSetName);
    }

    public String getIndexSetName()
    {
        return m_indexSetName;
    }

    /** The index set as the configuration now has it. */
    public IndexSet getIndexSet()
    {
        try
        {
            m_conf = ConfigurationBroker.getInstance().getIndexSetConfiguration(m_indexSetName);
        }
        catch (ConfigurationException e)
        {
            // keep the configuration this context was made with
        }
        return new IndexSet(m_conf);
    }

    public String getLocale()
    {
        return m_locale;
    }

    public void setLocale(String locale)
    {
        m_locale = locale;
    }

    public String getCurrency()
    {
        return m_currency;
    }

    public void setCurrency(String currency)
    {
        m_currency = currency;
    }

    public Long getStopCount()
    {
        return m_stopCount;
    }

    public void setStopCount(Long stopCount)
    {
        m_stopCount = stopCount;
    }

    public List getPriceListKeys()
    {
        return m_priceListKeys;
    }

    public void setPriceListKeys(List priceListKeys)
    {
        m_priceListKeys = (priceListKeys == null) ? new ArrayList(0) : priceListKeys;
    }

    /** The index set path a builder writes to, null when the context only searches. */
    public String getNewIndexSetPath()
    {
        return m_newIndexSetPath;
    }

    public void setNewIndexSetPath(String path)
    {
        m_newIndexSetPath = path;
    }
}
