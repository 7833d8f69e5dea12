/*
 * Holds the settings of one named data source, read from the preferences, and runs the pool of
 * DataService objects that serve it. getDataSrvc hands out an idle pooled service after
 * revalidating it. Otherwise, while the connection cap allows, it reserves a slot in m_poolSize
 * and builds a new service by reflection from the configured class name; when the cap is reached
 * it sleeps and retries. freeDataSrvc puts a service back at the end of the idle list and trims
 * surplus idle services. m_poolSize counts every live service, idle or handed out, and is changed
 * under the instance lock; message services are cached separately in m_msgPool with a reference
 * count.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.Preferences;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourceInfo {

    /** Logger */
    private static final Logger log = LogManager.getLogger(DataSourceInfo.class);

    private static final long SLEEP_TIME = 10L;

    private int    m_dataObjectType;    // SQL, MSG, etc
    private int    m_srvcSubType;    // Oracle, MsSQL, DB2, JDBC, ODBC, etc
    /**
     * Maps the caller's type codes, used as array indexes, to codes for this source; stays null
     * until setDataTypeMap is called.
     */
    private int[]  m_dataTypeMap;
    private String m_connectString;
    private String m_userId;
    private String m_password;
    private String m_name;
    private String m_srvcName;
    private String m_msgConverter;
    private String m_dfltDest;
    private boolean m_useAnsiLOJ;
    private boolean m_pwdEncrypted;

    private String m_srvcClassName;

    private Driver m_jdbcDriver = null;
    /**
     * Idle services: getDataSrvc takes from index 0 and freeDataSrvc appends at the end, so the
     * oldest idle service is reused first.
     */
    private Vector m_pool;
    /**
     * Cap on live services, from MaxConnections; -1 means getDataSrvc never waits.
     */
    private int    m_maxConnections;
    /**
     * Threshold from MaxPoolSize above which freeDataSrvc trims idle services; -1 turns trimming
     * off.
     */
    private int    m_maxPoolSize;
    /**
     * Live services created and not yet discarded, both idle and in use; the idle count alone is
     * m_pool.size().
     */
    private int    m_poolSize;
    /**
     * Number of callers currently sleeping in getDataSrvc; it is read only by the debug log.
     */
    private int    m_connectWaits = 0;
    private boolean m_standAloneMode;
    /**
     * Message services keyed by message version, shared by all getMsgSrvc callers and never
     * removed.
     */
    private HashMap m_msgPool;

    /**
     * Idle limit in milliseconds passed to DataService.validate; 0 when ConnectTimeout is not
     * configured.
     */
    private long    m_connectTimeOut;
    private boolean m_reconnectOnTimeout;


    public DataSourceInfo() {
    }

    /**
     * Reads every setting from preference keys under DataServices.DataSource.<name>., e.g. name
     * Main gives DataServices.DataSource.Main.ConnectString; without a DataService key, isJDBC
     * below throws and construction fails.
     */
    public DataSourceInfo(String name) {
        String srvcString = "DataServices.DataSource." + name + ".";
        String prefString = null;
        m_name = name;
        Preferences prefs = DataManager.getDM().getPrefs();
        m_srvcName = prefs.getString(srvcString + "DataService", null);
        // The class to instantiate comes from DataServices.General.<service name>, falling back to
        // the service name itself when that key is absent.
        m_srvcClassName = prefs.getString("DataServices.General." + m_srvcName, m_srvcName);

        // Determine the type of data source
        m_dataObjectType = 2;

        // Only the prefix matters: OR gives 1, MS gives 2, DB gives 3, DEF gives 4, absent gives
        // 0, and any other prefix leaves the field at its default 0; isOracle, isMsSql and isDB2
        // test these codes.
        prefString = prefs.getString(srvcString + "SrvcSubType", null);
        if ( prefString == null ) {
            m_srvcSubType = 0;
        }
        else {
            if (prefString.startsWith("OR")) {
                m_srvcSubType = 1;
            }
            else if (prefString.startsWith("MS")) {
                m_srvcSubType = 2;
            }
            else if (prefString.startsWith("DB")) {
                m_srvcSubType = 3;
            }
            else if (prefString.startsWith("DEF")) {
                m_srvcSubType = 4;
            }
        }

        m_connectString = prefs.getString(srvcString + "ConnectString", null);
        m_userId        = prefs.getString(srvcString + "UserId", null);
        m_password      = prefs.getString(srvcString + "Password", null);
        m_pwdEncrypted  = prefs.getBoolean(srvcString + "Encrypted", false);
        // Both limits are -1 when absent; getDataSrvc treats MaxConnections -1 as no cap, and
        // freeDataSrvc treats MaxPoolSize -1 as no trimming.
        m_maxConnections = prefs.getInt(srvcString + "MaxConnections", -1);
        m_maxPoolSize = prefs.getInt(srvcString + "MaxPoolSize", -1);

        m_useAnsiLOJ    = prefs.getBoolean(srvcString + "UseAnsiLOJ", true);
        m_standAloneMode = prefs.getBoolean("DataServices.General.StandAloneMode", false);

        m_msgPool = new HashMap();

        m_pool = new Vector(20, 10);

        // The setting is in minutes and widened to long before scaling, so 5 becomes 300000 ms
        // without int overflow.
        m_connectTimeOut = prefs.getInt("DataServices.General.ConnectTimeout", 0);
        m_connectTimeOut *= 60000;  // convert minutes to milliseconds
        m_reconnectOnTimeout = prefs.getBoolean("DataServices.General.ReconnectOnTimeout", false);

        // A failed driver lookup is only printed; getJdbcConnection repeats the lookup while
        // m_jdbcDriver is still null.
        if (this.isJDBC()){
            try{
                m_jdbcDriver = DriverManager.getDriver(this.getConnectString());
            } catch (SQLException ex){
                ex.printStackTrace();
            }
        }

        if (log.isDebugEnabled()) {
	    log.debug("Adding DataSource   :" + m_name);
        }
        if (log.isDebugEnabled()) {
	    log.debug("    m_srvcName      :" + m_srvcName);
        }
        if (log.isDebugEnabled()) {
	    log.debug("    m_srvcClassName :" + m_srvcClassName);
        }
        if (log.isDebugEnabled()) {
	    log.debug("    SrvcSubType     :" + prefString);

        	log.debug("    m_connectString :" + m_connectString);

        	log.debug("    m_userId        :" + m_userId);
    	}
        if (m_pwdEncrypted) {
            if (log.isDebugEnabled()) {
	    		log.debug("    m_pwdEncrypted  : true");
            }
        }
        else {
            if (log.isDebugEnabled()) {
	    		log.debug("    m_pwdEncrypted  : false");
            }
        }
        if (log.isDebugEnabled()) {
	    log.debug("    m_maxConnections:" + Integer.toString(m_maxConnections));

        	log.debug("    m_maxPoolSize   :" + Integer.toString(m_maxPoolSize));
        }
    }

    /**
     * Opens a new JDBC connection straight from the driver, outside the DataService pool, using
     * the decrypted password from getPassword; user id and password must both be configured
     * because Properties rejects null values.
     */
    Connection getJdbcConnection() throws SQLException{
        Properties props = new Properties();
        props.setProperty("user", this.getUserId());
        props.setProperty("password", this.getPassword());
        if (m_jdbcDriver == null){
            m_jdbcDriver = DriverManager.getDriver(this.getConnectString());
        }
        return m_jdbcDriver.connect(this.getConnectString(), props);
    }

    int getDataObjectType() {
        return m_dataObjectType;
    }


    boolean isSqlService() {
        if (m_dataObjectType == 2) {
            return true;
        }
        else {
            return false;
        }
    }

    String getMsgConverter() {
        return m_msgConverter;
    }

    String getDefaultDestination() {
        return m_dfltDest;
    }

    String getConnectString() {
        return m_connectString;
    }

    String getUserId() {
        return m_userId;
    }

    /**
     * Decrypts through DataManager on every call when the Encrypted flag is set, so the field
     * keeps only the stored form.
     */
    String getPassword() {
        String out;
        if (m_pwdEncrypted)
        {
            // Decrypt the stored password
            out = DataManager.getDM().decryptTwoWay(m_password);
        }
        else
        {
            out = m_password;
        }
        return out;
    }

    String getName() {
        return m_name;
    }

    public int getSrvcSubType() {
        return m_srvcSubType;
    }


    public boolean isOracle() {
        if (m_srvcSubType == 1) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isMsSql() {
        if (m_srvcSubType == 2) {
            return true;
        }
        else {
            return false;
        }
    }

    boolean isDB2()  {
        if (m_srvcSubType == 3) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Compares case-insensitively, so jdbcservice also counts; with no DataService setting it
     * throws a RuntimeException carrying the localized missing-data-source message with this
     * source's name.
     */
    boolean isJDBC() {
		if (m_srvcName == null){
				String error = DsUtil.getRBundle().getString(
                                    "CMGT_E_MISSING_DATA_SOURCE");
                                String[] name = { m_name };
                                throw new RuntimeException (MessageFormat.format(error, name));
		}
        if ( m_srvcName.equalsIgnoreCase("JdbcService") ) {
            return true;
        }
        else {
            return false;
        }
    }

    boolean isODBC() {
        if ( m_srvcName.equalsIgnoreCase("OdbcService") ) {
            return true;
        }
        else {
            return false;
        }
    }

    boolean useAnsiLOJ() {
        return m_useAnsiLOJ;
    }

    String getSrvcName() {
        return m_srvcName;
    }

    void setDataTypeMap(int[] typeArray) {
        m_dataTypeMap = typeArray;
    }

    /**
     * Plain array lookup: setDataTypeMap must have run and ourType must be a valid index, or a
     * NullPointerException or ArrayIndexOutOfBoundsException escapes.
     */
    public int mapDataType(int ourType) {
        return m_dataTypeMap[ourType];
    }

    /**
     * readOnly is applied to whichever service is returned, pooled or new. A pooled service that
     * fails validation is discarded and its error thrown, without trying another idle one.
     */
    public DataService getDataSrvc(DsContext context, boolean readOnly)
        throws DataServicesException {
        DataService srvc;
        String srvcName = null;

        // ensures that the IDS populates necessary helper classes from the
        // IDS, like Locale, Currency, Dataset, etc.
        if (!m_standAloneMode) {
            DataManager.getDM().initializeLookUpHelper();
        }

        // Loops until an idle service is returned or a slot for a new one is reserved; the break
        // below is the only way to reach the creation code.
        while (true) {
            if ( !m_pool.isEmpty() ) {
                try {
                    // Another thread can empty the Vector between isEmpty and remove; the
                    // resulting ArrayIndexOutOfBoundsException is caught below and the loop moves
                    // on to the slot check.
                    srvc = (DataService)m_pool.remove(0);

                    // Revalidate the pooled connection before handing it out. One that fails is
                    // closed and gives back its slot, as it leaves the pool for good.
                    try {
                        srvc.validate(context, m_connectTimeOut, m_reconnectOnTimeout);
                    }
                    catch (DataServicesException e) {
                        try {
                            srvc.disconnect();
                        }
                        catch (ICCException ex) {
                            log.warn("Disconnect Failed: " + ex.getMessage());
                        }
                        synchronized (this) {
                            m_poolSize--;
                        }
                        throw e;
                    }

                    // Set on every hand-out because the same pooled objects serve both
                    // getQuerySrvc and getUpdtSrvc.
                    srvc.setReadOnlyState(readOnly);
                    return srvc;
                }
                catch (ArrayIndexOutOfBoundsException e) {
                    if (log.isDebugEnabled()) {
	            		log.debug(e, e);
	            	}
                }
            }

            // Once the cap is reached the loop keeps sleeping. An interrupt keeps the thread's
            // interrupt status and ends the wait with an exception.
            synchronized (this) {
                // Example: with MaxConnections 3 and m_poolSize 3 the caller sleeps; it wakes to a
                // freed idle service on the next pass, or reserves a slot once a discard drops
                // m_poolSize to 2.
                if ( (m_maxConnections == -1) || (m_poolSize < m_maxConnections) ) {
                    m_poolSize++;
                    break;
                }
            }
            try {
                m_connectWaits++;
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Waiting for free " + srvcName + "Connection" +
                        " - pool size: " + m_poolSize +
                        " - wait count: " + Integer.toString(m_connectWaits));
                }

                // Polls every 10 ms.
                Thread.sleep(SLEEP_TIME);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DataServicesException("Interrupted while waiting for a free connection");
            }
            finally {
                m_connectWaits--;
            }
        }
        // The slot was reserved with the check above, so the count already includes this service.
        // Both failure paths below give it back so the count matches the live services.
        try {
            // The configured class needs an accessible no-argument constructor; any reflective
            // failure becomes a DataServicesException naming the service and class.
            Class c = Class.forName(m_srvcClassName);
            srvc = (DataService)c.newInstance();
        }
        catch (Exception ex) {
            synchronized (this) {
                m_poolSize--;
            }
            String[] args = new String[2];
            args[0] = m_srvcName;
            args[1] = m_srvcClassName;
            throw new DataServicesException(
                MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_DATA_SERVICE_LOAD_ERROR"), args));
        }
        try {
            // init receives this DataSourceInfo and the read-only flag before the first validate.
            srvc.init(this, readOnly);

            srvc.validate(context, m_connectTimeOut, m_reconnectOnTimeout);
        }
        catch (DataServicesException e) {
            synchronized (this) {
                m_poolSize--;
            }
            throw e;
        }
        if (log.isDebugEnabled()) {
            log.debug(
            "Added Connection " + m_poolSize + " to the pool using " + srvcName + ": Connection locale is " + srvc.getSupportedLocale());
        }

        // The new service is not put in m_pool here; it joins the idle list only when the caller
        // frees it.
        return srvc;
    }

    /**
     * Trims only when MaxPoolSize is set, m_poolSize exceeds it and more than 10 services sit
     * idle; then up to 5 of the oldest idle services are disconnected, stopping once 10 remain.
     * Example: MaxPoolSize 20, m_poolSize 25, 13 idle: three are removed, leaving 10 idle and
     * m_poolSize 22.
     */
    public void freeDataSrvc(DataService srvc) {

        if (log.isDebugEnabled()) {
            log.debug("Status of the pool before adding the connection");
        }
        if (log.isDebugEnabled()) {
            log.debug("Pool Size: " + m_poolSize);
        }
        if (log.isDebugEnabled()) {
            log.debug(
                "Number of free connections in the pool: " + m_pool.size());
        }

        m_pool.add(srvc);

        if ( (m_maxPoolSize != -1) &&
            (m_poolSize > m_maxPoolSize) && (m_pool.size() > 10) ) {
            for (int idx=0; idx<5; idx++) {
                if (m_pool.size() > 10) {
                    try {
                        srvc = (DataService)m_pool.remove(0);
                        srvc.disconnect();
                    }
                    catch (ArrayIndexOutOfBoundsException e) {
                        break;
                    }
                    catch (ICCException ex) {
                        // A failed disconnect is only logged; the service has left the pool either
                        // way, so the count below still drops.
                        log.warn("Disconnect Failed: " + ex.getMessage());
                    }
                    synchronized (this) {
                        m_poolSize--;
                    }
                }
            }
            // Print the current state of the pool
            if (log.isDebugEnabled()) {
	        	log.debug("**Status of the pool after Shrinking its size**");
            }
            if (log.isDebugEnabled()) {
	    	log.debug("Pool Size: " + m_poolSize);
            }
            if (log.isDebugEnabled()) {
	    	log.debug(
                "Number of free connections in the pool: " + m_pool.size());
            }
        }
    }

    DataService getQuerySrvc(DsContext context) throws DataServicesException {
        return getDataSrvc(context, true);
    }

    void freeQuerySrvc(DataService srvc) {
        freeDataSrvc(srvc);
    }

    DataService getUpdtSrvc(DsContext context) throws DataServicesException {
        return getDataSrvc(context, false);
    }

    void freeUpdtSrvc(DataService srvc) {
        freeDataSrvc(srvc);
    }

    /**
     * Returns the cached service from m_msgPool after raising its reference count; on a miss it
     * loads the class named by DataServices.General.<msgVersion>, or msgVersion itself, calls init
     * with readOnly false and caches it.
     */
    DataService getMsgSrvc(String distId) throws DataServicesException {
        DataService srvc;
        String srvcName = null;
        String msgVersion = "";

        srvc = (DataService)m_msgPool.get(msgVersion);
        if ( srvc != null ) {
            srvc.incrRefCount();
            return srvc;
        }

        try {
            srvcName = DataManager.getDM().getPrefs().getString("DataServices.General." + msgVersion, msgVersion);
            Class c = Class.forName(srvcName);
            srvc = (DataService)c.newInstance();
        }
        catch (Exception ex) {
            String[] args = new String[2];
            args[0] = this.getSrvcName();
            args[1] = srvcName;
            throw new DataServicesException(
                MessageFormat.format(DsUtil.getRBundle().getString(
                    "CMGT_E_DATA_SERVICE_LOAD_ERROR"), args));
        }
        srvc.init(this, false);
        // A newly cached service is returned without incrRefCount; only later hits raise the
        // count.
        m_msgPool.put(msgVersion, srvc);
        return srvc;
    }

    /**
     * Only lowers the reference count; the service stays cached in m_msgPool.
     */
    void freeMsgSrvc(DataService msgSrvc) {
        msgSrvc.decrRefCount();
    }


    /* For testing the connection.
     If read service cannot be obtained for SQL source, the test fails */
    boolean testConnection(DsContext context) {
        // Sources that are not SQL report true without any check. For SQL ones a query service is
        // borrowed, reconnected once if its state check fails, and handed back to the pool; any
        // exception gives false.
        DataService ds = null;
        boolean status = true;

        if (this.isSqlService()) {
            // For SQL source
            try {
                ds = this.getQuerySrvc(context);

                // Check for connection
                status = ds.checkConnectState();
                if ( status == false ) {
                    // Reconnect and check again
                    ds.connect();
                    status = ds.checkConnectState();
                }

                this.freeQuerySrvc(ds);

            } catch (Exception e) {
                status = false;
            }
        }

        return status;
    }
}
