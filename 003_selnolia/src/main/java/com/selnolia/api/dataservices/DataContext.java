package com.selnolia.api.dataservices;

import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;
import com.selnolia.api.preferences.Preferences;

import java.io.Serializable;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Data services context class. This is used to communicate contextual
 * information between the application and the data services layers, for 
 * instance communicating shopping carts and partner contexts. The application
 * fills values into the context class and sends it into one or more data services 
 * methods. Maximum results values are contained in the final DataContext 
 * instance that is actually used after data services has filled in all 
 * relevant contextual information.
 */
public class DataContext implements Serializable {

    /**
     * Preference keys read only in the constructor; later preference changes do not reach an
     * existing instance.
     */
    public static final String PROP_MAX_RSLT = "DataServices.General.MaxResults";
    public static final String PROP_MAX_PAGINATED_RSLT = "DataServices.General.MaxPaginatedResults";
    public static final String PROP_NUM_PER_PAGE = "DataServices.General.NumPerCachePage";
    /**
     * Fallback for both result limits when their preferences are unset.
     */
    public static final int DEF_MAX_RSLT = 125;
    public static final int DEF_NUM_PER_PAGE = -1;

    private int m_numPerPage;
    private int m_maxResults;
    private int m_maxPaginatedResults;
    private boolean m_doAccessCheck;
    private boolean m_alwaysPaginate;
    private boolean m_showInactive;
    private String m_cacheId;
    private String m_cacheSessionName;
    /**
     * On by default; this class can only switch it off, never back on.
     */
    private boolean m_zeroRecordPersistCheck = true;
    private String m_recipeName;
    private java.net.URL m_URL;
    private String m_distId;
    private UserContext m_userContext;
    private java.util.Locale m_locale;
    // allow the application to store arbitrary properties in the DataContext
    // e.g. if you want to pass a parameter from your application to the data
    // layer, you can put that parameter into the DataContext instance.
    private Map<String, Object> m_propertyMap = Collections.synchronizedMap(new HashMap<String, Object>());
    // limit on the number of results at the DB level; -1 by default
    private int m_DBResultLimit = -1;
    /**
     * Cleared only by setMaxResults, so a limit taken from preferences in the constructor still
     * counts as not set.
     */
    private boolean m_maxResultsNotSet = true;

    /*
     * initialize the max results
     */
    public DataContext() {
        Preferences prefs = Preferences.getPreferences(DataContext.class);
        this.m_maxResults = prefs.getInt(PROP_MAX_RSLT, DEF_MAX_RSLT);
        // Without its own preference the paginated limit also starts at 125, not at the configured
        // max results.
        this.m_maxPaginatedResults = prefs.getInt(PROP_MAX_PAGINATED_RSLT, DEF_MAX_RSLT);
        this.m_numPerPage = prefs.getInt(PROP_NUM_PER_PAGE, DEF_NUM_PER_PAGE);

        ObjManager om = OMFactory.getObjManager();
        try {
            // Any failure to get the UserContext, a bad cast included, becomes an unchecked
            // exception, so no DataContext can be built without one configured.
            m_userContext = (UserContext) om.getObject(UserContext.class);
        } catch (Exception ex) {
            throw new DataServicesRuntimeException("Configuration Error: UserContext missing from ObjectMap", ex);
        }
        // default cache session name set to user's sessionid
        // this will get set to "DefaultCRON"
        // if context's sessionId is null
        m_cacheSessionName = m_userContext.getSessionId();
        // A null session id falls back to the fixed name "DefaultCRON", so the cache session name
        // starts non-null.
        if (m_cacheSessionName == null) {
            m_cacheSessionName = "DefaultCRON";
        }

        m_doAccessCheck = true;
        m_alwaysPaginate = false;
        m_cacheId = "";
        m_recipeName = null;
        
        // default locale is get from user context locale
        m_locale = m_userContext.getLocale();
    }

    public int getNumPerPage() {
        return m_numPerPage;
    }

    public void setNumPerPage(int numPerPage) {
        // -2 is a sentinel for 25 per page; every other value, -1 included, is stored unchanged.
        if (numPerPage == -2) { 
            m_numPerPage = 25;
        } else { 
            m_numPerPage = numPerPage;
        }
    }

    public int getMaxResults() {
        return m_maxResults;
    }

    /*
     * return true if setMaxResults has not been called on this context
     */
    public boolean maxResultsNotSet() {
        return m_maxResultsNotSet;
    }

    public int getMaxPaginatedResults() {
        // -1 means follow the general limit: with max results at 50, this returns 50.
        if (this.m_maxPaginatedResults == -1) {
            return m_maxResults;
        }
        return this.m_maxPaginatedResults;
    }

    public void setCacheId(String cacheId) {
        // Null is stored as "", so getCacheId never returns null.
        if (cacheId == null) {
            this.m_cacheId = "";
        } else {
            this.m_cacheId = cacheId;
        }
    }
    
    /**
     * Unlike the constructor, this stores null unchanged.
     */
    public void setCacheSessionName (String name) {
        m_cacheSessionName = name;
    }

    public String getCacheId() {
        return m_cacheId;
    }

    public String getCacheSessionName() {
        return m_cacheSessionName;
    }

    public void setMaxPaginatedResults(int maxResults) {

        // -2 is a sentinel for 125, the same number as DEF_MAX_RSLT but written as a literal.
        if (maxResults == -2) { 
            this.m_maxPaginatedResults = 125;
        } else {
            this.m_maxPaginatedResults = maxResults;
        }
    }

    public void setMaxResults(int maxResults) {
        // Marked as set even when -2 is passed.
        this.m_maxResultsNotSet = false;
        if (maxResults == -2) { 
            this.m_maxResults = 125;
        } else {
            this.m_maxResults = maxResults;
        }
    }
    
    public java.util.Locale getLocale() {
        return m_locale;
    }
    
    public void setLocale(java.util.Locale locale) {
        this.m_locale = locale;
    }

    public boolean doAccessCheck() {
        return this.m_doAccessCheck;
    }

    public void disableAccessCheck() {
        this.m_doAccessCheck = false;
    }

    public void enableAccessCheck() {
        this.m_doAccessCheck = true;
    }

    public boolean alwaysPaginate() {
        return this.m_alwaysPaginate;
    }

    public void setNormalPagination() {
        this.m_alwaysPaginate = false;
    }

    public void setAlwaysPaginate() {
        this.m_alwaysPaginate = true;
    }
    
    public void setShowInactive() {
    	this.m_showInactive = true;
    }
    
    public void setShowActive() {
    	this.m_showInactive = false;
    }
    
    public boolean showInactive() {
    	return this.m_showInactive;
    }

    public void setDBResultLimit(int limit) {
        m_DBResultLimit = limit;
    }

    public int getDBResultLimit() {
        return m_DBResultLimit;
    }

    public void disableZeroRecordPersistCheck() {
        m_zeroRecordPersistCheck = false;
    }

    public boolean doZeroRecordPersistCheck() {
        return m_zeroRecordPersistCheck;
    }

    public void setRecipeName(String name) {
        m_recipeName = name;
    }

    public String getRecipeName() {
        return m_recipeName;
    }

    public boolean hasRecipeName() {
        if (m_recipeName == null) {
            return false;
        }
        return true;
    }

    /**
     * Used for setting the URL for a distributor.  Setting the URL will
     * clear the distributor id value.
     * @param url the URL of the site to be used for the distributor.
     */
    public void setURL(URL url) {
        // URL and partner id exclude each other; whichever setter runs last wins.
        m_URL = url;
        m_distId = null;
    }

    /**
     * Used for getting the URL for a distributor.
     */
    public URL getURL() {
        return m_URL;
    }

    /**
     * Used for setting the distributor id.  Setting the id
     * will clear the URL value.
     * @param distId The Distributor's id
     */
    public void setPartnerId(String distId) {
        m_distId = distId;
        m_URL = null;
    }

    /**
     * Used for getting the Distributor's id
     */
    public String getPartnerId() {
        return m_distId;
    }

    /**
     * Provides access to the User's context
     * @return The user's context
     */
    public UserContext getUserContext() {
        return m_userContext;
    }

    public Long getUserKey() {
        Long userKey = m_userContext.getUserKey();
        if (userKey == null) {
            // A missing user key becomes -1, so callers never get null.
            return new Long(-1);
        } else {
            return userKey;
        }
    }

    /**
     * Returns the previous value for the name, or null if there was none; single calls may come
     * from several threads because the map is synchronized.
     */
    public Object putProperty(String name, Object value) {
        return m_propertyMap.put(name, value);
    }

    public Object getProperty(String name) {
        return m_propertyMap.get(name);
    }

    /**
     * The key set is a live view of the synchronized map: it reflects later puts, and iterating it
     * needs a lock on the map.
     */
    Collection getPropertyNames() {
        return m_propertyMap.keySet();
    }
}
