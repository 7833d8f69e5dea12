/*
 * Sets up the converter subsystem by saving its start-up parameters and resource locator in static
 * fields. Static lookups read these fields later, and getConverterMap resolves the map file URL
 * through them. The fields are static, so every instance shares them, and a later init call
 * replaces the locator.
 */
package com.selnolia.converter;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.Initable;
import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.resourceLocator.ResourceEntry;
import com.selnolia.api.resourceLocator.ResourceLocator;

import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subsystem Initialization Helper class for Converter
 *
 */
public class ConverterInitHelper  implements Initable {

    private static final Logger log = LogManager.getLogger(ConverterInitHelper.class);

    public static final String CONVERTER_MAP = "ConverterMap";

    private static Hashtable        initParamMap        = new Hashtable();
    private static ResourceLocator  resourceLocator;



    public void init(List initParams, List configFragments, ResourceLocator resourceLocator) throws InitManagerException {
        log.info("Initializing Converter...");

        log.info("  initParams="+initParams);
        log.info("  configFragments="+configFragments);
        log.info("  resourceLocator="+resourceLocator);

        Iterator it = initParams.iterator();
        while (it.hasNext()) {
            KeyValuePair kv = (KeyValuePair) it.next();
            log.info("  InitParam="+ kv);
            // Hashtable rejects null keys and values. If a key appears twice, the later value
            // replaces the earlier one.
            initParamMap.put(kv.getKey(), kv.getValue());
        }

        ConverterInitHelper.resourceLocator = resourceLocator;
    }

    public static String getInitParam(String name) {
        return (String) initParamMap.get(name);
    }

    public static ResourceLocator getResourceLocator() {
        return resourceLocator;
    }

    /**
     * init must run first, because only init sets resourceLocator. The method returns null when
     * the locator has no entry for the name.
     */
    public static URL locateResource( String resourceName) {
        URL          url = null;
        ResourceEntry re = resourceLocator.getResourceEntry(resourceName);

        if (re != null) {
            url = re.getUrl();
            if ( log.isDebugEnabled())
               log.debug("URL for resource["+resourceName+"] is ["+url+"]");
         } else {
             if ( log.isDebugEnabled())
               log.debug("Can't locate resource["+resourceName+"]");
         }

        return(url);
    }

    /**
     * Reads the "ConverterMap" start-up parameter and resolves its value through locateResource.
     * It returns null if the parameter is missing or the locator cannot find the resource.
     */
    public static URL getConverterMap() {
        URL url = null;

        String converterMap = getInitParam(CONVERTER_MAP);
        if (converterMap != null) {
            url = locateResource(converterMap);
        }
        return url;
    }


}
