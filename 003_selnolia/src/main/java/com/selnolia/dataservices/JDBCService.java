/*
 * Runs database work over JDBC: it opens one connection, prepares the SQL that an Operation
 * carries, binds parameters and reads columns by numeric data-type id, and produces keys. init
 * connects and reads driver metadata to build a type map and two function strings, then sets
 * autocommit from the read-only flag. A typical read goes sqlPrepare, then setParameter, then
 * restore, then nextRow and getColumn, with each statement handle stored on the Operation and
 * closed when the rows run out. All methods share the connection m_db and the m_isConnected flag.
 * Most SQL failures close the operation's handles, run checkConnectState to flag a dead
 * connection, and rethrow as DataServicesException.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.preferences.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* Implements DataService for JDBC
*/
public class JDBCService extends DataService implements SqlDataInterface {
    private static final Logger log = LogManager.getLogger(JDBCService.class);

    /**
     * Pieces of the select that getGeneratorString builds for generator type 3. With field ID and
     * table T they give "SELECT MAX(ID) FROM T;".
     */
    public static final String GEN_SELECT = "SELECT MAX(";
    public static final String GEN_FROM = ") FROM ";
	/**
	 * Prefix of preference keys. The database product name is appended and spaces are turned into
	 * dots, so a product named "A B" reads keys such as "DataServices.A.B.SupportsIntersect".
	 */
	public static final String PROP_PREFIX = "DataServices.";

    /**
     * Registered as the out-parameter type for data type 13 (cursor) in setParameter, for both
     * null and non-null values.
     */
    private static final int ORACLE_CURSOR = -10;

    /**
     * The single connection used by every statement here. connect replaces it and disconnect
     * closes it.
     */
    private Connection m_db;
    /**
     * Whether this service believes the connection is open. The reconnect checks pair it with
     * m_db.isClosed(), and checkConnectState clears it when its test statement fails.
     */
    private boolean m_isConnected = false;
    /**
     * Two SQL function strings that mapDbFunctions reads from preferences, indexed like
     * DsFunctions.DESCRIPTIONS and DEFAULTS. getFunction returns them.
     */
    private String[] m_functions = new String[2];
    /**
     * Read per database product from preferences in init. A missing key gives true.
     */
    private boolean m_supportsIntersect;
    /**
     * Cache from locale name to LocaleDescriptor. It is loaded from the cmgt_locale table on the
     * first setLocalizedSort call that needs it and is never reloaded afterwards.
     */
    private Hashtable m_localeMap = null;
    /**
    * Constructor
    */
    public JDBCService(){
    }

    /**
    * Construct a JDBCService for a given DataSourceInfo.
    * @param connectInfo The DataSourceInfo for this JDBCService
    **/
    JDBCService(DataSourceInfo connectInfo) {
        // Only stores the info. No connection exists until init or connect runs.
        m_connectInfo = connectInfo;
    }


    /**
     * Connects, logs the database identity, builds the data type and function maps, and sets
     * autocommit from the read-only flag. A SQLException from the metadata calls is logged at
     * debug level and ends init with an exception.
     */
    public void init(DataSourceInfo ci, boolean ro) throws DataServicesException{
        super.init(ci, ro);

        // connect throws on failure, so the metadata code below runs only on an open connection.
        connect();
        try{
            DataManager dMgr = DataManager.getDataManager();
            DatabaseMetaData dbMeta = m_db.getMetaData();
            if (log.isDebugEnabled()){
                log.debug("");
            }
            log.info("##### Data Source Name: " + m_connectInfo.getName());
            log.info("##### Connected to: " + dbMeta.getURL());
            if (log.isDebugEnabled()){
                log.debug("##### Driver   : " + dbMeta.getDriverName());
            }
            if (log.isDebugEnabled()){
                log.debug("##### Version  : " + dbMeta.getDriverVersion());
            }
            if (log.isDebugEnabled()){
                log.debug("##### DbProduct: " + dbMeta.getDatabaseProductName());
            }
            if (log.isDebugEnabled()){
                log.debug("##### DbVersion: " + dbMeta.getDatabaseProductVersion());
            }
            log.info("##### UserName : " + dbMeta.getUserName());
            if (log.isDebugEnabled()){
                log.debug("");
            }

            // Stores the type map on m_connectInfo and fills m_functions. setParameter reads the
            // types back through m_connectInfo.mapDataType, so this must run before parameters are
            // bound.
            mapDataTypes(dbMeta, dMgr);
            mapDbFunctions(dbMeta, dMgr);
            m_maxRequests = 1;
            Preferences prefs = dMgr.getPrefs();
            // The key is the prefix, then the product name, then ".SupportsIntersect", with every
            // space turned into a dot.
            String prop = PROP_PREFIX+dbMeta.getDatabaseProductName()+".SupportsIntersect";
            m_supportsIntersect = prefs.getBoolean(prop.replace(' ','.'), true);

            try{
                // Like the metadata failures, a failure to set autocommit ends init with an
                // exception.
                if (m_readOnly) {
                    // Read-only mode uses autocommit, so each statement commits on its own.
                    // Writable mode leaves each transaction open for commit or rollback.
                    m_db.setAutoCommit(true);
                } else {
                    m_db.setAutoCommit(false);
                }
            }catch(SQLException ex){
                ex.printStackTrace();
                log.error("Modify Connection Failed: " + ex.getMessage(), ex);
                throw new DataServicesException(ex);
            }
        } catch(SQLException ex){
            // The cause is logged only at debug level. The wrapped exception carries the detail to
            // the caller.
            if (log.isDebugEnabled()){
                log.debug(ex, ex);
            }
            throw new DataServicesException(ex);
        }
    }

    /**
     * Switches autocommit to match the new flag, then records the flag through the superclass. If
     * setAutoCommit fails while the connection test still passes, the error is thrown. If the test
     * fails, the method reconnects and calls itself again, and after that call returns the flag is
     * recorded once more here.
     */
    public void setReadOnlyState(boolean ro) throws DataServicesException{

        try{
            // An unchanged flag returns at once, so super.setReadOnlyState is skipped as well.
            if (m_readOnly == ro) return;
            if (ro) {
                m_db.setAutoCommit(true);
            } else {
                m_db.setAutoCommit(false);
            }
        }catch(SQLException ex){
            if (this.checkConnectState()) {
                throw new DataServicesException(ex);
            }
            else {
                this.connect();
                this.setReadOnlyState(ro);
            }
        }
        super.setReadOnlyState(ro);
    }

    /**
     * Takes a fresh connection from m_connectInfo and, for a writable service, turns autocommit
     * off. After a failed getJdbcConnection the flag ends false; after success it ends true.
     */
    public void connect() throws DataServicesException{
        m_isConnected = true;
        try{
            m_db = m_connectInfo.getJdbcConnection();
        }
        catch (SQLException ex){
            m_isConnected = false;
            log.error("Connection Failed: " + ex.getMessage(), ex);
            log.error("  Connect String : " + m_connectInfo.getConnectString());
            log.error("  User           : " + m_connectInfo.getUserId());
            // Drivers may chain further SQLExceptions. Only the first chained one is logged.
            SQLException ex2 = ex.getNextException();
            if(ex2 != null){
                log.warn(" - next Error: "+ex2.getMessage(), (Throwable)ex2);
            }
            throw new DataServicesException(ex);
        }
        m_isConnected = true;
        try{
            // A read-only service keeps the new connection's default autocommit, which JDBC
            // specifies as on. init and setReadOnlyState set it explicitly.
            if (!m_readOnly) {
                m_db.setAutoCommit(false);
            }
        }catch(SQLException ex){
            ex.printStackTrace();
            log.error("Modify Connection Failed: " + ex.getMessage(), ex);
            throw new DataServicesException(ex);
        }
    }


    public void disconnect() throws DataServicesException{
        // -- May be called more than once; does nothing if already disconnected
        if (!m_isConnected) return;
        // The flag is cleared before close. A failed close still leaves the service marked
        // disconnected, and a second call returns at once.
        m_isConnected = false;
        try{
            m_db.close();
        }
        catch (SQLException ex){
            m_isConnected = false;
            // A failed close is logged as a warning and not thrown. Callers such as
            // checkConnectState and validate can then go on to reconnect.
            log.warn("Disconnect Failed: " + ex.getMessage(), ex);
            log.warn("          Connect String : " + m_connectInfo.getConnectString());
            log.warn("          User           : " + m_connectInfo.getUserId());
            log.warn("    ***** Connection may have become stale - this is for information only *****");
        }
        log.info("Disconnected from: " + m_connectInfo.getConnectString());
    }

    /**
     * Builds the 14-entry array that maps this code's data-type ids to java.sql.Types codes and
     * stores it on m_connectInfo. Ids 4 to 10 get defaults and the rest stay 0, which equals
     * Types.NULL. Only a driver that reports no CONVERT support has its getTypeInfo scanned for
     * substitutes. A SQLException during the scan is logged at debug level, and the array with any
     * substitutions made so far is still stored.
     */
    private void mapDataTypes(DatabaseMetaData dbMeta, DataManager dMgr) throws
      DataServicesException{

        boolean supportsLong = false;
        boolean supportsInt = false;
        boolean supportsDecimal = false;
        boolean supportsNumeric = false;
        boolean supportsDouble = false;
        boolean supportsFloat = false;
        boolean supportsTimestamp = false;

        int[] typeArray = new int[14];

        // Default JDBC types, indexed by data type id
        typeArray[4] = Types.BIT;
        typeArray[5] = Types.TIMESTAMP;
        typeArray[6] = Types.DECIMAL;
        typeArray[7] = Types.DOUBLE;
        typeArray[8] = Types.BIGINT;
        typeArray[9] = Types.VARCHAR;
        typeArray[10] = Types.LONGVARBINARY;

        try{
            // When the driver supports CONVERT, the defaults above are kept as they are.
            if (!dbMeta.supportsConvert()) {
                int jdbcType;
                ResultSet rs = dbMeta.getTypeInfo();
                while(rs.next()){
                    // Columns 1 and 2 of getTypeInfo are the database type name and its
                    // java.sql.Types code.
                    String dbType = rs.getString(1);
                    switch(jdbcType = rs.getInt(2)){
                        case Types.DECIMAL :
                            supportsDecimal = true;
                            break;
                        case Types.NUMERIC :
                            supportsNumeric = true;
                            break;
                        case Types.FLOAT :
                            supportsFloat = true;
                            break;
                        case Types.DOUBLE :
                            supportsDouble = true;
                            break;
                        case Types.INTEGER :
                            supportsInt = true;
                            break;
                        case Types.BIGINT :
                            supportsLong = true;
                            break;
                        case Types.TIMESTAMP :
                            supportsTimestamp = true;
                            break;
                        default :
                            break;
                        }
                        if (log.isDebugEnabled()){
                            log.debug("### "+dbType+" mapped to "+jdbcType);
                        }
                }
                rs.close();

                // Does not support LONG, but does support INTEGER
                if (!supportsLong && supportsInt) {
                    // For example, a database that lists INTEGER but not BIGINT makes id 8 map to
                    // INTEGER. setParameter then binds Long values for that id with setInt.
                    typeArray[8] = Types.INTEGER;
                    if (log.isDebugEnabled()){
                        log.debug("### LONG mapped to INTEGER");
                    }
                }
                // Does not support DECIMAL, but does support NUMERIC
                if (!supportsDecimal && supportsNumeric) {
                    typeArray[6] = Types.NUMERIC;
                    if (log.isDebugEnabled()){
                        log.debug("### DECIMAL mapped to NUMERIC");
                    }
                }
                // Does not support DOUBLE, but does support FLOAT
                if (!supportsDouble && supportsFloat) {
                    typeArray[7] = Types.FLOAT;
                    if (log.isDebugEnabled()){
                        log.debug("### DOUBLE mapped to FLOAT");
                    }
                }
                // Does not support TIMESTAMP - check for alternate mapping
                if (!supportsTimestamp) {
                    Preferences prefs = dMgr.getPrefs();
                    String prop = PROP_PREFIX+dbMeta.getDatabaseProductName()+".DATE";
                    // -999 marks a missing preference. A value that is found is taken as the
                    // java.sql.Types code for id 5 as it stands.
                    int typeMap = prefs.getInt(prop.replace(' ','.'), -999);
                    if (typeMap != -999) {
                        typeArray[5] = typeMap;
                        if (log.isDebugEnabled()){
                            log.debug("### DATE mapped to "+Integer.toString(typeMap));
                        }
                    }
                    else {
                        if (log.isDebugEnabled()){
                            log.debug("### No type mapping found for DATE dataType");
                        }
                    }
                }
            }
        }catch(SQLException ex){
            if (log.isDebugEnabled()){
                log.debug(ex, ex);
            }
        }
        // This line is also reached after a caught scan failure, so a map is stored in that case
        // too.
        m_connectInfo.setDataTypeMap(typeArray);
    }

    /**
     * Reads each of the two function strings from preferences. The key is the dotted product-name
     * prefix followed by the DsFunctions description, and the DsFunctions default is the fallback.
     * If the product name cannot be read, the prefix is empty and the keys are the bare
     * descriptions.
     */
    private void mapDbFunctions(DatabaseMetaData dbMeta, DataManager dMgr) throws
                                            DataServicesException{
        String prop=null;
        Preferences prefs = dMgr.getPrefs();

        try{
            prop = PROP_PREFIX+dbMeta.getDatabaseProductName();
            prop = prop.replace(' ','.');
        }catch(SQLException ex){
            prop = "";
        }

        for(int i = 0; i < 2; i++) {
            m_functions[i] = prefs.getString(prop+DsFunctions.DESCRIPTIONS[i], DsFunctions.DEFAULTS[i]);
        }
    }

    /**
     * An index out of range returns a marker string instead of throwing. Valid indexes are 0 and
     * 1.
     */
    public String getFunction(int i) throws DataServicesException{
        if (i < 0 || i >= m_functions.length) {
            return "*** Invalid function ***";
        }
        return m_functions[i];
    }

    public boolean supportsIntersect() {
        return m_supportsIntersect;
    }

    /**
     * Executes the statement already prepared on op and stores the outcome as op's result handle;
     * descriptors is not read. A plain statement uses executeQuery. A stored procedure with a
     * result set runs executeQuery, and then, per the vendor checks on m_connectInfo, takes the
     * cursor from out-parameter 1 or the statement's current result set. A stored procedure
     * without one runs executeUpdate and leaves a null result handle. On failure every handle is
     * closed and cleared on op before the exception is wrapped.
     */
    public void restore(DsContext dsContext, Operation op, Vector descriptors) throws DataServicesException{

        ResultSet sqlResults;
        PreparedStatement sqlRqst = null;
        CallableStatement storedSqlRqst = null;

        sqlResults = null;
        op.debugLogSql(false);

         try{
            // The handle is chosen by isSQLStoredProcOperation, so sqlPrepare must first have
            // created that same kind of handle. Otherwise the execute call below meets a null.
            if (!op.isSQLStoredProcOperation()) {
                sqlRqst = op.getOperationHandle();
            } else {
                storedSqlRqst = op.getAlternateOperationHandle();
            }
            if (log.isDebugEnabled()){
                log.debug("> JDBCService.executeQuery "+dsContext.getType());
            }

            if (!op.isSQLStoredProcOperation()) {
                // Not a stored procedure
                sqlResults = sqlRqst.executeQuery();
            }
            else {
                if (op.usesResultSet()) {
                    sqlResults = storedSqlRqst.executeQuery();
                    if (m_connectInfo.isOracle()) {
                        // getObject(1) needs parameter 1 registered as an out parameter, as
                        // setParameter does for data type 13.
                        sqlResults = (ResultSet)storedSqlRqst.getObject(1); // get the cursor
                    }
                    else if (m_connectInfo.isDB2()) {
                        sqlResults = storedSqlRqst.getResultSet(); // get the cursor
                    }
                }
                else {
                    storedSqlRqst.executeUpdate();
                }
                // Only the first warning in the chain is logged, and it does not stop the call.
                SQLWarning w = storedSqlRqst.getWarnings();
                if (w != null){
                    log.warn("JDBC Warning - Code : "+w.getErrorCode()+" State: "+w.getSQLState());
                }
            }

            if (log.isDebugEnabled()){
                log.debug("< JDBCService.executeQuery "+dsContext.getType());
            }
        }catch(SQLException ex){
            try{
                // Both handles are set to null on op, so the next sqlPrepare creates fresh
                // statements instead of reusing closed ones.
                if(sqlResults != null){
                    sqlResults.close();
                }
                if (sqlRqst != null){
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                }
                if (storedSqlRqst != null) {
                    storedSqlRqst.clearParameters();
                    storedSqlRqst.close();
                }
                op.setOperationHandle(null);
                op.setAlternateOperationHandle(null);
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            // Runs before the error is logged, so a broken connection is closed and flagged for
            // the next reconnect check. Its result is not used here.
            checkConnectState();
            log.error("JDBCService.restore Error: "+ex.getMessage(), ex);
			ex.printStackTrace();

            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
        // Reached only on success. For executeUpdate stored procedures this stores null, and
        // getColumn then reads the callable statement because usesResultSet is false.
        op.setResultHandle(sqlResults);
    }

    /**
     * Same execution and cleanup as the Vector overload; the bean is not read.
     */
    public void restore(DsContext dsContext, Operation op, DsBean bean) throws
      DataServicesException{

        ResultSet sqlResults;
        PreparedStatement sqlRqst = null;
        CallableStatement storedSqlRqst = null;

        sqlResults = null;
        op.debugLogSql(false);

         try{
            if (!op.isSQLStoredProcOperation()) {
                sqlRqst = op.getOperationHandle();
            } else {
                storedSqlRqst = op.getAlternateOperationHandle();
            }
            if (log.isDebugEnabled()){
                log.debug("> JDBCService.executeQuery "+dsContext.getType());
            }

            if (!op.isSQLStoredProcOperation()) {
                // Not a stored procedure
                sqlResults = sqlRqst.executeQuery();
            }
            else {
                if (op.usesResultSet()) {
                    sqlResults = storedSqlRqst.executeQuery();
                    if (m_connectInfo.isOracle()) {
                        // Same vendor cursor handling as the other overload: out-parameter 1 in
                        // one case, the statement's current result set in the other.
                        sqlResults = (ResultSet)storedSqlRqst.getObject(1); // get the cursor
                    }
                    else if (m_connectInfo.isDB2()) {
                        sqlResults = storedSqlRqst.getResultSet(); // get the cursor
                    }
                }
                else {
                    storedSqlRqst.executeUpdate();
                }
                SQLWarning w = storedSqlRqst.getWarnings();
                if (w != null){
                    log.warn("JDBC Warning - Code : "+w.getErrorCode()+" State: "+w.getSQLState());
                }
            }

            if (log.isDebugEnabled()){
                log.debug("< JDBCService.executeQuery "+dsContext.getType());
            }
        }catch(SQLException ex){
            try{
                if(sqlResults != null){
                    sqlResults.close();
                }
                if (sqlRqst != null){
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                }
                if (storedSqlRqst != null) {
                    storedSqlRqst.clearParameters();
                    storedSqlRqst.close();
                }
                // After a failure, op holds no handles, so the op must go through sqlPrepare again
                // before reuse.
                op.setOperationHandle(null);
                op.setAlternateOperationHandle(null);
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.restore Error: "+ex.getMessage(), ex);
			ex.printStackTrace();

            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
        // Only a successful execution replaces op's result handle.
        op.setResultHandle(sqlResults);
    }

    public void restoreLink(DsContext dsContext, DsElement linkElement, Operation op,
      Vector descriptors) throws DataServicesException{


        // linkElement is ignored. The link is executed exactly like a plain restore.
        restore(dsContext, op, descriptors);
    }

    /**
     * Runs op's plain prepared statement as an update, then closes it and clears the handle, so
     * every persist uses up its statement. If op holds no handle, the statement is prepared here
     * from op's SQL text. Zero affected rows raise an error for a non-stored-procedure op when the
     * context asks for that check.
     */
    public void persist(DsContext dsContext, Operation op) throws DataServicesException{

        String bizObjName = dsContext.getType();
        PreparedStatement sqlRqst = op.getOperationHandle();
        int rowCount = 0;
        op.debugLogSql(false);

        try{
            // Reconnects when the connection is closed or has been flagged down, for example after
            // checkConnectState failed its test.
            if (m_db.isClosed() || !m_isConnected) {
                // Database restart? Attempt to reconnect.
                connect();
            }
            // A null handle means sqlPrepare did not run or an earlier call closed the handle. A
            // statement prepared here has no parameters bound by setParameter.
            if (sqlRqst == null) {
                sqlRqst = m_db.prepareStatement(op.getOperationString());
                op.setOperationHandle(sqlRqst);
            }
            if (log.isDebugEnabled()){
                log.debug("> JDBCService.executeUpdate "+bizObjName);
            }
            rowCount = sqlRqst.executeUpdate();
            if (log.isDebugEnabled()){
                log.debug("< JDBCService.executeUpdate "+bizObjName);
            }
            // The handle is closed on success too, so the next persist of this op must prepare
            // again.
            sqlRqst.clearParameters();
            sqlRqst.close();
            op.setOperationHandle(null);
            // For example, an UPDATE whose WHERE matches nothing returns 0 and fails here when
            // doZeroRecordPersistCheck is true. This exception is not a SQLException, so it passes
            // the catch below unchanged, and the statement is already closed.
            if(!op.isSQLStoredProcOperation() && rowCount == 0 && dsContext.doZeroRecordPersistCheck()) {
                op.debugLogSql(true);
                throw new DataServicesException(DsUtil.getRBundle().getString("CMGT_E_ZERO_RECORD_PERSISTED"));
            }
        }catch(SQLException ex){
            try{
                if (sqlRqst != null) {
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                }
                op.setOperationHandle(null);
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.persist Error: "+ex.getMessage(), ex);
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    public void prepare(DsContext context, Vector descriptors, Operation op,
      boolean force) throws DataServicesException{

        // descriptors is not used; all the work is in sqlPrepare.
        sqlPrepare(context, op, force);
    }

    /**
     * Makes sure op holds an open statement of the kind its stored-procedure flag asks for. An
     * existing handle is reused unless force is set or the connection had to be reopened; in those
     * cases it is closed and cleared first. A new handle comes from prepareCall for stored
     * procedures and from prepareStatement otherwise, and it is stored back on op. On a
     * SQLException both handles are closed and cleared, so the next call starts fresh.
     */
    public void sqlPrepare(DsContext context, Operation op, boolean force) throws DataServicesException{
        CallableStatement storedSqlRqst = null;
        PreparedStatement sqlRqst = null;
        if (op.isSQLStoredProcOperation()) {
            storedSqlRqst = op.getAlternateOperationHandle();
        }
        else {
            sqlRqst = op.getOperationHandle();
        }

        try{
            if (m_db.isClosed() || !m_isConnected) {
                // Database restart?
                this.connect();
                // A statement belongs to the connection that created it, so after a reconnect the
                // old handle is closed and replaced.
                force = true;
            }
            if (force && (sqlRqst != null || storedSqlRqst != null)){
                if(log.isDebugEnabled()){
                    log.debug("JdbcService.prepare force re-prepare");
                }
                if (sqlRqst != null) {
                    sqlRqst.clearParameters();
                }
                if (storedSqlRqst != null) {
                    storedSqlRqst.clearParameters();
                }

                if (sqlRqst != null) {
                    sqlRqst.close();
                }
                if (storedSqlRqst != null) {
                    storedSqlRqst.close();
                }

                // Handles on op are cleared as well as closed, so a closed statement is never
                // offered for reuse.
                op.setOperationHandle(null);
                op.setAlternateOperationHandle(null);

                // The local copies are set to null too, so the branch below prepares new
                // statements.
                sqlRqst = null;
                storedSqlRqst = null;
            }

            // Reuse keeps any parameters bound earlier until setParameter overwrites them, because
            // JDBC parameter values stay set until cleared.
            if (sqlRqst != null || storedSqlRqst != null){
                if(log.isDebugEnabled()){
                    log.debug("JdbcService.prepare re-use SQL: "+op.getOperationString());
                }
            }
            else {
                if(log.isDebugEnabled()){
                    log.debug("JdbcService.prepare SQL: "+op.getOperationString());
                }
                if (op.isSQLStoredProcOperation()){
                    storedSqlRqst = m_db.prepareCall(op.getOperationString());
                    op.setAlternateOperationHandle(storedSqlRqst);
                } else {
                    sqlRqst = m_db.prepareStatement(op.getOperationString());
                    op.setOperationHandle(sqlRqst);
                }
            }
        }catch(SQLException ex){
            try{
                if(sqlRqst != null){
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                }
                op.setOperationHandle(null);
                if(storedSqlRqst != null){
                    storedSqlRqst.clearParameters();
                    storedSqlRqst.close();
                }
                op.setAlternateOperationHandle(null);
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.prepare Error: "+ex.getMessage(), ex);
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    public void setParameter(Operation op, int index, int type, Object value) throws
      DataServicesException{

       // Binds an input value, with isOutParam false.
       setParameter(op, index, type, value, false);
    }

    /**
     * Binds or registers parameter index on op's current handle, choosing by data-type id: 5
     * Timestamp, 6 BigDecimal, 7 Double, 8 Long, 9 String, 11 binary file, 12 text file, 13
     * cursor, and anything else as an object. Out parameters are registered only on the
     * stored-procedure path; plain statements ignore isOutParam. A non-null value for id 11 or 12
     * is bound as a stream even when isOutParam is true. Id 13 always uses storedRqst, so it needs
     * a stored-procedure op. Any exception, including a failure to open a file, closes and clears
     * the handle.
     */
    public void setParameter(Operation op, int index, int type, Object value, boolean isOutParam) throws
      DataServicesException{
      // Assume that the value object, if not null, is appropriate.
      // Default SQL types will be chosen to match objects.
      // Files are passed as streams.
      CallableStatement storedRqst = null;
      PreparedStatement sqlRqst = null;
      if (op.isSQLStoredProcOperation()) {
        storedRqst = op.getAlternateOperationHandle();
      }
      else {
        sqlRqst = op.getOperationHandle();
      }

        try{
        if (value != null){
            switch(type){
                case 5 :   // Timestamp
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        // An out Timestamp is registered as Types.DATE, not TIMESTAMP.
                        storedRqst.registerOutParameter(index, Types.DATE);
                      }
                      else {
                        storedRqst.setObject(index, value);
                      }
                    }
                    else {
                      sqlRqst.setObject(index, value);
                    }
                    break;
                case 6 :   // BigDecimal
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        storedRqst.registerOutParameter(index, Types.NUMERIC);
                      }
                      else {
                        storedRqst.setObject(index, value);
                      }
                    }
                    else {
                      sqlRqst.setObject(index, value);
                    }
                    break;
                case 7 :   // Double
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        // An out Double uses the mapped type: DOUBLE by default, or FLOAT where
                        // mapDataTypes made that substitution.
                        storedRqst.registerOutParameter(index, m_connectInfo.mapDataType(type));
                      }
                      else {
                        // When id 7 maps to FLOAT, the Double is narrowed to float, so 0.1 is
                        // bound as 0.1f. Other mappings pass the Double unchanged.
                        switch(m_connectInfo.mapDataType(type)) {
                          case Types.FLOAT:
                            storedRqst.setFloat(index, ((Double)value).floatValue());
                            break;
                          default:
                            storedRqst.setObject(index, value);
                            break;
                        }
                      }
                    }
                    else {
                      switch(m_connectInfo.mapDataType(type)) {
                        case Types.FLOAT:
                          sqlRqst.setFloat(index, ((Double)value).floatValue());
                          break;
                        default:
                          sqlRqst.setObject(index, value);
                          break;
                      }
                    }
                    break;
                case 8 :   // Long
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        storedRqst.registerOutParameter(index, m_connectInfo.mapDataType(type));
                      }
                      else {
                        // When id 8 maps to INTEGER, intValue keeps only the low 32 bits of the
                        // Long. For example, 4294967297L is bound as 1.
                        switch(m_connectInfo.mapDataType(type)) {
                          case Types.INTEGER:
                             storedRqst.setInt(index, ((Long)value).intValue());
                             break;
                          default:
                            storedRqst.setObject(index, value);
                            break;
                        }
                      }
                    }
                    else {
                      switch(m_connectInfo.mapDataType(type)) {
                        case Types.INTEGER:
                           sqlRqst.setInt(index, ((Long)value).intValue());
                           break;
                        default:
                            sqlRqst.setObject(index, value);
                            break;
                      }
                    }
                    break;
                case 9 :   // String
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        storedRqst.registerOutParameter(index, Types.VARCHAR);
                      }
                      else {
                        storedRqst.setString(index, (String)value);
                      }
                    }
                    else {
                      sqlRqst.setString(index, (String)value);
                    }
                    break;
                case 11 :   // Binary file
                    if (op.isSQLStoredProcOperation()) {
                        // The stream goes to the driver and is not closed in this method. The file
                        // length is cast to int, so a length above Integer.MAX_VALUE wraps:
                        // 3000000000 bytes becomes -1294967296.
                        FileInputStream iStrm = new FileInputStream((File)value);
                        long longLen = ((File)value).length();
                        int len = (int)longLen;
                        storedRqst.setBinaryStream(index, iStrm, len);
                    }
                    else {
                        FileInputStream iStrm = new FileInputStream((File)value);
                        long longLen = ((File)value).length();
                        int len = (int)longLen;
                        sqlRqst.setBinaryStream(index, iStrm, len);
                     }
                    break;
                case 12 :   // Text file
                    if (op.isSQLStoredProcOperation()) {
                        // The length passed is the file's byte count. FileReader decodes with the
                        // platform default charset, so the byte count equals the character count
                        // only for single-byte text.
                        FileReader fRdr = new FileReader((File)value);
                        long longLen = ((File)value).length();
                        int len = (int)longLen;
                        storedRqst.setCharacterStream(index, fRdr, len);
                    }
                    else {
                        FileReader fRdr = new FileReader((File)value);
                        long longLen = ((File)value).length();
                        int len = (int)longLen;
                        sqlRqst.setCharacterStream(index, fRdr, len);
                    }
                    break;

                case 13 :   // Cursor
                    // Registered whatever isOutParam says, and only on the callable handle.
                    storedRqst.registerOutParameter(index, ORACLE_CURSOR);
                    break;

                default :
                    if (op.isSQLStoredProcOperation()) {
                      if (isOutParam) {
                        // An unknown id is registered as JAVA_OBJECT when it is an out parameter.
                        storedRqst.registerOutParameter(index, Types.JAVA_OBJECT);
                      }
                      else {
                        storedRqst.setObject(index, value);
                      }
                    }
                    else {
                      sqlRqst.setObject(index, value);
                    }
                    break;
            }
        }
        else {    // The value is null
          int jdbcType;
          // A null BigDecimal uses the JDBC type mapped for Long
          if (type == 6) {
            jdbcType = m_connectInfo.mapDataType(8);
          }
          else {
            jdbcType = m_connectInfo.mapDataType(type);
          }
          if (op.isSQLStoredProcOperation()) {
            if (isOutParam) {
                // Null out parameters get a type for each id. Ids 5 to 9 and 13 match the non-null
                // branch, ids 11 and 12 add BLOB and CLOB, and any other id gets JAVA_OBJECT.
                switch(type){

                      case 5 :   // Timestamp
                          storedRqst.registerOutParameter(index, Types.DATE);
                          break;

                      case 6 :   // BigDecimal
                          storedRqst.registerOutParameter(index, Types.NUMERIC);
                          break;

                      case 7 :   // Double
                          storedRqst.registerOutParameter(index, m_connectInfo.mapDataType(type));
                          break;

                      case 8 :   // Long
                          storedRqst.registerOutParameter(index, m_connectInfo.mapDataType(type));
                          break;

                      case 9 :   // String
                          storedRqst.registerOutParameter(index, Types.VARCHAR);
                          break;

                      case 11 :   // Binary file
                          storedRqst.registerOutParameter(index, Types.BLOB);
                        break;

                      case 12 :   // Text file
                          storedRqst.registerOutParameter(index, Types.CLOB);
                        break;

                      case 13 :   // Cursor
                          storedRqst.registerOutParameter(index, ORACLE_CURSOR);
                        break;

                      default :
                        storedRqst.registerOutParameter(index, Types.JAVA_OBJECT);
                        break;
                 }
              }
              else {
                // A null input is bound with setNull, using the type chosen above.
                storedRqst.setNull(index, jdbcType);
              }
          }
          else {  // Not a stored proc operation
            sqlRqst.setNull(index, jdbcType);
          }

        }
        }catch(Exception ex){
            try{
                // Cleanup picks the handle by the stored-procedure flag, the same handle the
                // binding used.
                if (op.isSQLStoredProcOperation()) {
                  storedRqst.clearParameters();
                  storedRqst.close();
                  op.setAlternateOperationHandle(null);
                }
                else {
                  sqlRqst.clearParameters();
                  sqlRqst.close();
                  op.setOperationHandle(null);
                }
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            // Runs before logging, so a dead connection is flagged for the next reconnect check.
            checkConnectState();
            log.error("JDBCService.setParameter Error: "+ex.getMessage(), ex);
            log.error("JDBCService.setParameter SQL  : "+op.getOperationString());
            // The value's toString is logged, so a file parameter shows its path.
            if (value != null){
               log.error("JDBCService.setParameter Parameter: "+
                                        Integer.toString(index)+" Value: "+
                                        value.toString()+
                                        " DataType: "+DsDataType.DESCRIPTIONS[type]);
            } else {
               log.error("JDBCService.setParameter Parameter: "+
                                        Integer.toString(index)+" Value: *** NULL ***  "+
                                        "DataType: "+DsDataType.DESCRIPTIONS[type]);
            }
            throw new DataServicesException(ex);
        }
    }

    public void commit() throws DataServicesException{

        try{
            // By the JDBC contract, commit fails while autocommit is on, so this belongs to
            // writable services.
            m_db.commit();
        }catch(SQLException ex){
            checkConnectState();
            log.error("JDBCService.commit Error: "+ex.getMessage(), ex);
            throw new DataServicesException(ex);
        }
    }

    public void rollback() throws DataServicesException{

        try{
            // Skipped when the connection is already closed, so a rollback after disconnect does
            // nothing instead of failing.
            if (!m_db.isClosed()) {
               m_db.rollback();
            }
        }catch(SQLException ex){
            checkConnectState();
            log.error("JDBCService.rollback Error: "+ex.getMessage(), ex);
            throw new DataServicesException(ex);
        }
    }

    /**
     * Tests the connection by running the SQL from getConnectionTestString. On success it returns
     * the current m_isConnected flag unchanged. Any SQLException disconnects, logs, and returns
     * false. setReadOnlyState uses the result to decide whether to reconnect; the other callers
     * rely on the cleared flag.
     */
    public boolean checkConnectState() throws DataServicesException{

        try{
            PreparedStatement pstmt;
            pstmt = m_db.prepareStatement(getConnectionTestString());
            pstmt.execute();
            try{
                pstmt.close();
            }catch(SQLException e){
                if(log.isDebugEnabled()){
                    log.debug(e, e);
                }
            }
        }
        catch (SQLException ex){
            // Assume that any SQLException says both that we're no longer connected
            // and that the connection is broken

            try{
                // disconnect closes m_db and clears the flag. Its errors are only logged at debug
                // level.
                this.disconnect();
            }catch (DataServicesException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }

            log.error("JDBCService.checkConnectState Error: Connection test failed - Closing connection");
            m_isConnected = false;
        }
        return m_isConnected;
    }

    /**
     * Picks the test SQL by service sub-type. Sub-type 2 reads a preference that defaults to
     * SELECT '1'. Sub-types 1 and 3 read preferences with no default. Any other sub-type returns
     * null.
     */
    private String getConnectionTestString() {
        //Get Simple Select prepareStatement From Preferences
        DataManager dm = DataManager.getDM();
        Preferences prefs = dm.getPrefs();
        String connectionString = null;

        if(m_connectInfo.getSrvcSubType() == 2){          // SQL Server
            connectionString = prefs.getString("DataServices.Microsoft.SQL.Server.ConnectionTestString", "SELECT '1'");
        }
        else if (m_connectInfo.getSrvcSubType() == 1) {   // Oracle
            connectionString = prefs.getString("DataServices.Oracle.ConnectionTestString", null);
        }
        else if (m_connectInfo.getSrvcSubType() == 3) {   // DB2
            connectionString = prefs.getString("DataServices.DB2.ConnectionTestString", null);
        }

        return connectionString;
    }

    /**
     * Reads one column of the current row and converts it by the DataMap's data-type id. It reads
     * from the result set when op uses one and from the callable statement's out parameters
     * otherwise. After the read, wasNull turns SQL NULL into Java null, so a null column does not
     * come back as 0 or false. On failure the statement and result set are closed, the handle
     * cleared, and the error wrapped.
     */
    public Object getColumn(Operation op, DataMap colDesc) throws DataServicesException{

        int colNum = colDesc.getColNum();
        int colType = colDesc.getType();
        Object newValue = null;
        ResultSet sqlResults = op.getResultHandle();
        String numberString = null;
        CallableStatement callStmtResultHandle = op.getAlternateOperationHandle();
		
        // JDBC columns are numbered from 1, so 0 names no column and yields null without touching
        // the statement.
        if (colNum == 0) {
            return null;
        }
        try{
            switch(colType) {
                case 5 :   // Timestamp
					if (op.usesResultSet()) {
						newValue = sqlResults.getTimestamp(colNum);
					}
					else {
						newValue = callStmtResultHandle.getTimestamp(colNum);
					}
                    break;
                case 4 :   // Boolean
					if (op.usesResultSet()) {
						newValue = new Boolean(sqlResults.getBoolean(colNum));
					}
					else {
						newValue = new Boolean(callStmtResultHandle.getBoolean(colNum));
					}
                    break;
               case 6 :   // BigDecimal
					if (op.usesResultSet()) {
						try{
							// This getBigDecimal form with a scale is the deprecated JDBC one and
							// returns the value at that scale. If it throws, the column text is
							// parsed again below.
							newValue = sqlResults.getBigDecimal(colNum, colDesc.getScale());
						}catch(Exception numEx){
							numberString = sqlResults.getString(colNum);
							if (numberString != null) {
								int positionOfE = numberString.indexOf('E');
								if (positionOfE != -1) {
									// The value passes through a double, so digits beyond double
									// precision are rounded. For "1.25E2", the mantissa 1.25 times
									// 10 to the 2 gives 125.0, which becomes BigDecimal 125 with
									// no point, so the else branch rebuilds it from "125".
									int powerOfTen = Integer.parseInt(numberString.substring(numberString.indexOf('E') + 1, numberString.length()));
									newValue = new BigDecimal(Double.parseDouble(numberString.substring(0, numberString.indexOf('E'))) * Math.pow(10, powerOfTen));
									numberString = newValue.toString();
									if (numberString.indexOf('.') != -1) {
										// Keeps exactly scale digits after the point by truncating,
										// without rounding. For example, "2.5E-1" at
										// scale 1 is 0.25 as a double, "0.25" as text, and 0.2
										// after the cut. "1.5E3" gives "1500" with no point, so
										// nothing is cut. If fewer than scale digits follow the
										// point, zeros are added.
										newValue = ((BigDecimal)newValue).setScale(colDesc.getScale(), RoundingMode.DOWN);
									} 
									else {
										newValue = new BigDecimal(numberString);
									}
								}
								else {
									// Text without an exponent is not handled here. The original
									// failure comes back as a SQLException and goes to the cleanup
									// below.
									throw new SQLException(numEx.getLocalizedMessage());
								}
							}
							else {
								// Null text means SQL NULL, and this overload returns null for it.
								newValue = null;
							}
						}
					}
					else {
						try{
							// The out-parameter path follows the same fallback as the result-set
							// path above.
							newValue = callStmtResultHandle.getBigDecimal(colNum, colDesc.getScale());
						}catch(Exception numEx){
							numberString = callStmtResultHandle.getString(colNum);
							if (numberString != null) {
								int positionOfE = numberString.indexOf('E');
								if (positionOfE != -1) {
									int powerOfTen = Integer.parseInt(numberString.substring(numberString.indexOf('E') + 1, numberString.length()));
									newValue = new BigDecimal(Double.parseDouble(numberString.substring(0, numberString.indexOf('E'))) * Math.pow(10, powerOfTen));
									numberString = newValue.toString();
									if (numberString.indexOf('.') != -1) {
										newValue = ((BigDecimal)newValue).setScale(colDesc.getScale(), RoundingMode.DOWN);
									} 
									else {
										newValue = new BigDecimal(numberString);
									}
								}
								else {
									throw new SQLException(numEx.getLocalizedMessage());
								}
							}
							else {
								newValue = null;
							}
						}
					}
                    break;
               case 7 :   // Double
					if (op.usesResultSet()) {
						newValue = new Double(sqlResults.getDouble(colNum));
					}
					else {
						newValue = new Double(callStmtResultHandle.getDouble(colNum));
					}
                    break;
                case 8 :   // Long
					if (op.usesResultSet()) {
						newValue = new Long(sqlResults.getLong(colNum));
					}
					else {
						newValue = new Long(callStmtResultHandle.getLong(colNum));
					}
                    break;
               case 9 :   // String
					if (op.usesResultSet()) {
						// Only the first result-set warning is logged before the string is read.
						SQLWarning w = sqlResults.getWarnings();
						if (w != null){
							log.warn("JDBC Warning - Code : "+w.getErrorCode()+" State: "+w.getSQLState());
						}
						newValue = sqlResults.getString(colNum);
					}
					else {
						newValue = callStmtResultHandle.getString(colNum);
					}
                    break;
               case 10 :   //Object
					if (op.usesResultSet()) {
						newValue = sqlResults.getObject(colNum);
					}
					else {
						newValue = callStmtResultHandle.getObject(colNum);
					}
                    break;
               case 11 :   // Binary Object
					{
						Blob newBlob;
						if (op.usesResultSet()) {
							newBlob = sqlResults.getBlob(colNum);
						}
						else {
							newBlob = callStmtResultHandle.getBlob(colNum);
						}
						// Returns a binary stream rather than the Blob itself, or null when the
						// driver returns no Blob.
						newValue = (newBlob != null) ? newBlob.getBinaryStream() : null;
					}
                    break;
               case 12 :   // Long Character Object
					{
						Clob newClob;
						if (op.usesResultSet()) {
							newClob = sqlResults.getClob(colNum);
						}
						else {
							newClob = callStmtResultHandle.getClob(colNum);
						}
						// Returns a character stream rather than the Clob itself, or null when the
						// driver returns no Clob.
						newValue = (newClob != null) ? newClob.getCharacterStream() : null;
					}
                    break;
                default:                      // Assume Java type based on driver capability
					if (op.usesResultSet()) {
						newValue = sqlResults.getObject(colNum);
					}
					else {
						 newValue = callStmtResultHandle.getObject(colNum);
					}
                    break;
            }
			// wasNull reports on the last getter called. In the BigDecimal fallback that is
			// getString on the same column, so the check still holds. It must stay right after the
			// switch.
			if (op.usesResultSet()) {
				if(sqlResults.wasNull()){
					newValue = null;
				}
			}
			else {
				if(callStmtResultHandle.wasNull()){
					newValue = null;
				}
			}
			
        }catch(SQLException ex){
            try{
				if (op.usesResultSet()) {
                    // Closing here ends the whole read. The caller gets the exception, and the op
                    // must be prepared and run again.
                    sqlResults.close();
                    PreparedStatement sqlRqst = op.getOperationHandle();
					if(sqlRqst != null){
						sqlRqst.clearParameters();
						sqlRqst.close();
						op.setOperationHandle(null);
					}
				}
				else {
					callStmtResultHandle.clearParameters();
					callStmtResultHandle.close();
					op.setAlternateOperationHandle(null);
				}
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.getColumn Error Msg : "+ex.getMessage(), ex);
            log.error("JDBCService.getColumn Error Code: "+ex.getErrorCode());
            log.error("JDBCService.getColumn Error State: "+ex.getSQLState());
            // Only the first chained exception is logged.
            SQLException exChain = ex.getNextException();
            if (exChain != null) {
                log.error("JDBCService.getColumn Error: "+exChain.getMessage());
            }
            log.error("JDBCService.getColumn SQL  : "+op.getOperationString());
            log.error("JDBCService.getColumn Index: "+Integer.toString(colNum)+
                                " Name: "+colDesc.getName()+
                                " DataType: "+DsDataType.DESCRIPTIONS[colType]);
            throw new DataServicesException(ex);

        }catch(IllegalArgumentException illArgEx){
            try{
				if (op.usesResultSet()) {
                    sqlResults.close();
                    PreparedStatement sqlRqst = op.getOperationHandle();
					if(sqlRqst != null){
						sqlRqst.clearParameters();
						sqlRqst.close();
						op.setOperationHandle(null);
					}
				}
				else {
					callStmtResultHandle.clearParameters();
					callStmtResultHandle.close();
					op.setAlternateOperationHandle(null);
				}
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.getColumn Error: "+illArgEx.getMessage(), illArgEx);
            log.error("JDBCService.getColumn SQL  : "+op.getOperationString());
            log.error("JDBCService.getColumn Index: "+Integer.toString(colNum)+
                                " Name: "+colDesc.getName()+
                                " DataType: "+DsDataType.DESCRIPTIONS[colType]);
            throw new DataServicesException(illArgEx);
        }
        return newValue;
    }

    /**
     * Same reads and conversions as the DataMap overload, with the type and scale taken from field
     * and the column number passed in. It also stores the result on the field before returning it.
     * In the result-set BigDecimal fallback, null text throws a DataServicesException that names
     * the field instead of returning null.
     */
    public Object getColumn(Operation op, DsField field, int colNum) throws DataServicesException{

        int colType = field.getType();
        Object newValue = null;
        ResultSet sqlResults = op.getResultHandle();
        String numberString = null;
        CallableStatement callStmtResultHandle = op.getAlternateOperationHandle();
		
        if (colNum == 0) {
            return null;
        }
        try{
            switch(colType) {
                case 5 :   // Timestamp
					if (op.usesResultSet()) {
						newValue = sqlResults.getTimestamp(colNum);
					}
					else {
						newValue = callStmtResultHandle.getTimestamp(colNum);
					}
                    break;
                case 4 :   // Boolean
					if (op.usesResultSet()) {
						newValue = new Boolean(sqlResults.getBoolean(colNum));
					}
					else {
						newValue = new Boolean(callStmtResultHandle.getBoolean(colNum));
					}
                    break;
               case 6 :   // BigDecimal
					if (op.usesResultSet()) {
						try{
							newValue = sqlResults.getBigDecimal(colNum, field.getScale());
						}catch(Exception numEx){
							numberString = sqlResults.getString(colNum);
							if (numberString != null) {
								int positionOfE = numberString.indexOf('E');
								if (positionOfE != -1) {
									int powerOfTen = Integer.parseInt(numberString.substring(numberString.indexOf('E') + 1, numberString.length()));
									// Same exponent reparse as the other overload. At scale 2,
									// "3.14159E0" gives the double 3.14159, whose BigDecimal text
									// has a point, so truncation leaves 3.14.
									newValue = new BigDecimal(Double.parseDouble(numberString.substring(0, numberString.indexOf('E'))) * Math.pow(10, powerOfTen));
									numberString = newValue.toString();
									if (numberString.indexOf('.') != -1) {
										newValue = ((BigDecimal)newValue).setScale(field.getScale(), RoundingMode.DOWN);
									} 
									else {
										newValue = new BigDecimal(numberString);
									}
								}
								else {
									throw new SQLException(numEx.getLocalizedMessage());
								}
							}
							else {
								// This exception is neither a SQLException nor an
								// IllegalArgumentException, so the handlers below skip it. No
								// handles are closed and checkConnectState does not run.
								throw new DataServicesException("Field "+field.getName(), numEx );
							}
						}
					}
					else {
						try{
							newValue = callStmtResultHandle.getBigDecimal(colNum, field.getScale());
						}catch(Exception numEx){
							numberString = callStmtResultHandle.getString(colNum);
							int positionOfE = numberString.indexOf('E');
							if (positionOfE != -1) {
								int powerOfTen = Integer.parseInt(numberString.substring(numberString.indexOf('E') + 1, numberString.length()));
								newValue = new BigDecimal(Double.parseDouble(numberString.substring(0, numberString.indexOf('E'))) * Math.pow(10, powerOfTen));
								numberString = newValue.toString();
								if (numberString.indexOf('.') != -1) {
									newValue = ((BigDecimal)newValue).setScale(field.getScale(), RoundingMode.DOWN);
								} 
								else {
									newValue = new BigDecimal(numberString);
								}
							}
							else {
								throw new SQLException(numEx.getLocalizedMessage());
							}
						}
					}
                    break;
               case 7 :   // Double
					if (op.usesResultSet()) {
						newValue = new Double(sqlResults.getDouble(colNum));
					}
					else {
						newValue = new Double(callStmtResultHandle.getDouble(colNum));
					}
                    break;
                case 8 :   // Long
					if (op.usesResultSet()) {
						newValue = new Long(sqlResults.getLong(colNum));
					}
					else {
						newValue = new Long(callStmtResultHandle.getLong(colNum));
					}
                    break;
               case 9 :   // String
					if (op.usesResultSet()) {
						SQLWarning w = sqlResults.getWarnings();
						if (w != null){
							log.warn("JDBC Warning - Code : "+w.getErrorCode()+" State: "+w.getSQLState());
						}
						newValue = sqlResults.getString(colNum);
					}
					else {
						newValue = callStmtResultHandle.getString(colNum);
					}
                    break;
               case 10 :   //Object
					if (op.usesResultSet()) {
						newValue = sqlResults.getObject(colNum);
					}
					else {
						newValue = callStmtResultHandle.getObject(colNum);
					}
                    break;
               case 11 :   // Binary Object
					{
						Blob newBlob;
						if (op.usesResultSet()) {
							newBlob = sqlResults.getBlob(colNum);
						}
						else {
							newBlob = callStmtResultHandle.getBlob(colNum);
						}
						newValue = (newBlob != null) ? newBlob.getBinaryStream() : null;
					}
                    break;
               case 12 :   // Long Character Object
					{
						Clob newClob;
						if (op.usesResultSet()) {
							newClob = sqlResults.getClob(colNum);
						}
						else {
							newClob = callStmtResultHandle.getClob(colNum);
						}
						newValue = (newClob != null) ? newClob.getCharacterStream() : null;
					}
					break;
                default:                      // Assume Java type with any necessary conversion based on driver capability
					if (op.usesResultSet()) {
						newValue = sqlResults.getObject(colNum);
					}
					else {
						newValue = callStmtResultHandle.getObject(colNum);
					}
                    break;
            }
			if (op.usesResultSet()) {
				if(sqlResults.wasNull()){
					newValue = null;
				}
			}
			else {
				if(callStmtResultHandle.wasNull()){
					newValue = null;
				}
			}
			
        }catch(SQLException ex){
            try{
				if (op.usesResultSet()) {
                    sqlResults.close();
                    PreparedStatement sqlRqst = op.getOperationHandle();
					if(sqlRqst != null){
						sqlRqst.clearParameters();
						sqlRqst.close();
						op.setOperationHandle(null);
					}
				}
				else {
					callStmtResultHandle.clearParameters();
					callStmtResultHandle.close();
					op.setAlternateOperationHandle(null);
				}
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            // Runs before logging, so a broken connection is flagged for the next reconnect check.
            checkConnectState();
            log.error("JDBCService.getColumn Error Msg : "+ex.getMessage(), ex);
            log.error("JDBCService.getColumn Error Code: "+ex.getErrorCode(), ex);
            log.error("JDBCService.getColumn Error State: "+ex.getSQLState(), ex);
            SQLException exChain = ex.getNextException();
            if (exChain != null) {
                log.error("JDBCService.getColumn Error: "+exChain.getMessage());
            }
            log.error("JDBCService.getColumn SQL  : "+op.getOperationString());
            log.error("JDBCService.getColumn Index: "+Integer.toString(colNum)+
                                " Name: "+field.getName()+
                                " DataType: "+DsDataType.DESCRIPTIONS[colType]);
            throw new DataServicesException(ex);

        }catch(IllegalArgumentException illArgEx){
            try{
				if (op.usesResultSet()) {
                    sqlResults.close();
                    PreparedStatement sqlRqst = op.getOperationHandle();
					if(sqlRqst != null){
						sqlRqst.clearParameters();
						sqlRqst.close();
						op.setOperationHandle(null);
					}
				}
				else {
					callStmtResultHandle.clearParameters();
					callStmtResultHandle.close();
					op.setAlternateOperationHandle(null);
				}
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.getColumn Error: "+illArgEx.getMessage(), illArgEx);
            log.error("JDBCService.getColumn SQL  : "+op.getOperationString());
            log.error("JDBCService.getColumn Index: "+Integer.toString(colNum)+
                                " Name: "+field.getName()+
                                " DataType: "+DsDataType.DESCRIPTIONS[colType]);
            throw new DataServicesException(illArgEx);
        }
        // -- Store the value directly on the field
        field.setObjectValueDirect(newValue);
        // A failed read throws before the store above, so the field keeps its previous value.
        return newValue;
    }

    /**
    * Get an ID from the database or table for the relevant BizObject
    * @param keyGenerator The SQL string to use in generating the key
    * @param generatorType 1 and 2 call a stored procedure with a single
    *             output parameter, 3 runs a select
    * @exception DataServicesException
    */
    public long generateKey(String keyGenerator,  int generatorType) throws DataServicesException{

        ResultSet sqlResults = null;
        CallableStatement callStmt = null;
        Statement selectStmt = null;
        long keyVal = 0;
        try{
            // Reconnects when the connection is closed or flagged down, so key generation works
            // after checkConnectState failed.
            if (m_db.isClosed() || !m_isConnected) {
                // Attempt to reconnect in case of database restart
                connect();
            }
            // Generator types other than 1, 2 and 3 run nothing and return 0.
            switch(generatorType) {
                case 1 :
                case 2 :
                    callStmt = m_db.prepareCall(keyGenerator);
                    // The call string must hold exactly one placeholder, as getGeneratorString
                    // builds. That placeholder is registered as BIGINT out-parameter 1.
                    callStmt.registerOutParameter(1, Types.BIGINT);
                    callStmt.executeUpdate();
                    keyVal = callStmt.getLong(1);
                    callStmt.clearParameters();
                    callStmt.close();
                    break;
                case 3 :
                    selectStmt = m_db.createStatement();
                    sqlResults = selectStmt.executeQuery(keyGenerator);
                    // An empty result gives 0, and so does SQL NULL, since getLong returns 0 for
                    // NULL. For example, "SELECT MAX(ID) FROM T;" on an empty table returns one
                    // row holding NULL, so the result is 0.
                    if(sqlResults.next()){
                        keyVal = sqlResults.getLong(1);
                    } else {
                        keyVal = 0;
                    }
                    sqlResults.close();
                    selectStmt.close();
                    break;
            }
        }catch(SQLException ex){
            try{
                if(sqlResults != null){
                    sqlResults.close();
                }
                // Only one statement kind is created per call, so one of the two closes is enough.
                if(callStmt != null){
                    callStmt.clearParameters();
                    callStmt.close();
                } else if (selectStmt != null){
                    selectStmt.close();
                }
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.generateKey Error    : "+ex.getMessage(), ex);
            log.error("JDBCService.generateKey SQL      : "+keyGenerator);
            throw new DataServicesException(ex);
        }
        return keyVal;
    }

    /**
     * Closes and clears only the plain statement handle. A null op or a null handle does nothing.
     * The callable handle and the result handle are not touched.
     */
    public void freeResources(Operation op) throws DataServicesException {

        PreparedStatement sqlRqst;
        if(op != null){
            sqlRqst = op.getOperationHandle();
            if (sqlRqst != null){
                try{
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                    op.setOperationHandle(null);
                }catch(SQLException ex){
                    log.error("JDBCService.freeResources Error: "+ex.getMessage(), ex);
                    throw new DataServicesException(ex);
                }
            }
        }
    }

    /**
     * Moves op to the next row and reports whether one exists. A result set is moved with next().
     * An out-parameter-only stored procedure returns true only while isStoredProcFirstRowReturned
     * is false, then marks the row returned. When no row remains, the result set and statement are
     * closed and the handle cleared on op, so a finished op must be prepared again.
     */
    public boolean nextRow(Operation op) throws DataServicesException{

        boolean moreResults;
        ResultSet sqlResults = op.getResultHandle();
        PreparedStatement sqlRqst;
        CallableStatement storedSqlRqst;

        try{
            if (op.usesResultSet()) {
                moreResults = sqlResults.next();
            }
            else {
                moreResults = !op.isStoredProcFirstRowReturned();
                op.setStoredProcFirstRowReturned();
            }
            if (!moreResults) {
                if(!op.isSQLStoredProcOperation()) {
                    // On the plain path a result set always exists after restore, so it is closed
                    // without a null check.
                    sqlResults.close();
                    sqlRqst = op.getOperationHandle();
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                    op.setOperationHandle(null);
                } else {
					if (op.usesResultSet()) {
						// A stored procedure run through executeUpdate has no result set, so
						// closing it is skipped.
						sqlResults.close();
					}
                    storedSqlRqst = op.getAlternateOperationHandle();
                    storedSqlRqst.clearParameters();
                    storedSqlRqst.close();
                    op.setAlternateOperationHandle(null);
                }
            }
        }catch(SQLException ex){
            try{
                // Cleanup mirrors the end-of-rows branch, with a null check because the failure
                // may come before any result set exists.
                if (sqlResults != null) {
                    sqlResults.close();
                }
                if (!op.isSQLStoredProcOperation()) {
                    sqlRqst = op.getOperationHandle();
                    sqlRqst.clearParameters();
                    sqlRqst.close();
                    op.setOperationHandle(null);
                } else {
                    storedSqlRqst = op.getAlternateOperationHandle();
                    storedSqlRqst.clearParameters();
                    storedSqlRqst.close();
                    op.setAlternateOperationHandle(null);
                }
            }catch(SQLException ex2){
                if(log.isDebugEnabled()){
                    log.debug(ex2, ex2);
                }
            }
            checkConnectState();
            log.error("JDBCService.nextRow Error: "+ex.getMessage(), ex);
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
        return moreResults;
    }

    /**
     * Builds the SQL that generateKey runs. Types 1 and 2 give the same JDBC escape-syntax call
     * with one placeholder; for example, NEXT_ID gives "{call NEXT_ID(?)}". Type 3 ignores
     * keyGenerator and builds a MAX select over the key map's source field and object, such as
     * "SELECT MAX(ID) FROM ORDERS;". Other types return null.
     */
    public String getGeneratorString(DataMap keyMap, String keyGenerator, int generatorType) throws DataServicesException{
        String genString = null;

        switch(generatorType) {
            case 2 :
                genString = "{call " + keyGenerator + "(?)}";
                break;
            case 1 :
                genString = "{call "+keyGenerator+"(?)}";
                break;
            case 3 :
                genString = GEN_SELECT+keyMap.getSourceFieldName()+GEN_FROM+
                            keyMap.getSourceObjectName()+';';
                break;
        }
        return genString;
    }


    /**
     * Returns the live connection shared with this service. A later connect replaces it, so
     * callers should not hold on to it.
     */
    public Connection getConnection() {
       return m_db;
    }


    /**
     * When connectTimeOut is positive and at least that many milliseconds have passed since
     * m_lastUsed, it either reconnects outright (makeConnectCall) or tests the connection and
     * reconnects only if the test failed. For example, at a 60000 timeout, 90000 ms idle runs the
     * check and 30000 ms skips it. m_lastUsed moves to now in both cases. With a context, the
     * localized sort is applied next.
     */
    public void validate(DsContext context, long connectTimeOut, boolean makeConnectCall) throws DataServicesException{
        if(connectTimeOut > 0){
            long currtime = System.currentTimeMillis();
            if((currtime - m_lastUsed) >= connectTimeOut){
                // It's time to test the connection and reestablish it
                // if necessary.
                if (makeConnectCall) {
                    try{
                        // A failed disconnect is only logged, so a fresh connection is still
                        // opened.
                        disconnect();
                    }
                    catch (DataServicesException ex){
                        if(log.isDebugEnabled()){
                            log.debug(ex, ex);
                        }
                    }
                    this.connect();
                }
                else {
                    // The result is not read. The flag it may clear, together with isClosed,
                    // decides the reconnect below.
                    this.checkConnectState();
                    try{
                       if (m_db.isClosed() || !m_isConnected) {
                            //  Unexpected Database restart?
                           this.connect();
                        }
                    }catch(SQLException ex){
                    	throw new DataServicesException(ex);
                    }
                }
            }
            // new time
            m_lastUsed = currtime;
        } //end if connect Time out != 0
        if (context != null ) {
           try{
               // If the sort fails, it is retried once only when the connection proved lost and
               // was reopened. Otherwise the failure is not rethrown.
               this.setLocalizedSort(context);
           }catch(DataServicesException ex1){
               // Reconnect and retry if the connection was lost
               this.checkConnectState();
               try{
                   if (m_db.isClosed() || !m_isConnected) {
                       this.connect();
                       this.setLocalizedSort(context);
                   }
               }catch(SQLException ex){
                   throw new DataServicesException(ex);
               }
           }
        }
    }

    /**
     * Acts only when the data manager asks for localized sort and the service sub-type is 1. It
     * looks up the context's locale in the cached map and sets the session's NLS_SORT and
     * NLS_LANGUAGE to the mapped names. It then records the locale, so a repeat call for the same
     * locale returns early. A locale with no entry, or with either name null, raises a
     * DataServicesException with a formatted message.
     */
    public void setLocalizedSort(DsContext context) throws DataServicesException {
        Statement stmt = null;
        ResultSet resSet = null;
        if ( DataManager.getDM().needLocalizedSort() && 
             m_connectInfo.getSrvcSubType() == 1 ) {   // Oracle

            //check if it is the same session string
            if (getSupportedLocale().equals(context.getLocaleString())) {
                return;
            }

            try{
               String java_locale_string = context.getLocaleString();
               String db_locale_string = null;
               String locale_lang_name = null;
               if (m_localeMap == null) {
                  stmt = m_db.createStatement();
                  m_localeMap = new Hashtable();
                  resSet = stmt.executeQuery("select LOCALE_NAME,DB_SORT_LOCALE_Name,DB_LOCALE_LANG_NAME from cmgt_locale");
                  while(resSet.next()) {
                      // Column 1 is the key; columns 2 and 3 become the sort name and the language
                      // name.
                      m_localeMap.put(resSet.getString(1), new LocaleDescriptor(resSet.getString(2), resSet.getString(3)));
                  }
                  stmt.close();
                  resSet.close();
               }
               LocaleDescriptor localeDesc = (LocaleDescriptor)m_localeMap.get(java_locale_string);
               if (localeDesc != null) {
                   db_locale_string = localeDesc.getSortLocaleName();
                   locale_lang_name = localeDesc.getLocaleLangName();
               }
               if (db_locale_string != null && locale_lang_name != null) {
                   stmt = m_db.createStatement();
                   stmt.executeUpdate("alter session set NLS_SORT = '" + db_locale_string + "'");
                   stmt.clearBatch();
                   stmt.clearWarnings();
                   stmt.executeUpdate("alter session set NLS_LANGUAGE = '" + locale_lang_name + "'");
                   stmt.close();
                   // Recorded only after both session changes succeed, so a failure leaves the
                   // previously applied locale in place.
                   m_localeString = java_locale_string;
               }else {
                   String [] args = new String[1];
                   args[0] = java_locale_string;
                   // The unmapped Java locale string fills the message's first argument.
                   throw new DataServicesException(MessageFormat.format(DsUtil.getRBundle().getString("CMGT_NO_SORT_LOCALE_MAPPED"), args));
               }                  

            }catch(SQLException ex){
                ex.printStackTrace();
                log.error("Modify Connection Failed: " + ex.getMessage(), ex);
                try {
                    // Both objects are closed after a failure; errors while closing are logged
                    // only at debug level.
                    if (stmt != null) stmt.close();
                    if (resSet != null) resSet.close();
                } catch(SQLException sqlex) {
					if(log.isDebugEnabled()){ 
                      log.debug(sqlex, sqlex);
                    }
                }
                throw new DataServicesException(ex);
            }
        }
    }

    /**
     * Returns the locale last applied by setLocalizedSort. Before any has been applied, it returns
     * the superclass value.
     */
    public String getSupportedLocale() {
        if (m_localeString != null) {
            return m_localeString;
        }
        else {
            return super.getSupportedLocale();
        }
    }
}
