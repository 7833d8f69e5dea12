package com.selnolia.segmentation;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class will run the SQL queries at the end of builds.
 */
public class PublishSegments {

	/* Segment Engine Service */
	private SegmentationEngineService m_service = new SegmentationEngineService();

	private static final Logger log = LogManager.getLogger(PublishSegments.class);

	/**
	 * Publish segments
	 *
	 * @throws SegmentationEngineException
	 */
	void publishSegments() throws SegmentationEngineException {
		// Rebuilds both "last" user tables wholesale from CMGT_SEGMENT_BUILD, repoints the
		// synonyms, updates the control table and stamps publish dates, then commits once at the
		// end. If any of the four table names is null, no statement runs and the method returns
		// normally.
		Statement statement = null;
		PreparedStatement pstmt = null;
		Connection con = m_service.getSegDBConnection();

		try {
			 SegmentSQLHelper helper = new SegmentSQLHelper();
			 SegmentControl segConrol = helper.getSegControlInfo(con);

			// All four names are concatenated into SQL text, so a null here would produce
			// statements naming a table called null.
			if (segConrol.getLastAllSegTable() != null && segConrol.getLastActvSegTable() != null
					&& segConrol.getCurrAllSegTable() != null && segConrol.getCurrActvSegTable() != null) {
				statement = con.createStatement();

				/*
				 * Rebuild the last all segment table from the build table
				 */
				statement.execute("TRUNCATE TABLE " + segConrol.getLastAllSegTable());


				// The truncate must come first so the table holds only this build's rows. Only
				// segments with STATUS 40 or 30 are copied.
				statement.execute("INSERT INTO " + segConrol.getLastAllSegTable()
						+ " (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) "
						+ "SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, B.OWNED_BY,B.UPDATED_BY,B.CREATED_BY"
						+ " FROM CMGT_SEGMENT_BUILD A, CMGT_SEGMENT B" + " WHERE A.SEGMENT_KEY = B.SEGMENT_KEY"
						+ " AND B.STATUS IN (40,30)");

				// The synonym is repointed only after the table is refilled. Switching first would
				// expose a truncated table through CMGT_ALL_SEGMENT_X_USER.
				swithAliasForAllSegtable(statement, segConrol);

				/*
				 * Rebuild the last active segment table from the build table
				 */
				statement.execute("TRUNCATE TABLE " + segConrol.getLastActvSegTable());
				// The active table is a subset of the all table: the same status filter plus
				// ACTIVE_FLAG 'Y' and ASSIGNMENT_COUNT above zero.
				int updateRows = statement.executeUpdate("INSERT INTO " + segConrol.getLastActvSegTable()
						+ " (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) "
						+ " SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, B.OWNED_BY,B.UPDATED_BY,B.CREATED_BY"
						+ " FROM CMGT_SEGMENT_BUILD A , CMGT_SEGMENT B" + " WHERE A.SEGMENT_KEY = B.SEGMENT_KEY"
						+ " AND B.ACTIVE_FLAG='Y'" + " AND B.ASSIGNMENT_COUNT>0" + " AND B.STATUS IN (40,30)");

				// With zero active rows, the assigned synonym keeps its old target and false is
				// passed to the control table update.
				boolean assignedSegs = false;
				/*
				 * if any rows inserted then switch alias for assigned segment table
				 */
				if (updateRows > 0) {
					/* this will set last assigned segment table to current one */
					switchAliasForAssignedSegTable(statement, segConrol);
					assignedSegs = true;
				}

				/**
				 * Update control table
				 */
				helper.updateSegmentControlTbl(segConrol, assignedSegs, con);

				/*
				 * Set LAST_PUBLISHED_CALC_DATE to the current time and
				 * NUMBER_PUBLISHED_USERS to NUMBER_USERS for the published segments.
				 */
				/*
				 * Only segments with LAST_CALC_DATE between 12:00:00 am and currentTime should
				 * be updated in segment table
				 */
				String SEGMENT_UPDATE = "UPDATE CMGT_SEGMENT SET LAST_PUBLISHED_CALC_DATE=?,"
						+ " NUMBER_PUBLISHED_USERS=NUMBER_USERS"
						+ " WHERE (LAST_CALC_DATE BETWEEN ? AND ?) " + " AND  SEGMENT_KEY IN (SELECT SEGMENT_KEY FROM "
						+ segConrol.getLastActvSegTable() + ")";

				// Only segments listed in the new active table whose LAST_CALC_DATE falls between
				// today's midnight and now are stamped. For a run at 02:15 the window is
				// 00:00:00.000 to 02:15, so a segment calculated yesterday is left unchanged.
				pstmt = con.prepareStatement(SEGMENT_UPDATE);
				// Parameters 1 and 3 come from separate clock reads and can differ by a few
				// milliseconds.
				pstmt.setTimestamp(1, new Timestamp(new java.util.Date().getTime()));
				pstmt.setTimestamp(2, getToday());
				pstmt.setTimestamp(3, new Timestamp(new java.util.Date().getTime()));
				pstmt.executeUpdate();
				pstmt.close();

				statement.close();
				// The commit happens only after every step succeeds. On databases where TRUNCATE
				// and synonym DDL commit implicitly, such as Oracle, the rollback in the catch
				// block cannot undo work done before the last such statement.
				con.commit();
				m_service.freeSegDBConnection();
			}
			return;
		} catch (SQLException e) {
			try {
				// Close failures are only logged at debug level, so the SQLException rethrown is
				// always the original one.
				m_service.rollBack(con);
				if (statement != null) {
					statement.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException ex2) {
				if (log.isDebugEnabled()) {
					log.debug(ex2, ex2);
				}
			}
			/* In case if we do not free the connection */
			if (m_service.checkConnectState()) {
				m_service.freeSegDBConnection();
			}
			throw new SegmentationEngineException(e);
		}
	}

	/**
	 * Returns midnight of the current day in the JVM default time zone. For example, 14:37:05.120
	 * becomes 00:00:00.000 of the same date.
	 */
	private Timestamp getToday() {
		Calendar today = GregorianCalendar.getInstance();
		today.setTimeInMillis(System.currentTimeMillis());
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return new Timestamp(today.getTimeInMillis());
	}

	/**
	 * Between DROP and CREATE the synonym does not exist. The DROP raises SQLException if the
	 * synonym is absent, which aborts the whole publish.
	 */
	private void switchAliasForAssignedSegTable(Statement stmt, SegmentControl segConrol) throws SQLException {
		/*
		 * Keep a synonym CMGT_ASSIGNED_SEGMENT_X_USER pointing to the last used
		 * assigned table (last built table).
		 */
		stmt.execute("DROP SYNONYM CMGT_ASSIGNED_SEGMENT_X_USER");
		stmt.execute("CREATE SYNONYM CMGT_ASSIGNED_SEGMENT_X_USER FOR " + segConrol.getLastActvSegTable());
	}

	private void swithAliasForAllSegtable(Statement stmt, SegmentControl segConrol) throws SQLException {
		/*
		 * Keep a synonym CMGT_ALL_SEGMENT_X_USER pointing to the last used all table
		 * (last built table)
		 */
		stmt.execute("DROP SYNONYM CMGT_ALL_SEGMENT_X_USER");
		stmt.execute("CREATE SYNONYM CMGT_ALL_SEGMENT_X_USER FOR " + segConrol.getLastAllSegTable());

	}

	/**
	 * Publish the given segment
	 * 
	 * @param segmentKey
	 * @throws SegmentationEngineException
	 */
	public void publishSegment(Long segmentKey) throws SegmentationEngineException {
		// Republishes one segment. Each "last" table gets the current table's rows for every other
		// segment plus this segment's built rows, so other segments keep their current membership.
		Statement statement = null;
		SegmentSQLHelper helper = new SegmentSQLHelper();
		Connection con = m_service.getSegDBConnection();

		try {
			SegmentControl segConrol = helper.getSegControlInfo(con);

			if (segConrol.getLastAllSegTable() != null && segConrol.getLastActvSegTable() != null
					&& segConrol.getCurrAllSegTable() != null && segConrol.getCurrActvSegTable() != null) {
				statement = con.createStatement();
				/*
				 * Keep users from other segments, delete users from the segment which are being
				 * republished.
				 */
				String TRUNCATE_PREV_SEG_X_USER = "TRUNCATE TABLE " + segConrol.getLastAllSegTable();
				statement.execute(TRUNCATE_PREV_SEG_X_USER);

				// SELECT * requires the current and last tables to have identical column order. A
				// null segmentKey renders as the text null; both comparisons then match no rows,
				// and the tables end up empty.
				String COPY_CURR_TO_PREV_SEG_X_USER = "INSERT INTO " + segConrol.getLastAllSegTable() + " SELECT * FROM "
						+ segConrol.getCurrAllSegTable() + " WHERE SEGMENT_KEY <> " + segmentKey;
				statement.execute(COPY_CURR_TO_PREV_SEG_X_USER);

				// Unlike the bulk publish, no STATUS filter is applied to this segment.
				String INSERT_INTO_PREV_SEG_X_USER = "INSERT INTO " + segConrol.getLastAllSegTable()
						+ " (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) "
						+ "SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, B.OWNED_BY,B.UPDATED_BY,B.CREATED_BY"
						+ " FROM CMGT_SEGMENT_BUILD A, CMGT_SEGMENT B" + " WHERE A.SEGMENT_KEY= " + segmentKey
						+ " AND A.SEGMENT_KEY=B.SEGMENT_KEY";

				statement.execute(INSERT_INTO_PREV_SEG_X_USER);

				/*
				 * Point the all segment synonym to the last used all segment table
				 */
				swithAliasForAllSegtable(statement, segConrol);

				/*
				 * Move data from current(recently built) segment to last segment(to be replaced)
				 * Keep users not belonging to the segment which is being republished
				 */
				statement.execute("TRUNCATE TABLE " + segConrol.getLastActvSegTable());

				String COPY_CURR_TO_PREV_ACTV_SEG_X_USER = "INSERT INTO " + segConrol.getLastActvSegTable()
						+ " SELECT * FROM " + segConrol.getCurrActvSegTable() + " WHERE SEGMENT_KEY <> " + segmentKey;
				statement.execute(COPY_CURR_TO_PREV_ACTV_SEG_X_USER);

				int updateRows = statement
						.executeUpdate("INSERT INTO " + segConrol.getLastActvSegTable()
								+ " (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) "
								+ " SELECT A.SEGMENT_KEY,A.USER_KEY, A.STOREFRONT_KEY, B.OWNED_BY,B.UPDATED_BY,B.CREATED_BY"
								+ " FROM CMGT_SEGMENT_BUILD A , CMGT_SEGMENT B" + " WHERE A.SEGMENT_KEY= " + segmentKey
								+ " AND B.SEGMENT_KEY=" + segmentKey + " AND B.ACTIVE_FLAG='Y' AND B.ASSIGNMENT_COUNT>0");

				// updateRows counts only this segment's rows. If none are added, the synonym is
				// not switched, even though the copy above already changed the last active table.
				boolean assignedSegs = false;
				/*
				 * if any rows inserted then move this alias to last used assigned segment table
				 * (currently built table)
				 */
				if (updateRows > 0) {
					/* this will set last assigned segment table to current one */
					switchAliasForAssignedSegTable(statement, segConrol);
					assignedSegs = true;
				}

				/*
				 * Set NUMBER_PUBLISHED_USERS of the segment to the number of built users
				 */
				updateNumberPublishedUsers(segmentKey, con);

				/**
				 * Update control table
				 */
				helper.updateSegmentControlTbl(segConrol, assignedSegs, con);

				statement.close();
				con.commit();
				m_service.freeSegDBConnection();
			}
			return;
		} catch (SQLException e) {
			try {
				m_service.rollBack(con);
				if (statement != null) {
					statement.close();
				}
			} catch (SQLException ex2) {
				if (log.isDebugEnabled()) {
					log.debug(ex2, ex2);
				}
			}

			/* In case if we do not free the connection */
			if (m_service.checkConnectState()) {
				m_service.freeSegDBConnection();
			}

			throw new SegmentationEngineException(e);
		}
	}

	/**
	 * Writes the segment's build row count to NUMBER_PUBLISHED_USERS. It uses the caller's
	 * connection and does not commit.
	 */
	private void updateNumberPublishedUsers(Long segmentKey, Connection con)
	    throws SQLException, SegmentationEngineException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
			/**
			 * Count the built users of the segment; this value is used to update
			 * NUMBER_PUBLISHED_USERS
			 */
			pstmt = con.prepareStatement("SELECT COUNT(*) FROM CMGT_SEGMENT_BUILD" + " WHERE SEGMENT_KEY=?");

			m_service.setParameter(pstmt, 1, DsDataType.LONG, segmentKey);
			rs = pstmt.executeQuery();
			// COUNT(*) always returns exactly one row, so the loop overwrites this 0 once.
			Long numberOfusers = new Long(0);

			while (rs.next()) {
				numberOfusers = (Long) m_service.getColumn(rs, DsDataType.LONG, 1);
			}
			pstmt.close();
			rs.close();

			pstmt = con.prepareStatement("UPDATE CMGT_SEGMENT SET NUMBER_PUBLISHED_USERS=?"
			    + " WHERE SEGMENT_KEY =?");

			m_service.setParameter(pstmt, 1, DsDataType.LONG, numberOfusers);
			m_service.setParameter(pstmt, 2, DsDataType.LONG, segmentKey);
			pstmt.executeUpdate();
			pstmt.close();
		} catch (SQLException e) {
			if (pstmt != null) {
				pstmt.close();
			}

			if (rs != null) {
				rs.close();
			}

			throw e;
		}
	}
}
