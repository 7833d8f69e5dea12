package com.selnolia.api.appservices.search;

import com.selnolia.api.appservices.search.configuration.IndexSetConfiguration;
import com.selnolia.api.appservices.search.exception.ConfigurationException;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the search configuration: the index sets of the file SearchConfiguration.xml in the search
 * properties folder, or of the class-path resource com/selnolia/appservices/search/SearchConfiguration.xml
 * when there is no such file. The active index of an index set is the path written in
 * index/&lt;name&gt;.active under the search home, else the configured one. Listeners registered here
 * are told of configuration reloads and index activations.
 */
public class ConfigurationBroker
{
    private static final Logger log = LogManager.getLogger(ConfigurationBroker.class);

    public static final String CONFIGURATION_FILE = "SearchConfiguration.xml";
    public static final String CONFIGURATION_RESOURCE = "com/selnolia/appservices/search/SearchConfiguration.xml";

    private static ConfigurationBroker s_instance = null;

    /** event type -> (listener name -> listener) */
    private static final Map s_listeners = new HashMap();

    private Map m_indexSets = new HashMap();

    private ConfigurationBroker() throws ConfigurationException
    {
        load();
    }

    public static synchronized ConfigurationBroker getInstance() throws ConfigurationException
    {
        if (s_instance == null)
        {
            s_instance = new ConfigurationBroker();
        }
        return s_instance;
    }

    /**
     * Registers a listener for one event type; a listener registered again under the same name
     * replaces the earlier one.
     */
    public static void registerEventListner(Integer eventType, String name, SearchEventListener listener)
    {
        synchronized (s_listeners)
        {
            Map m = (Map) s_listeners.get(eventType);
            if (m == null)
            {
                m = new LinkedHashMap();
                s_listeners.put(eventType, m);
            }
            m.put(name, listener);
        }
    }

    /** Tells the listeners of the event type, in the order they registered. */
    public static void fireEvent(int eventType, String indexSetName)
    {
        List listeners;
        synchronized (s_listeners)
        {
            Map m = (Map) s_listeners.get(new Integer(eventType));
            listeners = (m == null) ? new ArrayList() : new ArrayList(m.values());
        }
        for (Iterator it = listeners.iterator(); it.hasNext();)
        {
            SearchEventListener l = (SearchEventListener) it.next();
            try
            {
                l.handleSearchEvent(eventType, indexSetName);
            }
            catch (RuntimeException e)
            {
                log.error("search event listener " + l.getClass().getName() + " failed", e);
            }
        }
    }

    /** Reads the configuration again and tells the listeners. */
    public void refreshConfiguration() throws ConfigurationException
    {
        load();
        fireEvent(SearchEventListener.SEARCH_EVENT_CONFIGURATION_CHANGED, null);
    }

    public synchronized IndexSetConfiguration getIndexSetConfiguration(String name) throws ConfigurationException
    {
        IndexSetConfiguration conf = (IndexSetConfiguration) m_indexSets.get(name);
        if (conf == null)
        {
            throw new ConfigurationException("No index set named " + name + " in the search configuration");
        }
        return conf;
    }

    /** Makes the index at the given path the one searched for the index set. */
    public synchronized void setActiveIndexSetPath(String name, String path) throws ConfigurationException
    {
        getIndexSetConfiguration(name).setIndexSetPath(path);
    }

    private synchronized void load() throws ConfigurationException
    {
        Map sets = new HashMap();
        InputStream in = null;
        try
        {
            File f = new File(FilePathConstructor.getPropertiesPath(CONFIGURATION_FILE));
            if (f.exists())
            {
                in = new FileInputStream(f);
            }
            else
            {
                in = ConfigurationBroker.class.getClassLoader().getResourceAsStream(CONFIGURATION_RESOURCE);
            }
            if (in == null)
            {
                throw new ConfigurationException("No search configuration: neither " + f + " nor the resource "
                                                 + CONFIGURATION_RESOURCE);
            }
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList nl = doc.getDocumentElement().getElementsByTagName("IndexSet");
            for (int i = 0; i < nl.getLength(); i++)
            {
                IndexSetConfiguration conf = new IndexSetConfiguration((Element) nl.item(i));
                File active = new File(FilePathConstructor.getHomePath() + "index", conf.getName() + ".active");
                if (active.exists())
                {
                    String path = new String(Files.readAllBytes(active.toPath()), StandardCharsets.UTF_8).trim();
                    if (path.length() > 0)
                    {
                        conf.setIndexSetPath(path);
                    }
                }
                sets.put(conf.getName(), conf);
            }
        }
        catch (ConfigurationException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConfigurationException("Cannot read the search configuration", e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception e)
            {
            }
        }
        m_indexSets = sets;
    }
}
