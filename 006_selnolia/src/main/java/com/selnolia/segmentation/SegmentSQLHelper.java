/*
 * Reads and writes the segment build bookkeeping: the control row of CMGT_SEGMENT_CONTROL,
 * per-segment rows in CMGT_SEGMENT, and the per-user and build tables. Most methods borrow a
 * connection from the shared SegmentationEngineService with getSegDBConnection, run one or a few
 * statements, commit any writes and hand the connection back with freeSegDBConnection. On
 * SQLException they roll back writes, close what they opened, free the connection when
 * checkConnectState allows, and rethrow wrapped in SegmentationEngineException. Build status moves
 * between IN_PROGRESS, RESET, SUCCESS and FAILURE. The deployment type is read once from the
 * control table and cached in a static field, which gates refreshViews.
 */
package com.selnolia.segmentation;

import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.segmentation.SegmentationEngineConstants;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for all segment SQL's
 */
class SegmentSQLHelper 
{
	/**
	 * Static cache of the control table's DEPLOYMENT_TYPE, shared by every instance; it is set
	 * only when getDeploymentType reads a non-null value, and nothing in this class clears it, so
	 * later changes to the column are not seen.
	 */
	private static Long m_deploymentType = null ; 
	/**
	 * Per-instance service that supplies connections and the typed setParameter/getColumn
	 * conversions; each path that borrows a connection from it must also return it with
	 * freeSegDBConnection.
	 */
	private SegmentationEngineService m_service = new SegmentationEngineService() ; 
	
	private static final Logger log = LogManager.getLogger(SegmentSQLHelper.class);
	
	/**
	 * Reads BUILD_STATUS of the control row whose key is 1 and throws the localized nightly-build
	 * message when it equals IN_PROGRESS. If no row matches, buildStatus stays -1 and the method
	 * returns normally; if several rows matched, the last one read would win.
	 */
	void checkBuildStatus() throws SegmentationEngineException
	{
		ResultSet results = null ;
		Connection con = null ;
		PreparedStatement statement = null ;
		int buildStatus =-1 ;
		try
		{
			con  =	m_service.getSegDBConnection() ; 
			statement = con.prepareStatement("SELECT BUILD_STATUS FROM CMGT_SEGMENT_CONTROL WHERE CONTROL_KEY=?") ; 
			m_service.setParameter(statement, 1, DsDataType.LONG, 1);
			if(log.isDebugEnabled())
				log.debug("SELECT BUILD_STATUS FROM CMGT_SEGMENT_CONTROL WHERE CONTROL_KEY=?") ; 
			results = statement.executeQuery() ;
			if(log.isDebugEnabled())
				log.debug("Execution Success") ; 
			while(results.next())
			{
				buildStatus = results.getInt(1) ;
			}
			// Resources and the connection are released before the status test, so the exception
			// thrown below leaves nothing open; that exception is not an SQLException, so it
			// passes straight through the catch.
			results.close() ;
			statement.close() ;
			m_service.freeSegDBConnection() ; 
			if (buildStatus == SegmentationEngineConstants.IN_PROGRESS)
			{
				throw new  SegmentationEngineException (SegmentationEngineUtil.getRBundle().getString ("CMGT_SEGMENT_NIGHTLY_BUILD_FAILED"));
			}
		}
		catch(SQLException e)
		{
			// Errors while closing are only debug-logged, so the original SQLException is the one
			// that gets wrapped and rethrown.
			try
			{
				if (statement != null ) statement.close() ; 
				if (results != null ) results.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; } 
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 	
			throw new SegmentationEngineException(e) ; 
		}
	}
	
	/**
	 * Sets BUILD_STATUS on control row 1 and commits. When the update touches no row the
	 * transaction is rolled back, the connection freed and a localized
	 * SEG_CONTROL_BUILD_STATUS_UPDATE exception thrown, so a missing control row is reported
	 * rather than silently accepted.
	 */
	void updateBuildStatus(int buildStatus) throws SegmentationEngineException
	{
		PreparedStatement spstmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			spstmt = con.prepareStatement("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ? WHERE CONTROL_KEY=1") ; 
			m_service.setParameter(spstmt, 1, DsDataType.LONG, new Integer(buildStatus)) ;
			if(log.isDebugEnabled())
				log.debug("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ? WHERE CONTROL_KEY=1") ;
			int rows = spstmt.executeUpdate() ; 
			if(log.isDebugEnabled())
				log.debug("Execution Success") ;
			if (rows == 0)
			{
				// This path does its own cleanup because the SegmentationEngineException it throws
				// is not caught by the SQLException handler below.
				m_service.rollBack(con) ; 
				spstmt.close() ;
				m_service.freeSegDBConnection() ; 
				throw new SegmentationEngineException(SegmentationEngineUtil.getRBundle().getString("SEG_CONTROL_BUILD_STATUS_UPDATE")) ; 
			}
			spstmt.close() ;
			// Commit follows the zero-row check, so the failing case never commits; the connection
			// is freed only after the commit.
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (spstmt != null ) spstmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Moves the control row from IN_PROGRESS to RESET in one conditional UPDATE, so the check and
	 * the change happen in a single statement. Returns true when a row changed and false
	 * otherwise; for example a row already at SUCCESS yields 0 rows and false, and so does a
	 * missing row.
	 */
	boolean resetNightlySegmentBuildStatus() throws SegmentationEngineException
	{
		if (log.isDebugEnabled())
			log.debug("RESET NIGHTLY SEGMENT BUILD STATUS ");
		int rows = 0;
		PreparedStatement spstmt = null;
		Connection con = m_service.getSegDBConnection();
		try {
			spstmt = con
					.prepareStatement("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ? WHERE CONTROL_KEY=1 AND BUILD_STATUS = ?");
			m_service.setParameter(spstmt, 1, DsDataType.LONG, new Integer(SegmentationEngineConstants.RESET));
			m_service.setParameter(spstmt, 2, DsDataType.LONG, new Integer(SegmentationEngineConstants.IN_PROGRESS));
			rows = spstmt.executeUpdate();
			spstmt.close();
			con.commit();
			m_service.freeSegDBConnection();
		} catch (SQLException e) {
			try {
				m_service.rollBack(con);
				if (spstmt != null)
					spstmt.close();
			} catch (SQLException ex2) {
				if (log.isDebugEnabled())
					log.debug(ex2, ex2);
			}
			if (m_service.checkConnectState())
				m_service.freeSegDBConnection();
			throw new SegmentationEngineException(e);
		}
		// The outcome is decided after the connection is freed; rows is 0 here only when the WHERE
		// matched nothing, since any SQL error has already thrown.
		if (rows == 0) {
			log.info("The nightly segment build is not running. Cannot reset build status. ") ; 
			return false;
		}
		else {
		    log.info("RESET NIGHTLY SEGMENT BUILD STATUS SUCCESSFULL ") ; 
			return true;
		}

	}

	
	/**
	 * Bulk counterpart for segment rows: every CMGT_SEGMENT row in IN_PROGRESS becomes RESET in
	 * one committed update. Zero rows is not an error, and the count is reported only in the log.
	 */
	void resetSegmentBuildStatus() throws SegmentationEngineException
	{
		if (log.isDebugEnabled())
			log.debug("RESET SEGMENT BUILD STATUS THAT ARE IN <IN-PROCESS> state ") ; 
		int rows = 0 ; 
		PreparedStatement spstmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			spstmt = con.prepareStatement("UPDATE CMGT_SEGMENT SET BUILD_STATUS= ? WHERE BUILD_STATUS= ?") ; 
			
			m_service.setParameter(spstmt, 1, DsDataType.LONG, new Integer(SegmentationEngineConstants.RESET)) ;
			m_service.setParameter(spstmt, 2, DsDataType.LONG, new Integer(SegmentationEngineConstants.IN_PROGRESS)) ;
			
			rows = spstmt.executeUpdate() ; 
			
			spstmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (spstmt != null ) spstmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
		if (rows  == 0) {
			log.info("No Segments were in <IN PROCESS> state");
		} else {
			log.info("RESET SEGMENT BUILD STATUS SUCCESSFULL ");
		}
	}
	/**
	 * Like updateBuildStatus, but also stamps LAST_BUILD_DATE and LAST_PUBLISH_DATE with the
	 * current time; 0 rows rolls back and throws the same localized message.
	 */
	void updateBuildStatusAndDates(int buildStatus) throws SegmentationEngineException 
	{
		PreparedStatement spstmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			spstmt = con.prepareStatement("UPDATE CMGT_SEGMENT_CONTROL SET BUILD_STATUS= ?, LAST_BUILD_DATE=?, LAST_PUBLISH_DATE=? WHERE CONTROL_KEY=1") ; 
			m_service.setParameter(spstmt, 1, DsDataType.LONG, new Integer(buildStatus)) ;
			// Two separate getCurrentJavaSqlTimestamp calls, so the two dates may differ by the
			// milliseconds between them.
			spstmt.setTimestamp(2, getCurrentJavaSqlTimestamp()) ;
			spstmt.setTimestamp(3, getCurrentJavaSqlTimestamp()) ;
			int rows = spstmt.executeUpdate() ;
			if (rows == 0)
			{
				m_service.rollBack(con) ; 
				spstmt.close() ;
				m_service.freeSegDBConnection() ; 
				throw new SegmentationEngineException(SegmentationEngineUtil.getRBundle().getString("SEG_CONTROL_BUILD_STATUS_UPDATE")) ; 
			}
			spstmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (spstmt != null ) spstmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ;
			throw new SegmentationEngineException(e) ; 
		}
		
	}
	
	/**
	 * Get all segments that needs to be processed depending on the fact if 
	 * we are in the user mode or standalone.  
	 */
	Vector getAllSegments(boolean user, Long userKey, Long userSFKey) throws SegmentationEngineException  
	{
		// The element type depends on user. With user true each element is a Segment holding key,
		// storefront and owner/updater/creator keys. With user false each element is a Long
		// segment key due for calculation. Callers must cast accordingly.
		Vector segs = new Vector() ; 
	    PreparedStatement spstmt = null ;
	    ResultSet rs  = null ; 
	    try
	    {
	    	Connection con  =	m_service.getSegDBConnection() ;
			if (user)
			{
				if(log.isDebugEnabled())
				{
					log.debug("SELECT A.SEGMENT_KEY,A.STOREFRONT_KEY,A.OWNED_BY,A.UPDATED_BY,A.CREATED_BY FROM CMGT_SEGMENT A WHERE  A.STOREFRONT_KEY = ? AND A.ACTIVE_Flag='Y' AND A.SEGMENT_TYPE NOT IN (?,?) AND A.STATUS IN (?,?,?) ORDER BY A.SEGMENT_KEY ") ; 
					log.debug("Values  " + userSFKey + "," + SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD + "," +
							SegmentationEngineConstants.SEGMENT_TYPE_BHC) ; 
				}
				// Six placeholders are bound in order: the storefront key, the two excluded
				// segment types (upload and BHC), then the three allowed statuses ACTIVE, OBSOLETE
				// and INACTIVE.
				spstmt =  con.prepareStatement("SELECT A.SEGMENT_KEY,A.STOREFRONT_KEY,A.OWNED_BY,A.UPDATED_BY,A.CREATED_BY FROM CMGT_SEGMENT A WHERE  A.STOREFRONT_KEY = ? AND A.ACTIVE_Flag='Y' AND A.SEGMENT_TYPE NOT IN (?,?) AND A.STATUS IN (?,?,?) ORDER BY A.SEGMENT_KEY ") ;
				m_service.setParameter(spstmt, 1, DsDataType.LONG, userSFKey);
				m_service.setParameter(spstmt, 2, DsDataType.LONG, SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD);
				m_service.setParameter(spstmt, 3, DsDataType.LONG, SegmentationEngineConstants.SEGMENT_TYPE_BHC);
				m_service.setParameter(spstmt, 4, DsDataType.LONG, SegmentationEngineConstants.ACTIVE);
				m_service.setParameter(spstmt, 5, DsDataType.LONG, SegmentationEngineConstants.OBSOLETE);
				m_service.setParameter(spstmt, 6, DsDataType.LONG, SegmentationEngineConstants.INACTIVE);
				
			}
			else
			{
				if(log.isDebugEnabled())
				{
					log.debug("SELECT SEGMENT_KEY FROM CMGT_SEGMENT WHERE ACTIVE_Flag='Y' AND UPDATE_NEXT_CALC_DATE<? AND (UPDATE_NEXT_CALC_DATE> LAST_CALC_DATE OR LAST_CALC_DATE IS NULL) AND SEGMENT_TYPE NOT IN (?) AND STATUS IN (40,30,20)ORDER BY SEGMENT_KEY ") ; 
					log.debug("Values  " + getCurrentJavaSqlTimestamp() + "," + SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD) ; 
				}
				// A segment qualifies when its next calculation date has passed and is later than
				// its last calculation, or it was never calculated. Example: next on day 10, last
				// on day 3, now day 11 qualifies; next on day 10, last on day 12 does not.
				spstmt = con.prepareStatement("SELECT SEGMENT_KEY FROM CMGT_SEGMENT WHERE ACTIVE_Flag='Y' AND UPDATE_NEXT_CALC_DATE<? AND (UPDATE_NEXT_CALC_DATE> LAST_CALC_DATE OR LAST_CALC_DATE IS NULL) AND SEGMENT_TYPE NOT IN (?) AND STATUS IN (40,30,20)ORDER BY SEGMENT_KEY ") ; 
				//we need to select all segments that have update date greater than last calc date
				//the next update date is the next scheduled calculation date
				spstmt.setTimestamp(1, getCurrentJavaSqlTimestamp()) ; 
				m_service.setParameter(spstmt, 2, DsDataType.LONG, SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD);
			}
			
		    rs = spstmt.executeQuery() ; 
		    // The same user flag picks the row mapping, so it always matches the SELECT prepared
		    // above: five columns in user mode, one otherwise.
		    if (user)
		    {
		    	 while(rs.next())
		    	 {
		    		Segment seg = new Segment() ; 
		    		seg.setSegmentKey((Long)m_service.getColumn(rs, DsDataType.LONG, 1)) ; 
		    		seg.setStorefonrtKey((Long)m_service.getColumn(rs, DsDataType.LONG, 2)) ;
		    		seg.setOwnedBy((Long)m_service.getColumn(rs, DsDataType.LONG, 3)) ;
		    		seg.setUpdatedBy((Long)m_service.getColumn(rs, DsDataType.LONG, 4)) ;
		    		seg.setCreatedBy((Long)m_service.getColumn(rs, DsDataType.LONG, 5)) ;
		    		segs.add(seg)  ;
		    	 }
		     }
		    else
		    {
		    	while(rs.next())
		    	{
		    		// getColumn with DsDataType.LONG is cast to Long, and that Long is what the
		    		// Vector holds in scheduled mode.
		    		Long value = (Long)m_service.getColumn(rs, DsDataType.LONG, 1) ;
		    		segs.add(value) ;
		    	}
		    }
			rs.close() ; 
			spstmt.close() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				if (spstmt != null ) spstmt.close() ; 
				if (rs != null) rs.close() ;
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2);}
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
		// The debug summary casts each element by the same user flag and builds a comma-terminated
		// key list, e.g. "...processed :12,15,".
		if(log.isDebugEnabled())
		{
			if (segs != null && segs.size() > 0)
			{
				Iterator iter = segs.iterator();
				String segments = " The following segments will be processed :";
				while(iter.hasNext())
				{
					if (user)
					{
						Segment segment = (Segment)iter.next();
    				    segments = segments + segment.getSegmentKey().longValue() + ",";
					}
					else
					{
						Long segment = (Long) iter.next();
						segments = segments + segment.longValue() + ",";
					}
				}
				log.debug(segments);
				
			}
			else
			{
				log.debug("No Segments were restored ");
			}
		}
		return segs ; 
	}
	
	/**
	 * Works out whether a segment is due from its last calculation date. Null means never built,
	 * so it is due at once. Otherwise it adds frequency days for the day type, or frequency*7 days
	 * for the week type, and returns true when that date is not after now. Example: last built on
	 * the 1st, week type, frequency 2, so due from the 15th. Any other type adds nothing, so the
	 * segment is due from the last date on.
	 */
	private boolean checkIfSegmentIsSechduledToBuild(Timestamp lastCalDate, 
														Long frequencyType, Long frequency)
	{
		if (lastCalDate == null){
			return true ; 
		}
		Calendar today = GregorianCalendar.getInstance() ; 
		today.setTimeInMillis(System.currentTimeMillis());
		Calendar buildDateBasedOnFrequency = GregorianCalendar.getInstance() ; 
		buildDateBasedOnFrequency.setTimeInMillis(lastCalDate.getTime());
		
		if (frequencyType.longValue() == SegmentationEngineConstants.UPDATE_FREQUENCY_TYPE_DAY.longValue())
		{
			buildDateBasedOnFrequency.add(Calendar.DATE, frequency.intValue()) ;
		}
		if (frequencyType.longValue() == SegmentationEngineConstants.UPDATE_FREQUENCY_TYPE_WEEK.longValue())
		{
			buildDateBasedOnFrequency.add(Calendar.DATE, frequency.intValue() *7) ;
		}
		
		if (buildDateBasedOnFrequency.compareTo(today) <=  0) {
			return true ; 
		}
		else
		{
			return false ; 
		}
	}
	
	/**
	 * Fills a Segment from the row with this key unless that row is an upload segment. When
	 * nothing matches, because the key is missing or the segment is an upload, a freshly
	 * constructed Segment is returned with none of these fields set.
	 */
	Segment getSegmentBuildStatus(Long segmentKey) throws SegmentationEngineException
	{
		Segment seg = new Segment() ; 
		PreparedStatement stmt = null ; 
		ResultSet rs = null ; 
		try
		{
			Connection con  =	m_service.getSegDBConnection() ;
			stmt = con.prepareStatement("SELECT BUILD_STATUS, STOREFRONT_KEY,SEGMENT_TYPE FROM CMGT_SEGMENT WHERE SEGMENT_KEY=? AND SEGMENT_TYPE <> ?") ; 
			m_service.setParameter(stmt, 1, DsDataType.LONG, segmentKey) ; 
			m_service.setParameter(stmt, 2, DsDataType.LONG, SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD) ; 
			rs = stmt.executeQuery() ; 
			while(rs.next())
			{
				seg.setBuildStatus(rs.getInt(1)) ;
				seg.setStorefonrtKey((Long)m_service.getColumn(rs, DsDataType.LONG, 2)) ;
				seg.setSegmentType((Long)m_service.getColumn(rs, DsDataType.LONG, 3)) ;
				// The key is copied only inside the loop, so an empty result leaves it unset on
				// the returned Segment.
				seg.setSegmentKey(segmentKey) ;
			}
			rs.close() ; 
			stmt.close() ; 
			m_service.freeSegDBConnection() ;
		}
		catch(SQLException e)
		{
			try
			{
				if (stmt != null ) stmt.close() ; 
				if (rs != null) rs.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2);}
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
		return seg ; 
	}
	/**
	 * update meta data table for segment.  
	 */
	
	void updateSegmentBuildStatus(int buildStatus, Long segmentKey)throws SegmentationEngineException
	{
		PreparedStatement spstmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		if (log.isDebugEnabled())
			log.debug("Update build status of segment  " + segmentKey.longValue() + " to " + buildStatus) ; 
		try
		{
			spstmt = con.prepareStatement("UPDATE CMGT_SEGMENT SET BUILD_STATUS= ? WHERE SEGMENT_KEY= ?") ; 
			m_service.setParameter(spstmt, 1, DsDataType.LONG, new Integer(buildStatus)) ;
			m_service.setParameter(spstmt, 2, DsDataType.LONG, segmentKey) ; 
			if(log.isDebugEnabled())
				log.debug("UPDATE CMGT_SEGMENT SET BUILD_STATUS= ? WHERE SEGMENT_KEY= ?") ; 
			// The affected row count is not checked, so an unknown segmentKey still commits and
			// returns normally.
			spstmt.executeUpdate() ;
			if(log.isDebugEnabled())
				log.debug("Execution Success") ; 
			con.commit() ;
			spstmt.close() ; 
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (spstmt != null ) spstmt.close() ;
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Counts the segment's rows in CMGT_SEGMENT_BUILD, then writes that count to NUMBER_USERS
	 * together with the new build status and the current time as LAST_CALC_DATE. The read and the
	 * write share one connection and a single commit.
	 */
	void updateSegmentBuildStatusAndStatistics(int buildStatus, Long segmentKey)throws SegmentationEngineException
	{
		PreparedStatement spstmt = null ; 
		ResultSet rs = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		if(log.isDebugEnabled())
			log.debug("Update build status of segment  " + segmentKey.longValue() + " to " + buildStatus) ; 
		try
		{
			spstmt = con.prepareStatement("SELECT COUNT(*) FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY=?") ;
			m_service.setParameter(spstmt, 1, DsDataType.LONG,  segmentKey) ;
			rs = spstmt.executeQuery() ; 
			// Stays 0 only if the count query returns no row; COUNT(*) otherwise gives one row,
			// e.g. 0 for a segment with no build rows.
			Long numberOfusers = new Long(0) ; 
			while(rs.next())
			{
				numberOfusers = (Long)m_service.getColumn(rs, DsDataType.LONG, 1) ; 
			}
			// The SELECT statement and its result set are closed before spstmt is reassigned to
			// the UPDATE, since the variable no longer refers to them afterwards.
			spstmt.clearParameters() ; 
			spstmt.close() ; 
			rs.close() ; 
			
			spstmt = con.prepareStatement("UPDATE CMGT_SEGMENT SET LAST_CALC_DATE= ?, BUILD_STATUS=?,  NUMBER_USERS=?  WHERE SEGMENT_KEY= ?") ; 
			spstmt.setTimestamp(1, getCurrentJavaSqlTimestamp()) ; 
			m_service.setParameter(spstmt, 2, DsDataType.LONG, new Long(buildStatus)) ;
			m_service.setParameter(spstmt, 3, DsDataType.LONG, numberOfusers) ; 
			m_service.setParameter(spstmt, 4, DsDataType.LONG, segmentKey) ; 
			spstmt.executeUpdate() ;
			spstmt.close() ; 
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (spstmt != null ) spstmt.close() ;
				if (rs != null ) rs.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
		
	}
	
	/**
	 * Current wall-clock time as a java.sql.Timestamp; each call makes a new value from a new
	 * Date.
	 */
	private static Timestamp getCurrentJavaSqlTimestamp()
	{
		Date date = new Date() ; 
		return new Timestamp(date.getTime()); 
	}
	
	/**
	 * Polls the segment's build status, sleeping OndemandSegmentTimeout seconds (default 1) before
	 * each read, for up to OndemandSegmentNumberofRetries attempts (default 0). It stops early on
	 * SUCCESS or FAILURE and returns the last status read. It returns -1 when the retry count is 0
	 * or less and no poll runs. Example: 5 retries with timeout 2 waits up to 10 seconds.
	 */
	public int waitForOnDemandBuild(Long segmentKey) throws SegmentationEngineException{
		int buildStatus = -1;
		try
		{
			// Both preferences are read again on every pass, so a change during a wait takes
			// effect on the next iteration.
			for (int i=0;i<SegmentationEnginePrefs.getPrefs().getInt("SegmentationEngine.OndemandSegmentNumberofRetries", 0);i++){
				Thread.sleep(SegmentationEnginePrefs.getPrefs().getInt("SegmentationEngine.OndemandSegmentTimeout",1)*1000);
				buildStatus = getSegmentBuildStatus(segmentKey).getBuildStatus();
				if (buildStatus==SegmentationEngineConstants.SUCCESS
						|| buildStatus==SegmentationEngineConstants.FAILURE){
					break;
				}
			}
		}
		catch(InterruptedException e)
		{
		  // An interrupted sleep ends the wait by being wrapped in SegmentationEngineException.
		  throw new SegmentationEngineException(e) ;
		}
		return buildStatus;
	}
	
	/**
	 * Adds one CMGT_ALL_SEGMENT_X_USER row linking seg to userKey. It copies the storefront and
	 * owner/updater/creator keys from seg, such as a Segment returned by getAllSegments in user
	 * mode, and commits that row on its own.
	 */
	public void insertIntoAllSegByUser(Segment seg,Long userKey)throws SegmentationEngineException
	{
		PreparedStatement stmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			stmt = con.prepareStatement(" INSERT INTO CMGT_ALL_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)") ; 
			m_service.setParameter(stmt, 1, DsDataType.LONG, seg.getSegmentKey()) ; 
			m_service.setParameter(stmt, 2, DsDataType.LONG, userKey) ; 
			m_service.setParameter(stmt, 3, DsDataType.LONG, seg.getStorefonrtKey()) ; 
			m_service.setParameter(stmt, 4, DsDataType.LONG, seg.getOwnedBy()) ; 
			m_service.setParameter(stmt, 5, DsDataType.LONG, seg.getUpdatedBy()) ; 
			m_service.setParameter(stmt, 6, DsDataType.LONG, seg.getCreatedBy()) ;
			if(log.isDebugEnabled())
				log.debug("Executing :  INSERT INTO CMGT_ALL_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)") ; 
			stmt.executeUpdate() ;  
			if(log.isDebugEnabled())
				log.debug("Execution Success") ; 
			stmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (stmt != null ) stmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Same row shape as insertIntoAllSegByUser, but written to CMGT_ASSIGNED_SEGMENT_X_USER only
	 * when the segment's ASSIGNMENT_COUNT is above 0. A missing segment row keeps the count at 0,
	 * so nothing is inserted.
	 */
	public void insertIntoAssignedSegUser (Segment seg,Long userKey)throws SegmentationEngineException
	{
		PreparedStatement stmt = null ; 
		ResultSet rs = null ; 
		Long assignmentCount = new Long(0) ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			stmt = con.prepareStatement("SELECT ASSIGNMENT_COUNT FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?") ; 
			m_service.setParameter(stmt, 1, DsDataType.LONG, seg.getSegmentKey()) ; 
			if(log.isDebugEnabled())
				log.debug("Executing : SELECT ASSIGNMENT_COUNT FROM CMGT_SEGMENT WHERE SEGMENT_KEY=?") ; 
			rs = stmt.executeQuery() ; 
			if(log.isDebugEnabled())
				log.debug("Execution Success") ;  
			while(rs.next())
			{
				assignmentCount =(Long) m_service.getColumn(rs, DsDataType.LONG, 1) ; 
			}
			// Example: a count of 3 inserts the row; a count of 0 skips straight to closing and
			// committing.
			if (assignmentCount > 0)
			{
				// The SELECT statement is closed before stmt is reused for the INSERT, while rs
				// stays open until the cleanup below.
				stmt.close() ;
				stmt = con.prepareStatement(" INSERT INTO CMGT_ASSIGNED_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)") ; 
				m_service.setParameter(stmt, 1, DsDataType.LONG, seg.getSegmentKey()) ; 
				m_service.setParameter(stmt, 2, DsDataType.LONG, userKey) ; 
				m_service.setParameter(stmt, 3, DsDataType.LONG, seg.getStorefonrtKey()) ; 
				m_service.setParameter(stmt, 4, DsDataType.LONG, seg.getOwnedBy()) ; 
				m_service.setParameter(stmt, 5, DsDataType.LONG, seg.getUpdatedBy()) ; 
				m_service.setParameter(stmt, 6, DsDataType.LONG, seg.getCreatedBy()) ;
				if(log.isDebugEnabled())
					log.debug("Executing :  INSERT INTO CMGT_ASSIGNED_SEGMENT_X_USER (SEGMENT_KEY,USER_KEY,STOREFRONT_KEY,OWNED_BY,UPDATED_BY,CREATED_BY) VALUES (?,?,?,?,?,?)") ; 
				stmt.executeUpdate() ;
				if(log.isDebugEnabled())
					log.debug("Execution Success") ; 
			}
			rs.close() ; 
			stmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (stmt != null ) stmt.close() ;
				if(rs != null) rs.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Reads the previous/current table names and DEPLOYMENT_TYPE from CMGT_SEGMENT_CONTROL into a
	 * SegmentControl, borrowing a connection from m_service when con is null. The query has no
	 * WHERE, so with several rows the last row's values win, and with none an empty SegmentControl
	 * is returned. freeSegDBConnection is called on success whether or not con was supplied.
	 */
	public SegmentControl getSegControlInfo(Connection con) throws SegmentationEngineException
	{
		Statement statement  = null ; 
		ResultSet rs = null ; 
		SegmentControl segControl = new SegmentControl();
		
		if (con == null)
		{
			con = m_service.getSegDBConnection() ;
		}
		try
		{
			statement = con.createStatement() ;
			rs = statement.executeQuery("SELECT PREV_ALL_SEG_TBL, PREV_ASSGN_SEG_TBL, CURR_ALL_SEG_TBL, CURR_ASSGN_SEG_TBL, PREV_EVENT_TBL, CURR_EVENT_TBL,DEPLOYMENT_TYPE FROM CMGT_SEGMENT_CONTROL") ; 
			while(rs.next())
			{
				segControl.setLastAllSegTable((String)m_service.getColumn(rs, DsDataType.STRING, 1)) ; 
				segControl.setLastActvSegTable((String)m_service.getColumn(rs, DsDataType.STRING, 2)) ;
				segControl.setCurrAllSegTable((String)m_service.getColumn(rs, DsDataType.STRING, 3)) ;
				segControl.setCurrActvSegTable((String)m_service.getColumn(rs, DsDataType.STRING, 4)) ;
				segControl.setLastEventTable((String)m_service.getColumn(rs, DsDataType.STRING, 5)) ;
				segControl.setCurrEventTable((String)m_service.getColumn(rs, DsDataType.STRING, 6)) ;
				segControl.setDeploymentType((Long)m_service.getColumn(rs, DsDataType.LONG, 7)) ; 
			}
			rs.close();
			statement.close() ; 
			m_service.freeSegDBConnection() ;
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (statement != null ) statement.close() ;
				if (rs != null) rs.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
		return segControl ; 
	}
	
	/**
	 * Deletes every CMGT_SEGMENT_BUILD row for the segment and commits; no matching row is not an
	 * error. updateSegmentBuildStatusAndStatistics derives NUMBER_USERS from these rows, so
	 * calling this before it would record 0.
	 */
	public void removeFromSegmentBuild(Long segmentKey)  throws SegmentationEngineException
	{
		
		PreparedStatement stmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			if (log.isDebugEnabled())
				log.debug("Delete data from CMGT_SEGMENT_BUILD for Segment " +  segmentKey.longValue()) ;
			stmt = con.prepareStatement(" DELETE FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY=?") ; 
			m_service.setParameter(stmt, 1, DsDataType.LONG,  segmentKey)  ; 
			if(log.isDebugEnabled())
				log.debug(" DELETE FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY=?") ; 
			stmt.execute();
			if(log.isDebugEnabled())
				log.debug("Execution Success") ; 
			stmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (stmt != null ) stmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Stamps LAST_PUBLISHED_CALC_DATE with the current time for one segment; an unknown key
	 * updates nothing and still commits.
	 */
	public void updateLastCalcPublishDate(Long segmentKey)  throws SegmentationEngineException
	{
		
		PreparedStatement stmt = null ; 
		Connection con  =	m_service.getSegDBConnection() ; 
		try
		{
			stmt = con.prepareStatement("UPDATE CMGT_SEGMENT SET LAST_PUBLISHED_CALC_DATE=? WHERE SEGMENT_KEY=?") ; 
			stmt.setTimestamp(1, getCurrentJavaSqlTimestamp());
			m_service.setParameter(stmt, 2, DsDataType.LONG,  segmentKey)  ; 
			stmt.execute();
			stmt.close() ;
			con.commit() ;
			m_service.freeSegDBConnection() ; 
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (stmt != null ) stmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ; }
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ;
		}
	}
	
	/**
	 * Returns Long keys of active upload segments whose build status is FAILURE or IN_PROGRESS and
	 * whose status is one of the listed codes; the Vector is empty when none match.
	 */
	public Vector getAllFailedOrInprogressUploadSegs()  throws SegmentationEngineException
	{
		 PreparedStatement stmt = null ; 
		 ResultSet rs = null ; 
		 Vector segs = new Vector() ; 
		 try
		 {
			 Connection con  =	m_service.getSegDBConnection() ;
			 stmt = con.prepareStatement("SELECT SEGMENT_KEY FROM CMGT_SEGMENT" +
			 		" WHERE SEGMENT_TYPE=? AND ACTIVE_FLAG='Y' AND (BUILD_STATUS=? or BUILD_STATUS= ?) AND STATUS IN (40,30)") ; 
			 m_service.setParameter(stmt, 1, DsDataType.LONG, SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD) ; 
			 m_service.setParameter(stmt, 2, DsDataType.LONG, new Long(SegmentationEngineConstants.FAILURE) ) ; 
			 m_service.setParameter(stmt, 3, DsDataType.LONG, new Long(SegmentationEngineConstants.IN_PROGRESS) );
			 rs = stmt.executeQuery() ; 
			 while(rs.next())
			 {
				segs.add(m_service.getColumn(rs, DsDataType.LONG, 1) ) ; 
			 }
			 rs.close() ; 
		 	 stmt.close() ; 
		 	 m_service.freeSegDBConnection() ;
		 }
		 catch(SQLException e)
		 {
			 try
			 {
				if (stmt != null) stmt.close() ; 
			 	if (rs != null) rs.close() ; 
			 }
			 catch(SQLException ex2){if(log.isDebugEnabled()) log.debug(ex2,ex2) ;}
			 if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			 throw new SegmentationEngineException(e) ;
		 }
		 return segs ; 
	}
	
	
	/**
	 * Empties CMGT_SEGMENT_USER_LINE_TMP through a prepared TRUNCATE TABLE, then commits and frees
	 * the connection.
	 */
	public void truncatSegmentUserLine() throws SegmentationEngineException
	{
	  PreparedStatement statement = null ; 
	  Connection con  =	m_service.getSegDBConnection() ; 
	  try
	  {
		 statement = con.prepareStatement("TRUNCATE TABLE  CMGT_SEGMENT_USER_LINE_TMP ") ;
		 if (log.isDebugEnabled())
			 log.debug("TRUNCATE TABLE  CMGT_SEGMENT_USER_LINE_TMP ") ; 
		 statement.execute() ; 
		 if (log.isDebugEnabled()) 
			 log.debug("Execution Success");
		 statement.close() ; 
		 con.commit() ; 
		 m_service.freeSegDBConnection() ;
	  }
	  catch(SQLException e)
	  {
		  try
		  {
			  m_service.rollBack(con) ; 
			  if (statement != null ) statement.close() ; 
		  }
		  catch(SQLException ex2){if (log.isDebugEnabled())log.debug(ex2,ex2) ; }
		  if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
		  throw new SegmentationEngineException(e) ;
	  }
	}
	
	/**
	 * Swaps current and previous table names in control row 1, using a SegmentControl as read by
	 * getSegControlInfo. The all-segment and event pairs are always swapped, e.g. current A and
	 * previous B become previous A and current B. The assigned-segment pair is swapped only when
	 * assignedSegs is true; otherwise both keep their values. The caller's connection is used, but
	 * m_service's connection is freed after commit.
	 */
	public void updateSegmentControlTbl(SegmentControl segConrol, boolean assignedSegs, Connection con) throws SegmentationEngineException
	{
		PreparedStatement stmt = null ; 
		try
		{
			stmt = con.prepareStatement("UPDATE CMGT_SEGMENT_CONTROL SET PREV_ALL_SEG_TBL=?, PREV_ASSGN_SEG_TBL=?, CURR_ALL_SEG_TBL=?, CURR_ASSGN_SEG_TBL=?, PREV_EVENT_TBL=?, CURR_EVENT_TBL=? WHERE CONTROL_KEY=1") ; 
			m_service.setParameter(stmt, 1, DsDataType.STRING, segConrol.getCurrAllSegTable()) ;
			if (assignedSegs)
				m_service.setParameter(stmt, 2, DsDataType.STRING, segConrol.getCurrActvSegTable()) ;
			else
				m_service.setParameter(stmt, 2, DsDataType.STRING, segConrol.getLastActvSegTable()) ;
				
			m_service.setParameter(stmt, 3, DsDataType.STRING, segConrol.getLastAllSegTable()) ; 
			if (assignedSegs)
				m_service.setParameter(stmt, 4, DsDataType.STRING, segConrol.getLastActvSegTable()) ;
			else
				m_service.setParameter(stmt, 4, DsDataType.STRING, segConrol.getCurrActvSegTable()) ;
		
			m_service.setParameter(stmt, 5, DsDataType.STRING, segConrol.getCurrEventTable()) ; 
			m_service.setParameter(stmt, 6, DsDataType.STRING, segConrol.getLastEventTable()) ; 
			stmt.executeUpdate() ;
			stmt.close() ; 
			con.commit() ;
			m_service.freeSegDBConnection() ;
		}
		catch(SQLException e)
		{
			try
			{
				m_service.rollBack(con) ; 
				if (stmt != null ) stmt.close() ; 
			}
			catch(SQLException ex2){if (log.isDebugEnabled()) log.debug(ex2,ex2) ;}
			if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
			throw new SegmentationEngineException(e) ; 
		}
		
	}
	
	/**
	 * Dropping first means the two createTable calls do not meet TMP_1 or TMP_2 left over from an
	 * earlier run.
	 */
	public void createTmpTables() throws SegmentationEngineException
	{
		dropTmpTables() ; 
		SegmentLineSQLHelper helper = new SegmentLineSQLHelper() ; 
		helper.createTable(null, "TMP_1", false) ;
		helper.createTable(null, "TMP_2", false) ;
	}
	
	/**
	 * Drops TMP_1 then TMP_2 through SegmentLineSQLHelper; an error on the first drop stops before
	 * the second.
	 */
	public void dropTmpTables() throws SegmentationEngineException
	{
		SegmentLineSQLHelper helper = new SegmentLineSQLHelper() ; 
		helper.dropTable(null, "TMP_1") ;
		helper.dropTable(null, "TMP_2") ; 
	}
	
	
	/**
	 * Runs only when m_service reports Oracle and the deployment type is 1; because &&
	 * short-circuits, the deployment type is not queried on other databases. It fast-refreshes
	 * ('F') four materialized views with DBMS_MVIEW.REFRESH in a fixed order on one connection,
	 * then commits. A failure in any call skips the remaining ones.
	 */
	public void refreshViews() throws SegmentationEngineException 
	{
		if (m_service.isOracle() && getDeploymentType().longValue() == 1L){
			log.info ("REFRESH VIEWS STARTED");
			CallableStatement stmt = null ; 
			Connection con  =	m_service.getSegDBConnection() ; 
			try
			{
				stmt = con.prepareCall("{CALL DBMS_MVIEW.REFRESH('CMGT_USER_CONTACTS', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}") ;
				stmt.execute();
				stmt.close();
				// Each CallableStatement is closed before stmt is reassigned, so the catch only
				// has to close the one in use.
				stmt = con.prepareCall("{CALL DBMS_MVIEW.REFRESH('CMGT_ADDRESSES', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}") ;
				stmt.execute();
				stmt.close();
				stmt = con.prepareCall("{CALL DBMS_MVIEW.REFRESH('CMGT_ATTR_USER_VALUES', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}") ;
				stmt.execute();
				stmt.close();
				stmt = con.prepareCall("{CALL DBMS_MVIEW.REFRESH('CMGT_DEPARTMENT', 'F', '', TRUE, FALSE, 0,0,0, FALSE)}") ;
				stmt.execute();	
				stmt.close();
				con.commit();
				m_service.freeSegDBConnection();
			}
			catch(SQLException e)
			{
				try
				{
					m_service.rollBack(con) ; 
					if (stmt != null ) stmt.close() ; 
				}
				catch(SQLException ex2){if (log.isDebugEnabled())log.debug(ex2,ex2) ; }
				if (m_service.checkConnectState() ) m_service.freeSegDBConnection() ; 
				throw new SegmentationEngineException(e) ;
			}
			log.info ("REFRESH VIEWS COMPLETED");
		}
	}
	
	/**
	 * Returns the cached value, or loads it once through getSegControlInfo(null). A null
	 * DEPLOYMENT_TYPE leaves the cache empty and throws, so the next call queries the table again.
	 */
	private Long getDeploymentType() throws SegmentationEngineException
	{
		if (m_deploymentType != null)
		{
			return m_deploymentType ; 
		}
		log.info("Restoring deployment type information ");
		SegmentControl segControl = getSegControlInfo(null) ; 
		if (segControl.getDeploymentType() != null)
		{
			m_deploymentType = segControl.getDeploymentType() ; 
			log.info("Deployment Type is " + m_deploymentType.longValue());
		}
		if(m_deploymentType == null)
		{
			throw new SegmentationEngineException("CANNOT DETERMINE DEPLOYMENT TYPE. DEPLOYMENT TYPE IS NULL." );
		}
		return m_deploymentType ; 
	}
}
