/*
 * Reports whether Omni features are switched off by reading the disable key from an
 * omnifeatures.properties resource at the classpath root. The resource is opened and parsed again
 * on every call, and nothing is cached.
 */
package com.selnolia.apps.visualModeler.util;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmniConfigUtils {
	
	private static final Logger _log = LogManager.getLogger(OmniConfigUtils.class);

	public static boolean disableOmniFeatures() {
		   
		boolean disable = false;
        URL url = OmniConfigUtils.class.getResource("/omnifeatures.properties");
        _log.debug("URL = " + url);
        // A missing resource, or any exception while opening or reading it, leaves the result
        // false.
        if (url != null) {
            try (InputStream strm = url.openStream()) {
                if (strm != null) {
                    Properties properties = new Properties();
                    properties.load(strm);
                    
                    String disablePropertyValue = properties.getProperty( "disable", "false" ) ;
                    // The match ignores case, so TRUE or True also disable, and an absent key
                    // falls back to false.
                    if ("true".equalsIgnoreCase(disablePropertyValue)) {
                    	disable = true;
                    }
                }
            } catch (Exception e) {
                _log.error("Exception while reading omnifeatures.properties file", e);
                e.printStackTrace();
            }
        }
        _log.debug("disableOmniFeatures() returns " + disable);
        return disable;
	
	}
}
