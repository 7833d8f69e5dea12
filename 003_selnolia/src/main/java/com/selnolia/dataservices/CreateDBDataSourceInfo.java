package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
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

/**
 * Extends the DataSourceInfo class to provide a Database data source implementation.
 */
 
public class CreateDBDataSourceInfo extends DataSourceInfo {
    private static final Logger log = LogManager.getLogger( CreateDBDataSourceInfo.class );
    private static final Logger poolLog = LogManager.getLogger("UNKN");
    private static final long SLEEP_TIME = 10l;
    
    private int     m_dataObjectType;
    private int     m_srvcSubType;
    private int[]   m_dataTypeMap;
    
    private String  m_connectString;
    private String  m_userId;
    private String  m_password;
    private String  m_name;
    private String  m_srvcName;
    private String  m_msgConverter;
    private String  m_dfltDest;
    private boolean m_useAnsiLOJ;
    private boolean m_pwdEncrypted;
    private String  m_srvcClassName;
    private Driver m_jdbcDriver = null;
    
    private Vector  m_pool;         // of DataService objects instantiated
    private int     m_maxConnections;   // max number of connections
    private int     m_maxPoolSize;  //max number of services
    private int     m_poolSize;     // current number of DataService objects instantiated for this source
    private int     m_connectWaits = 0;
    private boolean m_standAloneMode;
    private HashMap m_msgPool;
    private long    m_connectTimeOut;       
    private boolean m_reconnectOnTimeout;   
    
    Preferences prefs;
    private static final String ONE_WAY_ENCRYPT_DFLT = "DefaultDigester";
    private static final String TWO_WAY_ENCRYPT_DFLT = "DefaultEncrypter";
    private static final String ONE_WAY_ENCRYPTER = "DataServices.General.OneWayEncrypter";
    private static final String TWO_WAY_ENCRYPTER = "DataServices.General.TwoWayEncrypter";


    /**
     * Constructor.
     * Retrieves all preference information for this date source
     * @param name - the name of this data source
     * @param prefs - the prefs object used to initialize this data source
    */
    public CreateDBDataSourceInfo(String name, Preferences prefs) {
        String srvcString = "DataServices.DataSource." + name + ".";
        String prefString = null;
        m_name = name;
        this.prefs = prefs;
        m_srvcName   = prefs.getString(srvcString + "DataService", null);
        m_srvcClassName = prefs.getString("DataServices.General." + m_srvcName, m_srvcName);
        m_dataObjectType = 2;
        
        // Subtype by prefix: absent gives 0, "OR" 1, "MS" 2, "DB" 3, "DEF" 4. An unrecognised
        // prefix leaves the field at its default of 0.
        prefString  = prefs.getString(srvcString + "SrvcSubType",null);
        if (prefString == null ) {
            m_srvcSubType = 0;
        } else {
            if (prefString.startsWith("OR")) {
                m_srvcSubType = 1;
            } else if (prefString.startsWith("MS")) {
                m_srvcSubType = 2;
            } else if (prefString.startsWith("DB")) {
                m_srvcSubType = 3;
            } else if (prefString.startsWith("DEF")) {
                m_srvcSubType = 4;
            }
        }
        
        m_connectString   = prefs.getString(srvcString + "ConnectString", null);
        m_userId   = prefs.getString(srvcString + "UserId", null);
        m_password   = prefs.getString(srvcString + "Password", null);
        
        m_pwdEncrypted = prefs.getBoolean(srvcString + "Encrypted", false);
        // -1 means no limit on connections; getDataSrvc then never waits.
        m_maxConnections = prefs.getInt(srvcString + "MaxConnections", -1);
        m_maxPoolSize = prefs.getInt(srvcString + "MaxPoolSize", -1);
        m_useAnsiLOJ = prefs.getBoolean(srvcString + "UseAnsiLOJ", true);
        
        m_standAloneMode = prefs.getBoolean("DataServices.General." + "StandAloneMode", false);
        m_msgPool = new HashMap();
        
        m_pool = new Vector(20,10);
        // A setting of 5 becomes 300000.
        m_connectTimeOut = prefs.getInt("DataServices.General." + "ConnectTimeout",0);
        //preference is in minutes but is used as milliseconds,
        m_connectTimeOut *= 60000L;
        
        m_reconnectOnTimeout = prefs.getBoolean("DataServices.General." + "ReconnectOnTimeout",false);
        
        // isJDBC throws a RuntimeException when no DataService preference exists, so constructing
        // such a source fails. A failed driver lookup is only logged; getJdbcConnection retries
        // it.
        if (isJDBC()) {
            try {
                m_jdbcDriver = DriverManager.getDriver(getConnectString());
            } catch (SQLException e) {
                log.error("unable to get registered JDBC driver");
                e.printStackTrace();
            }
        } 
        
        if (log.isDebugEnabled() ) {  log.debug("Adding DataSource   :" + m_name);}
        if (log.isDebugEnabled() ) {  log.debug("    m_srvcName      :" + m_srvcName);}
        if (log.isDebugEnabled() ) {  log.debug("    m_srvcClassName :" + m_srvcClassName);}
        if (log.isDebugEnabled() ) {  log.debug("    SrvcSubType     :" + prefString);}
        if (log.isDebugEnabled() ) {  log.debug("    m_connectString :" + m_connectString);}
        if (log.isDebugEnabled() ) {  log.debug("    m_userId        :" + m_userId);}
        
        if(m_pwdEncrypted) {
            if (log.isDebugEnabled() ) {  log.debug("    m_pwdEncrypted  : true");}
        }else {
            if (log.isDebugEnabled() ) {  log.debug("    m_pwdEncrypted  : false");}
        }
        
        if (log.isDebugEnabled() ) {  log.debug("    m_maxConnections:" + Integer.toString(m_maxConnections) );}
        if (log.isDebugEnabled() ) {  log.debug("    m_maxPoolSize   :" + Integer.toString(m_maxPoolSize) );}
    }//ctor

    @Override
    Connection getJdbcConnection() throws SQLException{
        Properties props = new Properties();
        // User id and password must be non-null because Properties rejects null values.
        props.setProperty("user", getUserId());
        props.setProperty("password",getPassword());
        // The driver lookup is retried on each call until it succeeds; its SQLException reaches
        // the caller.
        if(m_jdbcDriver == null) {
            m_jdbcDriver = DriverManager.getDriver(getConnectString());
        }
        return m_jdbcDriver.connect(getConnectString(), props);
    }
/**
     * Returns a DataService object from the pool, or a newly created and connected one.
     *
     * @param context - The applications context.
     * @param readOnly - Whether the connection should be read only or not
     * @return DataService - The data service.
     * @throws DataServicesException
     */
    
    @Override
    public DataService getDataSrvc(DsContext context, boolean readOnly) throws DataServicesException
    {
        DataService srvc;
        String srvcName = null;
        
        // Determine if there is a free connection in the pool
        while (true) {
            // Reuse an idle service first. Otherwise create one if below the limit, or else sleep
            // and retry with no upper bound on waiting.
            if(!m_pool.isEmpty()) {
                // Another thread may take the last entry between isEmpty and remove;
                // Vector.remove(0) then throws, and the loop tries again.
                try {
                    srvc = (DataService)m_pool.remove(0);
                    srvc.setReadOnlyState(readOnly);
                    return srvc;
                } catch(ArrayIndexOutOfBoundsException e) {
                    // pool was empty, so keep on trying...
                    if(log.isDebugEnabled() )
                        log.debug(e,e);
                }
            }
            
            // m_poolSize counts every service created for this source, including those handed out,
            // not only idle ones.
            synchronized (this) {
                if (m_maxConnections == -1 || m_poolSize < m_maxConnections) {
                    m_poolSize++;
                    break;
                }
            }
            
            // otherwise - wait for a free connection
            try {
                // Counts threads currently sleeping for a free service; it is used only in the log
                // line.
                m_connectWaits++;
                
                if (poolLog.isDebugEnabled() ) {
                    poolLog.debug("Waiting for free " + srvcName + "Connection - pool size: " + m_poolSize + " - wait count: " + Integer.toString(m_connectWaits) );
                }
                // An interrupt keeps the thread's interrupt status and ends the wait with an exception.
                Thread.sleep(SLEEP_TIME);
            } catch(InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new DataServicesException("Interrupted while waiting for a free connection");
            } finally {
                m_connectWaits--;
            }
        }//while
        
        // Otherwise create a new connection.
        try{
            @SuppressWarnings("rawtypes")
            Class c = Class.forName( m_srvcClassName );
            // The class name comes from DataServices.General.<service name>, defaulting to the
            // service name itself, and needs a public no-argument constructor.
            srvc = (DataService)c.newInstance();
        }catch ( Exception ex) {
            synchronized (this) {
                m_poolSize--;
            }
            String[] args = new String[2];
            args[0] = m_srvcName;
            args[1] = m_srvcClassName;
            throw new DataServicesException( MessageFormat.format(DsUtil.getRBundle().getString("CMGT_E_DATA_SERVICE_LOAD_ERROR"), args));
        }
        //NOTE: the read only state needs to be set before connect since the connect could use the 
        //readOnly variable.
        try {
            srvc.m_connectInfo = this;
            srvc.m_readOnly = readOnly;
            srvc.connect();
        } catch(DataServicesException e) {
            synchronized (this) {
                m_poolSize--;
            }
            throw e;
        }
        
        if (poolLog.isDebugEnabled() ) {
            poolLog.debug("Added Connection " + m_poolSize + " to the pool using "+ srvcName +": Connection locale is " + srvc.getSupportedLocale() );
        }
        return srvc;
    }
    
    /**
     * Returns the connect string of this data source.
     * @return the connect string.
     */
    
     @Override
     String getConnectString() {
        return m_connectString;
    }
    
    /**
     * Returns true if this is a JDBC service.
     * @return boolean - whether this is a JDBC service.
     */
    
     @Override
     boolean isJDBC() {
        // A missing DataService preference is reported with a message naming this source.
        if (m_srvcName == null) {
            //no data service configured for this data source
            String error =
                DsUtil.getRBundle().getString("CMGT_E_MISSING_DATA_SOURCE");
            String[] name = {m_name};
            throw new RuntimeException(MessageFormat.format(error, name));
        }
        
        // Case-insensitive exact match; any other service name is not JDBC.
        if (m_srvcName.equalsIgnoreCase("JdbcService")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Return true if this is an ODBC service.
     * @return boolean true if this is an ODBC service
     */
    
     @Override
     boolean isODBC() {
        if (m_srvcName.equalsIgnoreCase("OdbcService")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the user id that is used to connect to this data source.
     * @return the user id that was used to establish this connection
     */
    
     @Override
     String getUserId() {
        return m_userId;
    }
    
    /**
     * Returns the password that is used to connect this data source.
     * @return the password that was used to establish this connection
     */
    
     @Override
     String getPassword() {
        String out;
        
        if (m_pwdEncrypted) {
            // Decrypted on every call; only the stored form is kept in the field.
            out = DataManager.getDM().decryptTwoWay(m_password);
        } else {
            out = m_password;
        }
        
        return out;
        
    }
}//class
