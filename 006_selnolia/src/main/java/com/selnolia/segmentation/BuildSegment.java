/*
 * Builds a segment's membership in database tables. It first checks the segment's existence, state
 * and dependency depth and writes a start status. Each segment line then becomes a SELECT over a
 * per-line temp table or over CMGT_SEGMENT_BUILD, and the include SELECTs are combined in two
 * swapping working tables. The result is joined with the storefront's active user contacts into
 * CMGT_SEGMENT_BUILD, and exclude rows are deleted from it. A line naming another segment may
 * rebuild that segment through a recursive buildSegment call, so segStack, processedSegments and
 * the working table names are instance state shared across that recursion.
 */
package com.selnolia.segmentation;

import com.selnolia.api.segmentation.SegmentationEngineConstants;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuildSegment {

	/**
	 * Build mode, ON_DEMAND or NIGHTLY. It decides which status is written when a build starts and
	 * whether target segments may be rebuilt.
	 */
	private int m_build;

	/**
	 * Working tables swapped on each include line. After the loop, tbl2 holds the combined user
	 * keys. A nested build of a target segment works in TMP_1_n and TMP_2_n, n being the depth.
	 */
	String tbl1 = "TMP_1";
	String tbl2 = "TMP_2";

	/**
	 * Segments currently being built along the recursion chain. It is used to detect a target
	 * chain that loops back and to cap nesting depth; the map values are unused placeholders.
	 */
	private Hashtable segStack = new Hashtable();

	/**
	 * Keys of segments this instance has already built, so a target reached twice in one run has
	 * its lines processed once.
	 */
	private Hashtable processedSegments = new Hashtable();

	private static final Logger log = LogManager
			.getLogger(BuildSegment.class);

	/**
	 * Any build value other than ON_DEMAND or NIGHTLY skips the start-of-build status update
	 * below.
	 */
	BuildSegment(int build) {
		m_build = build;
	}

	public void buildSegment(Long segmentKey)
			throws SegmentationEngineException {
		// This stays true when the lines are skipped for an already processed segment, so such a
		// call still ends by writing SUCCESS.
		boolean segmentLinesFound = true;

		log.info("BUILD STARTED FOR SEGMENT " + segmentKey);
		Segment segToStack = new Segment();
		segToStack.setSegmentKey(segmentKey);
		// The build fails if this key is already on the stack or if the stack is over the
		// SegmentDependencyLevel preference (default 20). For example, with 21 entries already
		// stacked, a 22nd nested build fails.
		if ((segStack.get(segToStack) != null)
				|| segStack.size() > SegmentationEnginePrefs.getPrefs().getInt(
						"SegmentationEngine.SegmentDependencyLevel", 20)) {
			// The whole chain is cleared because each enclosing recursive call catches this
			// exception, marks itself FAILURE and rethrows.
			segStack.clear();
			String args[] = new String[1];
			args[0] = segmentKey + "".trim();
			throw new SegmentationEngineException(MessageFormat.format(SegmentationEngineUtil.getRBundle().getString(
					"CMGT_SEGMENT_BUILD_FAILED_SEG_DEPENDENCY"), args));

		}

		// The key is pushed before the status checks, so a nested call for the same key sees it.
		segStack.put(segToStack, "");
		SegmentSQLHelper helper = new SegmentSQLHelper();
		Segment seg=helper.getSegmentBuildStatus(segmentKey);
		// A returned Segment with a null key is treated as the segment not existing.
		if(seg.getSegmentKey() == null)
		{
			String args[] = new String[1];
			args[0] = segmentKey + "".trim();
			throw new SegmentationEngineException(MessageFormat.format(
					SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_DOES_NOT_EXIST"), args));
		}
		int buildStatus = seg.getBuildStatus();
		// A nightly build writes IN_PROGRESS when it starts, so a segment already carrying that
		// status is refused.
		if (buildStatus == SegmentationEngineConstants.IN_PROGRESS) {
			String args[] = new String[1];
			args[0] = segmentKey + "".trim();
			throw new SegmentationEngineException(MessageFormat.format(SegmentationEngineUtil.getRBundle().getString(
					"CMGT_SEGMENT_BUILD_ALREADY_IN_PROCESS"), args));
		}
		// Upload segments are not built from lines. Only a FAILURE status stops them; otherwise
		// the call returns without writing anything.
		if (seg.getSegmentType() == SegmentationEngineConstants.SEGMENT_TYPE_UPLOAD) {
			segStack.remove(segToStack);
			handleUploadSegment(seg);
			return;
		}

		// A nightly build that meets a running on-demand build waits for it and then stops here,
		// taking that result as its own.
		if (handleOndemandSegment(segmentKey, helper, buildStatus)) {
			segStack.remove(segToStack);
			return;
		}

		try {

			// An on-demand build writes ON_DEMAND as the status, which handleOndemandSegment looks
			// for in a later call. Any exception from checkBuildStatus goes to the FAILURE
			// handling below.
			if (m_build == SegmentationEngineConstants.NIGHTLY)
				helper.updateSegmentBuildStatus(
						SegmentationEngineConstants.IN_PROGRESS, segmentKey);
			else if (m_build == SegmentationEngineConstants.ON_DEMAND) {
				helper.checkBuildStatus();
				helper.updateSegmentBuildStatus(
						SegmentationEngineConstants.ON_DEMAND, segmentKey);
			}

			if (processedSegments.get(segmentKey) != null)
				log.info("SEGMENT IS ALREADY PROCESSED");
			else {
				helper.removeFromSegmentBuild(segmentKey);
				segmentLinesFound = processSegmentLines(segmentKey,
						seg.getStorefonrtKey());

			}

			segStack.remove(segToStack);
		} catch (SegmentationEngineException segExp) {
			log.info("BUILD FAILED FOR SEGMENT " + segmentKey);
			helper.updateSegmentBuildStatusAndStatistics(
					SegmentationEngineConstants.FAILURE, segmentKey);
			segStack.clear();
			throw segExp;
		} catch (Exception e) {
			log.info("BUILD FAILED FOR SEGMENT " + segmentKey);
			helper.updateSegmentBuildStatusAndStatistics(
					SegmentationEngineConstants.FAILURE, segmentKey);
			segStack.clear();
			throw new SegmentationEngineException(e);
		}

		// With no include line the status goes back to RESET rather than SUCCESS. Either way the
		// key is recorded as processed below.
		if (segmentLinesFound) {
			helper.updateSegmentBuildStatusAndStatistics(
					SegmentationEngineConstants.SUCCESS, segmentKey);
		} else {
			log.info("NO SEGMENT LINES WERE FOUND FOR SEGMENT " + segmentKey.longValue());
			helper.updateSegmentBuildStatus(SegmentationEngineConstants.RESET,
					segmentKey);
		}

		processedSegments.put(segmentKey, "");
		log.info("BUILD SUCCESSFUL FOR SEGMENT " + segmentKey);

	}

	/**
	 * Walks the segment's lines in the order returned and turns each into include or exclude SQL,
	 * then writes the members. It returns false, writing nothing, when includeSql is still null
	 * after the loop.
	 */
	private boolean processSegmentLines(Long segmentKey,
			Long storefrontKey) throws SegmentationEngineException {
		String includeSql = null, excludeSql = null;
		String insert = "";
		SegmentLineSQLHelper helper = new SegmentLineSQLHelper();
		Vector segmentLines = helper.getSegmentLinesForSegment(segmentKey, false);

		// Holds the set operator of the latest include line, used to merge that line's rows with
		// the running result.
		String operator = "";
		boolean includeInserted = false;

		for (int i = 0; i < segmentLines.size(); i++) {
			SegmentLine segLineObj = (SegmentLine) segmentLines.get(i);
			Long segKey = segLineObj.getTargetSegKey();

			// In each branch, SegmentLineBuilder is first called with the line key, and the
			// SELECTs then read CMGT_SEGMENT_LINE_TMP_ followed by that key.
			switch (segLineObj.getSegLineType().intValue()) {
			case SegmentationEngineConstants.ATTRIBUTE_USER:
			case SegmentationEngineConstants.ATTRIBUTE_ORG:
				SegmentLineBuilder.processSegmentLineAttr(segLineObj
						.getSegLineKey(), segLineObj.getSegSql(), helper);

				switch (segLineObj.getOperator()) {
				case SegmentationEngineConstants.INCLUDE_INTERSECT:
					operator = SegmentationEngineConstants.INTERSECT;
					includeSql = " SELECT USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey();
					break;
				case SegmentationEngineConstants.INCLUDE_UNION:
					operator = SegmentationEngineConstants.UNION;
					includeSql =   " SELECT USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey();
					break;
				case SegmentationEngineConstants.EXCLUDE_INTERSECT:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.INTERSECT;
					else
						excludeSql = "";
					excludeSql += "SELECT  " + segmentKey + ","
							+ "USER_KEY FROM "
							+ "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey();
					break;
				case SegmentationEngineConstants.EXCLUDE_UNION:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.UNION;
					else
						excludeSql = "";
					excludeSql += "SELECT " + segmentKey + ", USER_KEY FROM "
							+ "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey();
					break;
				default:
					break;

				}
				break;

			case SegmentationEngineConstants.ENTITY_USER:
			case SegmentationEngineConstants.ENTITY_ORG:
				SegmentLineBuilder.processSegmentLineEntity(segLineObj
						.getSegLineKey(), segLineObj.getSegSql(), helper);

				switch (segLineObj.getOperator()) {
				case SegmentationEngineConstants.INCLUDE_INTERSECT:
					operator = SegmentationEngineConstants.INTERSECT;
					includeSql = " SELECT USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.INCLUDE_UNION:
					operator = SegmentationEngineConstants.UNION;
					includeSql = " SELECT USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.EXCLUDE_INTERSECT:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.INTERSECT;
					else
						excludeSql = "";
					excludeSql += " SELECT  " +(segmentKey) + "," + "USER_KEY FROM "
							+ "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.EXCLUDE_UNION:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.UNION;
					else
						excludeSql = "";
					excludeSql += " SELECT  " + (segmentKey)
							+ ",USER_KEY FROM " + "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey()+" ";
					break;
				default:
					break;
				}
				break;

			// BHC lines also pass segmentKey to the builder; the operator handling below follows
			// the same rules as the other branches.
			case SegmentationEngineConstants.BHC:
				SegmentLineBuilder.processSegmentLineBHC(segLineObj.getSegLineKey(), segmentKey, segLineObj
						.getSegSql(), helper);

				switch (segLineObj.getOperator()) {
				case SegmentationEngineConstants.INCLUDE_INTERSECT:
					operator = SegmentationEngineConstants.INTERSECT;
					includeSql = " SELECT USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.INCLUDE_UNION:
					operator = SegmentationEngineConstants.UNION;
					includeSql = " SELECT  "+"USER_KEY FROM CMGT_SEGMENT_LINE_TMP_" + segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.EXCLUDE_INTERSECT:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.INTERSECT;
					else
						excludeSql = "";
					excludeSql += " SELECT " + segmentKey + ","
							+ "USER_KEY FROM "
							+ "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey()+" ";
					break;
				case SegmentationEngineConstants.EXCLUDE_UNION:
					if (excludeSql != null)
						excludeSql += SegmentationEngineConstants.UNION;
					else
						excludeSql = "";
					excludeSql += " SELECT " + segmentKey + ", USER_KEY FROM "
							+ "CMGT_SEGMENT_LINE_TMP_"
							+ segLineObj.getSegLineKey()+" ";
					break;
				default:
					break;
				}
				break;

			// A line naming another segment reads that segment's stored members from
			// CMGT_SEGMENT_BUILD instead of from a line temp table.
			case SegmentationEngineConstants.SEGMENT:
				log.info("CHECKING IF TARGET SEGMENT " + segKey
						+ " NEEDS TO BE CALCULATED");
				boolean usePrev = false;
				Long segStatus = helper.getSegmentStatus(segKey);

				// For a target in ENDSTATE or INCREATION, usePrev stays false, so no SELECT is
				// added for this line.
				if (segStatus.longValue() == SegmentationEngineConstants.ENDSTATE.longValue()
						|| segStatus.longValue() == SegmentationEngineConstants.INCREATION.longValue()) {
					log.info("IGNORING TARGET SEGMENT " + segKey
							+ " BECAUSE IT IS IN ENDSTATE OR INCREATION");
					usePrev = false;
				} else if (m_build == SegmentationEngineConstants.ON_DEMAND
						&& (segStatus.longValue() == SegmentationEngineConstants.INACTIVE.longValue()
								|| segStatus.longValue() == SegmentationEngineConstants.ACTIVE.longValue() || segStatus
								.longValue() == SegmentationEngineConstants.OBSOLETE.longValue())) {
					// An on-demand build never rebuilds a target; it uses the target's last stored
					// members.
					log.info("USE PREVIOUSLY CALCULATED RESULTS");
					usePrev = true;

				} else if (m_build == SegmentationEngineConstants.NIGHTLY
						&& (segStatus.longValue() == SegmentationEngineConstants.INACTIVE.longValue()
								|| segStatus.longValue() == SegmentationEngineConstants.ACTIVE.longValue() || segStatus
								.longValue() == SegmentationEngineConstants.OBSOLETE.longValue())) {
					// A nightly build rebuilds the target first when checkSegmentBuild returns
					// true; either way the target's stored rows are used afterwards.
					if (helper.checkSegmentBuild(segKey)) {
						log.info("CALCULATING TARGET SEGMENT " + segKey);
						// The target is built in working tables of its own nesting level, so the rows
						// this segment has gathered so far stay in tbl1 and tbl2.
						String outerTbl1 = tbl1, outerTbl2 = tbl2;
						// Nesting depth comes from the stack size. For example, with only this
						// segment on the stack, the target works in TMP_1_1 and TMP_2_1.
						tbl1 = "TMP_1_" + segStack.size();
						tbl2 = "TMP_2_" + segStack.size();
						// The tables are dropped and recreated, so the nested build starts from
						// empty tables.
						helper.dropTable(null, tbl1);
						helper.dropTable(null, tbl2);
						helper.createTable(null, tbl1, false);
						helper.createTable(null, tbl2, false);
						try {
							buildSegment(segKey);
						} finally {
							helper.dropTable(null, tbl1);
							helper.dropTable(null, tbl2);
							tbl1 = outerTbl1;
							tbl2 = outerTbl2;
						}
					} else {
						log.info("USE PREVIOUSLY CALCULATED RESULTS");
					}
					usePrev = true;

				}

				// The same operator rules apply here, but the rows come from CMGT_SEGMENT_BUILD
				// filtered by the target's key.
				if (usePrev) {

					switch (segLineObj.getOperator()) {
					case SegmentationEngineConstants.INCLUDE_INTERSECT:
						operator	 = SegmentationEngineConstants.INTERSECT;
						includeSql = " SELECT USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY="
								+ segKey+" ";
						break;
					case SegmentationEngineConstants.INCLUDE_UNION:
						operator = SegmentationEngineConstants.UNION;
						includeSql = 
								" SELECT USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY="
								+ segKey+" ";
						break;
					case SegmentationEngineConstants.EXCLUDE_INTERSECT:
						if (excludeSql != null)
							excludeSql += SegmentationEngineConstants.INTERSECT;
						else
							excludeSql = "";
						excludeSql += " SELECT "
								+ segmentKey
								+ ", USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY="
								+ segKey+" ";
						break;
					case SegmentationEngineConstants.EXCLUDE_UNION:
						if (excludeSql != null)
							excludeSql += SegmentationEngineConstants.UNION;
						else
							excludeSql = "";
						excludeSql += " SELECT "
								+ segmentKey
								+ ", USER_KEY FROM CMGT_SEGMENT_BUILD WHERE SEGMENT_KEY="
								+ segKey+" ";
						break;
					default:
						break;
					}
				}
				break;
			default:
				break;

			}

			// This step merges a non-empty includeSql into the working tables. For example, with
			// lines A (INCLUDE_UNION) then B (INCLUDE_INTERSECT), A's rows go alone into one
			// table. After the swap, B's SELECT INTERSECT those rows fills the other table, which
			// ends up named tbl2.
			if (includeSql != null && !includeSql.trim().equalsIgnoreCase("")) {

				// Swap the working tables so the previous result is kept in tbl1
				String tmp = tbl1;
				tbl1 = tbl2;
				tbl2 = tmp;
				// tbl2 is emptied because it receives the newly combined result.
				helper.truncateTable(tbl2);
				// Only the first include line is inserted alone, so its rows are not combined with
				// whatever the other working table holds, such as rows left by a failed build.
				if (!includeInserted)
				{
					insert = "INSERT INTO " + tbl2 + " " + includeSql;
				}
				else
				{
					insert = "INSERT INTO " + tbl2 + " " + includeSql + " "
							+ operator + " SELECT * FROM " + tbl1;
				}
				helper.executeSql(insert);
				includeInserted = true;
			}
		}

		String linejoinSql = "";

		// Members are written only for users whose contact row is active in this storefront; the
		// storefront key also fills the third column.
		if (includeSql != null && !includeSql.trim().equalsIgnoreCase("")) {
			linejoinSql = "INSERT INTO CMGT_SEGMENT_BUILD SELECT " + segmentKey
					+ " , UC.USER_KEY," + storefrontKey
					+ " FROM CMGT_USER_CONTACTS UC,";
			linejoinSql += "( SELECT * FROM " + tbl2
					+ " ) SSQL WHERE UC.USER_KEY = SSQL.USER_KEY"
					+ " AND UC.ACTIVE_FLAG='Y' AND UC.STOREFRONT_KEY ="
					+ storefrontKey;

			String exclude1 = null, exclude2 = null;

			// Exclusion takes two steps. The exclude SELECTs fill CMGT_SEGMENT_EXCLUDE_TMP, then
			// CMGT_SEGMENT_BUILD rows matching both segment and user key there are deleted.
			// Exclude lines alone write nothing, since this block needs an include.
			if (excludeSql != null && !excludeSql.trim().equalsIgnoreCase("")) {
				exclude1 = "INSERT INTO CMGT_SEGMENT_EXCLUDE_TMP ";
				exclude1 += excludeSql;
				exclude2 = " DELETE FROM CMGT_SEGMENT_BUILD WHERE EXISTS (SELECT 1 FROM CMGT_SEGMENT_EXCLUDE_TMP WHERE CMGT_SEGMENT_BUILD.SEGMENT_KEY = CMGT_SEGMENT_EXCLUDE_TMP.SEGMENT_KEY AND CMGT_SEGMENT_BUILD.USER_KEY = CMGT_SEGMENT_EXCLUDE_TMP.USER_KEY)";
			}

			// The three statements go to executeIncludeExcludeSql together, and the working tables
			// are then emptied for the next build that uses these names.
			helper.executeIncludeExcludeSql(linejoinSql, exclude1, exclude2);
			helper.truncateTable(tbl1);
			helper.truncateTable(tbl2);
			return true;
		}
		return false;
	}

	/**
	 * Returns true after a nightly build waited on an on-demand build. Throws when two on-demand
	 * builds meet. Otherwise returns false.
	 */
	private boolean handleOndemandSegment(Long segmentKey,
			SegmentSQLHelper helper, int buildStatus)
			throws SegmentationEngineException {
		Segment segToRemoveFromStack = new Segment();
		segToRemoveFromStack.setSegmentKey(segmentKey);
		if (buildStatus == SegmentationEngineConstants.ON_DEMAND
				&& m_build == SegmentationEngineConstants.NIGHTLY) {
			waitForOndemandBuild(segmentKey, helper);

			return true;
		} else if (buildStatus == SegmentationEngineConstants.ON_DEMAND
				&& m_build == SegmentationEngineConstants.ON_DEMAND) {
			// This call's stack entry is removed here because this check runs outside
			// buildSegment's try, so those catch blocks neither clear the stack nor write FAILURE.
			log.info("BUILD FAILED FOR SEGMENT " + segmentKey);
			segStack.remove(segToRemoveFromStack);

			String args[] = new String[1];
			args[0] = segmentKey + "".trim();
			throw new SegmentationEngineException(MessageFormat.format(
					SegmentationEngineUtil.getRBundle().getString(
							"CMGT_SEGMENT_BUILD_ALREADY_IN_PROCESS"), args));

		}

		return false;
	}

	/**
	 * Only a FAILURE build status throws; any other status lets the upload segment pass as built.
	 */
	private void handleUploadSegment(Segment seg)
			throws SegmentationEngineException {
		if (seg.getBuildStatus() == SegmentationEngineConstants.FAILURE) {
			throw new SegmentationEngineException(
					"Target segment build Segment Key " + seg.getSegmentKey()
							+ " of type UPLOAD failed.  Reason: "
							+ "Build status is " + SegmentationEngineConstants.FAIL);
		}
	}

	/**
	 * Waits until waitForOnDemandBuild returns a status. FAILURE, or a status still at ON_DEMAND,
	 * throws; SUCCESS pops the stack; any other status returns and leaves the pop to buildSegment.
	 */
	private void waitForOndemandBuild(Long segmentKey, SegmentSQLHelper helper)
			throws SegmentationEngineException {
		int ondemandBuildStatus = helper.waitForOnDemandBuild(segmentKey);
		Segment segToRemoveFromStack = new Segment();
		segToRemoveFromStack.setSegmentKey(segmentKey);
		if (ondemandBuildStatus == SegmentationEngineConstants.FAILURE) {
			log.info("BUILD FAILED FOR SEGMENT " + segmentKey);
			segStack.remove(segToRemoveFromStack);

			String args[] = new String[3];
			args[0] = segmentKey + "".trim();
			// The second message argument is the OndemandSegmentTimeout preference times 1000; for
			// example, the default of 1 gives "1000".
			args[1] = (SegmentationEnginePrefs.getPrefs().getInt(
					"SegmentationEngine.OndemandSegmentTimeout", 1) * 1000)
					+ "";
			args[2] = SegmentationEngineConstants.FAIL;
			throw new SegmentationEngineException(MessageFormat.format(
					SegmentationEngineUtil.getRBundle().getString(
							"CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED_AFTER_WAIT"),
					args));
		} else if (ondemandBuildStatus == SegmentationEngineConstants.SUCCESS) {
			segStack.remove(segToRemoveFromStack);

		} else if (ondemandBuildStatus == SegmentationEngineConstants.ON_DEMAND) {
			// The status still showing ON_DEMAND after the wait is reported with "ON DEMAND" as
			// the third argument.
			log.info("BUILD FAILED FOR SEGMENT " + segmentKey);
			segStack.remove(segToRemoveFromStack);

			String args[] = new String[3];
			args[0] = segmentKey + "".trim();
			args[1] = (SegmentationEnginePrefs.getPrefs().getInt(
					"SegmentationEngine.OndemandSegmentTimeout", 1) * 1000)
					+ "";
			args[2] = "ON DEMAND";
			throw new SegmentationEngineException(MessageFormat.format(
					SegmentationEngineUtil.getRBundle().getString(
							"CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED_AFTER_WAIT"),
					args));

		}
	}

	/**
	 * Clears processedSegments, so later buildSegment calls process the lines of segments this
	 * instance already built. segStack and the working table names are left unchanged.
	 */
	public void clearProcessedSegmentsCache() {
		if (this.processedSegments != null)
			this.processedSegments.clear();
	}
}
