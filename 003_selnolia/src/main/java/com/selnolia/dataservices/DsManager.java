package com.selnolia.dataservices;

import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.Digester;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IPersistent;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This internal implementation class serves as the access point to common DataServices metadata.
 * There is only one instance of this class.
 *
 */
public class DsManager
{
    /**
     * Class-wide logger shared by every method here, including the static entry points.
     */
    private static final Logger log = LogManager.getLogger(DsManager.class);

    /**
     * Class variables.
     **/
    private boolean m_initialized = false;
    /**
     * Single shared instance; it is created lazily in getDsManager and is never reset.
     */
    private static DsManager m_dsManager;
    private Hashtable m_dataSources;
    private long m_connectTimeOut;
    private boolean m_reconnectOnTimeout;
    private boolean m_updateAllColumns;
    private boolean m_limitDBResults;
    private boolean m_useLocalizedSort;
    private boolean m_useCorrelateSubQuery;
    private boolean m_convertDsQueryStrings;
    private boolean m_dumpStackOnStringConvert;
    Hashtable m_keyGenerators = new Hashtable();

    private static final String JDBC_DRIVER_PREFIX        = "JdbcDriver";
    private static final String ONE_WAY_ENCRYPT_DFLT      = "DefaultDigester";
    private static final String TWO_WAY_ENCRYPT_DFLT      = "DefaultEncrypter";
    private static final String ONE_WAY_ENCRYPTER         = "DataServices.General.OneWayEncrypter";
    private static final String TWO_WAY_ENCRYPTER         = "DataServices.General.TwoWayEncrypter";

    private static final Preferences m_prefs = Preferences.getPreferences();

    // Statistics data
    private static HashMap m_dataObjStats = new HashMap();
    private static boolean m_gatherStats;
    private static int  m_warnTimeLimit;

    // This map is used to maintain resultsets for front-paging
    private static Map m_pageCache;
    /**
     * Shared unbounded pool. Threads are created on demand and reused once idle.
     */
    private static ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Constructor.
     **/
    private DsManager() {
    }

    /**
     * Stand-alone entry point. The preferences must be loaded through the init helper before
     * getDsManager reads them.
     */
    public static void main(String[] args) throws InitManagerException, DataServicesException, FileNotFoundException, MalformedURLException {
        StandAloneInitHelper initHelper = new StandAloneInitHelper();
        initHelper.init("com/selnolia/dataservices/init.xml", "com/selnolia/dataservices/SelnoliaDs.xml");
        // Initialize the DsManager class by requesting a self reference
        getDsManager();
    }

    /**
     * Static asccess method to DsManager instance.
     * @return DsManager instance
     * @throws DataServicesException
     **/
    public static synchronized DsManager getDsManager() throws DataServicesException
    {
        // The method is synchronized, so concurrent first callers still construct and initialize
        // only one instance.
        if (m_dsManager == null) {
            DsManager dsManager = new DsManager();
            dsManager.initialize();
            m_dsManager = dsManager;
        }
        return m_dsManager;
    }

    /**
     * Loads the JDBC drivers named in the preferences
     * and reads the DataServices settings.
     * @throws DataServicesException
     **/
    public void initialize() throws DataServicesException
    {
        String driverProp = null;
        String driver = null;
        int idx;

        // Runs its body once. If a driver fails to load, the flag stays false and a later call
        // starts the whole scan again.
        if (!m_initialized) {
            m_dataSources = new Hashtable();

            // Load the JDBC drivers from the preferences
            idx = 1;
            // Reads DataServices.General.JdbcDriver1, JdbcDriver2 and so on, stopping at the first
            // missing or blank entry. A gap (e.g. 1 and 3 set, 2 unset) means driver 3 is never
            // loaded.
            while (true) {
                driverProp = JDBC_DRIVER_PREFIX + Integer.toString(idx);
                driver = m_prefs.getString("DataServices.General." + driverProp, null);
                if (driver == null || driver.trim().length() == 0) {
                    break;
                }
                try {
                    Class c = Class.forName(driver);
                    // Drivers registered before a failing one stay registered with DriverManager.
                    DriverManager.registerDriver((Driver)c.newInstance());
                    ++idx;
                } catch (Exception ex) {
                    log.error("Error: " + ex.getMessage());
                    log.error("Unable to load driver: " + driver);
                    // Any failure aborts initialization, so none of the settings below are read.
                    throw new DataServicesException (ex);
                }
            }

            m_connectTimeOut = 0;
            m_connectTimeOut *= 60000; // milliseconds in a minute
            // Boolean settings are read once here. Later preference changes need a new instance to
            // take effect.
            m_reconnectOnTimeout = m_prefs.getBoolean("DataServices.General.ReconnectOnTimeout", false);
            m_updateAllColumns = m_prefs.getBoolean("DataServices.General.UpdateAllColumns", true);       
            m_useLocalizedSort = m_prefs.getBoolean("DataServices.General.UseLocalizedSort", false);
            m_limitDBResults = m_prefs.getBoolean("DataServices.General.LimitDBResults", true);
            m_useCorrelateSubQuery = m_prefs.getBoolean("DataServices.General.UseCorrelatedSubQuery", false); // default is false
            m_convertDsQueryStrings = m_prefs.getBoolean("DataServices.General.ConvertDsQueryStrings", false);
            m_dumpStackOnStringConvert = m_prefs.getBoolean("DataServices.General.DumpStackOnStringConvert", false);
            m_gatherStats = m_prefs.getBoolean("DataServices.General.GatherStats",false);

            // Fixed value rather than a preference; it is passed to every DsStats update below.
            m_warnTimeLimit = 30000; // Time limit for statistics warning messages

            // Initialize the PageCache
            m_pageCache = Collections.synchronizedMap(new HashMap());

            m_initialized = true;
        }
    }

    /**
     * Initializes a DataBean with an XML fragment.
     * 
     * @param beanOrList - DataBean or list bean
     * @param el   - XML fragement
     * @throws DataServicesException
     */
    public void initBeanFromXML(IPersistent beanOrList, Element el) throws DataServicesException {
       initBeanFromXML(beanOrList, el, true);
    }
    
    /**
     * doLookup is passed straight to the visitor. The two-argument form passes true,
     * restoreFromCache passes false.
     */
    public void initBeanFromXML(IPersistent beanOrList, Element el, boolean doLookup) throws DataServicesException
    {
        DsXmlVisitor visitor;
        String state = null;
        short internalState = 0;

        // A null bean is ignored silently, and a null element leaves the bean untouched.
        if (beanOrList == null) {
            return;
        }

        // Inititalize the bean from the xml
        if (el != null) {
            visitor = new DsXmlVisitor (el, beanOrList, this);
            state = XMLUtils.getAttributeWithNullReturn(el, "state");

            // Set the beans state
            if (beanOrList instanceof DsBean) {
                // Only the first letter counts, and the match is case-sensitive. "Modified" and
                // "M" both give 2, while a lowercase "m" falls through to 0.
                if (state == null || state.startsWith("U")) {
                    internalState = 0;
                }
                else if (state.startsWith("D")) {
                    internalState = 4;
                }
                else if (state.startsWith("E")) {
                    internalState = 5;
                }
                else if (state.startsWith("M")) {
                    internalState = 2;
                }
                else if (state.startsWith("I")) {
                    internalState = 3;
                }
                else { // State not specified
                    internalState = 0;
                }

                ((DsBean)beanOrList).setState(internalState);
            }

            // Parse the XML fragment
            visitor.visitElementPre (el, beanOrList, doLookup);

            // Reset the state of the bean
            if (beanOrList instanceof DsBean) {
                // Once the fields are loaded, a bean that reports deleted or erased gets the
                // matching operation applied.
                if (((DsBean)beanOrList).isDeleted()) {
                    ((DsBean)beanOrList).delete();
                }
                else if (((DsBean)beanOrList).isErased()) {
                    ((DsBean)beanOrList).erase();
                }
            }
        }
    }

    void restoreToCache(DsContext dsContext)
    {
        CacheRestorationManager.getInstance().restoreToCache(dsContext);
    }
    
    /**
     * Frees the cache entry.
     * @param context  context holding the cache names
     **/
    void freeCache(DsContext context)
    {
        ResultCache rsCache;

        // A session with no cache is a no-op.
        rsCache = (ResultCache)m_pageCache.get(context.getCacheSessionName());
        if (rsCache != null) {
            rsCache.freeResultCache(context.getCacheName());
        }
    }

    /**
     *  Destroys all caches whose session name starts with the given sessionName
     * @param sessionName - session name prefix
     **/
    synchronized void destroyCache(String sessionName)
    {
        ResultCache rsCache;
        String sn;
        // Keys are removed through the iterator so that removal does not break the running
        // iteration.
        synchronized (m_pageCache) {
            Iterator it = m_pageCache.keySet().iterator();

            while (it.hasNext()) {
                sn = (String)it.next();
                // This is a prefix search
                if (sn != null && sn.startsWith(sessionName)) {
                    if (log.isDebugEnabled()) {
                        log.debug("destoring cache for sessionName-" + sn);
                    }
                    rsCache = (ResultCache)m_pageCache.get(sn);
                    if (rsCache != null) {
                        rsCache.freeResultCache();
                    }
                    it.remove();
                }
            }
        }
    }

    void restoreFromCache(DsListBean list, int cacheIdx) throws DataServicesException
    {
        ResultCacheEntry rsCacheEntry = null;
        FileInputStream iStream = null;
        Document xmlDoc;
        Element root;
        List elNodes;

        // false means look up an existing entry and never create one. A missing entry or file is
        // logged, and the list is left unchanged.
        rsCacheEntry = list.getCacheEntry(false);
        if (rsCacheEntry == null) {
            log.error("DataManager.restoreFromCache Error: Cache is empty");
            return;
        }

        iStream = rsCacheEntry.getOldFile(cacheIdx);
        if (iStream == null) {
            log.error("DataManager.restoreFromCache Error: " + rsCacheEntry.getFileName(cacheIdx) + " - File Not Found");
            return;
        }

        try {
            XMLParser parser = new XMLParser();
            xmlDoc = parser.parse(iStream);
        } catch (Exception ex) {
            log.error("DataManager.restoreFromCache - Parse Error: " + rsCacheEntry.getFileName(cacheIdx));
            // A parse failure is the only case here that throws to the caller.
            throw new DataServicesException (ex);
        } finally {
            try {
                iStream.close();
            } catch (IOException ex) {
                log.error("DataManager.restoreFromCache - Close Error: " + rsCacheEntry.getFileName(cacheIdx));
            }
        }

        if (xmlDoc == null) {
            log.error("DataManager.restoreFromCache - Parse Error: xmlDoc is null");
        }

        root = xmlDoc.getDocumentElement();
        elNodes = XMLUtils.searchDescendantsAllByAttribute(root, "type", "BusinessObject");
        if (elNodes.size() == 0) {
            log.error("DataManager.restoreFromCache - Parse Error Searching for DataBeans: nodes list is empty");
        }

        // Only the first BusinessObject element is used. Lookups are off, because the values come
        // from the saved cache.
        initBeanFromXML(list, (Element)elNodes.get(0), false);
    }

    ResultCacheEntry getCacheEntry(DsContext context, boolean newCache)
    {
        ResultCache rsCache;
        ResultCacheEntry rsCacheEntry;

        // Create the resultset cache if a entry does not exists
        rsCache = (ResultCache)m_pageCache.get(context.getCacheSessionName());
        // The per-session cache is created on first use.
        if (rsCache == null) {
            rsCache = new ResultCache();
            m_pageCache.put(context.getCacheSessionName(), rsCache);
        }

        // newCache adds an entry. Otherwise an existing entry is looked up, and null is returned
        // if there is none.
        if (newCache) {
            rsCacheEntry = rsCache.addCacheEntry(context.getCacheName());
        }
        else {
            rsCacheEntry = rsCache.getCacheEntry(context.getCacheName());
            if (rsCacheEntry == null) {
                if (log.isDebugEnabled()) {
                    log.debug("DataBean.getCacheEntry - No Cache Entry Found for CacheId: " + context.getCacheName());
                }
            }
        }

        return (rsCacheEntry);
    }

    /**
     * Generates key field values for tables that
     * do not contains auto-increment keys.
     * A key generator is created per table on first use.
     *
     * @param context DsContext
     * @param tableName
     * @param columnName
     * @param procedure
     * @param dataSrvc
     * @return next key value
     * @throws DataServicesException
     */
    Long generateKey(DsContext context, String tableName, String columnName, String procedure, DataService dataSrvc) throws DataServicesException
    {
        int type;
        Long value = null;
        DataSourceInfo connInfo;

        // One generator per table name. The first caller's column and procedure are kept for all
        // later calls on that table.
        KeyGenerator keyGen;
        synchronized (m_keyGenerators) {
            keyGen = (KeyGenerator)m_keyGenerators.get(tableName);

            if (keyGen == null) {
                connInfo = dataSrvc.getDataSourceInfo();
                // Type 3 is used for MS SQL sources and type 1 for all others.
                if (connInfo.isMsSql()) {
                    type = 3;
                }
                else {
                    type = 1;
                }
                keyGen = new KeyGenerator(type, tableName, columnName, procedure);
                m_keyGenerators.put(tableName, keyGen);
            }
        }

        value = keyGen.nextValue(context, dataSrvc);

        return (value);
    }

    /**
     * Retrieves the key generator.
     * @param type KeyGenerator type
     * @param tableName
     * @param columnName
     * @param procedure
     * @return KeyGenerator instance
     */
    KeyGenerator getKeyGenerator(int type, String tableName, String columnName, String procedure)
    {
        // Same per-table cache as generateKey, so a generator created here is also used there,
        // whatever its type.
        KeyGenerator keyGen = (KeyGenerator)m_keyGenerators.get(tableName);

        if (keyGen == null) {
            keyGen = new KeyGenerator(type, tableName, columnName, procedure);
            m_keyGenerators.put(tableName, keyGen);
        }

        return (keyGen);
    }

    /**
     * Retrieves the specified datasource.
     * @param name   Datasource name
     * @return           DataSourceInfo
     **/
    synchronized DataSourceInfo getDataSource(String name)
    {
        DataSourceInfo dsInfo;

        // Unknown names are never rejected. A new DataSourceInfo is created and stored on first
        // lookup.
        if (m_dataSources.containsKey(name)) {
            dsInfo = (DataSourceInfo)m_dataSources.get(name);
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("DataSource " + name + " not found - adding DataSource");
            }
            if (log.isDebugEnabled()) {
                log.debug("Previous DataSource Map: " + m_dataSources.toString());
            }

            dsInfo = new DataSourceInfo(name);
            m_dataSources.put(name, dsInfo);
        }

        return (dsInfo);
    }

    /**
     * Retrieves the locale string.
     * Uses the default, if none requested.
     * @param lcl  Java Locale
     * @return       Java Locale as a String
     **/
    String getLocaleString(java.util.Locale lcl)
    {
        // A null locale falls back to the current UserContext's locale. The JVM default is used if
        // there is no context or the lookup throws.
        if (lcl == null) {
            ObjManager om = OMFactory.getObjManager();
            try {
                UserContext userContext = (UserContext)om.getObject(UserContext.class);
                if (userContext != null) {
                    lcl = userContext.getLocale();
                }
                else {
                    lcl = Locale.getDefault();
                }
            } catch (Exception ex) {
                lcl = Locale.getDefault();
            }
        }

        // For example, Locale.US gives "en_US".
        return (lcl.getLanguage() + "_" + lcl.getCountry());
    }

    /**
     * One way encryption.
     * @param value
     * @return String representation of the encrypted value.
     */
    synchronized String encryptOneWay(String value) {
        // The digester name is read on every call, so a preference change applies without a
        // restart.
        String digesterName = m_prefs.getString(ONE_WAY_ENCRYPTER, ONE_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            Digester digester = CryptoFactory.getInstance().findDigester(digesterName);
            if (digester != null) {
                result = digester.computeDigest(value);
            } else {
                log.error("Digester, \"" + digesterName + "\" not found.");
            }
        } catch (Exception e) {
            log.error(e,e);
        }
        return result;
    }

    /**
     * Two way encryption.
     * @param value
     * @return String representation of the encrypted value.
     */
    synchronized String encryptTwoWay(String value) {
        // Same fallback as encryptOneWay: on failure null is returned, not an exception.
        String encrypterName = m_prefs.getString(TWO_WAY_ENCRYPTER, TWO_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(encrypterName);
            if (encrypter != null) {
                result = encrypter.encrypt(value);
            } else {
                log.error("Encrypter, \"" + encrypterName + "\" not found.");
            }
        } catch (Exception e) {
            log.error(e,e);
        }
        return result;
    }

    /**
     * Two way decryption.
     * @param value
     * @return String representation of the unencrypted value.
     */
    synchronized String decryptTwoWay(String value) {
        // Uses the same preference as encryptTwoWay, so values decrypt only while that setting is
        // unchanged.
        String encrypterName = m_prefs.getString(TWO_WAY_ENCRYPTER, TWO_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(encrypterName);
            if (encrypter != null) {
                result = encrypter.decrypt(value);
            } else {
                log.error("Encrypter, \"" + encrypterName + "\" not found.");
            }
        } catch (Exception e) {
            log.error(e,e);
        }
        return result;
    }

    /**
     * Returns true if elements using the userLang should be sorted
     * using the Java Collator object.
     * @return whether to use localized sort
     */
    boolean needLocalizedSort() {
        return(m_useLocalizedSort);
    }

    /**
     * Returns true to always update all columns in SQL update statements.
     * @return whether to update all columns
     */
    boolean updateAllColumns() {
        return(m_updateAllColumns);
    }

    /**
     * Whether to limit DB results.
     * @return whether to limit DB results
     */
    boolean limitDBResults() {
        return m_limitDBResults;
    }

    /**
     * Use Correlated/Dependent Subquery
     */
    boolean needCorrelatedSubQueries() {
        return m_useCorrelateSubQuery;
    }

    /**
     * Convert DS format SQL substitution parameters
     * to database specific SQL.
     * @return whether to convert
     */
    boolean convertDsQueryStrings() {
        return m_convertDsQueryStrings;
    }

    /**
     * Dump stack dump when string conversion fails.
     * @return whether to dump StackTrace
     */
    boolean dumpStackOnStringConvert() {
        return m_dumpStackOnStringConvert;
    }

    /**
     * Writes the manager string.
     * Writes the number of data sources
     * @return the manager formatted as a string
     **/
    public String toString()
    {
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);

        writer.println("{");
        // Only the number of data sources is reported.
        writer.println(" m_dataSources.size=" + Integer.toString(m_dataSources.size()));

        writer.println("} DataManager;");

        return (strWriter.toString());
    }

    /**
     * Returns a list of the data sources.
     * @return list of the data sources
     */
    Enumeration getListOfDataSources() {
        return (m_dataSources.keys());
    }

    /**
     * @return Iterator of all of the data sources
     */
    Iterator getDataSourceIterator() {
        return (m_dataSources.values().iterator());
    }

    /**
     * @param dataObjName DS object name
     * @return the DsBean for the DS managed object
     */
    DsBean getBean(String dataObjName) {
        // The managed object name is formed by appending "Bean", e.g. "Order" becomes "OrderBean".
        // Any failure, including a wrong type, yields null.
        String beanName = dataObjName + "Bean";
        ObjManager om = OMFactory.getObjManager();
        try {
            return((DsBean)om.getObjectByName(beanName));
        } catch (Exception ex) {
            if (log.isDebugEnabled()) {
                log.debug(ex,ex);
            }
        }
        return(null);
    }

    /**
     * Get DsManager class.
     * @return DsManager instance
     */
    public static DsManager getDM() {
        // Unlike getDsManager this never throws. It prints the stack trace and returns null.
        try {
            return(DsManager.getDsManager());
        } catch (DataServicesException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Set the data sources.
     * @param dataSources map of DataSourceInfo instances
     */
    void setDataSource(Hashtable dataSources) {
        // The given table itself is stored, so later changes made through the caller's reference
        // are visible here.
        m_dataSources = dataSources;
    }

    /**
     * Add a key generator for a table.
     * @param keyGen KeyGenerator instance
     */
    void addKeyGenerator(KeyGenerator keyGen) {
        // Replaces any generator already registered for the same table.
        m_keyGenerators.put(keyGen.getTableName(), keyGen);
    }

    void updateQueryFirstPageStats (String objName, long startTime, long pageRows, String sqlStr)
    {
        // All stats updates are no-ops unless DataServices.General.GatherStats is true.
        if (m_gatherStats) {
            DsStats stats = null;
            stats = getDsStats(objName);
            if (stats != null) {
                stats.updateQueryFirstPageStats(m_warnTimeLimit, startTime, pageRows, sqlStr);
            }
        }
    }

    void updateQueryTotalStats (String objName, long startTime, long totalRows)
    {
        if (m_gatherStats) {
            DsStats stats = null;
            stats = getDsStats(objName);
            if (stats != null) {
                stats.updateQueryTotalStats(m_warnTimeLimit, startTime, totalRows);
            }
        }
    }

    void updatePersistStats (String objName, long startTime)
    {
        if (m_gatherStats) {
            DsStats stats = null;
            stats = getDsStats(objName);
            if (stats != null) {
                stats.updatePersistStats(startTime);
            }
        }
    }

    boolean gatherStats() {
        return m_gatherStats;
    }

    /**
     * Supply a datastats object.
     * If one does not exist, create an entry using the 
     * supplied name.
     * @param name
     * @return DsStats instance
     */
    DsStats getDsStats(String name) {
        // Creates the entry on first use, so the result is never null.
        synchronized (m_dataObjStats) {
            DsStats stats = (DsStats)m_dataObjStats.get(name);
            if (stats == null) {
                stats = new DsStats(name);
                m_dataObjStats.put(name, stats);
            }
            return(stats);
        }
    }

    /**
     * Serializes the gathered statistics into a new document.
     */
    Document dsStatsToXml(Document doc) {
        // Stats are written under this new document's root, and that document is what is
        // returned.
        Document m_xmlDoc = null;
        Element rootElement = null;
        try {
            XMLParser parser = new XMLParser();
            m_xmlDoc = parser.newDocument();
            
            // Root
            rootElement = m_xmlDoc.getDocumentElement();
            rootElement.setAttribute("type", "Stats");

            // List of DataStats objects
            Collection values = m_dataObjStats.values();
            if (values != null) {
                Iterator iter = values.iterator();
                while(iter.hasNext()) {
                    DsStats stats = (DsStats)iter.next();
                    stats.serializeToXml(m_xmlDoc, rootElement);
                }
            }
        } catch (SelnoliaParserException e) {
            e.printStackTrace();
        }
        return(m_xmlDoc);
    }
    
    /**
     * @return the preferences
     */
    Preferences getPrefs() {
        return m_prefs;
    }
    
}
