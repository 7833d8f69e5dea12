package com.selnolia.apps.configurator.util;

import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.configurator.model.ConfigProperty;
import com.selnolia.dcm.authentication.User;

import java.io.File;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configurator settings and helpers. Settings are the preferences "Configurator.&lt;name&gt;".
 */
public class ConfigUtils {

    private static final Logger log = LogManager.getLogger(ConfigUtils.class);

    private ConfigUtils() {
    }

    /**
     * The setting "Configurator." + name, or the default when it is not set.
     */
    public static String getProperty(String name, String defaultValue) {
        return LegacyPreferences.getString("Configurator." + name, defaultValue);
    }

    /**
     * Properties of the current user that every configuration state starts with: "USER: LOGIN",
     * "USER: PARTNER KEY" (number), "USER: LOCALE" and "USER: TYPE"; empty without a user.
     */
    public static ArrayList getUserProperties() {
        ArrayList ret = new ArrayList();
        User user = null;
        try {
            user = User.getCurrentUser();
        } catch (Exception e) {
            log.debug("No current user: " + e);
        }
        if (user != null) {
            if (user.getUserLogin() != null) {
                ret.add(new ConfigProperty("USER: LOGIN", user.getUserLogin(), 0));
            }
            if (user.getPartnerKey() != null) {
                ret.add(new ConfigProperty("USER: PARTNER KEY", new Double(user.getPartnerKey().doubleValue()), 1));
            }
            if (user.getLocaleName() != null) {
                ret.add(new ConfigProperty("USER: LOCALE", user.getLocaleName(), 0));
            }
            if (user.getUserType() != null) {
                ret.add(new ConfigProperty("USER: TYPE", user.getUserType(), 0));
            }
        }
        return ret;
    }

    /**
     * The class path generated rules compile against: where the rule base classes and the
     * platform classes they use were loaded from.
     */
    public static String getRuleClassPath() {
        Class[] anchors = { com.selnolia.apps.configurator.rules.AbstractConfigRule.class,
                            com.selnolia.api.exception.SelnoliaException.class,
                            com.selnolia.dcm.core.SelnoliaRequest.class,
                            org.apache.logging.log4j.Logger.class };
        LinkedHashSet parts = new LinkedHashSet();
        for (int i = 0; i < anchors.length; i++) {
            try {
                CodeSource cs = anchors[i].getProtectionDomain().getCodeSource();
                if (cs != null && cs.getLocation() != null) {
                    parts.add(new File(cs.getLocation().toURI()).getAbsolutePath());
                }
            } catch (Exception e) {
                log.warn("No class path entry for " + anchors[i].getName() + ": " + e);
            }
        }
        StringBuffer ret = new StringBuffer();
        Iterator i = parts.iterator();
        while (i.hasNext()) {
            if (ret.length() > 0) {
                ret.append(File.pathSeparator);
            }
            ret.append(i.next());
        }
        return ret.toString();
    }
}
