package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Operation Class 
 */
class Operation implements Cloneable {
    private static final Logger log = LogManager.getLogger(Operation.class);

    // If a result set is being used
    protected ResultSet m_resultHandle = null;

    // The operation handle assigned to the operation string by ODBC
    protected int m_odbcHandle = 0;

    // Statement handles
    protected PreparedStatement m_operationHandle = null;
    protected CallableStatement m_alternateOperationHandle = null;
    protected int m_lastParamOffset;

    // The operation string with its parameter markers.
    protected String m_operationStr;

    // This indicates if the first row of the result set has been returned.
    protected boolean m_firstRowReturned = false;

    // The SQL String.
    protected String  m_sqlString;

    // The local key where clause for an object (this is specific to this object)
    protected String  m_keyWhereClause;

    // This is used to hold a SQL/Query Sting which can be logged or displayed properly
    protected String  m_debugSql;

    /**
     * These functions are used to store information regarding one operation.
     *
     */
    Operation() {}

    Operation(String opString, String keyWhereClause) {
        m_operationStr = opString;
        m_keyWhereClause = keyWhereClause;
    }

    String getOperationString() {
        return m_operationStr;
    }
    
    void setOperationString(String sqlString) {
        m_operationStr = sqlString;
    }

    String getKeyWhereClause() {
        return m_keyWhereClause;
    }

    String getSqlString() {
        return m_sqlString;
    }

    void setSqlString(String sqlString) {
        m_sqlString = sqlString;
    }

    void resetSqlString() {
        m_sqlString = m_operationStr;
    }

    int getOdbcHandle() { 
        return m_odbcHandle; 
    }

    void setOdbcHandle(int handle) {  
        m_odbcHandle = handle; 
    }

    PreparedStatement getOperationHandle() { 
        return m_operationHandle; 
    } 

    void setOperationHandle(PreparedStatement handle) { 
        m_operationHandle = handle; 
    }

    CallableStatement getAlternateOperationHandle() { 
        return m_alternateOperationHandle; 
    } 

    void setAlternateOperationHandle(CallableStatement handle) { 
        m_alternateOperationHandle = handle; 
    }

    ResultSet getResultHandle() {
        return m_resultHandle;
    }

    void setResultHandle(ResultSet resultHandle) {
        m_resultHandle = resultHandle;
    }

    // Whether this is a stored procedure operation; false by default
    boolean isSQLStoredProcOperation() {
        return false;
    }

    /**
     * Used for storedProcedure to check that the first row
     * has been returned to the calling object.
     *
     */
    boolean isStoredProcFirstRowReturned() {
        return m_firstRowReturned;
    }

    void setStoredProcFirstRowReturned() {
        m_firstRowReturned = true;
    }
    
    /**
     * Formats and logs the SQL to be executed.
     * 
     * @param error
     */
    void debugLogSql(boolean error) {
        // use debug string if possible
        if ((log.isDebugEnabled())||(error)) {
            if (m_debugSql == null) {
                if (error) {
                    log.error("Executing SQL: "+m_operationStr);
                } else if (log.isDebugEnabled()) {
                    log.debug("Executing SQL: "+m_operationStr);
                }
            } else {
                if (error) {
                    log.error("Executing SQL: "+m_debugSql);
                } else if (log.isDebugEnabled()) {
                    log.debug("Executing SQL: "+m_debugSql);
                }
                m_debugSql = null;
            }
        }
    }
    
    /**
     * Returns debugging SQL
     *
     * @return the debug SQL, the operation string, or " " if neither is set
     */
    String getDebugSql() {
        if (m_debugSql == null) {
            if (m_operationStr == null) {
                return " ";
            }
            return m_operationStr;
        }
        return m_debugSql;
    }

    /**
     * Debugging Prepared Statement
     * 
     * @param index
     * @param value
     * @param paramType
     * @param dbType
     */
    void debugSetParameter(int index, Object value, int paramType, int dbType) {
        if ((m_debugSql == null)||(index == 1)) {
            // We add "|" before each "?" so it will be easier to replace it later
            m_debugSql = m_operationStr.replaceAll("\\?","|?");            
        }
        int idx = m_debugSql.indexOf("|?");
        if (idx == -1) {
            log.error("Error processing parameter "+index+" of SQL: "+m_operationStr);
        } else {
            if (value == null) {
                m_debugSql = m_debugSql.substring(0, idx)+" NULL "+m_debugSql.substring(idx+2);
            } else {
                // paramType selects how the value is rendered into the SQL text
                switch (paramType) {
                case 4: 
                    if ((Boolean) value) {
                        m_debugSql = m_debugSql.substring(0, idx)+" 1 "+
                            m_debugSql.substring(idx+2);
                    }else {
                        m_debugSql = m_debugSql.substring(0, idx)+" 0 "+
                            m_debugSql.substring(idx+2);
                    }
                    break;
                case 9:
                    value = ((String) value).replaceAll("'","''");          
                    m_debugSql = m_debugSql.substring(0, idx)+" '"+value+"' "+m_debugSql.substring(idx+2);            
                    break;
                case 13:
                    m_debugSql = m_debugSql.substring(0, idx)+" '*** CURSOR ***' "+
                        m_debugSql.substring(idx+2);
                    break;
                case 5:
                    // Timestamp
                    if (dbType == 1) {
                        m_debugSql = m_debugSql.substring(0, idx)+" TO_TIMESTAMP('"+value.toString()+"', 'YYYY-MM-DD HH24:MI:SS.FF9') "+
                            m_debugSql.substring(idx+2);
                    } else {
                        Timestamp ts = (Timestamp) value;
                        m_debugSql = m_debugSql.substring(0, idx)+" '"+value.toString()+"' "+
                            m_debugSql.substring(idx+2);
                    }
                    break;                                    
                default:                
                    m_debugSql = m_debugSql.substring(0, idx)+" "+value.toString()+" "+m_debugSql.substring(idx+2);                
                }
            }
        }
    }
    
    /**
     * This function is used to insert a value into a string.
     * This is the function that does the binding for custom
     * drivers.
     *
     * @param index (int) - This is the number of the parameter marker to bind. ("?")
     * @param value (Object) - The value to be inserted into the operation string
     */
    void insertParameter(int index, Object value) throws DataServicesException {
        boolean  atEndOfString = false;
        int      paramIdx = 0;
        
        if (index == 1) {
            m_lastParamOffset = 0; 
        }
        paramIdx = m_sqlString.indexOf('?', m_lastParamOffset);
        if (paramIdx == m_sqlString.length()) {
            atEndOfString = true;
        }
        
        if (paramIdx == -1) {
            log.error("Error processing parameter "+index+" of SQL: "+m_sqlString);
            String[] args = new String[2];
            args[0] = Integer.toString(index);
            throw new DataServicesException("CMGT_E_PARAMETER_MISMATCH", DsUtil.getRBundle(), 
                args);
        } else {
            if (value == null) {
                if (atEndOfString) {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+" NULL";
                } else {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+
                        " NULL"+m_sqlString.substring(paramIdx+1);
                }                
            } else if ((value instanceof Long)||(value instanceof Double)) {
                if (atEndOfString) {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+value.toString();
                } else {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+value.toString()+
                        m_sqlString.substring(paramIdx+1);
                }                
            } else if (value instanceof BigDecimal) {
                String tempVal = value.toString();
                
                if (tempVal.length() > 39 && tempVal.indexOf(".") > -1) {
                    tempVal = tempVal.substring(0, 39);
                }
                if (atEndOfString) {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+tempVal;
                } else {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+tempVal+
                        m_sqlString.substring(paramIdx+1);
                }
            } else if (value instanceof java.sql.Timestamp) {
                String dateStr = value.toString();
                if (dateStr.length() > 22) {
                    if (dateStr.length() < 24) {
                        dateStr = dateStr.substring(0, dateStr.length());
                    } else {
                        dateStr = dateStr.substring(0, 24);
                    }
                }
                
                if (atEndOfString) {
                    m_sqlString += "'"+dateStr+"'";
                } else {
                    m_sqlString = m_sqlString.substring(0, paramIdx)+"'"+dateStr+"'"+
                        m_sqlString.substring(paramIdx+1);
                }
            } else {
                // Anything else is treated as a string literal.
                // The literal is prefixed with N to handle unicode characters,
                // and every quote inside it is doubled.
                StringBuffer strBuf = null;
                String strVal = value.toString();
                int quoteIdx = strVal.indexOf("'"), startIdx = 0;
                strBuf = new StringBuffer(m_sqlString.substring(0, paramIdx));
                strBuf.append("N'");
                while (quoteIdx > -1) {
                    strBuf.append(strVal.substring(startIdx, quoteIdx));
                    strBuf.append("'"); //Adding residual quote to handle quotes in the string
                    startIdx = quoteIdx;
                    quoteIdx = strVal.indexOf("'", startIdx + 1);
                }
                strBuf.append(strVal.substring(startIdx));
                strBuf.append("'");
                m_lastParamOffset = strBuf.length();
                if (!atEndOfString) {
                    strBuf.append(m_sqlString.substring(paramIdx+1));
                }                
                m_sqlString = strBuf.toString();
            }
        }
    }

    /**
     * Replaces the old locale in the SQL string with the new locale,
     * or with NULL if no new locale is given.
     *
     */
    void overrideLocale(String oldLocale, String newLocale) throws DataServicesException {
        int paramIdx = m_sqlString.indexOf(oldLocale);
        
        if (paramIdx == -1) {
            log.error("Error replacing default locale "+oldLocale+" with new locale "+newLocale);
            String[] args = new String[2];
            args[0] = "1";
            throw new DataServicesException("CMGT_E_PARAMETER_MISMATCH", DsUtil.getRBundle(), 
                args);
        } else {
            if (newLocale == null) {
                m_sqlString = m_sqlString.substring(0, paramIdx-1)+" NULL"+
                    m_sqlString.substring(paramIdx+oldLocale.length()+1);                
            } else {
                m_sqlString = m_sqlString.substring(0, paramIdx)+newLocale+
                    m_sqlString.substring(paramIdx+oldLocale.length());
            }
        }
    }
    
    /**
     * This function is used to store information regarding one operation.
     *
     * @return An instance of this object cloned from itself
     */
    protected Object clone() {
        Operation newOp = new Operation(m_operationStr,m_keyWhereClause);
        
        return newOp;
    }

    /**
     * Used to override the column name and the where string.
     *
     */
    void buildOperationString(DsContext dsContext, DataSourceInfo dsInfo, boolean showInactive, 
        String selectCriteria, String orderBy) {
    }

    /**
     * Indicates whether this operation uses a result set
     **/
    boolean usesResultSet() {
        return false;
    }
    
    /**
     * Returns a string for this object.
     *
     * @return An empty string.
     */
    public String toString() {
        StringWriter buffer = new StringWriter();
        
        return buffer.toString();
    }    
}
