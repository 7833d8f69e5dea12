/*
 * Manages one data-service connection for the segmentation engine and moves values between Java
 * and JDBC by data-service type code. getSegDBConnection looks up the segment data source, takes a
 * JDBC service from it and returns its connection. It also fills the two fields that setParameter,
 * freeSegDBConnection, checkConnectState, isMsSql and isOracle read, so it has to run first. Until
 * it does, the check and database-kind methods return false and freeSegDBConnection does nothing.
 * When binding or reading fails, the statement or result set is closed and the connection state is
 * probed. setParameter then rethrows a SQLException unchanged, and every other failure is wrapped
 * in SegmentationEngineException.
 */
package com.selnolia.segmentation;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.segmentation.SegmentationEngineException;
import com.selnolia.dataservices.DataSourceInfo;
import com.selnolia.dataservices.JDBCService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Both fields are overwritten on each getSegDBConnection call, so freeSegDBConnection releases
 * only the service from the latest call.
 */
class SegmentationEngineService {
    /**
     * JDBC service taken from the data source; it is null until getSegDBConnection succeeds, and
     * checkConnectState treats null as not connected.
     */
    private JDBCService m_service = null;
    /**
     * Log4J logger.
     */
    private static final Logger log = LogManager.getLogger(SegmentationEngineService.class);

    /**
     * Data source the current service came from; setParameter uses it to map types, and isMsSql
     * and isOracle use it to tell the database kind.
     */
    private DataSourceInfo m_datasourceInfo = null;

    /**
     * Create the connection service and return its connection
     */
    Connection getSegDBConnection() throws SegmentationEngineException {
        try {
            // The data source is looked up again on every call, replacing whatever an earlier call
            // stored.
            m_datasourceInfo = SegmentDataSource.getDataSource();
            // The result is cast to JDBCService, so a data source handing back another service
            // type fails with a ClassCastException, which this catch does not wrap.
            m_service = (JDBCService) m_datasourceInfo.getDataSrvc(null, false);
        } catch (DataServicesException e) {
            throw new SegmentationEngineException(e);
        }
        // Called outside the try, so only the lookup steps above are wrapped into
        // SegmentationEngineException.
        Connection con = m_service.getConnection();
        return con;
    }

    /**
     * Returns the service to its data source but leaves m_service set, so checkConnectState still
     * consults the released service afterwards.
     */
    void freeSegDBConnection() {
        if (m_datasourceInfo != null)
            m_datasourceInfo.freeDataSrvc(m_service);
    }

    /**
     * Callers' failure paths use this to decide whether the connection is still worth releasing.
     */
    boolean checkConnectState() throws SegmentationEngineException {
        try {
            if (m_service == null) {
                return false;
            }
            return m_service.checkConnectState();
        } catch (DataServicesException e) {
            throw new SegmentationEngineException(e);
        }
    }


    /**
     * Binds a value to a statement parameter according to the data service type code.
     *
     * @param sqlRqst  PreparedStatement
     * @param index    int
     * @param paramType int
     * @param value    Object
     */
    public void setParameter(PreparedStatement sqlRqst, int index,
                             int paramType,
                             Object value) throws SegmentationEngineException, SQLException {
        // Any exception while binding reaches the catch below, including a ClassCastException from
        // a value of the wrong Java type or a file that cannot be opened.
        try {
            // Non-null values are bound by type code; a null goes to setNull so the driver still
            // receives a JDBC type.
            if (value != null) {
                // paramType is the data service's type code; mapDataType converts it to a java.sql.Types value
                switch (paramType) {
                    case DsDataType.DATE:
                        // Casts to java.sql.Date, so a value of any other class fails here and
                        // takes the cleanup path.
                        sqlRqst.setDate(index, (Date) value);
                        break;
                    case DsDataType.DECIMAL: {
                        // setObject lets the driver choose the conversion from the value's runtime
                        // class.
                        sqlRqst.setObject(index, value);
                        break;
                    }
                    // DOUBLE expects a Double. When the data source maps it to FLOAT, the value is
                    // narrowed to float and loses precision.
                    case DsDataType.DOUBLE:
                        // The DOUBLE and LONG branches ask the data source how it maps the type,
                        // so the same value can bind differently on different databases.
                        switch (m_datasourceInfo.mapDataType(paramType)) {
                            case java.sql.Types.FLOAT:
                                sqlRqst.setFloat(index, ((Double) value).floatValue());
                                break;
                            default:
                                sqlRqst.setObject(index, value);
                                break;
                        }
                        break;
                    // LONG expects a Long. When it maps to INTEGER, the value is cast to int, so
                    // values outside the int range wrap around.
                    case DsDataType.LONG:
                        switch (m_datasourceInfo.mapDataType(paramType)) {
                            case java.sql.Types.INTEGER:
                                // Example: a Long of 3000000000 mapped to INTEGER is bound as
                                // -1294967296.
                                sqlRqst.setInt(index, ((Long) value).intValue());
                                break;
                            default:
                                sqlRqst.setObject(index, value);
                                break;
                        }
                        break;
                    case DsDataType.STRING:
                        // Casts to String, so numbers or other objects fail here instead of being
                        // converted.
                        sqlRqst.setString(index, (String) value);
                        break;
                    case DsDataType.BLOB: {
                        // BLOB expects a File whose contents are streamed as binary; its length
                        // is narrowed to int, so files over Integer.MAX_VALUE bytes get a wrong
                        // length.
                        FileInputStream inputStream = new FileInputStream((File) value);
                        long fileLength = ((File) value).length();
                        // Example: a 3-byte file binds with length 3, while a file of exactly
                        // 2147483648 bytes casts to -2147483648.
                        int len = (int) fileLength;
                        sqlRqst.setBinaryStream(index, inputStream, len);
                        break;
                    }
                    case DsDataType.CLOB: {
                        // CLOB also expects a File; FileReader decodes it with the platform
                        // default charset, while the length passed is the file size in bytes.
                        FileReader reader = new FileReader((File) value);
                        int len = (int) (((File) value).length());
                        sqlRqst.setCharacterStream(index, reader, len);
                        break;
                    }
                    default:
                        // Codes with no case here, BOOLEAN and OBJECT among them, fall back to
                        // setObject.
                        sqlRqst.setObject(index, value);
                        break;
                }
            } else {
                // setNull needs a java.sql.Types code, so the data-service type is translated
                // through the data source first.
                int jdbcType;

                // A null for DECIMAL is bound with the JDBC type mapped from LONG, not from
                // DECIMAL.
                if (paramType == DsDataType.DECIMAL)
                    jdbcType = m_datasourceInfo.mapDataType(DsDataType.LONG);
                else
                    jdbcType = m_datasourceInfo.mapDataType(paramType);

                sqlRqst.setNull(index, jdbcType);
            }
        } catch (Exception ex) {
            // After a failed bind, the caller's statement is cleared and closed; errors while
            // closing are only logged at debug level.
            try {
                sqlRqst.clearParameters();
                sqlRqst.close();
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            try {
                // The probe runs only for its side effect and its result is ignored; if the probe
                // itself fails, that failure replaces the original exception.
                m_service.checkConnectState();
            } catch (DataServicesException ex3) {
                throw new SegmentationEngineException(ex3);
            }

            // A SQLException is rethrown as it is, so callers such as updateSegmentBuild handle it
            // in their own SQLException catch; other exceptions are wrapped.
            if (ex instanceof SQLException) {
                SQLException sqlEx = (SQLException) ex;
                throw sqlEx;
            }
            throw new SegmentationEngineException(ex);
        }
    }

    /**
     * Reads column colNum as the boxed Java type for colType, so that SQL NULL can come back as
     * null through the wasNull check after the switch.
     */
    public Object getColumn(ResultSet sqlResults, int colType,
                            int colNum) throws SegmentationEngineException {
        Object newValue = null;
        String numberString = null;

        // JDBC columns are numbered from 1, so 0 returns null without touching the result set.
        if (colNum == 0)
            return null;

        try {
            switch (colType) {
                case DsDataType.BOOLEAN: {
                    // getBoolean gives false for SQL NULL; the wasNull check below turns that into
                    // null.
                    newValue = new Boolean(sqlResults.getBoolean(colNum));
                    break;
                }
                case DsDataType.DATE: {
                    newValue = sqlResults.getDate(colNum);
                    break;
                }
                case DsDataType.DECIMAL: {
                    try {
                        // Reads with a scale argument of 1; if the driver rejects the value, the
                        // catch tries to parse exponent notation from the string form.
                        newValue = sqlResults.getBigDecimal(colNum, 1);
                    } catch (Exception numEx) {
                        // Fall back to parsing values in exponent notation
                        numberString = sqlResults.getString(colNum);
                        // A null string leaves newValue null, and the method then returns
                        // normally.
                        if (numberString != null) {
                            int positionOfE = numberString.indexOf('E');

                            if (positionOfE != -1) {
                                // Example: "1.5E3" splits into mantissa 1.5 and power 3, so the
                                // product is 1500.0.
                                int powerOfTen =
                                        Integer.parseInt(numberString.substring(numberString.indexOf('E') + 1));
                                newValue = new java.math.BigDecimal(Double.parseDouble(numberString.substring(0,
                                                numberString.indexOf('E'))) *
                                        Math.pow(10, powerOfTen));
                                numberString = newValue.toString();
                                // Truncates instead of rounding; for example, "1E-1" yields the
                                // double nearest 0.1, whose exact BigDecimal text has many digits,
                                // and cutting at the point's index plus 11 leaves 0.1000000000.
                                if (numberString.indexOf('.') != -1) {
                                    // Keep at most 10 decimal places
                                    newValue = new BigDecimal(numberString.substring(0,
                                            Math.min(numberString.length(), numberString.indexOf('.') + 10 + 1)));
                                } else {
                                    // Example: "1.5E3" gives 1500 with no decimal point, so it is
                                    // kept whole.
                                    newValue = new BigDecimal(numberString);
                                }
                            } else {
                                // Only an uppercase E is recognised; any other unreadable value is
                                // rethrown with the driver's message, so the outer catch closes
                                // the result set and wraps it.
                                throw new SQLException(numEx.getLocalizedMessage());
                            }
                        }
                    }
                    break;
                }
                case DsDataType.DOUBLE: {
                    newValue = new Double(sqlResults.getDouble(colNum));
                    break;
                }
                case DsDataType.LONG: {
                    newValue = new Long(sqlResults.getLong(colNum));
                    break;
                }
                case DsDataType.STRING: {
                    // The returned warnings are not used.
                    sqlResults.getWarnings();
                    newValue = sqlResults.getString(colNum);
                    break;
                }
                case DsDataType.OBJECT: {
                    newValue = sqlResults.getObject(colNum);
                    break;
                }
                case DsDataType.BLOB: {
                    Blob newBlob = sqlResults.getBlob(colNum);
                    // Returns a stream rather than the Blob itself; a null Blob yields null.
                    newValue = (newBlob != null) ? newBlob.getBinaryStream() : null;
                    break;
                }
                case DsDataType.CLOB: {
                    Clob newClob = sqlResults.getClob(colNum);
                    newValue = (newClob != null) ? newClob.getCharacterStream() : null;
                    break;
                }
                default: {
                    newValue = sqlResults.getObject(colNum);
                    break;
                }
            }

            // wasNull refers to the last column read, so it must stay right after the switch; for
            // BOOLEAN, DOUBLE and LONG it turns the driver's false or 0 into null.
            if (sqlResults.wasNull())
                newValue = null;
            return newValue;
        } catch (Exception ex) {
            try {
                // Closes the caller's result set on any read failure, so no further rows can be
                // read after an exception.
                sqlResults.close();
            } catch (SQLException ex2) {
                if (log.isDebugEnabled()) {
                    log.debug(ex2, ex2);
                }
            }
            try {
                // The same probe as in setParameter, but here every failure, SQLException
                // included, is wrapped.
                m_service.checkConnectState();
            } catch (DataServicesException ex3) {
                throw new SegmentationEngineException(ex3);
            }
            throw new SegmentationEngineException(ex);
        }
    }

    /**
     * Returns false until getSegDBConnection has set the data source, so the answer depends on
     * call order.
     */
    boolean isMsSql() {
        if (m_datasourceInfo != null) {
            return m_datasourceInfo.isMsSql();
        }
        return false;
    }

    /**
     * Follows the same call-order rule as isMsSql.
     */
    boolean isOracle() {
        if (m_datasourceInfo != null) {
            return m_datasourceInfo.isOracle();
        }
        return false;
    }

    /**
     * Rolls back only a non-null, open connection; a failure is logged as a warning and not
     * rethrown, so callers can go on with their own cleanup.
     */
    public void rollBack(Connection con) {
        try {
            if (con != null) {
                if (!con.isClosed())
                    con.rollback();
            }
        } catch (SQLException e) {
            log.warn("Segmentation Engine Rollback Failed", e);
        }
    }
}
