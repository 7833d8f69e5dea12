/*
 * Loads UI control definitions from properties files into the application cache and serves them
 * per storefront. init clears every cached entry, generic and per storefront, and parses the main
 * file into six tables: control name to single flag, ordered names, ordered pages, page to single
 * flag, page to behavior, and page to handler. It caches these with the file and its modification
 * time, then passes extra files named by the VisualModeler.UIControls preference to
 * loadHandlersFromProps, and prepareStorefrontAttributes builds each storefront's merged tables.
 * The public getters first call checkInit, which reloads when entries are missing or the file time
 * changed, then read the table keyed by the current storefront code and fall back to the generic
 * one. storefrontList records which storefront keys exist so init can remove them.
 */
package com.selnolia.api.apps.configurator;

import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.caching.ISelnoliaCache;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.reference.apps.configurator.StandardControlHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Used to determine control behavior and details
 */
public class OptionClassControls {
    private static final Logger log = LogManager.getLogger(OptionClassControls.class);
    /**
     * Set to a new StandardControlHandler on every init and loadHandlersFromProps call; a control
     * without a .handler property gets the instance created by the call that loaded it.
     */
    private static IControlHandler m_standardHandler = null;

    // This is the config file attribute for storefront specific controls
    private static final String STOREFRONT_PROPERTY = "OrganizationCode";

    //property storefronts
    private static HashMap<String, String> storefrontList = new HashMap<>();

    /**
     * This static function will to parse the given file for the mapping of
     * control types, display names and description of behavior of control
     * @param controlf File object pointing to the control properties file
     *
     */
    public static synchronized void init(File controlf) {
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap controlMap = new HashMap();
        ArrayList controlNames = new ArrayList();
        ArrayList controlPages = new ArrayList();
        HashMap controlPageMap = new HashMap();
        HashMap controlBehaviors = new HashMap();
        HashMap controlHandlers = new HashMap();
        m_standardHandler = new StandardControlHandler();

        // Adding the following lines in order to hot deploy controls.properties file.
        context.removeAttribute("com.selnolia.apps.configurator.controlProps");
        context.removeAttribute("com.selnolia.apps.configurator.controlTime");
        context.removeAttribute("com.selnolia.apps.configurator.controlTypes");
        context.removeAttribute("com.selnolia.apps.configurator.controlNames");
        context.removeAttribute("com.selnolia.apps.configurator.controlPages");
        context.removeAttribute("com.selnolia.apps.configurator.controlPageMap");
        context.removeAttribute("com.selnolia.apps.configurator.controlBehaviors");
        context.removeAttribute("com.selnolia.apps.configurator.controlHandlers");
        // Storefront keys are the generic key with the code appended directly, e.g. code X gives
        // the controlTypes key followed by X; this loop must run before the clear below or those
        // entries would remain.
        for (String sf : storefrontList.keySet()) {
            context.removeAttribute("com.selnolia.apps.configurator.controlTypes" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.controlNames" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.controlPages" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.controlPageMap" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.controlBehaviors" + sf);
            context.removeAttribute("com.selnolia.apps.configurator.controlHandlers" + sf);
        }
        storefrontList.clear();

        // Any exception in this block ends the load and is logged. Cache entries set before
        // the failure remain.
        try {
            Properties p = new Properties();
            // The file holds a comma-separated controls list of control ids, each with optional
            // id.jsp, id.name, id.behavior and id.handler keys.
            InputStream fis = new FileInputStream(controlf.getPath());
            String controlClass = null;
            String controlClasses = null;
            p.load(fis);
            fis.close();

            // With no controls key all six tables stay empty but are still cached, so checkInit
            // treats the controls as loaded.
            if ((controlClasses = p.getProperty("controls")) != null) {
                // Tokens are not trimmed, so a list written as "a, b" looks up keys beginning with
                // " b".
                StringTokenizer st = new StringTokenizer(controlClasses, ",");

                while (st.hasMoreElements()) {
                    controlClass = st.nextToken();
                    String controlPage = p.getProperty(controlClass + ".jsp");
                    String controlName = p.getProperty(controlClass + ".name");
                    String controlBehavior = p.getProperty(controlClass + ".behavior");
                    String controlExtensionHandler = p.getProperty(controlClass + ".handler");
                    if (controlExtensionHandler != null) {
                        try {
                            // If the handler cannot be created the error is logged and the page
                            // gets no handler entry at all, so getControlHandler returns null for
                            // it rather than the standard handler.
                            IControlHandler controlHandler = (IControlHandler) OMWrapper.getObjectByName(controlExtensionHandler);
                            // The maps are keyed by page: a control without a .jsp key puts under
                            // the null key, and controls sharing a page overwrite each other,
                            // while the two lists keep one entry per control.
                            controlHandlers.put(controlPage, controlHandler);
                        } catch (Exception ex) {
                            log.error("Unable to instantiate control handler '" + controlExtensionHandler + "' for " + controlClass);
                        }
                    } else {
                        controlHandlers.put(controlPage, m_standardHandler);
                    }

                    // is multiple or single
                    if (controlBehavior == null || controlBehavior.indexOf("single") < 0) {
                        controlPageMap.put(controlPage, "false");
                        controlMap.put(controlName, "false");
                    } else {
                        controlPageMap.put(controlPage, "true");
                        controlMap.put(controlName, "true");
                    }
                    // Missing names and pages become empty strings so both lists grow by one per
                    // control and index i refers to the same control in each.
                    if (controlName != null) {
                        controlNames.add(controlName);
                    } else {
                        controlNames.add(new String(""));
                    }

                    if (controlPage != null) {
                        controlPages.add(controlPage);
                    } else {
                        controlPages.add(new String(""));
                    }

                    if (controlBehavior != null) {
                        controlBehaviors.put(controlPage, controlBehavior);
                    } else {
                        controlBehaviors.put(controlPage, "");
                    }
                }
            }

            // keep the object
            context.setAttribute("com.selnolia.apps.configurator.controlProps", controlf);
            // keep the last modified time
            context.setAttribute("com.selnolia.apps.configurator.controlTime", new Long(controlf.lastModified()));
            // keep the mapping of controls to is single/multiple attribute
            context.setAttribute("com.selnolia.apps.configurator.controlTypes", controlMap);
            // keep an ordered list of display names of controls
            context.setAttribute("com.selnolia.apps.configurator.controlNames", controlNames);
            // keep a list of jsp pages of controls
            context.setAttribute("com.selnolia.apps.configurator.controlPages", controlPages);
            // keep a map of jsp pages to is single/multiple
            context.setAttribute("com.selnolia.apps.configurator.controlPageMap", controlPageMap);
            // keep a map of jsp pages to it's behavior configuration
            context.setAttribute("com.selnolia.apps.configurator.controlBehaviors", controlBehaviors);
            // keep a map of jsp pages to the control handling object
            context.setAttribute("com.selnolia.apps.configurator.controlHandlers", controlHandlers);

            // Load controls from supporting apps
            String controlFiles = LegacyPreferences.getString("VisualModeler.UIControls");
            if (controlFiles != null) {
                log.info("*************** Custom UI Controls=" + controlFiles);
                StringTokenizer st = new StringTokenizer(controlFiles, ",");
                while (st.hasMoreElements()) {
                    String file = (String) st.nextElement();
                    file = file.trim();
                    // Each comma-separated resource name is trimmed and loaded through the cache
                    // class's class loader; a name that finds no resource is logged and skipped.
                    InputStream f = context.getClass().getClassLoader().getResourceAsStream(file);
                    if (f == null) {
                        log.error("Can't load custom UI controls file - " + file);
                    } else {
                        p = new Properties();
                        // A read failure here reaches the outer catch, ending the loop and
                        // skipping prepareStorefrontAttributes, while the generic tables stay
                        // cached.
                        p.load(f);
                        f.close();
                        log.info("Loading UI controls from - " + file);
                        // A file without OrganizationCode extends the generic tables in place; a
                        // file with it fills that storefront's own tables.
                        loadHandlersFromProps(p);
                    }
                }

                // refresh the storefront specific control values
                prepareStorefrontAttributes();
            }

        } catch (Exception e) {
            log.error("Error loading UI controls from " + controlf.getPath(), e);
        }
    }

    /**
     * Creates control handler cache entries from the specified properties on a per-storefront level
     * @param p Properties file object
     *
     */
    public static synchronized void loadHandlersFromProps(Properties p) {

        // The code is recorded before any parsing, so it stays in storefrontList even if parsing
        // below fails.
        String storeFront = p.getProperty(STOREFRONT_PROPERTY);
        if (storeFront != null) {
            storefrontList.put(storeFront, storeFront);
        }

        if (log.isInfoEnabled()) {
            log.info("Loading UI controls for storefront=" + storeFront);
        }

        ISelnoliaCache context = CacheFactory.getApplicationCache();
        String controlClass = null;
        String controlClasses = null;

        HashMap controlMap = new HashMap();
        ArrayList controlNames = new ArrayList();
        ArrayList controlPages = new ArrayList();
        HashMap controlPageMap = new HashMap();
        HashMap controlBehaviors = new HashMap();
        HashMap controlHandlers = new HashMap();

        m_standardHandler = new StandardControlHandler();

        // Without a storefront the cached generic collections are taken and changed in place, so
        // nothing is stored at the end; if they are not cached yet they are null and the first put
        // throws into the catch below.
        if (storeFront == null) {
            // Pick up the generic values tat should be added
            controlMap = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes");
            controlNames = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames");
            controlPages = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages");
            controlPageMap = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap");
            controlBehaviors = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors");
            controlHandlers = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers");
        } else if (context.getAttribute("com.selnolia.apps.configurator.controlTypes" + storeFront) != null) {
            // Pick up any existing values and append the new entries
            controlMap = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes" + storeFront);
            controlNames = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames" + storeFront);
            controlPages = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages" + storeFront);
            controlPageMap = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap" + storeFront);
            controlBehaviors = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors" + storeFront);
            controlHandlers = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers" + storeFront);
        }

        try {
            // Parsing follows the same rules as init: untrimmed tokens, page-keyed maps, the
            // single substring test and empty-string placeholders.
            if ((controlClasses = p.getProperty("controls")) != null) {
                StringTokenizer st = new StringTokenizer(controlClasses, ",");

                while (st.hasMoreElements()) {
                    controlClass = st.nextToken();
                    String controlPage = p.getProperty(controlClass + ".jsp");
                    String controlName = p.getProperty(controlClass + ".name");
                    String controlBehavior = p.getProperty(controlClass + ".behavior");
                    String controlExtensionHandler = p.getProperty(controlClass + ".handler");
                    if (controlExtensionHandler != null) {
                        try {
                            IControlHandler controlHandler = (IControlHandler) OMWrapper.getObjectByName(controlExtensionHandler);
                            controlHandlers.put(controlPage, controlHandler);
                        } catch (Exception ex) {
                            log.error("Unable to instantiate control handler '" + controlExtensionHandler + "' for " + controlClass);
                        }
                    } else {
                        controlHandlers.put(controlPage, m_standardHandler);
                    }

                    // is multiple or single
                    if (controlBehavior == null || controlBehavior.indexOf("single") < 0) {
                        controlPageMap.put(controlPage, "false");
                        controlMap.put(controlName, "false");
                    } else {
                        controlPageMap.put(controlPage, "true");
                        controlMap.put(controlName, "true");
                    }
                    if (controlName != null) {
                        controlNames.add(controlName);
                    } else {
                        controlNames.add(new String(""));
                    }

                    if (controlPage != null) {
                        controlPages.add(controlPage);
                    } else {
                        controlPages.add(new String(""));
                    }

                    if (controlBehavior != null) {
                        controlBehaviors.put(controlPage, controlBehavior);
                    } else {
                        controlBehaviors.put(controlPage, "");
                    }
                }
            }

            // Only storefront tables are stored here, still without generic entries; the merge
            // with those happens in prepareStorefrontAttributes.
            if (storeFront != null) {
                context.setAttribute("com.selnolia.apps.configurator.controlTypes" + storeFront, controlMap);
                context.setAttribute("com.selnolia.apps.configurator.controlNames" + storeFront, controlNames);
                context.setAttribute("com.selnolia.apps.configurator.controlPages" + storeFront, controlPages);
                context.setAttribute("com.selnolia.apps.configurator.controlPageMap" + storeFront, controlPageMap);
                context.setAttribute("com.selnolia.apps.configurator.controlBehaviors" + storeFront, controlBehaviors);
                context.setAttribute("com.selnolia.apps.configurator.controlHandlers" + storeFront, controlHandlers);
            }

        } catch (Exception e) {
            // Only the storefront code is logged; tables new to this call are then never cached,
            // while tables already cached keep the entries added before the failure.
            log.error("Error loading UI controls for storefront=" + storeFront);
        }
    } //loadHandlersFromProps

    /**
     * This function populates the context cache with the control handling configuration specific to a storefront
     *
     */
    private static void prepareStorefrontAttributes() {

        ISelnoliaCache context = CacheFactory.getApplicationCache();

        // Each storefront's tables are rebuilt as the generic entries followed by its own entries.
        // Lists keep generic items first; in maps, a storefront value replaces a generic value
        // with the same key. Example: names [A,B] plus [C] give [A,B,C], and {p1=false} plus
        // {p1=true} give {p1=true}. A storefront whose entries are not all cached is skipped,
        // since putAll and addAll need non-null arguments.
        for (String sf : storefrontList.keySet()) {
            if (!checkAttributes(new String[] { "com.selnolia.apps.configurator.controlTypes" + sf, "com.selnolia.apps.configurator.controlNames" + sf, "com.selnolia.apps.configurator.controlPages" + sf,
                    "com.selnolia.apps.configurator.controlPageMap" + sf, "com.selnolia.apps.configurator.controlBehaviors" + sf, "com.selnolia.apps.configurator.controlHandlers" + sf })) {
                log.error("UI controls not loaded for storefront=" + sf);
                continue;
            }
            // Fresh collections are built for each storefront so the merge never changes the
            // generic cached objects.
            HashMap controlMap = new HashMap();
            ArrayList controlNames = new ArrayList();
            ArrayList controlPages = new ArrayList();
            HashMap controlPageMap = new HashMap();
            HashMap controlBehaviors = new HashMap();
            HashMap controlHandlers = new HashMap();

            // Seed the cache values with the default values
            controlMap.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes"));
            controlNames.addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames"));
            controlPages.addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages"));
            controlPageMap.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap"));
            controlBehaviors.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors"));
            controlHandlers.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers"));

            // Append the storefront specific values
            controlMap.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes" + sf));
            controlNames.addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames" + sf));
            controlPages.addAll((ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages" + sf));
            controlPageMap.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap" + sf));
            controlBehaviors.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors" + sf));
            controlHandlers.putAll((HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers" + sf));

            // Associate the values with the particular storefront
            context.setAttribute("com.selnolia.apps.configurator.controlTypes" + sf, controlMap);
            context.setAttribute("com.selnolia.apps.configurator.controlNames" + sf, controlNames);
            context.setAttribute("com.selnolia.apps.configurator.controlPages" + sf, controlPages);
            context.setAttribute("com.selnolia.apps.configurator.controlPageMap" + sf, controlPageMap);
            context.setAttribute("com.selnolia.apps.configurator.controlBehaviors" + sf, controlBehaviors);
            context.setAttribute("com.selnolia.apps.configurator.controlHandlers" + sf, controlHandlers);
        }
    }

    /**
     * Verifies all attribute values passed in are not null
     *
     * @param attributes Array of attribute names passed in
     * @return boolean Value/s are not null or not
     */
    private static boolean checkAttributes(String[] attributes) {
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        // Stops at the first key with no cached value; an empty array gives true.
        for (int i = 0; i < attributes.length; i++) {
            if (context.getAttribute(attributes[i]) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if control was previous initalized
     */
    public static synchronized void checkInit() {
        String[] attributes = { "com.selnolia.apps.configurator.controlProps", "com.selnolia.apps.configurator.controlTime", "com.selnolia.apps.configurator.controlTypes", "com.selnolia.apps.configurator.controlNames", "com.selnolia.apps.configurator.controlPages", "com.selnolia.apps.configurator.controlPageMap", "com.selnolia.apps.configurator.controlBehaviors",
                "com.selnolia.apps.configurator.controlHandlers" };
        // The check runs when any of the eight generic entries is missing or the current request
        // lacks the controlsChecked marker, which is set at the end through
        // SelnoliaAppEnv.getRequest().
        if ((checkAttributes(attributes) == false) || (SelnoliaRequest.getCurrentRequest().getAttribute("com.selnolia.apps.configurator.controlsChecked") == null)) {
            File controlProps = null;
            ISelnoliaCache context = CacheFactory.getApplicationCache();
            // Default relative path, used when no controlFile entry is cached.
            String fileName = "WEB-INF/properties/controls.properties";
            Long lastModified = null;

            // The condition assigns as it tests: fileName takes the cached controlFile value only
            // after controlProps and controlTime are found, so with those two present and
            // controlFile missing, the else branch gets a null fileName and resets it.
            if (((controlProps = (File) context.getAttribute("com.selnolia.apps.configurator.controlProps")) != null) && ((lastModified = (Long) context.getAttribute("com.selnolia.apps.configurator.controlTime")) != null)
                    && ((fileName = (String) context.getAttribute("com.selnolia.apps.configurator.controlFile")) != null)) {

                long lastMod = lastModified.longValue();
                String file = fileName;
                // Without a SelnoliaContext the configured path is used as given.
                if (SelnoliaContext.getContext() == null) {
                    fileName = file;
                } else {
                    // The stored controlFile path is unadjusted, so it is resolved again through
                    // adjustFileName on every check.
                    fileName = LegacyFileUtils.adjustFileName(file);
                }
                File controlf = new File(fileName);

                // reload the controls if the file has changed
                if (controlf.lastModified() != lastMod) {
                    init(controlf);
                }

            } else {

                if (fileName == null) {
                    fileName = "WEB-INF/properties/controls.properties";
                    if (log.isDebugEnabled()) {
                        String msg = "fileName has null Value. Setting the fileName to default value: " + fileName;
                        log.warn(msg);
                    }
                }
                String file = fileName;
                if (SelnoliaContext.getContext() == null) {
                    fileName = file;
                } else {
                    fileName = LegacyFileUtils.adjustFileName(file);
                }
                // The path is cached before adjustment so later checks apply adjustFileName to it
                // again.
                context.setAttribute("com.selnolia.apps.configurator.controlFile", file);
                controlProps = new File(fileName);
                init(controlProps);
            }
            SelnoliaAppEnv.getRequest().setAttribute("com.selnolia.apps.configurator.controlsChecked", "true");
        }
    }

    public static synchronized String getControlBehavior(String control) {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap map = null;
        String ret = null;

        // check if init is needed
        checkInit();

        // get the map of controls to their behavior configuration
        map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors" + curSf);
        if (map == null) {
            map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors");
        }

        // get the control requested
        if (map != null) {
            // The map is keyed by page value from the .jsp property, not by display name.
            ret = (String) map.get(control);
        }

        // An unknown page, or no cached map at all, yields an empty string rather than null.
        if (ret == null) {
            log.debug("getBehavior(" + control + ") returned null");
            ret = "";
        }

        // return the behavior
        return ret;
    } //getControlBehavior

    public static synchronized IControlHandler getControlHandler(String control) {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap map = null;
        IControlHandler ret = null;

        // check if init is needed
        checkInit();

        // get the map of controls to their handlers
        map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers" + curSf);
        if (map == null) {
            map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers");
        }

        // get the control requested
        if (map != null) {
            // An unknown page, a page whose handler failed to load, or no cached map gives null.
            ret = (IControlHandler) map.get(control);
        }

        // return the handler
        return ret;
    } //getControlHandler

    public static synchronized Vector getControlHandlers() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap map = null;
        Vector ret = null;

        // check if init is needed
        checkInit();

        // get the map of controls to their handlers
        map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers" + curSf);
        if (map == null) {
            map = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlHandlers");
        }

        // With no cached map the result is null. Handlers are deduplicated by class name, e.g.
        // pages a and b on StandardControlHandler and c on one custom class give two handlers;
        // order follows HashMap iteration and is unspecified.
        if (map != null) {
            HashMap addedMap = new HashMap();
            Iterator i = map.values().iterator();
            ret = new Vector();
            // remove duplicates
            while (i.hasNext()) {
                IControlHandler handler = (IControlHandler) i.next();
                String className = handler.getClass().getName();
                if (!addedMap.containsKey(className)) {
                    ret.add(handler);
                    addedMap.put(className, handler);
                }
            }
        }
        // return the handlers
        return ret;
    } //getControlHandlers

    public static synchronized HashMap getControlBehaviors() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap ret = null;
        // check if init is needed
        checkInit();
        // get the map of controls to their behavior configuration
        ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors" + curSf);
        // Null when neither the storefront entry nor the generic entry is cached.
        if (ret == null) {
            ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlBehaviors");
        }

        // return the map
        return ret;
    } //getControlBehaviors

    public static synchronized HashMap getControlMap() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap ret = null;
        // check if init is needed
        checkInit();
        // get the map of controls to single/multiple attribute
        ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes" + curSf);
        if (ret == null) {
            ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlTypes");
        }

        // return the map
        return ret;
    } //getControlMap

    public static synchronized HashMap getControlPageMap() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        HashMap ret = null;

        // check if init is needed
        checkInit();

        // get the map of jsp pages to single/multiple attribute
        ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap" + curSf);
        if (ret == null) {
            ret = (HashMap) context.getAttribute("com.selnolia.apps.configurator.controlPageMap");
        }

        // return the map
        return ret;
    } //getControlPageMap

    public static synchronized ArrayList getControlNames() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        ArrayList ret = null;

        // check if init is needed
        checkInit();

        // get the list of control display names
        ret = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames" + curSf);
        if (ret == null) {
            ret = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlNames");
        }

        // return the list
        return ret;
    }

    public static synchronized ArrayList getControlJspPages() {
        String curSf = getCurrentStoreFrontId();
        ISelnoliaCache context = CacheFactory.getApplicationCache();
        ArrayList ret = null;
        // check if init is needed
        checkInit();

        // get the list of control jsp pages
        ret = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages" + curSf);
        if (ret == null) {
            ret = (ArrayList) context.getAttribute("com.selnolia.apps.configurator.controlPages");
        }

        // return the list
        return ret;
    }

    /**
    * This function will retrieve the current storefront
    *
    * @return String catalog org code of the current storefront
    */
    public static synchronized String getCurrentStoreFrontId() {
        String catalogOrg = null;
        StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
        try {
            // An ICCException is logged and turned into null, which the getters treat as no
            // storefront and answer from the generic tables.
            catalogOrg = sfCatOrg.getStoreFrontCatalogOrgCode();
        } catch (ICCException icce) {
            log.error("Error retrieving catalog org for the current storefront!");
            return null;
        }
        return catalogOrg;
    }
} //OptionClassControls
