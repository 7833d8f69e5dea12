/*
 * Loads a controls properties file into the application cache as two index-aligned lists, one of
 * control names and one of control values, plus a map from each control name to its sorted
 * recommendation name/value pairs. It then merges in classpath property files listed by the
 * "VisualModeler.UIControls" preference, filing each under the storefront code it declares.
 * checkInit decides when to reload: when a required cache key is missing, or on the first check in
 * a request if the file's modification time differs from the cached one. The getters call
 * checkInit, then read the current storefront's entry and fall back to the global one. All public
 * methods are synchronized on the class and share the cache and storefrontList.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class used to load omni controls. Similar in style to OptionClassControls
 */
public class OptionClassOmniControls {
    private final static Logger log = LogManager.getLogger(OptionClassOmniControls.class);

    /**
     * Names the property in a custom controls file that gives its storefront code; a file without
     * it adds its entries to the lists read from the global keys instead.
     */
    private static final String STOREFRONT_PROPERTY = "OrganizationCode";

    /**
     * Storefront codes seen in custom control files, with key and value equal. The list is
     * cleared on each init, so only storefronts found in the current load stay listed.
     */
    private static HashMap<String, String> storefrontList = new HashMap<String, String>();

    /**
     * loads the property file and caches the control names, values and recommendations
     */
    synchronized public static void init(File omniPropsFile) {
        // Builds fresh global lists from the given file, stores them with its modification time,
        // then loads any custom files and merges them per storefront; the order matters because
        // the merge reads the global lists written here.
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap omniControlMap = new HashMap();
        ArrayList omniControlNames = new ArrayList();
        ArrayList omniControlValues = new ArrayList();
        HashMap omniControlRecommendationMap = new HashMap();

        // flush the old information from the cache
        context.removeAttribute("com.selnolia.apps.configurator.omniControlTime");
        context.removeAttribute("com.selnolia.apps.configurator.omniControlNames");
        context.removeAttribute("com.selnolia.apps.configurator.omniControlValues");
        context.removeAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap");
        // Per-storefront keys are the global key with the code appended, so storefront "EU" uses
        // "...omniControlNamesEU"; clearing the list afterwards means only storefronts named by
        // the files loaded now are rebuilt.
        for (String sf : storefrontList.keySet()) {
            context.removeAttribute("com.selnolia.apps.configurator.omniControlNames" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.omniControlValues" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + sf);
        }
        storefrontList.clear();

        try {
            Properties props = new Properties();
            InputStream propsStream = new FileInputStream(omniPropsFile.getPath());
            props.load(propsStream);
            propsStream.close();

            String omniControlClasses = null;
            // "controls_v2" is a comma-separated list of entry prefixes, with tokens not trimmed;
            // for prefix "a" both "a.name" and "a.value" must exist or the entry is skipped, which
            // keeps names and values the same length and index-aligned.
            if ((omniControlClasses = props.getProperty("controls_v2")) != null) {
                StringTokenizer st = new StringTokenizer(omniControlClasses, ",");
                while (st.hasMoreElements()) {
                    String omniControlClass = st.nextToken();
                    String omniControlName = props.getProperty(omniControlClass + ".name");
                    String omniControlValue = props.getProperty(omniControlClass + ".value");
                    String omniControlRecommendations = props.getProperty(omniControlClass + ".recommendations");
                    if (omniControlName != null && omniControlValue != null) {
                        omniControlNames.add(omniControlName);
                        omniControlValues.add(omniControlValue);
                        if (omniControlRecommendations != null) {
                            // support comma delimited recommendations
                            String[] recommendations = omniControlRecommendations.split(",");
                            // For "a.recommendations=r1,r2" with r1.name=Small and r1.value=S, the
                            // map gets Small=S, kept sorted by name; a repeated name keeps the
                            // later value, and a prefix lacking ".name" gives a null key, which
                            // TreeMap rejects with an exception that ends the load.
                            TreeMap recMap = new TreeMap();
                            for (int i = 0; i < recommendations.length; i++) {
                                String recName = props.getProperty(recommendations[i] + ".name");
                                String recValue = props.getProperty(recommendations[i] + ".value");
                                recMap.put(recName, recValue);
                            }
                            omniControlRecommendationMap.put(omniControlName, recMap);
                        }
                    }
                } // end while
            }
            // The cache is written only after parsing succeeds, so a failed read leaves these keys
            // absent, and the next checkInit sees them missing and tries again.
            context.setAttribute("com.selnolia.apps.configurator.omniControlTime", new Long(omniPropsFile.lastModified()));
            context.setAttribute("com.selnolia.apps.configurator.omniControlNames", omniControlNames);
            context.setAttribute("com.selnolia.apps.configurator.omniControlValues", omniControlValues);
            context.setAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap", omniControlRecommendationMap);

            // load custom property file definitions
            String customHandlers = LegacyPreferences.getString("VisualModeler.UIControls");
            if (customHandlers != null) {
                log.info("*************** Custom UI Controls=" + customHandlers);
                StringTokenizer st = new StringTokenizer(customHandlers, ",");
                while (st.hasMoreElements()) {
                    String handlerFile = ((String) st.nextElement()).trim();
                    // Resources are resolved through the class loader of the cache object's class;
                    // a name that can't be found is logged and skipped, and the remaining files
                    // still load.
                    InputStream handlerResource = context.getClass().getClassLoader().getResourceAsStream(handlerFile);
                    if (handlerResource == null) {
                        log.error("Can't load custom UI controls file - " + handlerFile);
                    } else {
                        props = new Properties();
                        try {
                            // Closing in finally releases the resource even when load throws; that
                            // exception then propagates to the outer catch and stops the rest of
                            // the custom files.
                            props.load(handlerResource);
                        } finally {
                            handlerResource.close();
                        }
                        log.info("Loading UI controls from - " + handlerFile);
                        loadHandlersFromProps(props);
                    }
                }
                // Runs once, after every custom file is read, so each storefront's entry ends up
                // as the global entries followed by all entries from that storefront's files.
                prepareStorefrontAttributes();
            }
        } catch (Exception e) {
        }
    }

    synchronized public static void loadHandlersFromProps(Properties props) {
        // Recording the code here lets prepareStorefrontAttributes and the next init find this
        // storefront's keys.
        String storeFront = props.getProperty(STOREFRONT_PROPERTY);
        if (storeFront != null) {
            storefrontList.put(storeFront, storeFront);
        }

        if (log.isInfoEnabled()) {
            log.info("Loading UI controls for storefront=" + storeFront);
        }

        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap omniControlMap = new HashMap();
        ArrayList omniControlPages = new ArrayList();
        ArrayList omniControlJspPages = new ArrayList();
        HashMap omniControlJspPagesMap = new HashMap();
        HashMap omniControlBehaviors = new HashMap();
        HashMap omniControlHandlers = new HashMap();
        HashMap omniControlClassHandlers = new HashMap();

        ArrayList omniControlNames = new ArrayList();
        ArrayList omniControlValues = new ArrayList();
        HashMap omniControlRecommendationMap = new HashMap();

        // With no storefront, the new entries are added to the list objects read from the global
        // keys; with a storefront, existing per-storefront lists are reused, so two files naming
        // the same code accumulate into one entry.
        if (storeFront == null) {
            omniControlNames = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.omniControlNames");
            omniControlValues = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.omniControlValues");
            omniControlRecommendationMap = (HashMap) context
                    .getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap");
        } else {
            if (context.getAttribute("com.selnolia.apps.configurator.omniControlNames" + storeFront) != null) {
                omniControlNames = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.omniControlNames"
                        + storeFront);
                omniControlValues = (ArrayList) context
                        .getAttribute("com.selnolia.apps.configurator.omniControlValues" + storeFront);
                omniControlRecommendationMap = (HashMap) context
                        .getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + storeFront);
            }
        }

        try {
            String omniControlClasses = null;
            // Parsing matches init: both name and value are required, and recommendations become a
            // name-sorted map.
            if ((omniControlClasses = props.getProperty("controls_v2")) != null) {
                StringTokenizer st = new StringTokenizer(omniControlClasses, ",");
                while (st.hasMoreElements()) {
                    String omniControlClass = st.nextToken();
                    String omniControlName = props.getProperty(omniControlClass + ".name");
                    String omniControlValue = props.getProperty(omniControlClass + ".value");
                    String omniControlRecommendations = props.getProperty(omniControlClass + ".recommendations");
                    if (omniControlName != null && omniControlValue != null) {
                        omniControlNames.add(omniControlName);
                        omniControlValues.add(omniControlValue);
                        if (omniControlRecommendations != null) {
                            String[] recommendations = omniControlRecommendations.split(",");
                            TreeMap recMap = new TreeMap();
                            for (int i = 0; i < recommendations.length; i++) {
                                String recName = props.getProperty(recommendations[i] + ".name");
                                String recValue = props.getProperty(recommendations[i] + ".value");
                                recMap.put(recName, recValue);
                            }
                            omniControlRecommendationMap.put(omniControlName, recMap);
                        }
                    }
                } // end while
            }

            // Only per-storefront results are written back; if the global lists are absent, adding
            // to them throws and only the error below is logged.
            if (storeFront != null) {
                context.setAttribute("com.selnolia.apps.configurator.omniControlNames" + storeFront, omniControlNames);
                context.setAttribute("com.selnolia.apps.configurator.omniControlValues" + storeFront, omniControlValues);
                context.setAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + storeFront,
                        omniControlRecommendationMap);
            }
        } catch (Exception e) {
            log.error("Error loading UI controls for storefront=" + storeFront);
        }
    }

    /**
     * For each storefront, concatenates the global lists with the storefront's own and merges the
     * recommendation maps, global first. A storefront recommendation for a control name replaces
     * the global one, while duplicate names stay in the lists. For example, global [A, B] plus EU
     * [C] gives [A, B, C]. The result overwrites the storefront key, so it must run only once per
     * load.
     */
    private static void prepareStorefrontAttributes() {
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        for (String sf : storefrontList.keySet()) {
            HashMap omniControlMap = new HashMap();
            ArrayList omniControlNames = new ArrayList();
            ArrayList omniControlValues = new ArrayList();
            HashMap omniControlRecommendationMap = new HashMap();
            omniControlNames
                    .addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.omniControlNames"));
            omniControlValues.addAll((ArrayList) context
                    .getAttribute("com.selnolia.apps.configurator.omniControlValues"));

            omniControlRecommendationMap
                    .putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap"));
            omniControlNames.addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.omniControlNames" + sf));
            omniControlValues.addAll((ArrayList) context
                    .getAttribute("com.selnolia.apps.configurator.omniControlValues" + sf));

            omniControlRecommendationMap
                    .putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + sf));
            context.setAttribute("com.selnolia.apps.configurator.omniControlNames" + sf, omniControlNames);
            context.setAttribute("com.selnolia.apps.configurator.omniControlValues" + sf, omniControlValues);
            context.setAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + sf,
                    omniControlRecommendationMap);
        }
    }

    /**
     * True only when every key has a cached value; an empty array gives true.
     */
    private static boolean checkAttributes(String[] attributes) {
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        for (int i = 0; i < attributes.length; i++) {
            if (context.getAttribute(attributes[i]) == null)
                return false;
        }
        return true;
    }

    /**
     * Read the properties file if an update is needed.
     */
    synchronized public static void checkInit() {
        // If the current request already has the checked attribute set, no need to
        // initialize again.
        String[] attributes = { "com.selnolia.apps.configurator.omniControlTime", "com.selnolia.apps.configurator.omniControlNames",
                "com.selnolia.apps.configurator.omniControlValues", };

        // Re-examines the file when a required key is missing or this request hasn't been marked
        // yet, so a reload check happens at most once per request while the cache is complete.
        if (!checkAttributes(attributes)
                || SelnoliaRequest.getCurrentRequest().getAttribute("com.selnolia.apps.configurator.omniControlsChecked") == null) {
            File omniControlProps = null;
            ISelnoliaCache context = CacheFactory.getApplicationCache();
            String fileName = null;
            Long lastModified = null;
            // The second test runs only if the first passes; when either cached value is missing,
            // fileName is therefore null here, and the default path below is used.
            if ((lastModified = (Long) context.getAttribute("com.selnolia.apps.configurator.omniControlTime")) != null
                    && (fileName = (String) context.getAttribute("com.selnolia.apps.configurator.omniControlFile")) != null) {
                // already set
                long lastMod = lastModified.longValue();
                // The path is adjusted only when a SelnoliaContext exists. The cache keeps the
                // unadjusted name, so it is adjusted afresh on each check.
                String newName = (SelnoliaContext.getContext() == null) ? fileName : LegacyFileUtils.adjustFileName(fileName);
                File newFile = new File(newName);
                // Any difference in time, earlier or later, triggers a reload; a missing file
                // reports 0, which also differs.
                if (newFile.lastModified() != lastMod) {
                    // file updated
                    init(newFile);
                } // else return quickly
            } else {
                // initialize first
                if (fileName == null) {
                    // Default to the current file name
                    fileName = "WEB-INF/properties/controls_v2.properties";
                    if (log.isDebugEnabled()) {
                        log.warn("fileName has null Value. Setting the fileName to default value: " + fileName);
                    }
                }

                String newName = (SelnoliaContext.getContext() == null) ? fileName : LegacyFileUtils.adjustFileName(fileName);

                context.setAttribute("com.selnolia.apps.configurator.omniControlFile", fileName);
                omniControlProps = new File(newName);
                init(omniControlProps);
            }

            // Set an attribute on the current thread request.
            SelnoliaAppEnv.getRequest().setAttribute("com.selnolia.apps.configurator.omniControlsChecked", "true");
        }
    }

    /**
     * Gets all the control names
     *
     * returns the list of control names
     */
    synchronized public static ArrayList getOmniControlNames() {
        // The storefront code is fetched before checkInit; a null code makes the key end in
        // "null", which normally has no entry, so the global list is returned.
        String curStoreFront = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        ArrayList ret = null;
        checkInit();
        ret = (ArrayList) (context.getAttribute("com.selnolia.apps.configurator.omniControlNames" + curStoreFront));
        if (ret == null)
            ret = (ArrayList) (context.getAttribute("com.selnolia.apps.configurator.omniControlNames"));
        return ret;
    }

    /**
     * Gets all the control values
     *
     * returns the list of control values
     */
    synchronized public static ArrayList getOmniControlValues() {
        // Uses the same lookup as getOmniControlNames, so each value's position matches the name
        // at the same index in that storefront's entry.
        String curStoreFront = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        ArrayList ret = null;
        checkInit();

        ret = (ArrayList) (context.getAttribute("com.selnolia.apps.configurator.omniControlValues" + curStoreFront));
        if (ret == null)
            ret = (ArrayList) (context.getAttribute("com.selnolia.apps.configurator.omniControlValues"));
        return ret;
    }

    /**
     * Gets all the control recommendations mapped to a control name
     *
     * returns a HashMap
     */
    synchronized public static HashMap getOmniControlRecommendationMap() {
        // The storefront's map already contains the global recommendations merged with its own, so
        // the fallback is needed only when no storefront entry exists.
        String curStoreFront = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap ret = null;
        checkInit();
        ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap" + curStoreFront);
        if (ret == null)
            ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.omniControlRecommendationMap");
        return ret;
    }

    /**
     * Returns the organization code for the current storefront, or null after logging if the
     * lookup throws ICCException.
     */
    synchronized public static String getCurrentStoreFrontId() {
        StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
        try {
            return sfCatOrg.getStoreFrontCatalogOrgCode();
        } catch (ICCException icce) {
            log.error("Error retrieving catalog org for the current storefront!");
        }

        return null;
    }
}
