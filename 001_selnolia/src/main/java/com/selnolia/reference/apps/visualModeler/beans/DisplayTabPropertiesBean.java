/*
 * Loads five lookup maps from properties files under WEB-INF/properties and caches each one in the
 * shared application context under its own attribute key, so a file is read only while that
 * attribute is still absent. Each getter reads a comma-separated list property that names the
 * keys, then reads one suffixed property per key to get its value. The tab and background color
 * maps are reordered by value through getSortedMap before caching. Every public getter is
 * synchronized on the bean instance, and on any exception it logs the error and stores whatever
 * map it has built so far under the same key.
 */
package com.selnolia.reference.apps.visualModeler.beans;

import com.selnolia.dcm.core.SelnoliaContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//this bean serves maps of display page types, UI templates, styles and colors found in the properties files
public class DisplayTabPropertiesBean
{
    private static final Logger log = LogManager.getLogger(DisplayTabPropertiesBean.class);

    //this method retrieves the JSP page for each display page type
    public synchronized HashMap getDisplayPageMap()
    {
        // ret stays null until the cache lookup or the new map assigns it, and it is both what the
        // catch block stores and what the method returns.
        HashMap ret = null;
        SelnoliaContext context = SelnoliaContext.getContext();
        try
        {
            //first try to get the map stored in memory
            if ((ret = (HashMap) context.getAttribute("com.selnolia.reference.apps.visualModeler.DisplayPageTypes")) == null)
            {
                String fileName = context.adjustFileName("WEB-INF/properties/pagetypes.properties");
                Properties props = new Properties();
                // The stream is opened before ret is replaced by a new map, so a missing file
                // throws here and the method logs the error and returns null.
                InputStream propsStream = new FileInputStream(fileName);
                String pagetypesClasses = null;
                ret = new HashMap();

                try
                {
                    // Closing in finally releases the file handle even when load throws; that
                    // exception then reaches the outer catch with ret already an empty map.
                    props.load(propsStream);
                }
                finally
                {
                    propsStream.close();
                }

                // Without a 'pagetypes' key the map stays empty, and that empty map is still
                // cached, so later calls do not read the file again.
                if ((pagetypesClasses = props.getProperty("pagetypes")) != null)
                {
                    StringTokenizer st = new StringTokenizer(pagetypesClasses, ",");

                    while (st.hasMoreElements())
                    {
                        // Example: pagetypes = a, b gives the trimmed tokens 'a' and 'b', and each
                        // maps to its '.jsppage' property. A type with no such entry maps to null,
                        // and a repeated name only overwrites its earlier entry with the same
                        // value.
                        String pagetypesClass = st.nextToken().trim();
                        String pagetypesPage = props.getProperty(pagetypesClass + ".jsppage");
                        ret.put(pagetypesClass, pagetypesPage);
                    }
                }

                // The attribute key must match the lookup above; storing the map here is what
                // makes later calls skip the file.
                context.setAttribute("com.selnolia.reference.apps.visualModeler.DisplayPageTypes", ret);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            // The current ret is stored even on failure, so an empty or partly filled map built
            // before the exception is what this key holds afterwards.
            context.setAttribute("com.selnolia.reference.apps.visualModeler.DisplayPageTypes", ret);
        }

        return ret;
    }

    //this method retrieves the name of each UI template
    public synchronized HashMap getUITemplateMap()
    {
        // Same load-and-cache sequence as getDisplayPageMap, but it reads the 'templates' list and
        // each entry's '.name' property.
        HashMap ret = null;
        SelnoliaContext context = SelnoliaContext.getContext();
        try
        {
            //first try to get the map stored in memory
            if ((ret = (HashMap) context.getAttribute("com.selnolia.reference.apps.visualModeler.UITemplates")) == null)
            {
                String fileName = context.adjustFileName("WEB-INF/properties/uitemplates.properties");
                Properties props = new Properties();
                InputStream propsStream = new FileInputStream(fileName);
                String uiTemplates = null;
                ret = new HashMap();

                try
                {
                    props.load(propsStream);
                }
                finally
                {
                    propsStream.close();
                }

                if ((uiTemplates = props.getProperty("templates")) != null)
                {
                    StringTokenizer st = new StringTokenizer(uiTemplates, ",");

                    while (st.hasMoreElements())
                    {
                        String uiTemplate = st.nextToken().trim();
                        String templateName = props.getProperty(uiTemplate + ".name");
                        ret.put(uiTemplate, templateName);
                    }
                }

                context.setAttribute("com.selnolia.reference.apps.visualModeler.UITemplates", ret);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            context.setAttribute("com.selnolia.reference.apps.visualModeler.UITemplates", ret);
        }

        return ret;
    }

    //this method retrieves the HTML classes for a config cell label, so the label can show if the field is hidden, mandatory, etc.
    public synchronized HashMap getConfigCellHtmlMap()
    {
        // Reads the 'STYLES' list and each entry's '.value' property; unlike the two color getters
        // it keeps plain HashMap order and does no sorting.
        HashMap ret = null;
        SelnoliaContext context = SelnoliaContext.getContext();
        try
        {
            //first try to get the map stored in memory
            if ((ret = (HashMap) context.getAttribute("com.selnolia.reference.apps.visualModeler.ConfigCellHtmlClass")) == null)
            {
                String fileName = context.adjustFileName("WEB-INF/properties/configcssstyles.properties");
                Properties props = new Properties();
                InputStream propsStream = new FileInputStream(fileName);
                String stylesClasses = null;
                ret = new HashMap();

                try
                {
                    props.load(propsStream);
                }
                finally
                {
                    propsStream.close();
                }

                if ((stylesClasses = props.getProperty("STYLES")) != null)
                {
                    StringTokenizer st = new StringTokenizer(stylesClasses, ",");

                    while (st.hasMoreElements())
                    {
                        String stylesClass = st.nextToken().trim();
                        String stylesPage = props.getProperty(stylesClass + ".value");
                        ret.put(stylesClass, stylesPage);
                    }
                }

                context.setAttribute("com.selnolia.reference.apps.visualModeler.ConfigCellHtmlClass", ret);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            context.setAttribute("com.selnolia.reference.apps.visualModeler.ConfigCellHtmlClass", ret);
        }

        return ret;
    }

    //this method retrieves a key-value pair description of colors, sorted by value
    public synchronized HashMap getTabColorMap()
    {
        HashMap ret = null;
        SelnoliaContext context = SelnoliaContext.getContext();
        try
        {
            //first try to get the map stored in memory
            if ((ret = (HashMap) context.getAttribute("com.selnolia.reference.apps.visualModeler.TabColors")) == null)
            {
                String fileName = context.adjustFileName("WEB-INF/properties/configTabCSS.properties");
                Properties props = new Properties();
                InputStream propsStream = new FileInputStream(fileName);
                String tabColorClasses = null;

                ret = new HashMap();

                try
                {
                    props.load(propsStream);
                }
                finally
                {
                    propsStream.close();
                }

                if ((tabColorClasses = props.getProperty("STYLES")) != null)
                {
                    StringTokenizer st = new StringTokenizer(tabColorClasses, ",");

                    while (st.hasMoreElements())
                    {
                        String tabColorClass = st.nextToken().trim();
                        String tabColorValue = props.getProperty(tabColorClass + ".value");
                        ret.put(tabColorClass, tabColorValue);
                    }
                }

                // Sorting happens before caching, so the cached object is the LinkedHashMap from
                // getSortedMap and iterates in ascending value order. If the sort throws, ret is
                // still the unsorted map, and that is what the catch stores.
                ret = getSortedMap(ret);

                context.setAttribute("com.selnolia.reference.apps.visualModeler.TabColors", ret);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            context.setAttribute("com.selnolia.reference.apps.visualModeler.TabColors", ret);
        }

        return ret;
    }

    //this method retrieves a key-value pair description of colors, sorted by value
    public synchronized HashMap getBackgroundColorMap()
    {
        // Same steps as getTabColorMap: the 'STYLES' list and '.value' entries from the background
        // file, sorted by value before caching.
        HashMap ret = null;
        SelnoliaContext context = SelnoliaContext.getContext();
        try
        {
            //first try to get the map stored in memory
            if ((ret = (HashMap) context.getAttribute("com.selnolia.reference.apps.visualModeler.BackgroundColors")) == null)
            {
                String fileName = context.adjustFileName("WEB-INF/properties/configBackgroundCSS.properties");
                Properties props = new Properties();
                InputStream propsStream = new FileInputStream(fileName);
                String colorClasses = null;

                ret = new HashMap();

                try
                {
                    props.load(propsStream);
                }
                finally
                {
                    propsStream.close();
                }

                if ((colorClasses = props.getProperty("STYLES")) != null)
                {
                    StringTokenizer st = new StringTokenizer(colorClasses, ",");

                    while (st.hasMoreElements())
                    {
                        String colorClass = st.nextToken().trim();
                        String colorValue = props.getProperty(colorClass + ".value");
                        ret.put(colorClass, colorValue);
                    }
                }

                ret = getSortedMap(ret);

                context.setAttribute("com.selnolia.reference.apps.visualModeler.BackgroundColors", ret);
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
            context.setAttribute("com.selnolia.reference.apps.visualModeler.BackgroundColors", ret);
        }

        return ret;
    }

    //returns a copy of the map ordered by its values; keys sharing a value are collapsed into one entry
    private HashMap getSortedMap(HashMap hmap)
    {
        // LinkedHashMap keeps insertion order, which is how the ascending order survives while the
        // declared return type stays HashMap.
        HashMap map = new LinkedHashMap();

        // Both lists come from the same HashMap with no change in between, so position i in
        // mapKeys belongs to position i in mapValues; indexOf on the value list finds a key's
        // position.
        List mapKeys = new ArrayList(hmap.keySet());
        List mapValues = new ArrayList(hmap.values());
        // The TreeSet sorts the values by their natural ordering and drops duplicate values.
        TreeSet sortedSet = new TreeSet(mapValues);
        Object[] sortedArray = sortedSet.toArray();
        int size = sortedArray.length;

        for (int i=0; i<size; i++)
        {
            // Example: with {red=B, blue=A, navy=A}, sortedArray is [A, B]. The first A in
            // mapValues belongs to whichever of blue or navy the HashMap lists first, so the
            // result is {that key=A, red=B}.
            map.put(mapKeys.get(mapValues.indexOf(sortedArray[i])), sortedArray[i]);
        }

        return map;
    }
}
