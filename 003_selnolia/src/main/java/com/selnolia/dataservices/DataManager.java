package com.selnolia.dataservices;

import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.Digester;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.preferences.StandAloneInitHelper;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.sql.Driver;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main interface to access DataObjects.  Getting an instance of this class initializes the DataServices.
 *
 *
 * This class provides access to the DataObject templates, recipes, data sources and
 * metadata loaded from the schema.  The DataManager class is a singleton; DataObjects
 * are accessed by a unique string identifier via the getDataObject method.
 */
public class DataManager {
    /** Log4j method variable. Always make this private.*/
    private static final Logger log = LogManager.getLogger(DataManager.class);

    private boolean m_initialized = false;

    /** The DataManager. */
    private static DataManager m_dataManager;

    /** The recipes HashMap. */
    private Hashtable m_recipes;
    /** The dataobjects HashMap */
    private HashMap m_dataObjectTemplates;
    /** The metadata HashMap*/
    private HashMap m_metadata;
    /** The DataSources HashMap.*/
    private Hashtable m_dataSources;
    /** The constraints HashMap.*/
    private HashMap m_constraints;

    /** The Timeout length. */
    private long m_connectTimeOut;

    /** Constraint validataion flag. */
    private boolean m_constraintValidataion;
    /** Allow update on generated key fields flag. */
    private boolean m_allowWriteOnGeneratedKeyField;
    /** Localized sort flag.
        When true, row based sorts use the locale from the UserContext.
     */
    private boolean m_useLocalizedSort;
    /** The update all columns flag.
     *  If true, then all columns are listed in update statements.  If false only columns that were
     *  actually altered in the XML are listed.
     */
    private boolean m_updateAllColumns;
    /** Limit DB Results flag.
     */
    private boolean m_limitDBResults;
    /** Use Active Row Flag.
     */
    private boolean m_useActiveFlag;
    /** Use Correlated SubQuery flag.
     *  This setting causes the DS QueryGenerator to produce a correlated subquery for many to many links.
     */
    private boolean m_useCorrelateSubQuery;
    /** Use Exists SubQuery flag.
     *  This setting causes the DS QueryGenerator to produce an "Exists" style subquery.
     */
    private boolean m_useExistsSubQuery;
    /** Convert DS Query Strings Flag.
     *  This setting causes DS to convert Query strings into their underlying objects.
     */
    private boolean m_convertDsQueryStrings;
    /** Dump Stack On String Convert Flag.
     *  This setting causes DS to dump the stack when Query strings are converted into their underlying objects.
     */
    private boolean m_dumpStackOnStringConvert;

    /** The LookUpHelper object. */
    private LookupHelper m_lookUpHelper;

    /** The Schema Repository String
     * all paths resolve from this point
     */
    String m_schemaRepository;

    /** The HashMap of KeyGenerator Recipes.
     * A list of all the recipes used to make a KeyGenerator.
     */
    HashMap m_keyGenerators;

    /** The JDBC Driver Prefix. */
    private static final String JDBC_DRIVER_PREFIX = "JdbcDriver";
    /** Default Digester Name. */
    private static final String ONE_WAY_ENCRYPT_DFLT = "DefaultDigester";
    /** Default Encrypter Name. */
    private static final String TWO_WAY_ENCRYPT_DFLT = "DefaultEncrypter";

    /** One-way encrypter preferences key. */
    private static final String ONE_WAY_ENCRYPTER = "DataServices.General.OneWayEncrypter";
    /** Two-way encrypter preferences key. */
    private static final String TWO_WAY_ENCRYPTER = "DataServices.General.TwoWayEncrypter";

    /** The Preferences instance. This allows us to retrieve preferences from the Preferences service. */
    private static final Preferences m_prefs = Preferences.getPreferences();

    /** The Partner.
     * Passed to the schema loader.
     */
    private String m_Partner;

    /** The BeanGenerator. */
    private static BeanGenerator m_beanGenerator = null;
    //The HashMap used to store statistics info
    private static HashMap m_dataObjStats;
    //Flag that determines whether stats are gathered
    private static boolean m_gatherStats;
    //Time limit for influencing thrown warnings events. (milliseconds)
    private static int m_warnTimeLimit;
    //The HashMap used to manage Cached PageResults from Db
    private static Map m_pageCache;

    /**
     * The constructor.
     */
    private DataManager() {}

    /**
     * Main class method to initialize DataManager and generate Beans.
     * Reads SelnoliaDs.xml and loads all recipes.
     * @param args The arguments.
     * @throws InitManagerException initManager Exception.
     * @throws DataServicesException DataServices Exception.
     * @throws java.io.FileNotFoundException If a file is not found
     * @throws java.net.MalformedURLException If a URL is malformed.
     */
    public static void main(String[] args) throws InitManagerException, DataServicesException, FileNotFoundException, MalformedURLException
    {
        // construct a bean generator
        BeanGenerator generator = null;

        // One argument gives the schema file alone, and two add the output directory. Any count
        // not covered by a case goes to Usage, which exits the JVM.
        switch (args.length)
        {
            case 1:
                generator = new BeanGenerator(args[0]);
                break;
            case 2:
                generator = new BeanGenerator(args[0], args[1]);
                break;
            case 3:
                generator = new BeanGenerator(args[0], args[1]);
                break;
            default:
                Usage();
        }

        // start the DataServices
        m_beanGenerator = generator;
        // The generator is stored before the manager is created, because initialize passes
        // m_beanGenerator to the schema loader. The services are started here, and only after that
        // does getDataManager trigger initialization.
        StandAloneInitHelper initHelper = new StandAloneInitHelper();
        initHelper.init("com/selnolia/dataservices/init.xml", "com/selnolia/dataservices/SelnoliaDs.xml");

        // pre-init DM
        getDataManager();
    }

    /**
     * Get Singleton instance of DataManager.
     * If the DataManager needs to be instantiated, the initialize method will be called.
     * @return Instance of DataManager object
     * @throws DataServicesException DataServices Exception
     */
    public synchronized static DataManager getDataManager() throws DataServicesException {
        // Creation and initialization happen together under the class lock, so concurrent first
        // callers cannot build two instances.
        if (m_dataManager == null) {
            m_dataManager = new DataManager();
            try {
                m_dataManager.initialize();
            } finally {
                if (m_dataManager != null && !m_dataManager.m_initialized) {
                    m_dataManager = null;
                }
            }
        }
        return m_dataManager;
    }

    /**
     * A method that initializes a DataManager object.
     * @throws DataServicesException DataServices Exception
     */
    public void initialize() throws DataServicesException {
        String driverProp = null;
        String driver     = null;

        // A second call is a no-op. m_initialized is set only after the schema has loaded, so a
        // failure anywhere above leaves it false.
        if (!m_initialized) {
            m_dataSources = new Hashtable();

            // Get the schemaRepository from preferences
            m_schemaRepository = m_prefs.getString("DataServices.General.schemaRepository", "");

            // Drivers are read from consecutive keys DataServices.General.JdbcDriver1, JdbcDriver2
            // and so on. The first missing or blank key ends the scan, so if JdbcDriver1 and
            // JdbcDriver3 are set but JdbcDriver2 is not, only JdbcDriver1 is loaded.
            for (int idx = 1;;) {
                driverProp = JDBC_DRIVER_PREFIX + Integer.toString(idx);
                driver     = m_prefs.getString("DataServices.General." + driverProp, null);
                if ((driver == null) || driver.trim().length() == 0) {
                    break;
                }
                log.info("Loading JDBC driver: " + driver);
                // Any failure to load, instantiate or register a listed driver aborts
                // initialization with DataServicesException. m_initialized is still false at that
                // point.
                try {
                    Class c = Class.forName(driver);
                    DriverManager.registerDriver( (Driver) c.newInstance());
                    // The index advances only after a successful registration. The loop ends only
                    // through the blank-key break or the exception.
                    idx++;
                    continue;
                } catch (Exception ex) {
                    log.error("Error: " + ex.getMessage());
                    log.error("Unable to load driver: " + driver);
                    throw new DataServicesException(ex);
                }
            }

            m_connectTimeOut = 0;
            m_connectTimeOut *= 60 * 1000;

            m_constraintValidataion        = m_prefs.getBoolean("DataServices.General.ConstraintValidation", true);
            m_allowWriteOnGeneratedKeyField = m_prefs.getBoolean("DataServices.General.AllowWriteOnGeneratedKeyField", Boolean.FALSE.booleanValue());
            m_updateAllColumns             = m_prefs.getBoolean("DataServices.General.UpdateAllColumns", true);
            m_useLocalizedSort             = m_prefs.getBoolean("DataServices.General.UseLocalizedSort", false);
            m_limitDBResults               = m_prefs.getBoolean("DataServices.General.LimitDBResults", true);
            m_useActiveFlag          	   = m_prefs.getBoolean("DataServices.General.UseActiveFlag", true);
            m_useCorrelateSubQuery         = m_prefs.getBoolean("DataServices.General.UseCorrelatedSubQuery", Boolean.FALSE.booleanValue());
            m_useExistsSubQuery            = m_prefs.getBoolean("DataServices.General.UseExistsSubQuery", Boolean.FALSE.booleanValue());
            m_convertDsQueryStrings        = m_prefs.getBoolean("DataServices.General.ConvertDsQueryStrings", false);
            m_dumpStackOnStringConvert     = m_prefs.getBoolean("DataServices.General.DumpStackOnStringConvert", false);

            // The statistics map is created only when GatherStats is true. getDsStats and
            // dsStatsToXml read it without a null check, so they may only be reached when
            // gatherStats() returns true.
            m_gatherStats 			= m_prefs.getBoolean("DataServices.General.GatherStats", false);
            if (m_gatherStats)
            {
                m_dataObjStats = new HashMap();
            }

            //Set warn limit to 30 secs (in milliseconds)
            m_warnTimeLimit 		= 30000;
            // Single get and put calls on this map are thread-safe. Compound steps, such as
            // check-then-put in getCacheEntry, lock on this instance.
            m_pageCache 			= Collections.synchronizedMap(new HashMap());

            // Schema loading runs after every preference flag is read. It receives this manager,
            // the bean generator (null unless main stored one) and m_Partner.
            new DsSchemaLoader().loadSchema(this, m_beanGenerator, m_Partner);

            m_initialized = true;
        }
    }

    /**
     * Gets a new Bean.
     * @param beanName The name of the bean to return.
     * @return The retrieved bean
     * @throws com.selnolia.api.dataservices.InvalidBizobjException If bean name is not recognized
     */
    DataBean getDataBean(String beanName) throws InvalidBizobjException {
        try {
            // The class name is built from beanName. For example, "Catalog" becomes
            // com.selnolia.bean.simple.CatalogBean.
            Class beanClass = Class.forName("com.selnolia.bean.simple." + beanName + "Bean");
            DataBean bean = (DataBean)beanClass.newInstance();

            //Special handling: If bean is null and beanName contains "List"
            //then we remove the List and try again
            //For example: CatelogList becomes Catelog, or CatelogVersionList becomes CatelogVersion
            if (bean == null && beanName != null) {
                beanName =  beanName.substring(0, beanName.lastIndexOf("List"));
                bean = getDataBean(beanName);
            }
            if (bean != null) {
                // The element tree is expanded before the bean is handed out.
                bean.expand(null, true);
            }
            return bean;
        }//end try
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException ex1) {
            ex1.printStackTrace();
        }
        catch(InstantiationException ex2) {
            ex2.printStackTrace();
        }
        catch(Exception ex3) {
            ex3.printStackTrace();
        }
        // Reached only after an exception has been caught and printed. Callers get null rather
        // than an exception.
        return null;
    }

    /**
     * Method: DataListBean getDataListBean(String)
     *
     * Purpose: Creates a new bean of the named class as a DataListBean
     * and expands it.
     */
    DataListBean getDataListBean(String beanName) throws InvalidBizobjException {
        try {
            Class beanClass = Class.forName("com.selnolia.bean.simple." + beanName + "Bean");
            DataListBean bean = (DataListBean)beanClass.newInstance();

            //Special handling: If bean is null and beanName contains "List"
            //then we remove the List and try again
            //For example: CatelogList becomes Catelog, or CatelogVersionList becomes CatelogVersion
            if (bean == null && beanName != null) {
                beanName =  beanName.substring(0, beanName.lastIndexOf("List"));
                bean = getDataListBean(beanName);
            }

            if (bean != null) {
                bean.expand(null, true);
            }
            return bean;
        }//end try
        catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch(IllegalAccessException ex1) {
            ex1.printStackTrace();
        }
        catch(InstantiationException ex2) {
            ex2.printStackTrace();
        }
        catch(Exception ex3) {
            ex3.printStackTrace();
        }
        // Like getDataBean, every failure returns null, including a class that is not a
        // DataListBean.
        return null;
    }

    /**
     * Initializes a bean based on an XML Element Fragment.
     * Wrapper method that calls initBeanFromXML(IData bean, Element elFragment) with
     * doLookup flag set to true.
     * @param bean The bean to initialize.
     * @param elFragment The XML Element fragment to use as a base.
     * @throws DataServicesException
     */
    public void initBeanFromXML(IData bean, Element elFragment) throws DataServicesException {
        initBeanFromXML(bean, elFragment, true);
    }

    /**
     * Initializes a bean based on an XML Elelemnt Fragment.
     * If bean is an instance of DataBean, we can initialize it.
     * @param bean The bean to initialize
     * @param elFragment The XML Element fragment to use as a base.
     * @throws DataServicesException If the bean is not an instance of DataBean.
     */
    public void initBeanFromXML(IData bean, Element elFragment, boolean doLookup) throws DataServicesException {

        //Get the root element data structure
        DsElement root = null;
        String state = null;
        short internalState = 0;

        // A null bean is silently ignored, while a non-null bean that is not a DataBean throws.
        if (bean == null)
            return;

        if (bean instanceof DataBean) {
            DataBean dataBean = (DataBean)bean;
            if(elFragment != null) {
                //Construct an Element Vistior to walk through all the
                //children of the root node
                ElementVisitor visitor = new ElementVisitor(elFragment, dataBean, this);

                //Get the state attribute from the root XML node to pass to our visitor.
                state = XMLUtils.getAttributeWithNullReturn(elFragment, "state");

                if (state == null || state.startsWith("U")) {
                    internalState = 0;
                } else if (state.startsWith("D")) {
                    internalState = 4;
                } else if (state.startsWith("E")) {
                    internalState = 5;
                } else if (state.startsWith("M")) {
                    internalState = 2;
                } else if (state.startsWith("I")) {
                    internalState = 3;
                }
                else internalState = 0;

                //Re-Expand the dataBean tree so that the DsElements
                //match the ones the ElementVisitor walks
                try {
                    // If re-expansion throws, the exception is logged at debug level and rethrown
                    // as a DataServicesException.
                    dataBean.setRootElement(null);
                    root = dataBean.expand(null, false);
                    //base our state on the root XML node.
                    root.setState(internalState);
                }//end try
                catch(Exception e) {
                    if (log.isDebugEnabled()) {
                        log.debug(e, e);
                    }//end if
                    throw new DataServicesException(e);
                }//end catch
                //Start the parsing of the XML Element
                visitor.visitElementPre(dataBean, elFragment, root, doLookup);

                //Call delete or erase on DsElements flagged as such
                if (root.isDeleted())
                    root.delete();
                else if (root.isErased())
                    root.erase();
            }
        }//end if
        else {
            throw new DataServicesException ("Bean is not DataBean");
        }
    }

    void restoreToCache(DsContext dsContext) {
        CacheRestorationManager.getInstance().restoreToCache(dsContext);
    }

    void freeCache(DsContext context) {
        // Caches are keyed by session name, and each holds entries keyed by cache name. If no
        // cache exists for the session, this does nothing.
        ResultCache rsCache = (ResultCache)m_pageCache.get(context.getCacheSessionName());
        if (rsCache != null) {
            rsCache.freeResultCache(context.getCacheName());
        }
    }
    /**
     * Destroys all caches that match the sessionName.
     * @param sessionName a String that identifies the session to destroy. Caches are normally
     *                    identified by sesssionName.cacheName
     */
    synchronized void destroyCache(String sessionName) {
        // Matching is a prefix test, so sessionName "S1" also removes "S1.list" and "S10". Removal
        // goes through the iterator so that the key set is not modified behind it.
        Iterator it = m_pageCache.keySet().iterator();
        while (it.hasNext()) {
            String sn = (String)it.next();
            //Since sesssionName is converted to id or listId
            if (sn != null && sn.startsWith(sessionName)) {
                if (log.isDebugEnabled())
                    log.debug("destoring cache for sessionName-"+sn);

                ResultCache rsCache = (ResultCache)m_pageCache.get(sn);
                if (rsCache != null) {
                    rsCache.freeResultCache();
                }
                it.remove();
            }
        }//end while
    }

    void restoreFromCache(DataBean bean, int cacheIdx) throws DataServicesException {
        ResultCacheEntry rsCacheEntry = null;
        FileInputStream iStream = null;
        // A missing cache entry or cache file clears the bean's root element and returns without
        // throwing. Only a parse failure throws.
        rsCacheEntry = bean.getCacheEntry(false);
        if (rsCacheEntry == null) {
            log.error("DataManager.restoreFromCache Error: Cache is empty");
            bean.setRootElement(null);
            return;
        }
        iStream = rsCacheEntry.getOldFile(cacheIdx);
        //If the file is not found set the bean's rootElement to null instead of throwing an exception.
        if (iStream == null) {
            log.error("DataManager.restoreFromCache Error: " + rsCacheEntry.getFileName(cacheIdx)+" - File Not Found");
            bean.setRootElement(null);
            return;
        }

        Document xmlDoc;
        try {
            //XML Parsing
            XMLParser p = new XMLParser();
            xmlDoc = p.parse(iStream);
        } catch (Exception ex) {
            log.error("DataManager.restoreFromCache - Parse Error: " + rsCacheEntry.getFileName(cacheIdx));
            throw new DataServicesException(ex);
        } finally {
            try {
                iStream.close();
            } catch (IOException ioe) {
                log.error("DataManager.restoreFromCache - Close Error: " + rsCacheEntry.getFileName(cacheIdx));
            }
        }
        if (xmlDoc == null) {
            log.error("DataManager.restoreFromCache - Parse Error: " + "xmlDoc is null");
            throw new DataServicesException("DataManager.restoreFromCache - Parse Error: xmlDoc is null");
        }
        Element root = xmlDoc.getDocumentElement();

        List elNodes = XMLUtils.searchDescendantsAllByAttribute(root, "type", "BusinessObject");
        //Very unlikely scenario
        if (elNodes.size() == 0) {
            log.error("DataManager.restoreFromCache - Parse Error Searching for DataBeans: nodes list is empty" );
            throw new DataServicesException("DataManager.restoreFromCache - Parse Error Searching for DataBeans: nodes list is empty");
        }
        // Only the first element with type="BusinessObject" initializes the bean, and lookups are
        // turned off for restored data.
        initBeanFromXML(bean, (Element)elNodes.get(0), false);
    }

    ResultCacheEntry getCacheEntry(DsContext context, boolean newCache) {
        //Create the ResultCache if needed
        ResultCache rsCache;
        // Check-then-put is done under the lock so that two threads for the same session cannot
        // each create a ResultCache with one overwriting the other. The lock is released before
        // the entry is looked up.
        synchronized (this) {
            rsCache = (ResultCache)m_pageCache.get(context.getCacheSessionName());
            if (rsCache == null) {
                rsCache = new ResultCache();
                m_pageCache.put(context.getCacheSessionName(), rsCache);
            }
        }
        ResultCacheEntry rsCacheEntry;
        // With newCache true the entry is added, or the existing one is returned. With false it is
        // only looked up, and the result may be null.
        if (newCache) {
            //Add an Entry to the cache, (if already existing returns the cacheEntry)
            rsCacheEntry = rsCache.addCacheEntry(context.getCacheName());
        }
        else {
            //Get the cache Entry
            rsCacheEntry = rsCache.getCacheEntry(context.getCacheName());
            if (rsCacheEntry == null) {
                if (log.isDebugEnabled())
                    log.debug("DataBean.getCacheEntry - No Cache Entry Found for CacheId: " + context.getCacheName());
            }
        }
        return rsCacheEntry;
    }

    /**
     * A method to find a constraint.
     * @param name The name of the constraint to find.
     * @return The specified constraint.
     */
    Constraint getConstraint(String name) {
        return (Constraint)m_constraints.get(name);
    }

    /**
     * A method to return the connection info.
     * @param linkElem The element to retrieve the connection info for.
     * @return The connection info.
     */
    DataSourceInfo getRootConnInfo(DsElement linkElem) {
        String dataObjectName = null;

        // Walks up the parents recursively to the top element. The connection info comes from the
        // template named after that root, and is null when no template has that name.
        DsElement parent = linkElem.getParent();

        if ( parent == null ) {
            dataObjectName = linkElem.getName();

            DataObject dataObj = (DataObject)m_dataObjectTemplates.get(dataObjectName);

            if ( dataObj == null ) return null;

            return dataObj.getConnInfo();
        }

        return getRootConnInfo(parent);
    }

    /**
        Returns the correct DataObject for the passed in name.
        It takes into account the datasource connection info.
    */
    DataObject getDataObject(String name, DataSourceInfo conInfo, boolean showInactive, String typeName) throws DataServicesException {

        // An unknown name throws with the localized CMGT_E_DATA_OBJECT_NOT_FOUND message. Callers
        // always receive a clone made by cloneTemplate, not the stored template.
        DataObject template = (DataObject)m_dataObjectTemplates.get(name);

        if (template == null) {
            String [] args = new String[1];
            args[0] = name;
            ResourceBundle rb = DsUtil.getRBundle();
            throw new DataServicesException(MessageFormat.format(rb.getString("CMGT_E_DATA_OBJECT_NOT_FOUND"), args ));
        }

        DataObject dataObjClone = template.cloneTemplate( conInfo, showInactive, name, typeName);

        return dataObjClone;
    }

    /**
        Returns the correct DataObject for the passed in name.
        It takes into account the datasource information from the recipe, if it exists.
    */
    DataObject getDataObject(DsContext context, String name, Recipe recipe) throws  DataServicesException {

        DataSourceInfo conInfo = null;

        boolean showInactive = context.showInactive();
        // check the recipe for datasource info
        if (recipe != null) {
            // Only the recipe's first data source is used. A recipe can switch showInactive on but
            // never off.
            conInfo = getDataSource(recipe.getDataSource( 0 ));

            // See if recipe overrides showInactive parameter and override it.
            if (recipe.showInactive())
                showInactive = true;
        }

        // The exact name is tried first, then the part before the last "List". For example,
        // "CatalogVersionList" falls back to "CatalogVersion". The clone still carries the
        // requested name.
        DataObject template = (DataObject)m_dataObjectTemplates.get(name);

        //check to see if there's a List postfix
        if (template == null && name.lastIndexOf("List") >= 0) {
            //For example: CatelogList becomes Catelog, or CatelogVersionList becomes CatelogVersion
            template = (DataObject)m_dataObjectTemplates.get(name.substring(0, name.lastIndexOf("List")));
        }

        if (template == null) {
            String [] args = new String[1];
            args[0] = name;
            ResourceBundle rb = DsUtil.getRBundle();
            throw new DataServicesException(MessageFormat.format(rb.getString("CMGT_E_DATA_OBJECT_NOT_FOUND"), args ));
        }

        DataObject dataObjClone = template.cloneTemplate( conInfo, showInactive, name, null);

        return dataObjClone;
    }

    /**
        Retrieves the DataSource, or creates one if necessary.
     */
    synchronized DataSourceInfo getDataSource(String name) {
        DataSourceInfo dsInfo;
        // Unknown names are added as a new DataSourceInfo, so this never returns null. The method
        // is synchronized so that concurrent callers share one instance per name.
        if (m_dataSources.containsKey(name)) {
            dsInfo = (DataSourceInfo)m_dataSources.get(name);
        }
        else {
            if (log.isDebugEnabled())
                log.debug("DataSource " + name + " not found - adding DataSource");
            if (log.isDebugEnabled())
                log.debug("Previous DataSource Map: " + m_dataSources.toString());

            dsInfo = new DataSourceInfo(name);
            m_dataSources.put(name, dsInfo);
        }

        return dsInfo;
    }

    /**
     * Get a partner.
     * @return The Partner
     * @see #m_Partner
     */
    String getPartner() {
        return this.m_Partner;
    }

    /**
        Returns the locale string (language_country) for the requested locale.
        If no locale is given, the UserContext locale or the default locale is used.
     */
    String getLocaleString(Locale lcl) {
        // The locale falls back from the argument to the UserContext locale and then to the JVM
        // default. Locale.US gives "en_US", and a locale with no country gives "en_".
        if (lcl == null) {
            ObjManager om = OMFactory.getObjManager();
            try {
                UserContext userContext = (com.selnolia.api.dataservices.UserContext)om.getObject(UserContext.class);
                if (userContext != null) {
                    lcl = userContext.getLocale();
                }
                else {
                    lcl = Locale.getDefault();
                }
            } catch(Exception ex) {
                lcl = Locale.getDefault();
            }
        }
        return lcl.getLanguage() + "_" + lcl.getCountry();
    }


    /**
     * A method for encrypting a string value of DataObject attributes which use the "encryptOneWay"
     * DataMap rule.  We use the configured Digester to encrypt the value.
    */
    synchronized String encryptOneWay(String value) {
        // The digester name is read from preferences on every call, with DefaultDigester as the
        // default. Lookup or digest failures are logged and null is returned, so callers must
        // handle null.
        String digesterName = m_prefs.getString(ONE_WAY_ENCRYPTER, ONE_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            Digester digester = CryptoFactory.getInstance().findDigester(digesterName);
            if (digester != null) {
                result = digester.computeDigest(value);
            } else {
                log.error("Digester, \"" + digesterName + "\" not found.");
            }//end else
        }//end try
        catch(Exception e) {
            log.error(e, e);
        }
        return result;
    }

    /**
     * A method for encrypting a string value of DataObject attributes which use the "encryptTwoWay"
     * DataMap rule.  We use the configured SymmetricEncrypter to encrypt the value.
    */
    synchronized String encryptTwoWay(String value) {
        // Encrypt and decrypt read the same preference key, so both resolve to the same encrypter.
        // Failures are logged and null is returned.
        String encrypterName = m_prefs.getString(TWO_WAY_ENCRYPTER, TWO_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(encrypterName);
            if (encrypter != null) {
                result = encrypter.encrypt(value);
            } else {
                log.error("Encrypter, \"" + encrypterName + "\" not found.");
            }//end else
        }//end try
        catch(Exception e) {
            log.error(e, e);
        }
        return result;
    }

    /**
     * A method for decrypting a string value of DataObject attributes which use the "decryptTwoWay"
     * DataMap rule.  We use the configured SymmetricEncrypter to decrypt the value.
    */
    synchronized String decryptTwoWay(String value) {
        // Same key and default as encryptTwoWay. A missing encrypter or a decrypt failure returns
        // null.
        String encrypterName = m_prefs.getString(TWO_WAY_ENCRYPTER, TWO_WAY_ENCRYPT_DFLT);
        String result = null;
        try {
            SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(encrypterName);
            if (encrypter != null) {
                result = encrypter.decrypt(value);
            } else {
                log.error("Encrypter, \"" + encrypterName + "\" not found.");
            }//end else
        }//end try
        catch(Exception e) {
            log.error(e, e);
        }
        return result;
    }

    boolean needConstraintValidataion() {
        return m_constraintValidataion;
    }

    boolean needLocalizedSort() {
        return m_useLocalizedSort;
    }

    boolean updateAllColumns() {
        return m_updateAllColumns;
    }

    boolean useActiveFlag() {
        return m_useActiveFlag;
    }

    boolean limitDBResults() {
        return m_limitDBResults;
    }

    boolean needCorrelatedSubQueries() {
        return m_useCorrelateSubQuery;
    }

    boolean useExistsSubQueries() {
        return m_useExistsSubQuery;
    }

    boolean convertDsQueryStrings() {
        return m_convertDsQueryStrings;
    }

    boolean dumpStackOnStringConvert() {
        return m_dumpStackOnStringConvert;
    }

    boolean allowWriteOnGeneratedKeyField() {
        return m_allowWriteOnGeneratedKeyField;
    }

    void freeResources(IData bean) throws DataServicesException {
    }


    @Override
    public String toString() {
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);
        writer.println("{");
        writer.println(" m_schemaRepository=" + this.m_schemaRepository);
        // Valid only once the setters below have supplied the maps. Before that, these fields are
        // null.
        writer.println(" m_constraints.size=" + m_constraints.size());
        writer.println(" m_dataObjectTemplates.size=" + m_dataObjectTemplates.size());
        writer.println(" m_dataSources.size=" + m_dataSources.size());
        writer.println(" m_metadata.size=" + m_metadata.size());
        writer.println(" m_recipes.size=" + m_recipes.size());
        writer.println("} DataManager;");
        return strWriter.toString();
    }

    Recipe getRecipe(String recipeName) throws DataServicesException{

        // Only this lookup checks the initialized flag. An unknown recipe name returns null.
        if (!m_initialized) {
            ResourceBundle rb = DsUtil.getRBundle();
            throw new DataServicesException(rb.getString("CMGT_DATAMANAGER_NOT_INITIALIZED"));
        }

        Recipe recipe = (Recipe)m_recipes.get(recipeName);

        return recipe;
    }

    public Enumeration getListOfRecipes() {
        // Lists the recipe names, which are the keys of m_recipes.
        return m_recipes.keys();
    }

    public Iterator getListOfSQLBasedBusinessObjects(){
        ArrayList bizObjNames = new ArrayList();
        Iterator iter = m_recipes.values().iterator();
        while(iter.hasNext()){
            Recipe recipe = (Recipe)iter.next();
            String doName = recipe.getDataObject(0);
            DataObject dataObj = (DataObject)m_dataObjectTemplates.get(doName);
            // A recipe's first data object is listed only when its template is an SqlDataObject
            // with an external object name, and a recipe of the same name also exists.
            if (dataObj instanceof SqlDataObject && m_recipes.get(doName) != null && dataObj.getExtObjName() != null)
                bizObjNames.add(recipe.getDataObject(0));
        }
        return bizObjNames.iterator();
    }

    Enumeration  getListOfDataSources() {
        return m_dataSources.keys();
    }

    Iterator getDataSourceIterator() {
        return m_dataSources.values().iterator();
    }

    /**
     * A method to print the usage parameters when called by main().
     */
    private static void Usage() {
        // usage
        System.err.println("Usage: DataManager <SelnoliaDs.xml> [<Output Directory>]");
        System.err.println();
        System.err.println("Example:");
        System.err.println("DataManager com\\selnolia\\dataservices\\SelnoliaDs.xml");
        System.err.println("DataManager com\\selnolia\\dataservices\\SelnoliaDs.xml src\\com\\selnolia\\bean\\simple");
        // Exits with status 1, so main never continues with a null generator.
        System.exit(1);
    }

    //Return the metadata based on key
    Metadata getMetaData(String name)
    {
        return (Metadata)m_metadata.get(name);

    }//end getMetaData


    /**
     * Wraps the checked exception in a RuntimeException for callers that cannot declare
     * DataServicesException.
     */
    public static DataManager getDM()
    {
        try {
            return getDataManager();
        } catch (DataServicesException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    static DsContext getLinkContext()
    {
        // link tables always get a fresh context
        DsContext linkContext = new DsContext();
        linkContext.setAppContext(new DataContext());
        //Set maxResults to No Limit
        linkContext.setMaxResults( -1);
        linkContext.setNumPerPage( -1);
        return linkContext;
    }

    //Methods to support LookUpHelper
    synchronized void initializeLookUpHelper() throws DataServicesException
    {
        // The helper is created once, on first call, under this instance's lock. getLookUpHelper
        // returns null until this has run.
        if (m_lookUpHelper == null)
        {
            m_lookUpHelper = new LookupHelper();
            m_lookUpHelper.initialize();
        }

    }
    public LookupHelper getLookUpHelper()
    {
        return m_lookUpHelper;
    }



    /**
     * The setters store the given map reference itself and replace any previous map.
     */
    void setConstraints(HashMap constraints) {
        this.m_constraints = constraints;
    }

    void setTemplates(HashMap dataObjectTemplates) {
        this.m_dataObjectTemplates = dataObjectTemplates;
    }

    void setRecipes(Hashtable recipes) {
        this.m_recipes = recipes;
    }

    void setDataSource(Hashtable dataSources) {
        this.m_dataSources = dataSources;
    }

    void setDataMap(HashMap metadata) {
        this.m_metadata = metadata;
    }

    void setKeyGenerators(HashMap keyGenerators) {
        this.m_keyGenerators = keyGenerators;
    }

    //Statistics methods

    void updateQueryFirstPageStats(String objName, long startTime, long pageRows, String sqlStr)
    {
        // All three update methods do nothing unless GatherStats was true at initialization.
        // m_warnTimeLimit is 30000 ms.
        if (m_gatherStats) {
            DsStats stats = getDsStats(objName);
            if (stats != null) {
                stats.updateQueryFirstPageStats(m_warnTimeLimit, startTime, pageRows, sqlStr);
            }
        }
    }

    void updateQueryTotalStats(String objName, long startTime, long totalRows)
    {
        if (m_gatherStats) {
            DsStats stats = getDsStats(objName);
            if (stats != null) {
                stats.updateQueryTotalStats(m_warnTimeLimit, startTime, totalRows);
            }
        }
    }
    void updatePersistStats(String objName, long startTime)
    {
        if (m_gatherStats) {
            DsStats stats = getDsStats(objName);
            if (stats != null) {
                stats.updatePersistStats(startTime);
            }
        }
    }

    boolean gatherStats()
    {
        return m_gatherStats;
    }
    DsStats getDsStats(String name)
    {
        // Creates and stores a DsStats on first use of a name, so this never returns null when the
        // map exists.
        synchronized (m_dataObjStats) {
            DsStats stats = (DsStats)m_dataObjStats.get(name);
            if (stats == null) {
                stats = new DsStats(name);
                m_dataObjStats.put(name, stats);
            }
            return stats;
        }
    }
    //Serialize the stats to Xml and return the passed in Document
    Document dsStatsToXml(Document doc)
    {
        // Stats are written into the passed Document, and that same Document is returned. A parser
        // failure is printed, and doc is returned without stats.
        Document m_xmlDoc = null;
        Element rootElement = null;
        try {
            XMLParser parser;
            parser = new XMLParser();
            m_xmlDoc = parser.newDocument();

            rootElement = doc.getDocumentElement();

            rootElement.setAttribute("type", "Stats");
            Collection values = m_dataObjStats.values();
            if (values != null) {
                Iterator iter = values.iterator();
                while (iter.hasNext()) {
                    DsStats stats = (DsStats)iter.next();
                    stats.serializeToXml(doc, rootElement);
                }
            }
        } catch (SelnoliaParserException e) {
            e.printStackTrace();
        }
        return doc;
    }

    Preferences getPrefs() {
        return m_prefs;
    }
}
