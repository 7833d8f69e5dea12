/*
 * Collects the SQL text used by the segmentation engine as package-visible constants; interface
 * fields are implicitly public, static and final. Most are complete statements with ? placeholders
 * for JDBC binding. Some are fragments, such as INSERT_INTO, DROP_TABLE and the table-name
 * prefixes, which callers join with table names, so their leading and trailing spaces matter. Most
 * statements on CMGT_SEGMENT_CONTROL address the row with CONTROL_KEY=1.
 */
package com.selnolia.segmentation;

interface SegmentationEngineSQLConstants {

    /**
     * Unlike the control updates below, the control key is a bound parameter here.
     */
    static final String SEG_CONTROL_BUILD_STATUS_CHECK = "SELECT BUILD_STATUS FROM CMGT_SEGMENT_CONTROL WHERE CONTROL_KEY=?";
    static final String SEG_CONTROL_BUILD_STATUS_UPDATE = "UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ? WHERE CONTROL_KEY=1";
    /**
     * A conditional reset: the row changes only while BUILD_STATUS equals the second parameter, so
     * an update count of 0 shows the status was something else.
     */
    static final String SEG_CONTROL_RESET_BUILD_STATUS = "UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ? WHERE CONTROL_KEY=1 AND BUILD_STATUS = ?";
    static final String SEG_CONTROL_BUILD_STATUS_AND_DATE_UPDATE = "UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ?, LAST_BUILD_DATE=?, LAST_PUBLISH_DATE=? WHERE CONTROL_KEY=1";
    /**
     * Picks active segments that are due for calculation. Their next-calc date must be before the
     * bound date and either later than the last calc or with no calc yet. One segment type is
     * excluded, only statuses 40, 30 and 20 qualify, and results come in segment-key order.
     */
    static final String SELECT_ALL_SEGMENTS="SELECT SEGMENT_KEY FROM CMGT_SEGMENT WHERE ACTIVE_Flag='Y' AND UPDATE_NEXT_CALC_DATE<? AND (UPDATE_NEXT_CALC_DATE> LAST_CALC_DATE OR LAST_CALC_DATE IS NULL) AND SEGMENT_TYPE NOT IN (?) "
          + "AND STATUS IN (40,30,20)"
          + "ORDER BY SEGMENT_KEY ";
    /**
     * Six parameters in order: storefront key, two excluded segment types, then three allowed
     * statuses.
     */
    static final String SELECT_ALL_SEGMENTS_FOR_USER="SELECT A.SEGMENT_KEY,A.STOREFRONT_KEY,A.OWNED_BY,A.UPDATED_BY,A.CREATED_BY FROM CMGT_SEGMENT A"
        +" WHERE  A.STOREFRONT_KEY = ?"
        +" AND A.ACTIVE_Flag='Y' AND A.SEGMENT_TYPE NOT IN (?,?)" 
        + " AND A.STATUS IN (?,?,?)"
        +" ORDER BY A.SEGMENT_KEY ";
    static final String SELECT_SEG_BUILD_STATUS_AND_STOREFRONT_KEY="SELECT BUILD_STATUS, STOREFRONT_KEY,SEGMENT_TYPE FROM CMGT_SEGMENT WHERE SEGMENT_KEY=? AND SEGMENT_TYPE <> ?";
    static final String SEG_BUILD_STATUS_UPDATE="UPDATE CMGT_SEGMENT SET BUILD_STATUS= ? WHERE SEGMENT_KEY= ?";
    static final String SEG_RESET_BUILD_STATUS="UPDATE CMGT_SEGMENT SET BUILD_STATUS= ? WHERE BUILD_STATUS= ?";
    static final String SELECT_NUM_OF_USERS = "SELECT COUNT(*) FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY=?";
    /**
     * Parameters bind in order: calc date, build status, user count, segment key.
     */
    static final String SEG_BUILD_STATUS_STATISTICS_UPDATE="UPDATE CMGT_SEGMENT SET LAST_CALC_DATE= ?, BUILD_STATUS=?,  NUMBER_USERS=?  WHERE SEGMENT_KEY= ?";
    /**
     * Lines come back in EXEC_ORDER, so callers see them in execution order. This query and the
     * next differ only in reading SEGMENT_SQL or USER_SQL.
     */
    static final String SELECT_SEGMENT_LINES_FOR_SEGMENT = "SELECT SEGMENT_LINE_KEY, "
            + "SEGMENT_LINE_TYPE, "
            + "SEGMENT_SQL, "
            + "OPERATOR, "
            + "TARGET_SEGMENT_KEY "
            + " FROM CMGT_SEGMENT_LINE WHERE SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER";
    static final String SELECT_SEGMENT_LINES_FOR_USER = "SELECT SEGMENT_LINE_KEY, "
            + "SEGMENT_LINE_TYPE, "
            + "USER_SQL, "
            + "OPERATOR, "
            + "TARGET_SEGMENT_KEY "
            + "FROM CMGT_SEGMENT_LINE WHERE SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER";
    static final String SELECT_SEGMENTS_WHERE_ASSIN_COUNT= "SELECT SEGMENT_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY FROM CMGT_SEGMENT WHERE ACTIVE_FLAG='Y' AND ASSIGNMENT_COUNT>0";
    static final String SELECT_SEGMENT_WHERE_ASSIN_COUNT_SEGKEY= "SELECT SEGMENT_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY FROM CMGT_SEGMENT WHERE ACTIVE_FLAG='Y' AND ASSIGNMENT_COUNT>0 AND SEGMENT_KEY=?";
    static final String INSERT_INTO = "INSERT INTO ";
    static final String CMGT_ALL_SEG_SELECT = " SELECT USER_KEY,SEGMENT_KEY FROM CMGT_ALL_SEG_X_USER WHERE SEGMENT_KEY=?";
    static final String SELECT_CMGT_LINE_ATTR = "SELECT ATTRIBUTE_KEY,ATTRIBUTE_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ATTRIBUTE WHERE SEGMENT_LINE_KEY=? AND ACTIVE_FLAG='Y'";
    static final String SELECT_CMGT_LINE_ENTITY = "SELECT INPUT_ID,ENTITY_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ENTITY_FIELD " +
            "WHERE SEGMENT_LINE_KEY=? AND ACTIVE_FLAG='Y' ORDER BY INPUT_ID";
    /**
     * Applies the same due-date test as SELECT_ALL_SEGMENTS to a single segment; an empty result
     * means the target segment is not due or not active.
     */
    static final String BUILD_TARGET_SEGMENT_CHECK="SELECT STATUS FROM CMGT_SEGMENT WHERE ACTIVE_FLAG='Y' AND "
        +" UPDATE_NEXT_CALC_DATE<? "
        +" AND (UPDATE_NEXT_CALC_DATE> LAST_CALC_DATE OR LAST_CALC_DATE IS NULL) AND SEGMENT_KEY=? ORDER BY SEGMENT_KEY";
    /**
     * JDBC escape syntax for a CallableStatement; the other {call ...} strings follow the same
     * form.
     */
    static final String CALL_SEG_SQL = "{call segSql(?,?)}";
    static final String DROP_TABLE = "DROP TABLE ";
    static final String CREATE_TABLE = "CREATE TABLE ";
    /**
     * No trailing space: the line key is appended directly, giving names such as
     * CMGT_SEGMENT_LINE_TMP_42.
     */
    static final String LINE_KEY_TMP_TABLE_NAME="CMGT_SEGMENT_LINE_TMP_";
    /**
     * Padded with spaces on both sides so it can sit between SQL keywords when concatenated.
     */
    static final String USER_LINE_TMP_TABLE_NAME=" CMGT_SEGMENT_USER_LINE_TMP ";
    static final String TRUNCATE_TABLE="TRUNCATE TABLE ";
    static final String SELECT_SEG_INFO="SELECT BUILD_STATUS, OWNED_BY, UPDATED_BY, CREATED_BY, STOREFRONT_KEY FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?";
    /**
     * Has no WHERE clause, so it reads every control row. Its six table-name columns are the ones
     * the next statement writes back.
     */
    static final String SELECT_LAST_AND_CURR_SEG_TBL_INFO= "SELECT PREV_ALL_SEG_TBL, PREV_ASSGN_SEG_TBL, CURR_ALL_SEG_TBL, CURR_ASSGN_SEG_TBL, PREV_EVENT_TBL, CURR_EVENT_TBL,DEPLOYMENT_TYPE FROM CMGT_SEGMENT_CONTROL";
    static final String UPDATE_LAST_AND_CURR_SEG_TBL_INFO= "UPDATE CMGT_SEGMENT_CONTROL SET PREV_ALL_SEG_TBL=?, PREV_ASSGN_SEG_TBL=?, " +
    		"CURR_ALL_SEG_TBL=?, CURR_ASSGN_SEG_TBL=?, PREV_EVENT_TBL=?, CURR_EVENT_TBL=? " +
    		"WHERE CONTROL_KEY=1";
    static final String DROP_SYNONYM="DROP SYNONYM ";
    static final String SELECT_ALL_FROM_SEG_BUILD="SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, B.OWNED_BY,B.UPDATED_BY,B.CREATED_BY FROM CMGT_SEGMENT_BUILD A, CMGT_SEGMENT B WHERE A.SEGMENT_KEY=B.SEGMENT_KEY";
    /**
     * Returns rows only for segments that have no entry in CMGT_SEGMENT_BUILD.
     */
    static final String SELECT_ALL_FROM_SEG_BUILD_CURR_SEG_X_USER_TABLE="SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, A.OWNED_BY,A.UPDATED_BY,A.CREATED_BY FROM CURR_ALL_SEG_TBL A WHERE NOT EXISTS (SELECT 'X' FROM CMGT_SEGMENT_BUILD B WHERE A.SEGMENT_KEY=B.SEGMENT_KEY)";
    static final String CREATE_SYNONYM="CREATE SYNONYM ";
    static final String INSERT_INTO_ALL_SEG_X_USER=" INSERT INTO CMGT_ALL_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)";
    static final String SELECT_ASSIGN_COUNT_FOR_SEG_KEY="SELECT ASSIGNMENT_COUNT FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?";
    static final String INSERT_INTO_ASSIGNED_SEG_X_USER=" INSERT INTO CMGT_ASSIGNED_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)";
    /**
     * The same six columns, in the same order, as the two INSERT statements above, padded with
     * spaces for concatenation.
     */
    static final String COLUMNS=" (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) ";
    static final String UPDATE_EVENT_TABLE_NAMES="UPDATE CMGT_SEGMENT_CONTROL SET PREV_EVENT_TBL=?,CURR_EVENT_TBL=? WHERE CONTROL_KEY=1";
    static final String CALL_SP_AMOUNT_QTY_ROLLUP = "{call SP_AMOUNT_QTY_ROLLUP(?)}";
    static final String CALL_SP_EVENT_DATA_TRANSFER = "{call SP_EVENT_DATA_TRANSFER(?,?)}";
    static final String DELETE_FROM_SEGMENT_BUILD= " DELETE FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY=?";
    static final String UPDATE_LAST_PULISHED_CALC_DATE = "UPDATE CMGT_SEGMENT SET LAST_PUBLISHED_CALC_DATE=? "+
    "WHERE SEGMENT_KEY=?";
    /**
     * Binds one segment type and two build statuses; statuses 40 and 30 are fixed in the text.
     */
    static final String SELECT_FAILED_UPLOAD_SEGMENTS = "SELECT SEGMENT_KEY FROM CMGT_SEGMENT " +
    		"WHERE SEGMENT_TYPE=? AND ACTIVE_FLAG='Y' AND (BUILD_STATUS=? or BUILD_STATUS= ?) " +
    		"AND STATUS IN (40,30)"  ;
    static final String CALL_SP_ABNDN_CART_XFER = "{call SP_ABNDN_CART_XFER(?,?)}";
    static final String CALL_SP_CART_AMOUNT_QTY_ROLLUP = "{call SP_CART_AMOUNT_QTY_ROLLUP(?)}";
    static final String SELECT_SEGMENT_STATUS = "SELECT STATUS FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?";
    /**
     * Oracle DBMS_MVIEW.REFRESH calls that refresh the named materialized views.
     */
    static final String REFRESH_CMGT_SEGMENT_ORDER = "CALL DBMS_MVIEW.REFRESH('CMGT_SEGMENT_ORDER')";
    static final String REFRESH_CMGT_SEGMENT_ORDERLINE = "CALL DBMS_MVIEW.REFRESH('CMGT_SEGMENT_ORDER_LINE')";

    static final String DELETE_EXCLUDE_TMP = "DELETE CMGT_SEGMENT_EXCLUDE_TMP";
    static final String CALL_SP_CREATE_VIEW = "{call SP_CREATE_VIEW(?)}";
    static final String INSERT_INTO_EXCLUDE_TMP = "INSERT INTO CMGT_SEGMENT_EXCLUDE_TMP ";
    /**
     * Removes build rows whose segment and user pair appears in CMGT_SEGMENT_EXCLUDE_TMP. That
     * table must be filled through INSERT_INTO_EXCLUDE_TMP first for this to remove anything.
     */
    static final String DELETE_FROM_SEG_BUILD = " DELETE FROM CMGT_SEGMENT_BUILD WHERE EXISTS " +
            "(SELECT 1 FROM CMGT_SEGMENT_EXCLUDE_TMP WHERE " +
            "CMGT_SEGMENT_BUILD.SEGMENT_KEY = CMGT_SEGMENT_EXCLUDE_TMP.SEGMENT_KEY " +
            "AND CMGT_SEGMENT_BUILD.USER_KEY = CMGT_SEGMENT_EXCLUDE_TMP.USER_KEY)";

    /**
     * Fragment: a table name must follow.
     */
    static final String SELECT_ALL = " SELECT * FROM ";

    /**
     * 'F' requests a fast refresh of the materialized view.
     */
    static final String REFRESH_CMGT_USER_CONTACTS =
            "{CALL DBMS_MVIEW.REFRESH('CMGT_USER_CONTACTS', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}";
    static final String REFRESH_CMGT_ADDRESSES =
            "{CALL DBMS_MVIEW.REFRESH('CMGT_ADDRESSES', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}";
    static final String REFRESH_CMGT_ATTR_USER_VALUES =
            "{CALL DBMS_MVIEW.REFRESH('CMGT_ATTR_USER_VALUES', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}";
    static final String REFRESH_CMGT_DEPARTMENT =
            "{CALL DBMS_MVIEW.REFRESH('CMGT_DEPARTMENT', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}";
}
