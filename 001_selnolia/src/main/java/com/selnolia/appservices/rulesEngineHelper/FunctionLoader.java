/*
 * Builds per-storefront tables of rule function handlers from properties files and returns the
 * table for the current storefront. A load reads the core properties file and takes the handler
 * list named by the requested location. It then does the same for each custom file named in a
 * preference. Each listed class is created through the object manager and filed under the
 * storefront given by that file's OrganizationCode property. After all files are read, each
 * storefront table is merged over the default table, whose key is null, and the maps persist
 * across loads.
 */
package com.selnolia.appservices.rulesEngineHelper;

import com.selnolia.api.appservices.rulesEngine.IRuleFunctionHandler;
import com.selnolia.api.appservices.rulesEngineHelper.IFunctionLoader;
import com.selnolia.api.caching.CacheFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.visualModeler.util.StoreFrontCatalogOrg;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.LegacyFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FunctionLoader implements IFunctionLoader {

    private static final Logger log = LogManager.getLogger(FunctionLoader.class);

    /**
     * Core handlers file, relative to the web application root; its length is also used to work
     * out the root part of the resolved file name.
     */
    private static final String s_relativeLocation = "WEB-INF/properties/functionHandlers.properties";

    private File m_handlersPath = null;

    private static final String STOREFRONT_PROPERTY = "OrganizationCode";

    /**
     * Maps a storefront code to a table of encoded handler name to handler instance. Files with no
     * OrganizationCode are filed under the null key, which is the default table. Every load adds
     * to these tables and every lookup reads them; nothing in this class clears them.
     */
    private HashMap<String, HashMap<String, IRuleFunctionHandler>> handlerTableMap =
        new HashMap<String, HashMap<String, IRuleFunctionHandler>>();

    private void init() {
    }

    public FunctionLoader() {
        init();
    }

    /**
     * Reads every handler file for the handler list keyed by set, a location path that is also
     * used as a property key. Any exception is logged and not rethrown, so the tables keep
     * whatever was loaded before the failure.
     */
    private void loadHandlers(String set) {
        try {
            CacheFactory.getApplicationCache();

            String fileName =
                SelnoliaContext.getContext() == null ?
                        s_relativeLocation :
                        LegacyFileUtils.adjustFileName(s_relativeLocation);
            int fileNameLength = fileName.length();
            int relLength = s_relativeLocation.length();
            // Assumes fileName ends with the relative location, so cutting that many characters
            // off leaves the root; e.g. "/srv/app/WEB-INF/properties/functionHandlers.properties"
            // gives basePath "/srv/app/".
            int end = fileNameLength - relLength;
            String basePath = fileName.substring(0, end);
            Properties props = new Properties();
            FileInputStream fr = new FileInputStream(fileName);
            try {
                props.load(fr);
            } finally {
                fr.close();
            }
            // An absolute location under the root is turned back into a relative one, and
            // backslashes are then changed to slashes, so the key can match the keys written in
            // the properties files.
            if (set.startsWith(basePath)) {
                set = set.substring(basePath.length());
            }

            set = set.replace('\\', '/');
            if (log.isInfoEnabled()) {
                log.info("Loading function handlers from - " + fileName);
            }

            // Load the core handlers first
            loadHandlersFromProps(props, set);

            // Now load custom handlers as defined in the VisualModeler preference
            String customHandlers = LegacyPreferences.getString("VisualModeler.FunctionHandlers");

            if (customHandlers != null) {
                if (log.isInfoEnabled()) {
                    log.info("*************** Custom Function Handlers=" + customHandlers);
                }

                StringTokenizer st = new StringTokenizer(customHandlers, ",");

                // Each comma-separated entry is trimmed and read as a classpath resource; a
                // missing one is logged and skipped instead of ending the load. Every custom file
                // is read with the same set key as the core file.
                while (st.hasMoreElements()) {
                    String handlerFile = ((String)st.nextElement()).trim();
                    InputStream handlerResource = getClass().getClassLoader().getResourceAsStream(handlerFile);

                    if (handlerResource == null) {
                        log.error("Can't load Function Handler - " + handlerFile);
                        continue;
                    }

                    props = new Properties();
                    try {
                        props.load(handlerResource);
                    } finally {
                        handlerResource.close();
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Loading function handlers from - " + handlerFile);
                    }
                    loadHandlersFromProps(props, set);
                }
            }

            // Runs after all files are read, so every storefront table receives the complete
            // default set.
            prepareStorefrontHandlers();

        } catch (Exception e) {
            log.error("Error loading function handlers...", e);
        }
    }

    /**
     * Creates the handlers listed under handlerProperty in one file and adds them to the table for
     * that file's storefront, creating the table on first use. Entries that fail to load are
     * logged and skipped. Objects that are not an IRuleFunctionHandler are dropped without a log.
     */
    public void loadHandlersFromProps(Properties props, String handlerProperty) {
        String storeFront = props.getProperty(STOREFRONT_PROPERTY);
        if (log.isDebugEnabled()) {
            log.debug("Loading function handlers for storefront=" + storeFront);
        }
        String handlers = props.getProperty(handlerProperty);

        if ((handlers = props.getProperty(handlerProperty)) != null) {

            HashMap handlerMap = handlerTableMap.get(storeFront);
            if (handlerMap == null) {
                handlerMap = new HashMap();
                handlerTableMap.put(storeFront, handlerMap);
            }

            StringTokenizer st = new StringTokenizer(handlers, ",");

            while (st.hasMoreElements()) {
                String token = (String)st.nextElement();
                // A token works as an alias: if the file also defines it as a key, that value is
                // the class name; otherwise the token itself is used.
                String func = props.getProperty(token, token);

                Object o = null;
                try {
                    o = OMWrapper.getObjectByName(func);
                } catch (ObjMgrException oe) {
                    log.error("Error loading function handler [" + token + "] impl - " + func, oe);
                    continue;
                }

                if (o instanceof IRuleFunctionHandler) {
                    IRuleFunctionHandler next = (IRuleFunctionHandler)o;
                    // Storefront handlers are stored under a bracketed prefix, so a lookup through
                    // getHandler must pass the encoded name.
                    String name = encodeFunctionHandlerName(next.getFuncName(), storeFront);

                    // A later file, or a repeat load with the same name, replaces the earlier
                    // handler.
                    if (handlerMap.containsKey(name)) {
                        log.warn("Duplicate function handler - "+name+"; overwriting previous definition...");
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Adding function handler - " + name);
                    }

                    handlerMap.put(name, next);
                }
            }
        }
    }

    /**
     * e.g. function "price" in storefront "S1" becomes "[S1]price"; a null storefront leaves the
     * name unchanged.
     */
    private String encodeFunctionHandlerName(String functionHandlerName,
                                             String storeFront) {
        if (storeFront == null) {
            return functionHandlerName;
        }
        return "[" + storeFront + "]" + functionHandlerName;
    }

    /**
     * Replaces each storefront table with a copy of the default table overlaid by that
     * storefront's own entries, so its entries replace defaults that have the same key. Putting a
     * new value under an existing key is not a structural change to a HashMap, so doing it inside
     * the keySet loop does not throw ConcurrentModificationException.
     */
    private void prepareStorefrontHandlers() {
        HashMap defaultHandlers = handlerTableMap.get(null);
        for (String sf: handlerTableMap.keySet()) {
            if (sf == null) {
                continue;
            }

            HashMap handlerMap = handlerTableMap.get(sf);
            HashMap map = new HashMap();
            map.putAll(defaultHandlers);
            map.putAll(handlerMap);
            handlerTableMap.put(sf, map);
        }
    }

    public void loadHandlers() {
        loadHandlers("WEB-INF/classes/com/selnolia/apps/configurator/functionHandlers");
    }

    public HashMap getFunctionHandlers() {
        return getFunctionHandlers((String)null);
    }

    /**
     * A null location loads the default handler list. In both cases the result is only the table
     * for the current storefront, not the whole map.
     */
    public HashMap getFunctionHandlers(String location) {
        if (null == location) {
            loadHandlers();
        }
        else {
            loadHandlers(location);
        }
        return getHandlerTable();
    }

    public HashMap getFunctionHandlers(File location) {
        if (null == location) {
            loadHandlers();
        }
        else {
            loadHandlers(location.getAbsolutePath());
        }
        return getHandlerTable();
    }

    public IRuleFunctionHandler getHandler(String name){
        IRuleFunctionHandler ret = null;
        ret = (IRuleFunctionHandler)getHandlerTable().get(name);
        return ret;
    }

    /**
     * Runs a full load before the lookup, so each call reads every handler file again.
     */
    public IRuleFunctionHandler getHandler(String location, String name){
        if(null!=location)
            setFunctionHandlersPath(location);
        getFunctionHandlers(location);
        return getHandler(name);
    }

    public void setFunctionHandlersPath(String location) {
        setFunctionHandlersPath(new File(location));
    }

    public void setFunctionHandlersPath(File location) {
        m_handlersPath = location;
    }

    /**
     * Falls back to the default table when the current storefront has no table or cannot be
     * determined. Returns null if no file without an OrganizationCode has been loaded.
     */
    public HashMap getHandlerTable() {
        String curStoreFront = getCurrentStoreFrontId();
        if (handlerTableMap.containsKey(curStoreFront)) {
            return handlerTableMap.get(curStoreFront);
        }
        return handlerTableMap.get(null);
    }

    /**
     * Returns null when the lookup fails, which makes getHandlerTable use the default table.
     */
    private String getCurrentStoreFrontId() {
        StoreFrontCatalogOrg sfCatOrg = new StoreFrontCatalogOrg();
        try {
            return sfCatOrg.getStoreFrontCatalogOrgCode();
        } catch (ICCException icce) {
            log.error("Error retrieving catalog org for the current storefront!");
        }
        return null;
    }

    /**
     * Output only appears when debug logging is enabled, though the tables are still walked.
     */
    public void printHandlers() {
        for (String sf: handlerTableMap.keySet()) {
            HashMap handlerTable = handlerTableMap.get(sf);
            Set handlerSet = handlerTable.keySet();
            Iterator keys = handlerSet.iterator();
            if (log.isDebugEnabled()) {
                log.debug(" Total # of Handlers for Storefront [" +
                          sf + "] =" + handlerSet.size());
            }
            while (keys.hasNext()) {
                String nextKey = (String)keys.next();
                if (log.isDebugEnabled()) {
                    log.debug(" Name = " + nextKey);
                    log.debug("   Handler = " +
                              ((IRuleFunctionHandler)handlerTable.get(nextKey)).getClass().getName());
                }
            }
        }
    }
}
