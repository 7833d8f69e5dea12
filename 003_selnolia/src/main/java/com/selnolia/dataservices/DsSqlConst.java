/*
 * Holds the SQL text fragments that the query builders join into dynamic statements, and most of
 * them carry their own leading and trailing spaces so that pieces can be joined without extra
 * separators. For example, the segment helper builds " (" + table + PERIOD + field + EQUALS_PARAM
 * + CLOSE_PAREN-style ") " to get " (T.F = ?) ", then adds it after AND. Forms for different
 * databases sit side by side: Oracle (+) outer-join markers, the SQL Server *= operators and
 * ROWLOCK hint, and three ways to limit rows.
 */
package com.selnolia.dataservices;

/**
 * This interface contains all constant Strings used when generating
 * dynamic SQL for the various backend sources supported by DataServices.
 */
public interface DsSqlConst
{
    static final char PERIOD = '.';
    static final String INSERT = "INSERT INTO ";
    static final String DELETE = "DELETE FROM ";
    static final String UPDATE = "UPDATE ";
    static final String SELECT = "SELECT ";
    static final String FROM = " FROM ";

    /**
     * Closes the column list and opens the value list; PARAM followed by ADD_PARAM for each
     * further column gives " ?, ?".
     */
    static final String VALUES = ") VALUES (";
    static final String COMMA = ", ";

    static final String SET = " SET ";
    static final String PARAM = " ?";
    static final String ADD_PARAM = ", ?";
    static final String EQUALS_PARAM = " = ?";

    static final String WHERE = " WHERE ";
    static final String ORDER_BY = " ORDER BY ";
    static final String GROUP_BY = " GROUP BY ";


    static final String ORCLE_PROC_CALL = "{ call ";
    /**
     * The leading ? is the JDBC escape slot for a stored function's return value; the call is
     * closed with CLOSE_PROC_PAREN.
     */
    static final String ORCLE_PROC_RESULT_SET = "{? = call ";

    static final String OPEN_PAREN = " (";
    static final String CLOSE_PAREN = ") ";
    static final String CLOSE_PROC_PAREN = ") } ";

    static final String SET_INACTIVE = " SET ACTIVE_FLAG = 'N' ";
    static final String IS_ACTIVE = "ACTIVE_FLAG = 'Y'";
    /**
     * Split in two so a table alias can go in front: "T" + IS_ACTIVE1 + IS_ACTIVE2 gives
     * "T.ACTIVE_FLAG = 'Y'".
     */
    static final String IS_ACTIVE1 = ".ACTIVE_FLAG ";
    static final String IS_ACTIVE2 = "= 'Y'";


    static final String ORACLE_OUTER_JOIN = "(+)";
    static final String MS_OUTER_JOIN = "*";

    /**
     * Old-style SQL Server outer-join comparisons, used instead of a LEFT OUTER JOIN ... ON
     * clause.
     */
    static final String MS_OUTER_EQUALS = " *= ";
    static final String MS_LEFT_OUTER_EQUALS = " =* ";

    static final String ORACLE_OUTER_EQUALS = " (+)= ";

    static final String SELECT_UPDATE_DATE = "SELECT UPDATE_DATE FROM ";

    static final String FOR_UPDATE = " FOR UPDATE";

    static final String WITH_ROWLOCK = " WITH (ROWLOCK)";



    static final String AND = " AND ";
    static final String OR = " OR ";
    
    static final String EQUALS = " = ";
    static final String NOT_EQUALS = " != ";

    static final String ADD = " + ";
    static final String SUBTRACT = " - ";
    static final String MULTIPLY = " * ";
    static final String DIVIDE = " / ";

    static final String ASCENDING = " ASC";
    static final String DESCENDING = " DESC";

    static final String GT = " > ";
    static final String GE = " >= ";
    static final String LT = " < ";
    static final String LE = " <= ";
    static final String LIKE = " LIKE ";
    static final String CONTAINS = " CONTAINS";

    static final String LEFT_OUTER = " LEFT OUTER JOIN ";
    static final String ORACLE_LEFT_OUTER = " (+) ";
    static final String ON = " ON ";
    static final String IS_NULL = " IS NULL ";
    static final String IS_NOT_NULL = " IS NOT NULL ";
    static final String NULL = "NULL";

    static final String INTERSECT = " INTERSECT ";
    static final String IN = " IN (";
    static final String NOT_IN = " NOT IN (";

    // Used for getting locale-specific fields...
    static final String EXISTS_SELECT = " AND EXISTS (SELECT 'X' FROM ";
    /**
     * Both start with a period so they follow a table name; the Oracle form marks the locale
     * column as outer-joined, so rows with no matching locale are kept.
     */
    static final String LOCALE = ".LOCALE = ? ";
    static final String LOCALE_ORCL = ".LOCALE (+)= ? ";

    static final String EMPTY_STRING = ""; 
    static final String SPACE = " ";

    static final String QUOTE = "'";

    static final String EXISTS = " EXISTS ( ";
    static final String NOT_EXISTS = " NOT EXISTS ( ";

    static final String DISTINCT = " DISTINCT "; 
    static final String TOP = " TOP "; 
    /**
     * Starts with ")" to close a SELECT_ALL subquery, giving SELECT * FROM ( ... ) WHERE ROWNUM <=
     * n.
     */
    static final String ROWNUM = ") WHERE ROWNUM <= "; 
    /**
     * Paired with ROWS_ONLY to form FETCH FIRST n ROWS ONLY.
     */
    static final String FETCH_FIRST = " FETCH FIRST "; 
    static final String ROWS_ONLY = " ROWS ONLY "; 

    static final String SELECT_ALL = "SELECT * FROM ( ";

}
