/*
 * Handles the database work of segment calculation. It reads a segment's active lines and the
 * values bound to each line, and runs line SQL into temporary tables or into the shared
 * CMGT_SEGMENT_USER_LINE_TMP table. It also calls line stored procedures and creates, truncates
 * and drops the temporary tables. A typical path is: getSegmentLinesForSegment lists the lines in
 * execution order, getSegmentLine loads each line's attribute or entity values, then executeSegSql
 * or executeUserSegSql binds those values into the line's SQL. Every method takes a connection
 * from the shared service, works, commits where it writes, and frees the connection. On
 * SQLException it rolls back, closes what it opened, frees the connection if it is still held, and
 * rethrows a SegmentationEngineException.
 */
package com.selnolia.segmentation;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.segmentation.SegmentationEngineConstants;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Package-private helper with one SQL-level operation per method. Each method gets and releases
 * its own connection through m_service, so no JDBC object is kept between calls.
 */
class SegmentLineSQLHelper {

    /**
     * Every connection, bind and column read in this class goes through this service. Each helper
     * instance builds its own service, and every getSegDBConnection call is paired with a
     * freeSegDBConnection call on each exit path.
     */
    private SegmentationEngineService m_service = new SegmentationEngineService();

    private static final Logger logger = LogManager.getLogger(SegmentLineSQLHelper.class);

    /**
     * This method returns all segment lines for calculating the user or segment
     * based segment
     * 
     * @param segmentKey
     *            segment key for line
     * @param user
     *            user based or segment based line
     * @return Vector containing either segmentline or segmentlineuser
     * @throws SegmentationEngineException
     */

    Vector getSegmentLinesForSegment(Long segmentKey, boolean user)
	    throws SegmentationEngineException {

	// Holds SegmentLineUser objects when user is true and SegmentLine objects otherwise, so
	// callers must cast according to the flag they passed.
	Vector segLines = new Vector();
	PreparedStatement spstmt = null;
	ResultSet rs = null;
	// Declared outside the try so the catch block can still roll back and close whatever was
	// opened before the failure.
	Connection con = null;

	try {

	    con = m_service.getSegDBConnection();
	    // The two queries differ only in the SQL column they read: USER_SQL for user based lines
	    // and SEGMENT_SQL for segment based lines. Both filter on active lines and sort by
	    // EXEC_ORDER, so the Vector order is the order in which lines must run.
	    if (user == true) {

		if (logger.isDebugEnabled()) {
		    logger
			    .debug("SELECT SEGMENT_LINE_KEY, SEGMENT_LINE_TYPE, USER_SQL, OPERATOR, TARGET_SEGMENT_KEY "
				    + "FROM "
				    + "CMGT_SEGMENT_LINE "
				    + "WHERE "
				    + "SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER");
		    logger.debug("Values  " + segmentKey.longValue());
		}

		spstmt = con
			.prepareStatement("SELECT SEGMENT_LINE_KEY, SEGMENT_LINE_TYPE, USER_SQL, OPERATOR, TARGET_SEGMENT_KEY "
				+ "FROM "
				+ "CMGT_SEGMENT_LINE "
				+ "WHERE "
				+ "SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER");
	    } else {

		if (logger.isDebugEnabled()) {
		    logger
			    .debug("SELECT SEGMENT_LINE_KEY, SEGMENT_LINE_TYPE, SEGMENT_SQL, OPERATOR, TARGET_SEGMENT_KEY "
				    + " FROM "
				    + "CMGT_SEGMENT_LINE "
				    + "WHERE "
				    + "SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER");
		    logger.debug("Values  " + segmentKey.longValue());
		}

		spstmt = con
			.prepareStatement("SELECT SEGMENT_LINE_KEY, SEGMENT_LINE_TYPE, SEGMENT_SQL, OPERATOR, TARGET_SEGMENT_KEY "
				+ " FROM "
				+ "CMGT_SEGMENT_LINE "
				+ "WHERE "
				+ "SEGMENT_KEY= ? AND ACTIVE_FLAG='Y' ORDER BY EXEC_ORDER");

	    }
	    // Binds the single placeholder, SEGMENT_KEY, as a LONG through the service.
	    m_service.setParameter(spstmt, 1, DsDataType.LONG, segmentKey);
	    rs = spstmt.executeQuery();

	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }

	    // Columns are read by position 1 to 5, so they must stay aligned with the SELECT list
	    // above. The operator comes back as a Long and is narrowed to int for the setter.
	    if (user) {
		while (rs.next()) {
		    SegmentLineUser segmentLineUser = new SegmentLineUser();
		    segmentLineUser.setSegLineKey((Long) m_service.getColumn(
			    rs, DsDataType.LONG, 1));
		    segmentLineUser.setSegLineType((Long) m_service.getColumn(
			    rs, DsDataType.LONG, 2));
		    segmentLineUser.setUserSql((String) m_service.getColumn(rs,
			    DsDataType.STRING, 3));
		    segmentLineUser.setOperator(((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 4)).intValue());
		    segmentLineUser.setTargetSegKey((Long) m_service.getColumn(
			    rs, DsDataType.LONG, 5));
		    segLines.add(segmentLineUser);
		}
	    } else {
		while (rs.next()) {
		    SegmentLine segmentLine = new SegmentLine();
		    segmentLine.setSegLineKey((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 1));
		    segmentLine.setSegLineType((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 2));
		    segmentLine.setSegSql((String) m_service.getColumn(rs,
			    DsDataType.STRING, 3));
		    segmentLine.setOperator(((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 4)).intValue());
		    segmentLine.setTargetSegKey((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 5));
		    segLines.add(segmentLine);
		}
	    }
	    rs.close();
	    spstmt.close();
	    // Commits even though this is a read, which ends the transaction on this connection before
	    // it is handed back.
	    con.commit();
	    m_service.freeSegDBConnection();
	    return segLines;
	} catch (SQLException e) {
	    // Error path: roll back first, then close the result set and statement. A failure while
	    // closing is only logged at debug level, so the original SQLException is the one reported.
	    try {
		m_service.rollBack(con);
		if (rs != null) {
		    rs.close();
		}
		if (spstmt != null) {
		    spstmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    // Frees the connection only when the service reports it as still held, so a connection
	    // already released is not released twice.
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method does the execution of include or exclude sql's
     * 
     * @param linejoinSql
     *            the sql which needs to be executed
     * @return The number of rows affected by the execution
     * @throws SegmentationEngineException
     */

    public int executeIncludeExcludeSql(String linejoinSql)
	    throws SegmentationEngineException {

	Statement statement = null;
	int updated = 0;
	// The connection is fetched before the try, so a failure in getSegDBConnection propagates
	// directly and skips the rollback and free logic below.
	Connection con = m_service.getSegDBConnection();
	try {

	    statement = con.createStatement();
	    // Runs the whole statement text as given, with no bind values. The returned row count is
	    // passed straight back to the caller after the commit.
	    updated = statement.executeUpdate(linejoinSql);
	    statement.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	    return updated;
	} catch (SQLException e) {
	    m_service.rollBack(con);
	    try {

		if (statement != null) {
		    statement.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method executes the include/exclude segment line sql
     * If both exclusion statements are given it clears
     * CMGT_SEGMENT_EXCLUDE_TMP and then runs exclude1 and exclude2
     * @param linejoinSql
     * @param exclude1 The insert sql to temporary table that 
     * contains the users that need to be migrated
     * @param exclude2 The delete sql to delete users that need to be
     * migrated
     * @return The number of rows affected by linejoinSql, or 0 if
     * exclude2 affected the same number of rows
     * @throws SegmentationEngineException
     */

    public int executeIncludeExcludeSql(String linejoinSql, String exclude1,
	    String exclude2) throws SegmentationEngineException {

	Statement statement = null;

	int updated = 0;
	int deleted = 0;
	Connection con = m_service.getSegDBConnection();
	try {

	    statement = con.createStatement();
	    if (logger.isDebugEnabled()) {
		logger.debug(linejoinSql);
	    }
	    // The line SQL runs first. Its row count is the value that may later be cancelled by the
	    // exclusion step.
	    updated = statement.executeUpdate(linejoinSql);
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }

	    // The exclusion step runs only when both statements are non-null. If either one is
	    // missing, deleted stays 0 and the line SQL's count is returned unchanged, unless that
	    // count is itself 0.
	    if (exclude1 != null && exclude2 != null) {

		if (logger.isDebugEnabled()) {
		    logger.debug("DELETE CMGT_SEGMENT_EXCLUDE_TMP");
		}
		// Empties the exclude temp table so exclude1 fills it from scratch on this call. exclude1
		// and exclude2 then run on the same Statement and in the same transaction as the line SQL.
		statement.execute("DELETE CMGT_SEGMENT_EXCLUDE_TMP");
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success");
		}
		if (logger.isDebugEnabled()) {
		    logger.debug(exclude1);
		}
		statement.execute(exclude1);
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success");
		}
		if (logger.isDebugEnabled()) {
		    logger.debug(exclude2);
		}
		// Only exclude2's row count is kept. The counts of the DELETE and of exclude1 are ignored.
		deleted = statement.executeUpdate(exclude2);
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success");
		}
	    }

	    // all affected rows were removed again
	    if (deleted == updated) {
		// Example: linejoinSql affects 5 rows and exclude2 deletes 5, so the method returns 0. If
		// exclude2 deletes 3, it returns 5, the original count rather than the net 2.
		updated = 0;
	    }

	    statement.close();
	    // The line SQL, the temp-table clearing and both exclusions share this single commit. The
	    // catch block's rollback therefore applies to whichever of them had run.
	    con.commit();
	    m_service.freeSegDBConnection();
	    return updated;
	} catch (SQLException e) {
	    m_service.rollBack(con);
	    try {

		if (statement != null) {
		    statement.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}
    }

    /**
     * This method executes the prepared segment line sql with the segment,
     * user and storefront keys bound. If both exclusion statements are given
     * it clears CMGT_SEGMENT_EXCLUDE_TMP and then runs exclude1 and exclude2
     * 
     * @param linejoinSql
     *            The sql to be executed
     * @param exclude1
     *            first exclusion sql
     * @param exclude2
     *            second exclusion sql, its row count is compared with the
     *            row count of linejoinSql
     * @param segmentKey
     * @param userKey
     * @param storeFront
     * @return updated, or 0 if exclude2 affected the same number of rows
     * @throws SegmentationEngineException
     */

    public int executeIncludeExcludeSql(String linejoinSql, String exclude1,
	    String exclude2, Long segmentKey, Long userKey, Long storeFront)
	    throws SegmentationEngineException {

	PreparedStatement statement = null;

	Statement stmt = null;
	int updated = 0;
	int deleted = 0;

	Connection con = m_service.getSegDBConnection();
	try {

	    // linejoinSql must have exactly three placeholders, bound in this order: segment key, user
	    // key, storefront key.
	    statement = con.prepareStatement(linejoinSql);
	    m_service.setParameter(statement, 1, DsDataType.LONG, segmentKey);
	    m_service.setParameter(statement, 2, DsDataType.LONG, userKey);
	    m_service.setParameter(statement, 3, DsDataType.LONG, storeFront);
	    if (logger.isDebugEnabled()) {
		logger.debug("Executing : " + linejoinSql);
	    }
	    // The row count of the bound line SQL is the value compared with exclude2's count below.
	    updated = statement.executeUpdate();
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success ");
	    }

	    if (exclude1 != null && exclude2 != null) {

		// A separate plain Statement is used because the PreparedStatement is tied to linejoinSql.
		// The exclusion SQL carries no placeholders. stmt stays null when no exclusion runs, which
		// is why it is null-checked when closing.
		stmt = con.createStatement();
		if (logger.isDebugEnabled()) {
		    logger.debug("Executing: DELETE CMGT_SEGMENT_EXCLUDE_TMP");
		}
		stmt.execute("DELETE CMGT_SEGMENT_EXCLUDE_TMP");
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success ");
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("Executing: " + exclude1);
		}
		stmt.execute(exclude1);
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success ");
		}
		if (logger.isDebugEnabled()) {
		    logger.debug("Executing: " + exclude2);
		}
		// Same cancelling rule as the three-argument overload. Example: 4 rows inserted and 4
		// deleted gives a return value of 0.
		deleted = stmt.executeUpdate(exclude2);
		if (logger.isDebugEnabled()) {
		    logger.debug("Execution Success ");
		}
	    }
	    // all affected rows were removed again
	    if (deleted == updated) {
		updated = 0;
	    }

	    statement.close();
	    // Both statements are closed before the commit. The commit covers the bound line SQL and
	    // the whole exclusion step.
	    if (stmt != null) {
		stmt.close();
	    }
	    con.commit();
	    m_service.freeSegDBConnection();
	    return updated;
	} catch (SQLException e) {
	    m_service.rollBack(con);
	    try {

		if (statement != null) {

		    statement.close();
		}
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}
    }

    /**
     * This method returns all the values for a particular segmentline
     * 
     * @param segLineKey
     *            the segmentline key
     * @param segSql
     *            Need not be specified
     * @param type
     *            The type of segment line : 1 for attribute values or 0 for
     *            entity field values
     * @return Vector containing SegmentLineAttribute objects
     * @throws SegmentationEngineException
     */

    public Vector getSegmentLine(Long segLineKey, String segSql, int type)
	    throws SegmentationEngineException {

	// Each element is a SegmentLineAttribute with every value column filled. Its data type later
	// decides which value executeSegSql or executeUserSegSql actually binds.
	Vector attribute = new Vector();
	PreparedStatement pstmt = null;
	ResultSet rs = null;
	SegmentLineAttribute attr;
	Connection con = m_service.getSegDBConnection();
	try {

	    // The type selects the source table. Attribute rows are keyed by ATTRIBUTE_KEY. Entity
	    // rows are keyed by INPUT_ID and sorted by it, so the Vector order becomes the bind order
	    // used later.
	    if (type == SegmentationEngineConstants.ATTRIBUTE) {
		pstmt = con
			.prepareStatement("SELECT ATTRIBUTE_KEY,ATTRIBUTE_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ATTRIBUTE WHERE SEGMENT_LINE_KEY=? AND ACTIVE_FLAG='Y'");
		if (logger.isDebugEnabled()) {
		    logger
			    .debug("Executing : SELECT ATTRIBUTE_KEY,ATTRIBUTE_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ATTRIBUTE WHERE SEGMENT_LINE_KEY=? AND ACTIVE_FLAG='Y'");
		}
	    } else if (type == SegmentationEngineConstants.ENTITY) {

		pstmt = con
			.prepareStatement("SELECT INPUT_ID,ENTITY_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ENTITY_FIELD WHERE SEGMENT_LINE_KEY=? AND ACTIVE_FLAG='Y' " +
				"ORDER BY INPUT_ID");
		if (logger.isDebugEnabled()) {
		    logger
			    .debug("SELECT INPUT_ID,ENTITY_DATA_TYPE,STR_VALUE,LONG_VALUE,DBL_VALUE,DATE_VALUE,BOOL_VALUE FROM CMGT_SEGMENT_LINE_ENTITY_FIELD WHERE SEGMENT_LINE_KEY=? " +
				"AND ACTIVE_FLAG='Y' ORDER BY INPUT_ID");
		}

	    }

	    // Both queries have one placeholder, the segment line key.
	    m_service.setParameter(pstmt, 1, DsDataType.LONG, segLineKey);
	    rs = pstmt.executeQuery();

	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }
	    // Both loops read the same seven columns at the same positions. Only column 1 goes to a
	    // different setter: the attribute key for attributes and the input id for entities.
	    if (type == SegmentationEngineConstants.ATTRIBUTE) {

		while (rs.next()) {

		    attr = new SegmentLineAttribute();

		    attr.setAttrKey((Long) m_service.getColumn(rs, DsDataType.LONG,
			    1));
		    // The stored data type is read as a Long and narrowed to int, which is the form
		    // compared against DsDataType and LOOKUPTYPE when values are bound.
		    attr.setDataType(((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 2)).intValue());
		    attr.setStringvalue((String) m_service.getColumn(rs,
			    DsDataType.STRING, 3));
		    attr.setLongvalue((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 4));
		    attr.setDoublevalue((Double) m_service.getColumn(rs,
			    DsDataType.DOUBLE, 5));
		    attr.setDateValue((Date) m_service
			    .getColumn(rs, DsDataType.DATE, 6));
		    attr.setBooleanValue((Boolean) m_service.getColumn(rs,
			    DsDataType.BOOLEAN, 7));
		    attribute.add(attr);
		}
	    } else if (type == SegmentationEngineConstants.ENTITY) {

		while (rs.next()) {

		    attr = new SegmentLineAttribute();
		    attr.setInputId((Long) m_service.getColumn(rs, DsDataType.LONG,
			    1));
		    attr.setDataType(((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 2)).intValue());
		    attr.setStringvalue((String) m_service.getColumn(rs,
			    DsDataType.STRING, 3));
		    attr.setLongvalue((Long) m_service.getColumn(rs,
			    DsDataType.LONG, 4));
		    attr.setDoublevalue((Double) m_service.getColumn(rs,
			    DsDataType.DOUBLE, 5));
		    attr.setDateValue((Date) m_service
			    .getColumn(rs, DsDataType.DATE, 6));
		    attr.setBooleanValue((Boolean) m_service.getColumn(rs,
			    DsDataType.BOOLEAN, 7));
		    attribute.add(attr);
		}
	    }

	    rs.close();
	    pstmt.close();
	    // Committed like the other reads before the connection is released.
	    con.commit();
	    m_service.freeSegDBConnection();
	    return attribute;
	} catch (SQLException e) {
	    // Statement and result set are closed after the rollback. Close failures are only logged,
	    // so the original SQLException is what the caller receives.
	    try {
		m_service.rollBack(con);
		if (pstmt != null) {
		    pstmt.close();
		}
		if (rs != null) {
		    rs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method binds the values in the SegmentLineAttribute objects into an
     * SQL statement and inserts the resulting rows into the given temporary
     * table
     * 
     * @param segSql
     *            The sql statement in which the values will be inserted
     * @param segLineAttributes
     *            The set of values to inserted
     * @param type
     *            The type of execution which could be either field value or
     *            attribute
     * @param tableName
     *            Temporary table where rows from segline execution are inserted
     * @throws SegmentationEngineException
     */

    public void executeSegSql(String segSql, Vector segLineAttributes,
	    int type, String tableName) throws SegmentationEngineException {

	PreparedStatement pstmt = null;

	Connection con = m_service.getSegDBConnection();
	// The table name and line SQL are joined as text, so segSql must be a query whose output
	// columns fit tableName. It must also hold the placeholders filled below.
	String sql = "INSERT INTO " + tableName + " " + segSql;
	try {

	    pstmt = con.prepareStatement(sql);
	    SegmentLineAttribute lineAttr;
	    // For attribute lines only the first Vector element is bound, with parameter 1 set to its
	    // attribute key and parameter 2 set to its value. Example: first element has key 7, type
	    // STRING and value "abc", giving ?1=7 and ?2="abc". Any later elements are ignored.
	    if (type == SegmentationEngineConstants.ATTRIBUTE) {
		for (int i = 0; i < segLineAttributes.size(); i++) {
		    lineAttr = (SegmentLineAttribute) segLineAttributes.get(i);
		    if (i == 0) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getAttrKey());

			// LOOKUPTYPE values are bound as their long value. A BOOLEAN value is passed with the
			// LONG type tag, and its conversion is left to setParameter. A data type matching none
			// of these branches leaves parameter 2 unbound.
			if (lineAttr.getDataType() == DsDataType.STRING) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.STRING,
				    lineAttr.getStringvalue());
			} else if (lineAttr.getDataType() == DsDataType.LONG
				|| lineAttr.getDataType() == SegmentationEngineConstants.LOOKUPTYPE) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.LONG,
				    lineAttr.getLongvalue());
			} else if (lineAttr.getDataType() == DsDataType.DOUBLE) {

			    m_service.setParameter(pstmt, i + 2, DsDataType.DOUBLE,
				    lineAttr.getDoublevalue());
			} else if (lineAttr.getDataType() == DsDataType.DATE) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.DATE,
				    lineAttr.getDateValue());
			} else if (lineAttr.getDataType() == DsDataType.BOOLEAN) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.LONG,
				    lineAttr.getBooleanValue());
			}

		    }

		}

	    } else if (type == SegmentationEngineConstants.ENTITY) {
		// For entity lines every element is bound at position i+1, in Vector order, which is
		// INPUT_ID order when the Vector comes from getSegmentLine. Example: three values fill ?1,
		// ?2 and ?3. The data type chooses which stored value is used for each one.
		for (int i = 0; i < segLineAttributes.size(); i++) {
		    lineAttr = (SegmentLineAttribute) segLineAttributes.get(i);
		    if (lineAttr.getDataType() == DsDataType.STRING) {
			m_service.setParameter(pstmt, i + 1, DsDataType.STRING,
				lineAttr.getStringvalue());
		    } else if (lineAttr.getDataType() == DsDataType.LONG
			    || lineAttr.getDataType() == SegmentationEngineConstants.LOOKUPTYPE) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getLongvalue());
		    } else if (lineAttr.getDataType() == DsDataType.DOUBLE) {

			m_service.setParameter(pstmt, i + 1, DsDataType.DOUBLE,
				lineAttr.getDoublevalue());
		    } else if (lineAttr.getDataType() == DsDataType.DATE) {
			m_service.setParameter(pstmt, i + 1, DsDataType.DATE,
				lineAttr.getDateValue());
		    } else if (lineAttr.getDataType() == DsDataType.BOOLEAN) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getBooleanValue());
		    }
		}
	    }
	    if (logger.isDebugEnabled()) {
		logger.debug("Execute SegSql =  " + sql);
	    }
	    // Runs the INSERT ... SELECT. Its row count is not read, and the commit below makes the
	    // inserted rows visible to later calls on other connections.
	    pstmt.execute();
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }
	    pstmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);
		if (pstmt != null) {

		    pstmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }

	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }

	    throw new SegmentationEngineException(e);

	} catch (SegmentationEngineException e) {
	    try {
		m_service.rollBack(con);
		if (pstmt != null) {
		    pstmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }

	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw e;
	}
    }

    /**
     * This method checks if segment is eligible for building or not
     * 
     * @param segmentKey
     * @return true/false
     * @throws SegmentationEngineException
     */
    public boolean checkSegmentBuild(Long segmentKey)
	    throws SegmentationEngineException {

	boolean build = false;
	PreparedStatement pstmt = null;

	ResultSet rs = null;
	Connection con = m_service.getSegDBConnection();

	try {

	    // A row matches only if the segment is active, its next calculation date is before now,
	    // and that date is later than the last calculation or no calculation has run yet.
	    pstmt = con
		    .prepareStatement("SELECT STATUS FROM CMGT_SEGMENT WHERE ACTIVE_FLAG='Y' AND  UPDATE_NEXT_CALC_DATE<?  AND (UPDATE_NEXT_CALC_DATE> LAST_CALC_DATE OR LAST_CALC_DATE IS NULL) "
			    + "AND SEGMENT_KEY=? " + "ORDER BY SEGMENT_KEY");
	    java.util.Date date = new java.util.Date();
	    // The current time is bound as a Timestamp, so the comparison uses both date and time.
	    pstmt.setTimestamp(1, new java.sql.Timestamp(date.getTime()));
	    m_service.setParameter(pstmt, 2, DsDataType.LONG, segmentKey);
	    rs = pstmt.executeQuery();
	    // Only the existence of a row matters. The STATUS value that is selected is never read.
	    if (rs.next()) {
		build = true;
	    }
	    rs.close();
	    pstmt.close();
	    m_service.freeSegDBConnection();
	    return build;
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);
		if (pstmt != null) {
		    pstmt.close();
		}
		if (rs != null) {
		    rs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}
    }

    /**
     * This method calls the stored procedure named by segsql. A status other
     * than SUCCESS rolls back and raises an exception
     * 
     * @param segsql
     *            The name of the procedure to be called
     * @param tmpTableName
     *            The temporary table name passed to the procedure
     * @param lineKey
     *            The segment line key
     * @throws SegmentationEngineException
     */
    public void callsegSql(String segsql, String tmpTableName, Long lineKey)
	    throws SegmentationEngineException {

	CallableStatement cs = null;

	Connection con = m_service.getSegDBConnection();

	boolean bhcStatusError = false;
	try {

	    // The procedure name is inserted into a JDBC call escape with three parameters: the temp
	    // table name, the line key, and an OUT status string.
	    cs = con.prepareCall("{CALL " + segsql + "(?, ?,?)}");

	    cs.setString(1, tmpTableName);
	    // lineKey is unboxed here, so the caller must supply a non-null key.
	    cs.setLong(2, lineKey.longValue());
	    cs.registerOutParameter(3, Types.VARCHAR);
	    if (logger.isDebugEnabled()) {
		logger.debug("{CALL " + segsql + "(?, ?,?)}");
	    }
	    cs.execute();
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }

	    // The OUT status is read before the statement is closed, because it cannot be read from a
	    // closed CallableStatement.
	    String status = cs.getString(3);
	    cs.close();

	    // Only a status equal to SUCCESS, ignoring case, commits the procedure's work. A null
	    // status or any other text rolls it back.
	    if (status != null && status.equalsIgnoreCase("SUCCESS")) {
		con.commit();
	    } else {
		bhcStatusError = true;
		m_service.rollBack(con);

	    }
	    // The connection is freed before the failure is raised. The exception thrown below is not
	    // a SQLException, so it bypasses the catch block and its second cleanup.
	    m_service.freeSegDBConnection();
	    if (bhcStatusError) {
		// The message comes from the bundle key CMGT_BHC_SP_FAILURE, formatted with the procedure
		// name as argument 0 and the returned status as argument 1.
		throw new SegmentationEngineException(java.text.MessageFormat
			.format(SegmentationEngineUtil.getRBundle().getString(
				"CMGT_BHC_SP_FAILURE"), new String[] { segsql,
				status }));
	    }
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);
		if (cs != null) {
		    cs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}
    }

    /**
     * This method creates the temporary table for the user/segment line
     * 
     * @param segLineKey
     * @param tableName
     *            The table name to be created
     * @param user
     * @throws SegmentationEngineException
     */

    void createTable(Long segLineKey, String tableName, boolean user)
	    throws SegmentationEngineException {

	Statement stmt = null;
	Connection con = m_service.getSegDBConnection();
	String createTable = null;
	try {

	    stmt = con.createStatement();

	    // User based tables hold segment keys and segment based tables hold user keys, each as a
	    // single non-null 20-digit column. Only the numeric type name differs between MS SQL and
	    // Oracle.
	    if (user) {
		if (m_service.isMsSql()) {
		    createTable = "CREATE TABLE " + tableName
			    + " (SEGMENT_KEY NUMERIC(20) NOT NULL)";
		} else if (m_service.isOracle()) {
		    createTable = "CREATE TABLE " + tableName
			    + " (SEGMENT_KEY NUMBER(20) NOT NULL)";
		}

	    } else {
		if (m_service.isMsSql()) {
		    createTable = "CREATE TABLE " + tableName
			    + " (USER_KEY NUMERIC(20) NOT NULL)";
		} else if (m_service.isOracle()) {
		    createTable = "CREATE TABLE " + tableName
			    + " (USER_KEY NUMBER(20) NOT NULL)";
		}

	    }
	    if (logger.isDebugEnabled()) {
		logger.debug(createTable);
	    }

	    // DDL is executed and then committed like the data changes elsewhere in this class.
	    stmt.execute(createTable);
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();

	} catch (SQLException e) {

	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
	    }

	    catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }

	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method truncates and drops the temporary table
     * 
     * @param segLineKey
     * @param tableName
     * @throws SegmentationEngineException
     */
    void dropTable(Long segLineKey, String tableName)
	    throws SegmentationEngineException {

	Statement stmt = null;
	Connection con = m_service.getSegDBConnection();
	try {

	    stmt = con.createStatement();
	    if (logger.isDebugEnabled()) {
		logger.debug("TRUNCATE TABLE " + tableName);
	    }
	    // The table is emptied before it is dropped. If the truncate fails, the drop is not
	    // attempted and control goes straight to the catch block.
	    stmt.execute("TRUNCATE TABLE " + tableName);
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }

	    if (logger.isDebugEnabled()) {
		logger.debug("DROP TABLE " + tableName);
	    }
	    stmt.execute("DROP TABLE " + tableName);
	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    // a missing table is not treated as an error
	    if (e.getMessage() == null) {
		// With no message there is no text to test for a missing table, so the error is always
		// rethrown.
		throw new SegmentationEngineException(e);
	    } else if ((m_service.isMsSql())
		    && (e.getMessage().contains("does not exist") || e.getMessage().contains("not found"))) {

		if (logger.isDebugEnabled()) {
		    logger.debug(" Table " + tableName + " does not exist");
		}
	    } else if (m_service.isOracle()
		    && e.getMessage().contains("does not exist")) {
		if (logger.isDebugEnabled()) {
		    logger.debug(" Table " + tableName + " does not exist");
		}
	    } else {
		throw new SegmentationEngineException(e);

	    }
	}
    }

    /**
     * Empties a table without dropping it. A missing table is tolerated on both databases by
     * matching "does not exist" in the error text, and a null message is always rethrown.
     */
    void truncateTable(String tableName) throws SegmentationEngineException {

	Statement stmt = null;
	Connection con = m_service.getSegDBConnection();
	try {

	    stmt = con.createStatement();
	    if (logger.isDebugEnabled()) {
		logger.debug("TRUNCATE TABLE " + tableName);
	    }
	    stmt.execute("TRUNCATE TABLE " + tableName);

	    if (logger.isDebugEnabled()) {
		logger.debug("Execution Success");
	    }

	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    if (e.getMessage() == null) {
		throw new SegmentationEngineException(e);
	    } else if ((m_service.isMsSql() && e.getMessage().contains(
		    "does not exist"))
		    || (m_service.isOracle() && e.getMessage().contains(
			    "does not exist"))) {
		// a missing table is not treated as an error
	    } else {
		throw new SegmentationEngineException(e);
	    }
	}
    }

    /**
     * this method creates a temporary table which contains all the user keys
     * that are in the segment line
     * 
     * @throws SegmentationEngineException
     */

    public void createUserLineTable() throws SegmentationEngineException {

	Statement stmt = null;
	Connection con = m_service.getSegDBConnection();

	try {
	    stmt = con.createStatement();
	    String createTable = null;
	    // Creates the shared user line table with segment, user, segment line and storefront key columns.
	    if (m_service.isMsSql()) {
		// Creates the fixed shared table that executeUserSegSql and executeProcessUserLineSeg
		// insert into. Unlike the per-line tables from createTable, its four key columns allow
		// nulls.
		createTable = "CREATE TABLE  CMGT_SEGMENT_USER_LINE_TMP  (SEGMENT_KEY NUMERIC(20), USER_KEY NUMERIC(20), SEGMENT_LINE_KEY NUMERIC(20), STOREFRONT_KEY NUMERIC(20))";
	    }

	    else if (m_service.isOracle()) {
		createTable = "CREATE TABLE  CMGT_SEGMENT_USER_LINE_TMP  (SEGMENT_KEY NUMBER(20), USER_KEY NUMBER(20), SEGMENT_LINE_KEY NUMBER(20), STOREFRONT_KEY NUMBER(20))";
	    }

	    // Executed on both databases by the branch chosen above. The table is shared, so each call
	    // that finds it already present ends in the catch block.
	    stmt.execute(createTable);
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);
		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    // an already existing table is not treated as an error
	    if (m_service.isMsSql()
		    && (e
			    .getMessage()
			    .contains(
				    "There is already an object named 'CMGT_SEGMENT_USER_LINE_TMP' in the database"))) {
		// The empty statement swallows the exception, so creating the shared table when it already
		// exists returns normally. The Oracle branch below works the same way with Oracle's
		// wording.
		;
	    } else if (m_service.isOracle()
		    && (e.getMessage().contains(
			    "name is already used by an existing object"))) {
		;
	    }

	    else {
		throw new SegmentationEngineException(e);
	    }

	}

    }

    /**
     * This method executes the user based segment line sql for one user. If
     * the sql returns a row, the user is stored in a temporary table for
     * further processing.
     * 
     * @param user_sql
     *            The SQL to be executed
     * @param segLineAttributes
     *            The bind values
     * @param type
     *            1 for attribute values or 0 for entity field values
     * @param userKey
     *            key of the user checked against the SQL
     * @param segmentKey
     *            The segment key to which the line belongs
     * @throws SegmentationEngineException
     */

    public void executeUserSegSql(String user_sql, Vector segLineAttributes,
	    int type, Long userKey, Long segmentKey, Long lineKey,
	    Long storefrontKey) throws SegmentationEngineException {

	PreparedStatement pstmt = null;
	PreparedStatement insertStmt = null;
	ResultSet rs = null;

	Connection con = m_service.getSegDBConnection();

	try {
	    // user_sql must contain the placeholders filled below, and the user key placeholder must
	    // come last.
	    pstmt = con.prepareStatement(user_sql);

	    SegmentLineAttribute lineAttr;
	    if (type == SegmentationEngineConstants.ATTRIBUTE) {
		for (int i = 0; i < segLineAttributes.size(); i++) {
		    lineAttr = (SegmentLineAttribute) segLineAttributes.get(i);
		    // For attribute lines only the first element is used: ?1 is the attribute key, ?2 is
		    // the typed value and ?3 is the user key. Example: key 12, type LONG and value 40 for
		    // user 900 gives ?1=12, ?2=40, ?3=900. An empty Vector binds nothing, not even the
		    // user key.
		    if (i == 0) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getAttrKey());
			if (lineAttr.getDataType() == DsDataType.STRING) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.STRING,
				    lineAttr.getStringvalue());
			} else if (lineAttr.getDataType() == DsDataType.LONG
				|| lineAttr.getDataType() == SegmentationEngineConstants.LOOKUPTYPE) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.LONG,
				    lineAttr.getLongvalue());
			}

			else if (lineAttr.getDataType() == DsDataType.DOUBLE) {

			    m_service.setParameter(pstmt, i + 2, DsDataType.DOUBLE,
				    lineAttr.getDoublevalue());
			}

			else if (lineAttr.getDataType() == DsDataType.DATE) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.DATE,
				    lineAttr.getDateValue());
			} else if (lineAttr.getDataType() == DsDataType.BOOLEAN) {
			    m_service.setParameter(pstmt, i + 2, DsDataType.LONG,
				    lineAttr.getBooleanValue());
			}
			m_service.setParameter(pstmt, i + 3, DsDataType.LONG,
				userKey);
		    }
		}
	    } else if (type == SegmentationEngineConstants.ENTITY) {
		// For entity lines each value takes position i+1 in Vector order, and the user key follows
		// at size+1. Example: two values fill ?1 and ?2, and userKey goes to ?3.
		for (int i = 0; i < segLineAttributes.size(); i++) {
		    lineAttr = (SegmentLineAttribute) segLineAttributes.get(i);
		    if (lineAttr.getDataType() == DsDataType.STRING) {

			m_service.setParameter(pstmt, i + 1, DsDataType.STRING,
				lineAttr.getStringvalue());
		    } else if (lineAttr.getDataType() == DsDataType.LONG
			    || lineAttr.getDataType() == SegmentationEngineConstants.LOOKUPTYPE) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getLongvalue());
		    } else if (lineAttr.getDataType() == DsDataType.DOUBLE) {

			m_service.setParameter(pstmt, i + 1, DsDataType.DOUBLE,
				lineAttr.getDoublevalue());

		    } else if (lineAttr.getDataType() == DsDataType.DATE) {
			m_service.setParameter(pstmt, i + 1, DsDataType.DATE,
				lineAttr.getDateValue());
		    } else if (lineAttr.getDataType() == DsDataType.BOOLEAN) {
			m_service.setParameter(pstmt, i + 1, DsDataType.LONG,
				lineAttr.getBooleanValue());
		    }
		}
		m_service.setParameter(pstmt, segLineAttributes.size() + 1,
			DsDataType.LONG, userKey);
	    }
	    if (logger.isDebugEnabled()) {

		logger.debug(" Executing: " + user_sql);
	    }
	    rs = pstmt.executeQuery();

	    if (logger.isDebugEnabled()) {

		logger.debug("Execution Success");
	    }

	    // One returned row is enough for membership. Exactly one row of segment, user, line and
	    // storefront keys is inserted, however many rows the query returns. No rows means nothing
	    // is inserted.
	    if (rs.next()) {

		String sql_exec = "INSERT INTO CMGT_SEGMENT_USER_LINE_TMP (SEGMENT_KEY,USER_KEY,SEGMENT_LINE_KEY,STOREFRONT_KEY) " +
			"Values ( ?,?,?,?)";
		insertStmt = con.prepareStatement(sql_exec);

		m_service.setParameter(insertStmt, 1, DsDataType.LONG, segmentKey);
		m_service.setParameter(insertStmt, 2, DsDataType.LONG, userKey);
		m_service.setParameter(insertStmt, 3, DsDataType.LONG, lineKey);
		m_service
			.setParameter(insertStmt, 4, DsDataType.LONG, storefrontKey);
		if (logger.isDebugEnabled()) {

		    logger.debug(" Executing: " + sql_exec);
		}

		insertStmt.execute();
		if (logger.isDebugEnabled()) {

		    logger.debug("Execution Success");
		}
		insertStmt.close();
	    }
	    rs.close();
	    pstmt.close();

	    // The membership check and the insert share this commit.
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {

	    try {
		m_service.rollBack(con);
		if (pstmt != null) {
		    pstmt.close();
		}
		if (insertStmt != null) {
		    insertStmt.close();
		}
		if (rs != null) {
		    rs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);

	}

	catch (SegmentationEngineException e) {

	    try {
		m_service.rollBack(con);
		if (pstmt != null) {
		    pstmt.close();
		}
		if (insertStmt != null) {
		    insertStmt.close();
		}
		if (rs != null) {
		    rs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }

	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw e;
	}
    }

    /**
     * This method adds the user to the user line table if the user is in
     * the build of the target segment
     * 
     * @param userKey
     *            The key of the user who satisfies the segment
     * @param targetSegKey
     *            The key of segment refered by the segment
     * @throws SegmentationEngineException
     */
    public void executeProcessUserLineSeg(Long userKey, Long targetSegKey,
	    Long lineKey, Long segmentKey, Long storefronkey)
	    throws SegmentationEngineException {

	// Inserts one row of the four bound constants for each CMGT_SEGMENT_BUILD row that holds this
	// user in the target segment. The result is no row if the user is not in that build. If the
	// build table holds duplicate rows, duplicate rows are inserted here too.
	String sql = "INSERT INTO  CMGT_SEGMENT_USER_LINE_TMP  "
		+ "SELECT ?,?,?,? FROM CMGT_SEGMENT_BUILD WHERE USER_KEY=? AND SEGMENT_KEY= ?";

	PreparedStatement stmt = null;

	Connection con = m_service.getSegDBConnection();

	try {

	    stmt = con.prepareStatement(sql);

	    // Parameters 1 to 4 are the values stored in the row. The SEGMENT_KEY stored is
	    // segmentKey, the segment being computed, not targetSegKey.
	    m_service.setParameter(stmt, 1, DsDataType.LONG, segmentKey);
	    m_service.setParameter(stmt, 2, DsDataType.LONG, userKey);
	    m_service.setParameter(stmt, 3, DsDataType.LONG, lineKey);
	    m_service.setParameter(stmt, 4, DsDataType.LONG, storefronkey);
	    // Parameters 5 and 6 only filter the build table. userKey is therefore bound twice, once
	    // as a stored value and once as a filter.
	    m_service.setParameter(stmt, 5, DsDataType.LONG, userKey);
	    m_service.setParameter(stmt, 6, DsDataType.LONG, targetSegKey);

	    if (logger.isDebugEnabled()) {

		logger.debug(" Executing: " + sql);
	    }

	    stmt.execute();
	    if (logger.isDebugEnabled()) {

		logger.debug("Execution Success");
	    }
	    stmt.close();

	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {

	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method is used to execute the exclusion sql
     * @param exclude
     * @throws SegmentationEngineException
     */

    public void executeExculdeSql(String exclude)
	    throws SegmentationEngineException {

	Statement stmt = null;

	Connection con = m_service.getSegDBConnection();
	try {

	    stmt = con.createStatement();
	    // Runs the exclusion text as given, with no binds or logging, and commits it on its own.
	    stmt.execute(exclude);
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

    }

    /**
     * This method returns the stored state of the segment key
     * 
     * @param targetSegKey
     * @return state
     * @throws SegmentationEngineException
     */

    public Long getSegmentStatus(Long targetSegKey)
	    throws SegmentationEngineException {

	// -1 is returned when no CMGT_SEGMENT row exists for the key, so callers can tell a missing
	// segment from any stored status.
	Long status = new Long(-1);

	PreparedStatement stmt = null;
	ResultSet rs = null;
	Connection con = m_service.getSegDBConnection();
	try {

	    stmt = con
		    .prepareStatement("SELECT STATUS FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?");
	    m_service.setParameter(stmt, 1, DsDataType.LONG, targetSegKey);
	    rs = stmt.executeQuery();
	    if (rs.next()) {
		// Only the first row is read, and the key is expected to match at most one segment.
		status = (Long) m_service.getColumn(rs, DsDataType.LONG, 1);

	    }
	    rs.close();
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
		if (rs != null) {
		    rs.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}

	// Reached only on success, because the catch block always throws.
	return status;
    }

    /**
     * This method is a generic method for executing any sql
     * 
     * @param sql
     *            The sql to be executed
     * @throws SegmentationEngineException
     */

    public void executeSql(String sql) throws SegmentationEngineException {

	Statement stmt = null;

	Connection con = m_service.getSegDBConnection();

	try {

	    stmt = con.createStatement();
	    if (logger.isDebugEnabled()) {
		logger.debug(sql);
	    }
	    // Runs any statement text, DDL or DML, without binds. Each call commits on its own
	    // connection.
	    stmt.execute(sql);
	    if (logger.isDebugEnabled()) {

		logger.debug("Execution Success");
	    }
	    stmt.close();
	    con.commit();
	    m_service.freeSegDBConnection();
	} catch (SQLException e) {
	    try {
		m_service.rollBack(con);

		if (stmt != null) {
		    stmt.close();
		}
	    } catch (SQLException ex2) {
		if (logger.isDebugEnabled()) {
		    logger.debug(ex2, ex2);
		}
	    }
	    if (m_service.checkConnectState()) {
		m_service.freeSegDBConnection();
	    }
	    throw new SegmentationEngineException(e);
	}
    }
}
