package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.preferences.Preferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The OdbcService class provides access to the
 * C++/JNI interface to ODBC functions.
 */
public class OdbcService extends DataService implements SqlDataInterface {

    private static final Logger log = LogManager.getLogger(OdbcService.class);

    /**
     * The parameter marker.
     */
    public static final String PARAM_MARKER = "?";

    /**
     * The SELECT phrase.
     */
    public static final String GEN_SELECT = "SELECT MAX(";

    /**
     * The FROM phrase.
     */
    public static final String GEN_FROM = ") FROM ";

    /**
     * The COLLATE phrase.
     */
    public static final String GEN_COLLATE = " COLLATE ";

    /**
     * The Ms SQL Server property prefix.
     */
    public static final String PROP_PREFIX = "DataServices.Microsoft.SQL.Server";

    /**
     * The SQL statement used to generate a map from Selnolia locale name
     * to Sql server collation.
     */
    public static final String SQL_GET_LOCALE_MAP = "select "
            + "LOCALE_NAME,DB_SORT_LOCALE_Name from cmgt_locale;";

    /**
     * Set when the JNI portion of the service is initialized.
     */
    public static boolean m_initialized = false;

    /**
     * The database functions configured for this service. This array is
     * intialized from the property set and used where functions vary by
     * database product.
     */
    private String [] m_functions = new String[2];

    /**
     * Used to determine if the service db connection is open.
     * @see #checkConnectState
     */
    private boolean m_isConnected = false;

    /**
     * Used to store the current ODBC handle required to access the database.
     * One connection is maintained per ODBC service.
     */
    private int m_hDbc = 0;

    /**
     * Indicates if the mode is request/response or execution batch.
     */
    private boolean m_isExecutionBatch = false;

    /**
     * Used to map from Selnolia locale ex. "en_US" to the Sql Server
     * specific locale ex. "Latin1_General_CI_AI".
     */
    private Hashtable m_localeMap = null;

    /**
     * The BigDecimal toPlainString method if available, otherwise the
     * BigDecimal toString method. It is used to convert decimal
     * values before sending to the native code for binding for an
     * sql parameter.
     * @see #setParameter
     */
    private Method m_toStringMethod = getBigDecimalToStringMethod();

    /**
     * The native code for establishing an autocommit connection.
     */
    private native int OdbcSetAutoCommit(int hCon, int autoCommit) throws Exception;

    /**
     * The native code for establishing a connection.
     */
    private native int OdbcConnect(String connect, String user, String password, int readOnly) throws Exception;

    /**
     * The native code for disconnecting.
     */
    private native void OdbcDisconnect(int hDbc) throws Exception;

    /**
     * The native code for commiting a transaction.
     */
    private native void OdbcCommit(int hDbc) throws Exception;

    /**
     * The native code for rolling back a transaction.
     */
    private native void OdbcRollback(int hDbc) throws Exception;

    /**
     * The native code for preparing an sql operation for execution.
     */
    private native int OdbcPrepare(int hDbc, String operationString, int paramCount);

    /**
     * The native code for binding a column to a program variable.
     */
    private native void OdbcBindCol(int hStmt, int colNum, int length, int type);

    /**
     * The native code for executing a query and binding all results to
     * program variables.
     */
    private native void OdbcRestore(int hStmt, int columnCount);

    /**
     * The native code for executing an insert/update/delete operation.
     */
    private native int OdbcPersist(int hStmt);

    /**
     * The native code for retrieving the next row of data if the
     * preceeding OdbcRestore or OdbcPersist returned rows.
     */
    private native boolean OdbcNext(int hStmt);

    /**
     * The native code for canceling an sql operation.
     */
    private native void OdbcCancel(int hStmt);

    /**
     * The native code for closing a select style cursor.
     */
    private native void OdbcClose(int hStmt);

    /**
     * The native code for freeing resources associated with ODBC operation
     * statement.
     */
    private native void OdbcFreeCmd(int hStmt);

    /**
     * The native code for binding a long parameter to an sql statement.
     */
    private native void OdbcBindLongParam(int hStmt, int index, long value, boolean IsNull, int returnParam);

    /**
     * The native code for binding a string parameter to an sql statement.
     */
    private native void OdbcBindStringParam(int hStmt, int index, String value, int returnParam);

    /**
     * The native code for binding a decimal parameter to an sql statement.
     */
    private native void OdbcBindDecimalParam(int hStmt, int index, String value, boolean IsNull, int returnParam);

    /**
     * The native code for binding a double parameter to an sql statement.
     */
    private native void OdbcBindDoubleParam(int hStmt, int index, double value, boolean IsNull, int returnParam);

    /**
     * The native code for binding a Date parameter to an sql statement.
     */
    private native void OdbcBindDateParam(int hStmt, int index, short jyear, short jmonth, short jdate, short hour, short min, short sec, int fraction, boolean IsNull, int returnParam);

    /**
     * The native code for retrieving a long program variable bound to a
     * parameter.
     * @see #OdbcBindLongParam
     */
    private native Object OdbcGetLongParam(int hStmt, int colNum);

    /**
     * The native code for retrieving a boolean program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetBoolean(int hStmt, int colNum);

    /**
     * The native code for retrieving a decimal program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetDecimal(int hStmt, int colNum, int scale);

    /**
     * The native code for retrieving an integer program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetInteger(int hStmt, int colNum);

    /**
     * The native code for retrieving a long program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetLong(int hStmt, int colNum);

    /**
     * The native code for retrieving a double program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetDouble(int hStmt, int colNum);

    /**
     * The native code for retrieving a date program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetDate(int hStmt, int colNum);

    /**
     * The native code for retrieving a string program variable.
     * @see #OdbcBindCol
     */
    private native String OdbcGetString(int hStmt, int colNum);

    /**
     * The native code for retrieving an object program variable.
     * @see #OdbcBindCol
     */
    private native Object OdbcGetObject(int hStmt, int colNum);

    /**
     * Initializes the ODBC data service. This includes loading the native
     * code dlls and connecting to the database.
     * @param connectInfo the OdbcService defined in dataservices.xml.
     * @param readOnly when true the connection is opened in read only mode.
     * @exception DataServicesException when an error occurs during
     * initialization.
     */
    public void init(DataSourceInfo connectInfo, boolean readOnly)
            throws DataServicesException {

        // The base init must run first, because connect reads m_connectInfo and m_readOnly.
        super.init(connectInfo, readOnly);

        // m_initialized is static, so the native libraries are loaded at most once per class
        // loader, however many services are created.
        if (!m_initialized) {

            // load the native JNI shared library
            try {
                System.loadLibrary("Cmgt7OdbcJNI");
            } catch (Throwable ex) {
                log.warn("Unable to load Cmgt7OdbcJNI.DLL - may already be loaded.");
            }

            // load the native ODBC shared library
            try {
                System.loadLibrary("odbc32");
            } catch (Throwable ex) {
                log.warn("Unable to load odbc32.DLL - may already be loaded.");
            }

            // The flag is set even if loading was only logged as failed, so loading is never
            // retried.
            m_initialized = true;
        }

        // attempt to connect to the database.
        connect();

        // load the user specified list of available functions - ex. TRIM
        mapDbFunctions();

        DataManager.getDataManager();
        // One request at a time, since each service holds a single ODBC connection handle.
        m_maxRequests = 1;

        m_isExecutionBatch = false;
    }

    /**
     * Establishes a connection to the database as defined in the
     * connectInfo parameter to {@link #init}.
     * This should not be called directly.
     * @exception DataServicesException when an error occurs during
     * initialization.
     * @see #init
     */
    public void connect() throws DataServicesException {

        // translate Java boolean to integer
        int readOnly = (m_readOnly) ? 1 : 0;

        // assume we will connect
        m_isConnected = true;

        try {
            m_hDbc = OdbcConnect(m_connectInfo.getConnectString(),
                                 m_connectInfo.getUserId(),
                                 m_connectInfo.getPassword(),
                                 readOnly);
        } catch (Exception ex) {
            // Only the connect string and the user are logged on failure, never the password. The
            // message thrown to callers comes from the resource bundle.
            m_isConnected = false;

            log.error("Connection Failed: " + ex.getMessage());
            log.error("Connect String   : " + m_connectInfo.getConnectString());
            log.error("User             : " + m_connectInfo.getUserId());
            throw new DataServicesException(DsUtil.getRBundle().getString
                    ("CMGT_E_MS_CONNECT_ERROR"));
        }

        m_isConnected = true; // need a persistent connection
        m_isExecutionBatch = false; // no batches here

        if (log.isDebugEnabled()) {
            log.debug("");
        }
        log.info("##### Connected to: "
                     + m_connectInfo.getConnectString());
        if (log.isDebugEnabled()) {
            log.debug("##### Driver   : JNI-ODBC");
        }
        if (log.isDebugEnabled()) {
            log.debug("##### DbProduct: Odbc");
        }
        log.info("##### UserName : "
                     + m_connectInfo.getUserId());
        if (log.isDebugEnabled()) {
            log.debug("");
        }
    }

    /**
     * Disconnects from the database. A failed disconnect is only logged.
     * @exception DataServicesException when an error occurs during
     * disconnection.
     */
    public void disconnect() throws DataServicesException {

        // Disconnecting an already disconnected service does nothing.
        if (!m_isConnected) {
            return;
        }

        // disconnect from the database
        m_isConnected = false;
        try {
            OdbcDisconnect(m_hDbc);
        } catch (Exception ex) {
            // if the disconnect fails execution continues
            m_isConnected = false;
            log.warn("Disconnect Failed: " + ex.getMessage());
            log.warn("          Connect String : " + m_connectInfo.getConnectString());
            log.warn("          User           : " + m_connectInfo.getUserId());
            log.warn("    ***** Connection may be stale - this is not an error *****");
        }
        log.info("Disconnected from: "
                     + m_connectInfo.getConnectString());
    }

    /**
     * Builds a list of functions this database supports based on
     * user preferences.
     * @exception DataServicesException when a property is not found.
     */
    private void mapDbFunctions() throws DataServicesException {

        DataManager dm = DataManager.getDataManager();
        Preferences prefs = dm.getPrefs();

        // The bound of 2 must match the size of m_functions and the range check in getFunction.
        // Each key is PROP_PREFIX followed by the description, and the matching default is used
        // when the preference is missing.
        for (int idx = 0; idx < 2; idx++) {
            m_functions[idx] = prefs.getString(PROP_PREFIX + DsFunctions.DESCRIPTIONS[idx],
                    DsFunctions.DEFAULTS[idx]);
        }
    }

    /**
     * Returns the configured form of a database function.
     * @param functionId The desired function as defined in DsFunctions.
     * @return String The function for this service - ex. TRIM
     * @exception DataServicesException When an illegal function identifier
     * is supplied.
     * @see DsFunctions
     */
    public String getFunction(int functionId) throws DataServicesException {
        // An out-of-range id returns a marker string instead of throwing, so callers get text, not
        // an exception.
        if ((functionId < 0) || (functionId >= 2)) {
            return "*** Invalid function ***";
        } else {
            return m_functions[functionId];
        }
    }

    /**
     * Executes an ODBC query. The results are bound using
     * information provided by a vector of DataMap. Only mapped fields
     * are retrieved from the query.
     * @param dsContext The dataservices context.
     * @param op The prepared operation.
     * @param descriptors A list of dynamic data.
     * @exception DataServicesException When any error occurs that prevents
     * the operation from completing.
     */
    public void restore(DsContext dsContext,
                        Operation op,
                        Vector descriptors)
            throws DataServicesException {

        DataMap colDesc = null; // column descriptor
        int idx = 0; // loop counter
        int numDesc = 0; // number of columns

        if ((dsContext.getType() != null) && (log.isDebugEnabled())) {
            log.debug("OdbcService.restore DataBean: " + dsContext.getType());
        }

        try {
            // normal ODBC query
            numDesc = descriptors.size();
            // The query runs before the columns are bound. Binding must still finish before
            // nextRow fetches the first row.
            OdbcRestore(op.getOdbcHandle(), numDesc);
            for (; idx < numDesc; idx++) {
                colDesc = (DataMap) descriptors.elementAt(idx);
                // exclude binding of stored procedure input and output
                // parameters and unmapped columns
                if (!colDesc.isStoredProcInputParam()
                        && !colDesc.isStoredProcOutputParam()
                        && (colDesc.getColNum() > 0)) {
                    OdbcBindCol(op.getOdbcHandle(),
                                colDesc.getColNum(),
                                (int) colDesc.getMaxLength(),
                                colDesc.getType());
                }
            }
        } catch (Exception ex) {
            // try to free the resources allocated by the native JNI
            try {
                OdbcFreeCmd(op.getOdbcHandle());
            } catch (Exception ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            op.setOdbcHandle(0);

            checkConnectState();
            log.error("OdbcService.restore Error: " + ex.getMessage());

            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    /**
     * Executes an ODBC query. This is identical to the restore function;
     * the link element is only logged.
     * @param dsContext The dataservices context.
     * @param linkElement The link containing a parent id.
     * @param op The prepared operation.
     * @param descriptors A list of dynamic data.
     * @exception DataServicesException When any error occurs that prevents
     * the operation from completing.
     */
    public void restoreLink(DsContext dsContext,
                            DsElement linkElement,
                            Operation op,
                            Vector descriptors)
            throws DataServicesException {

        // linkElement is dereferenced only when debug logging is on. It is otherwise unused.
        if (log.isDebugEnabled()) {
            log.debug("OdbcService.restoreLink DsElement: " + linkElement.getType());
        }
        restore(dsContext, op, descriptors);
    }

    /**
     * Executes an ODBC insert/update/delete operation.
     * @param dsContext The dataservices context.
     * @param op A prepared operation.
     * @exception DataServicesException When any error occurs that prevents
     * the operation from completing.
     */
    public void persist(DsContext dsContext, Operation op) throws DataServicesException {

        if (log.isDebugEnabled()) {
            log.debug("OdbcService.persist SQL: " + op.getSqlString());
        }
        if (log.isDebugEnabled()) {
            log.debug("OdbcService.persist SQL: " + op.getSqlString());
        }

        // A lost connection is reopened before the statement runs.
        if (!m_isConnected) {
            connect();
        }
        try {
            OdbcPersist(op.getOdbcHandle());
            op.debugLogSql(false);
        } catch (Exception ex) {
            checkConnectState();
            log.error("OdbcService.persist Error: " + ex.getMessage());
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    /**
     * Prepares an ODBC operation. Sort collations are added to the
     * statement when required and the parameter markers are counted.
     * @param context The dataservices context.
     * @param descriptors A list of dynamic data.
     * @param op The operation to prepare.
     * @param force not used.
     * @exception DataServicesException When any error occurs that prevents
     * the operation from completing.
     */
    public void prepare(DsContext context, Vector descriptors, Operation op, boolean force)
            throws DataServicesException {

        // A lost connection is reopened before anything is compiled against m_hDbc.
        if (!m_isConnected) {
            connect();
        }
        try {
            // Collation text is added before the markers are counted and before the native
            // prepare, so the driver compiles the final statement. The added phrases hold no "?",
            // so the count does not change.
            addSortCollation(context, descriptors, op);
            if (log.isDebugEnabled()) {
                log.debug("OdbcService.prepare SQL: " + op.getOperationString());
            }
            op.setOdbcHandle(OdbcPrepare(m_hDbc, op.getOperationString(),
                    countParam(op.getOperationString())));
        } catch (Exception ex) {
            checkConnectState();
            log.error("OdbcService.prepare Error: " + ex.getMessage());
            log.error("OdbcService.prepare SQL  : " + op.getOperationString());
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    /**
     * Sets an sql parameter.
     * @param op The ODBC operation being executed.
     * @param index The unique number for the parameter.
     * @param paramType The type of the parameter as defined in DsDataType.
     * @param value The actual parameter value. If the value is null,
     * a type consistent null will be set.
     * @see DsDataType
     */
    public void setParameter(Operation op, int index, int paramType, Object value)
            throws DataServicesException {

        setParameter(op, index, paramType, value, false);
    }

    /**
     * Sets an sql parameter.
     * @param op The ODBC operation being executed.
     * @param index The unique number for the parameter.
     * @param paramType The type of the parameter as defined in DsDataType.
     * @param value The actual parameter value. If the value is null,
     * a type consistent null will be set.
     * @param isOutParam When true and the operation is a stored procedure
     * the parameter is bound as an output parameter.
     * @see DsDataType
     */
    public void setParameter(Operation op, int index, int paramType,
                             Object value, boolean isOutParam)
            throws DataServicesException {

        // Output binding applies only to stored procedure operations. For any other operation,
        // isOutParam is ignored and the parameter is bound as input.
        int output = (op.isSQLStoredProcOperation() && isOutParam) ? 1 : 0;

        try {
            switch (paramType) {
                case 4: // boolean
                    // Booleans are bound as the long 1 or 0. A null still goes through the typed
                    // bind with the null flag set, so the marker keeps its type. The 0 only fills
                    // the value slot.
                    if (value != null) {
                        if (((Boolean) value).booleanValue()) {
                            OdbcBindLongParam(op.getOdbcHandle(), index, 1, false, output);
                        } else {
                            OdbcBindLongParam(op.getOdbcHandle(), index, 0, false, output);
                        }
                    } else {
                        OdbcBindLongParam(op.getOdbcHandle(), index, 0, true, output);
                    }
                    break;
                case 6: // decimal
                    if (value != null) {
                        String scaledString = convertBigDecimalToString(value);
                        if (log.isDebugEnabled()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Binding decimal[" + index + "]: " + scaledString);
                            }
                        }
                        OdbcBindDecimalParam(op.getOdbcHandle(), index, scaledString, false, output);
                    } else {
                        OdbcBindDecimalParam(op.getOdbcHandle(), index, null, true, output);
                    }
                    break;
                case 5: // date
                    if (value != null) {
                        Calendar d;
                        int fraction;
                        if (value instanceof Timestamp) {
                            d = Calendar.getInstance();
                            d.setTime((Timestamp) value);
                            fraction = ((Timestamp) value).getNanos();
                        } else {
                            d = (Calendar) value;
                            fraction = d.get(Calendar.MILLISECOND) * 1000000;
                        }
                        OdbcBindDateParam(op.getOdbcHandle(), index,
                                          (short) d.get(Calendar.YEAR),
                                          (short) (d.get(Calendar.MONTH) + 1),
                                          (short) d.get(Calendar.DAY_OF_MONTH),
                                          (short) d.get(Calendar.HOUR_OF_DAY),
                                          (short) d.get(Calendar.MINUTE),
                                          (short) d.get(Calendar.SECOND),
                                          fraction,
                                          false, output);
                    } else {
                        // A null date is bound with placeholder fields of 1 and the null flag set.
                        OdbcBindDateParam(op.getOdbcHandle(), index,
                                          (short) 1, (short) 1, (short) 1,
                                          (short) 1, (short) 1, (short) 1, 1, true, output);
                    }
                    break;
                case 7: // double
                    if (value != null) {
                        OdbcBindDoubleParam(op.getOdbcHandle(), index, ((Double) value).doubleValue(), false, output);
                    } else {
                        OdbcBindDoubleParam(op.getOdbcHandle(), index, 0, true, output);
                    }
                    break;
                case 8: // long
                    if (value != null) {
                        OdbcBindLongParam(op.getOdbcHandle(), index, ((Long) value).longValue(), false, output);
                    } else {
                        OdbcBindLongParam(op.getOdbcHandle(), index, 0, true, output);
                    }
                    break;
                // Any type code not listed above is bound as a string using the value's
                // toString().
                default:
                    if (value != null) {
                        OdbcBindStringParam(op.getOdbcHandle(), index, value.toString(), output);
                    } else {
                        OdbcBindStringParam(op.getOdbcHandle(), index, (String) null, output);
                    }
                    break;
            }
        } catch (Exception ex) {
            checkConnectState();
            log.error("OdbcService.setParameter Error: " + ex.getMessage());
            log.error("OdbcService.setParameter SQL  : " + op.getOperationString());
            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    private String convertBigDecimalToString(Object value)
            throws DataServicesException {
        // Every decimal is sent to the native code with exactly 15 fraction digits, rounded half
        // up. For example, 1.23456789012345678 becomes "1.234567890123457" and 2.5 becomes
        // "2.500000000000000". A value that is not a BigDecimal throws here, and setParameter
        // wraps the error.
        BigDecimal scaled = ((BigDecimal) value).setScale(15, BigDecimal.ROUND_HALF_UP);

        String scaledString = null;

        try {
            scaledString = (String) m_toStringMethod.invoke(scaled, (Object[]) null);
        } catch (IllegalAccessException e) {
            throw new DataServicesException(e);
        } catch (InvocationTargetException e) {
            throw new DataServicesException(e);
        }

        return scaledString;
    }

    // loops through all the methods of BigDecimal in order to
    // select the right method to invoke.
    // if the toPlainString method is available, then this is
    // choosen - otherwise the original toString is used.
    static Method getBigDecimalToStringMethod() {

        Method result = null;

        Method toStringMethod = null;

        Method[] methods = BigDecimal.class.getMethods();

        for (int i = 0; i < methods.length; ++i) {

            Method method = methods[i];

            if ("toString".equals(method.getName())) {
                toStringMethod = method;
            }

            if ("toPlainString".equals(method.getName())) {
                result = method;
            }
        }

        if (result == null) {
            result = toStringMethod;
        }

        return result;
    }

    /**
     * Commits the current transaction.
     * @exception DataServicesException When an error occurs.
     */
    public void commit() throws DataServicesException {
        try {
            OdbcCommit(m_hDbc);
        } catch (Exception ex) {
            checkConnectState();
            log.error("OdbcService.commit Error: " + ex.getMessage());
            throw new DataServicesException(ex);
        }
    }

    /**
     * Rolls back the current transaction.
     * @exception DataServicesException When an error occurs.
     */
    public void rollback() throws DataServicesException {
        try {
            OdbcRollback(m_hDbc);
        } catch (Exception ex) {
            checkConnectState();
            log.error("OdbcService.rollback Error: " + ex.getMessage());
            throw new DataServicesException(ex);
        }
    }

    /**
     * Performs a simple query to test if the connection to the
     * ODBC database is still valid. On failure the connection is closed.
     * @return True if the connection is valid, false otherwise.
     * @exception DataServicesException when an error occurs.
     */
    public boolean checkConnectState() throws DataServicesException {
        // This probe only ever clears m_isConnected and never sets it. On success it returns
        // whatever state was already recorded. Every catch block in this class calls it before
        // rethrowing, so any failed statement also tests the connection.
        int hStmt = 0;

        try {
            // a trivial query that succeeds only on a live connection
            hStmt = OdbcPrepare(m_hDbc, "SELECT * FROM CMGT_USER_CONTACTS WHERE USER_KEY=0;", 0);
            OdbcRestore(hStmt, 0);
            OdbcFreeCmd(hStmt);
            hStmt = 0;
        } catch (Exception ex) {
            if (hStmt != 0) {
                try {
                    OdbcFreeCmd(hStmt);
                } catch (Exception ex3) {
                    if (log.isDebugEnabled()) {
                        log.debug(ex3, ex3);
                    }
                }
            }
            try {
                disconnect();
                log.info("Disconnected from: "
                             + m_connectInfo.getConnectString());
            } catch (Exception ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            log.error("OdbcService.checkConnectState Error: Connection test failed - Closing connection");
            m_isConnected = false;
        }

        return m_isConnected;
    }

    /**
     * Retrieves a single ODBC column based on the column's datatype.
     * @param op The ODBC operation containing result values.
     * @param colDesc The column descriptor of the value to retrieve.
     * @return the retrieved value.
     * @exception DataServicesException When an error occurs.
     */
    public Object getColumn(Operation op, DataMap colDesc)
            throws DataServicesException {

        int colNum = colDesc.getColNum();
        int colType = colDesc.getType();
        Object newValue = null;

        // A column number of 0 marks an unmapped field, and restore never binds those. Returning
        // null here avoids a native read of an unbound column.
        if (colNum == 0) {
            return null;
        }

        try {
            // For stored procedure output parameters, only boolean and long are read. Every other
            // type returns null.
            if (colDesc.isStoredProcOutputParam()) {
                switch (colType) {
                    case 4: // boolean
                        newValue = OdbcGetLongParam(op.getOdbcHandle(), colNum);
                        if (newValue != null) {
                            if (((Long) newValue).intValue() == 0) {
                                newValue = new Boolean(false);
                            } else {
                                newValue = new Boolean(true);
                            }
                        }
                        break;
                    case 8: // long
                        newValue = OdbcGetLongParam(op.getOdbcHandle(), colNum);
                        break;
                    default:
                        break;
                }
            } else {
                switch (colType) {
                    case 4: // boolean
                        newValue = OdbcGetLong(op.getOdbcHandle(), colNum);
                        if (newValue != null) {
                            if (((Long) newValue).intValue() == 0) {
                                newValue = new Boolean(false);
                            } else {
                                newValue = new Boolean(true);
                            }
                        }
                        break;
                    case 6: // decimal
                        newValue = OdbcGetDecimal(op.getOdbcHandle(), colNum, colDesc.getScale());
                        break;
                    case 5: // date
                        newValue = OdbcGetDate(op.getOdbcHandle(), colNum);
                        break;
                    case 7: // double
                        newValue = OdbcGetDouble(op.getOdbcHandle(), colNum);
                        break;
                    case 8: // long
                        newValue = OdbcGetLong(op.getOdbcHandle(), colNum);
                        break;
                    case 10: // object
                        newValue = OdbcGetObject(op.getOdbcHandle(), colNum);
                        break;
                    default:
                        newValue = OdbcGetString(op.getOdbcHandle(), colNum);
                        break;
                }
            }
        } catch (Exception ex) {
            // try to free the resources allocated by the native JNI
            try {
                OdbcFreeCmd(op.getOdbcHandle());
            } catch (Exception ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            op.setOdbcHandle(0);

            checkConnectState();
            log.error("OdbcService.getColumn Error: " + ex.getMessage());
            log.error("OdbcService.getColumn SQL  : " + op.getSqlString());
            log.error("OdbcService.getColumn Index: " + Integer.toString(colNum)
                              + " Name: " + colDesc.getName() + " DataType: "
                              + DsDataType.DESCRIPTIONS[colType]);
            throw new DataServicesException(ex);
        }

        return newValue;
    }

    /**
     * Generates a key by executing the given statement. Here the keys
     * are generated one by one.
     * @param keyGenerator The statement to generate the key.
     * @param generatorType Ignored.
     * @return A long value representing the generated key.
     * @exception DataServicesException When an error occurs.
     */
    public long generateKey(String keyGenerator, int generatorType)
            throws DataServicesException {

        Long keyVal;
        int hStmt = 0;

        // When disconnected, this runs the full init, not just connect, so the database functions
        // are reloaded and m_maxRequests is reset.
        try {
            if (!m_isConnected) {
                init(m_connectInfo, false);
            }

            hStmt = OdbcPrepare(m_hDbc, keyGenerator, 0);
            // Only column 1 is bound, as the long type. With no row, or a NULL value such as MAX
            // over an empty table, the key is 0.
            OdbcRestore(hStmt, 1);
            OdbcBindCol(hStmt, 1, 0, 8);

            if (OdbcNext(hStmt)) {
                keyVal = (Long) OdbcGetLong(hStmt, 1);
                if (keyVal == null) {
                    keyVal = new Long(0l);
                }
            } else {
                keyVal = new Long(0l);
            }

            OdbcFreeCmd(hStmt);
            hStmt = 0;
        } catch (Exception ex) {
            if (hStmt != 0) {
                try {
                    OdbcFreeCmd(hStmt);
                } catch (Exception ex2) {
                    if (log.isDebugEnabled()) {
                        log.debug(ex2, ex2);
                    }
                }
            }
            checkConnectState();
            log.error("OdbcService.generateKey Error    : " + ex.getMessage());
            log.error("OdbcService.generateKey SQL      : " + keyGenerator);
            throw new DataServicesException(ex);
        }

        return keyVal.longValue();
    }

    /**
     * Frees resources for a particular ODBC operation.
     * @param op The opearation to be freed.
     * @exception DataServicesException When an error occurs.
     */
    public void freeResources(Operation op) throws DataServicesException {
        // The handle is zeroed only after a successful free. If the free fails, the handle is kept
        // and the error is thrown.
        int hStmt = op.getOdbcHandle();
        if (hStmt != 0) {
            try {
                OdbcFreeCmd(hStmt);
                op.setOdbcHandle(0);
            } catch (Exception ex) {
                log.error("OdbcService.freeResources Error: " + ex.getMessage());
                throw new DataServicesException(ex);
            }
        }
    }

    /**
     * Retrieves the next result from the current ODBC operation
     * statement.
     * @param op The operation.
     * @return Returns true if the statement was retrieved false otherwise.
     * @exception DataServicesException When an error occurs.
     */
    public boolean nextRow(Operation op) throws DataServicesException {

        try {
            boolean moreResults;
            // An operation without a result set reports exactly one row: true on the first call
            // and false after that. Once false is returned, the statement is freed and the handle
            // zeroed, so columns must not be read after that.
            if (op.usesResultSet()) {
                moreResults = OdbcNext(op.getOdbcHandle());
            } else {
                moreResults = !op.isStoredProcFirstRowReturned();
                op.setStoredProcFirstRowReturned();
            }
            if (!moreResults) {
                OdbcFreeCmd(op.getOdbcHandle());
                op.setOdbcHandle(0);
            }
            return moreResults;
        } catch (Exception ex) {
            // try to free the resources allocated by the native JNI
            try {
                OdbcFreeCmd(op.getOdbcHandle());
            } catch (Exception ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            op.setOdbcHandle(0);

            checkConnectState();
            log.error("OdbcService.nextRow Error: " + ex.getMessage());

            op.debugLogSql(true);
            throw new DataServicesException(ex);
        }
    }

    /**
     * Returns an SQL statement string to retrieve the max value
     * of a particular field in a table.
     * @param keyMap The field to retrieve from the given table.
     * @param keyGenerator Not used in this case but used in other cases.
     * @param generatorType Not used in this case but used in other cases.
     * @return The SQL string.
     */
    public String getGeneratorString(DataMap keyMap, String keyGenerator, int generatorType) throws DataServicesException {
        // For field ORDER_ID in ORDERS this gives "SELECT MAX(ORDER_ID) FROM ORDERS;". The names
        // are inserted unquoted exactly as mapped.
        String genString = GEN_SELECT + keyMap.getSourceFieldName() + GEN_FROM + keyMap.getSourceObjectName() + ';';

        return genString;
    }

    /**
     * In the ODBC case there is no JDBC Connection - just return null.
     * @return null
     */
    public Connection getConnection() {
        // This service has no JDBC connection, so callers must handle null.
        return null;
    }

    /**
     * Validates the state of the ODBC connection.
     * @param context The dataservices context.
     * @param connectTimeOut When timeout exceeded the connection is checked or reset.
     * @param reconnectOnTimeout When the timeout is exceeded, a reconnect attempt is made.
     */
    public void validate(DsContext context, long connectTimeOut, boolean reconnectOnTimeout) throws DataServicesException {

        // A timeout of 0 turns validation off entirely, and m_lastUsed is not updated.
        if (connectTimeOut == 0) {
            return;
        }

        // The timeout is measured from the previous validate call. For example, with 60000 ms and
        // a previous call 70 s ago, the connection is checked or reset. If connect throws,
        // m_lastUsed is not updated, so the next call checks again.
        long currtime = System.currentTimeMillis();

        if (currtime - m_lastUsed >= connectTimeOut) {

            // With reconnect on, the connection is always replaced. Otherwise it is only replaced
            // when the probe query fails.
            if (reconnectOnTimeout) {
                try {
                    disconnect();
                    m_isConnected = false;
                    log.info("Disconnected from: "
                                 + m_connectInfo.getConnectString());
                } catch (Exception ex2) {
                    if (log.isDebugEnabled()) {
                        log.debug(ex2, ex2);
                    }
                }
                connect();
            } else {
                checkConnectState(); // attempts a simple query to test for a stale connection

                try {
                    if (!m_isConnected) {
                        connect();
                    }
                } catch (Exception ex) {
                    throw new DataServicesException(ex);
                }
            }
        }

        // Every validated use restarts the timeout window.
        m_lastUsed = currtime;
    }

    /**
     * Every "?" in the text is counted, with no regard to quoting. For "A=? AND B=?" the result is
     * 2. The idx++ steps past each match; without it indexOf would keep finding the same position
     * and the loop would never end.
     */
    private int countParam(String sqlStr) {
        int count = 0;
        int idx = 0;

        while ((idx = sqlStr.indexOf(PARAM_MARKER, idx)) > -1) {
            count++;
            idx++;
        }

        return count;
    }

    /**
     * Modifies the sql statement to add the collation phrase to any order by
     * on a string column when this is MsSql Server.
     */
    void addSortCollation(DsContext context, Vector descriptors, Operation op) {

        try {
            // A failure to read the localized-sort setting is treated as "no localized sort", so
            // prepare never fails on it.
            if (!DataManager.getDataManager().needLocalizedSort()) {
                return;
            }
        } catch (Exception ex) {
            return;
        }

        if (!m_connectInfo.isMsSql()) {
            return;
        }

        String sqlStr = op.getOperationString();
        int newOrderByIdx = 0;

        // The match needs " ORDER BY " in upper case with one space on each side. Any other
        // spelling leaves the statement unchanged.
        if ((newOrderByIdx = sqlStr.indexOf(" ORDER BY ")) == -1) {
            return;
        }

        String dbLocaleStr = null;
        int hStmt = 0;

        // The locale map is loaded once, on the first sorted statement for SQL Server, and reused
        // for the life of this service. Both columns are bound before the first fetch. If two rows
        // share a locale name, the later row wins. Hashtable rejects null keys and values, so a
        // null from either column throws here, and prepare then reports it.
        if (m_localeMap == null) {
            Hashtable localeMap = new Hashtable();

            hStmt = OdbcPrepare(m_hDbc, SQL_GET_LOCALE_MAP, 0);
            OdbcRestore(hStmt, 2);
            OdbcBindCol(hStmt, 1, 6, 9);
            OdbcBindCol(hStmt, 2, 40, 9);
            while (OdbcNext(hStmt)) {
                localeMap.put(OdbcGetString(hStmt, 1),
                                OdbcGetString(hStmt, 2));
            }
            OdbcCancel(hStmt);
            OdbcFreeCmd(hStmt);
            m_localeMap = localeMap;
        }

        // If the request locale has no entry, the statement is left as written and sorts with the
        // database default.
        dbLocaleStr = (String) m_localeMap.get(context.getLocaleString());
        if (dbLocaleStr == null) {
            return;
        }

        int orderByIdx = 0;
        int tmpIdx = 0;
        String dbFieldName = null;

        // obtain a StringBuffer large enough to handle a reasonable number
        // of fields in the order by statement
        StringBuffer sqlBuffer = new StringBuffer(300);

        // Each pass handles only the first token after one " ORDER BY ". For "SELECT A FROM T
        // ORDER BY T.NAME DESC" the result is "SELECT A FROM T ORDER BY  T.NAME COLLATE x  DESC",
        // where x is the mapped collation. The extra spaces are harmless, and further
        // comma-separated sort fields stay as they are.
        do {
            newOrderByIdx = newOrderByIdx + " ORDER BY ".length();

            sqlBuffer.append(sqlStr.substring(orderByIdx, newOrderByIdx));

            // extract the database field name and append 'COLLATE [pref_name]'
            // to the StringBuffer
            tmpIdx = newOrderByIdx;
            newOrderByIdx = sqlStr.indexOf((int) ' ', newOrderByIdx);
            if (newOrderByIdx == -1) {
                // the field name ends the statement
                newOrderByIdx = sqlStr.length();
            }

            // retrieve from tmpIdx to newOrderByIdx to obtain
            // the database field name
            dbFieldName = sqlStr.substring(tmpIdx, newOrderByIdx);
            dbFieldName = dbFieldName.trim();

            sqlBuffer.append(" ");
            sqlBuffer.append(dbFieldName);
            // The lookup drops a table prefix, so "T.NAME" is matched as "NAME". With no dot,
            // indexOf gives -1, the substring starts at 0 and the whole name is used. Only
            // descriptors of the type this class treats as a string get a COLLATE phrase.
            if (isStringType(descriptors, dbFieldName.substring(dbFieldName.indexOf((int) '.') + 1))) {
                sqlBuffer.append(GEN_COLLATE);
                sqlBuffer.append(dbLocaleStr);
            }
            sqlBuffer.append(" ");

            orderByIdx = newOrderByIdx;
            newOrderByIdx = sqlStr.indexOf(" ORDER BY ", newOrderByIdx);
        } while (newOrderByIdx != -1);

        // now add the remainder of the original SQL statement
        sqlBuffer.append(sqlStr.substring(orderByIdx));

        op.setOperationString(sqlBuffer.toString());
    }

    private boolean isStringType(Vector descriptors, String name) {

        // With no descriptors, nothing is treated as a string and no collation is added.
        if (descriptors == null) {
            return false;
        }
        DataMap dataMap = null;
        int numDesc = descriptors.size();

        for (int startIdx = 0; startIdx < numDesc; startIdx++) {
            dataMap = (DataMap) descriptors.elementAt(startIdx);
            if (name.equals(dataMap.getSourceFieldName())
                    && (dataMap.getType() == DsDataType.STRING)) {
                return true;
            }
        }

        return false;
    }

}
