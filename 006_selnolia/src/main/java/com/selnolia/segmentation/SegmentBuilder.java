package com.selnolia.segmentation;

import com.selnolia.api.segmentation.ISegmentBuilder;
import com.selnolia.api.segmentation.SegmentationEngineConstants;
import com.selnolia.api.segmentation.SegmentationEngineException;

import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class exposes all the interfaces for building single or multiple
 * segments.
 */

public class SegmentBuilder implements ISegmentBuilder {

	private static final Logger log = LogManager.getLogger(SegmentBuilder.class);

	/**
	 * This interface will build all segments and publish them.
	 * 
	 * @throws SegmentationEngineException
	 */
	public void buildAllSegments() throws SegmentationEngineException {
		SegmentSQLHelper helper = new SegmentSQLHelper();

		// This check runs before the status is set to 40, so a rejected run leaves the stored
		// status untouched.
		helper.checkBuildStatus();
		// This call sits outside the try block, so if it fails the status is not set to 30.
		helper.updateBuildStatus(40);

		try {
			/* Clean up the segment user line table */
			helper.truncatSegmentUserLine();

			/*** Transfer data to one central location ----- ***/
			TransferData data = new TransferData();
			log.info("BEGIN -> Transfer data");
			data.transferData(helper.getSegControlInfo(null));
			log.info("END -> Transfer data");
			

			log.info("SEGMENTATION BUILD ALL SEGMENTS STARTED");
			/* Now create all the temp or session tables needed */
			helper.createTmpTables();

			/* The segments to build */
			Vector segs;
			Vector failedSegments = new Vector();

			segs = helper.getAllSegments(false, null, null);
			BuildSegment segment = new BuildSegment(10);
			boolean error = false;

			// A failed segment does not stop the loop; every failure is collected and reported
			// together.
			for (int i = 0; i < segs.size(); i++) {
				Long segmentKey = (Long) segs.get(i);

				try {
					segment.buildSegment(segmentKey);
				} catch (SegmentationEngineException e) {
					log.error("SEGMENTATION BUILD FOR SEGMENT " + segmentKey + " FAILED", e);

					failedSegments.add(segmentKey);
					error = true;
				}
			}

			// Segment to be published If no in progress or failure upload segments
			Vector allFailedOrInprogressUploadSegs = helper.getAllFailedOrInprogressUploadSegs();

			// Publishing requires no failed segment, at least one segment, and no failed or
			// in-progress upload segment. With zero segments nothing is published, yet the build
			// still ends with status 20.
			if (!error && segs.size() > 0 && allFailedOrInprogressUploadSegs.size() == 0) {
				log.info("PUBLISH SEGMENTS STARTED");

				PublishSegments pubSegs = new PublishSegments();
				pubSegs.publishSegments();

				log.info("PUBLISH SEGMENTS SUCCESSFUL");
			} else if (error) {
				// Failed keys 7 and 9 give "...SEGMENTS ( 7 , 9 ) ".
				String errorMessage = "COULD NOT PUBLISH SEGMENTS. CALCULATION FAILED FOR SEGMENTS ( ";

				for (int i = 0; i < failedSegments.size(); i++) {
					errorMessage += (failedSegments.get(i));

					if (i == failedSegments.size() - 1) {
						errorMessage += " ) ";
					} else {
						errorMessage += " , ";
					}
				}

				log.error(errorMessage);
				throw new SegmentationEngineException(errorMessage);
			}

			// Inprogress or failures for upload segments
			if (allFailedOrInprogressUploadSegs.size() > 0) {
				String errorMessage = "COULD NOT PUBLISH SEGMENTS. FOLLOWING UPLOAD SEGMENTS WERE IN FAILURE OR IN PROGRESS STATUS ( ";

				for (int i = 0; i < allFailedOrInprogressUploadSegs.size(); i++) {
					errorMessage += (allFailedOrInprogressUploadSegs.get(i));

					if (i == allFailedOrInprogressUploadSegs.size() - 1) {
						errorMessage += " ) ";
					} else {
						errorMessage += " , ";
					}
				}

				log.error(errorMessage);
				throw new SegmentationEngineException(errorMessage);
			}

			log.info("SEGMENTATION BUILD FINISHED. STATUS = SUCCESS");

			// Temp tables are dropped and the cache cleared only on this success path.
			helper.updateBuildStatusAndDates(20);
			helper.dropTmpTables();

			/* Clear the strings processed by this segment so that next time we get all the sql */
			segment.clearProcessedSegmentsCache();
		} catch (SegmentationEngineException e) {
			// Both catch blocks set status 30. Engine exceptions are rethrown unchanged; anything
			// else is wrapped.
			helper.updateBuildStatusAndDates(30);
			throw e;
		} catch (Exception e) {
			helper.updateBuildStatusAndDates(30);
			throw new SegmentationEngineException(e);
		}
	}

	/**
	 * buildSegment
	 * 
	 * @param segmentKey
	 *            segment key which needs to be calculated.
	 */
	public void buildSegment(Long segmentKey) throws SegmentationEngineException {
		// Builds without publishing and without changing the build status. If the build throws,
		// the temp tables are not dropped and the cache is not cleared.
		SegmentSQLHelper helper = new SegmentSQLHelper();

		log.info("ON DEMAND SEGMENT BUILD REQUEST RECEIVED");

		helper.checkBuildStatus();

		/* Now create all the temp or session tables needed */
		helper.createTmpTables();

		BuildSegment segment = new BuildSegment(5);
		segment.buildSegment(segmentKey);

		helper.dropTmpTables();

		/* Clear the strings processed by this segment so that next time we get the string */
		segment.clearProcessedSegmentsCache();
	}

	/**
	 * publishSegment
	 * 
	 * @param segmentKey
	 *            segment key which needs to be re-published.
	 */
	public void publishSegment(Long segmentKey) throws SegmentationEngineException {
		PublishSegments pubSegs = new PublishSegments();
		SegmentSQLHelper helper = new SegmentSQLHelper();

		log.info("PUBLISH SEGMENT STARTED FOR SEGMENT " + segmentKey);

		// The publish check is used as the gate here. Publishing is refused when the nightly build
		// failed or the segment status is neither 20 nor 0.
		if (canPublishSegment(segmentKey)) {
			pubSegs.publishSegment(segmentKey);

			helper.updateLastCalcPublishDate(segmentKey);
			log.info("PUBLISH SEGMENT SUCCESSFUL FOR SEGMENT " + segmentKey);
		} else {
			Segment segment = helper.getSegmentBuildStatus(segmentKey);
			String[] args = new String[2];
			// trim() applies to the empty literal, not to the concatenation, so this is just the
			// key's text.
			args[0] = (segmentKey + "".trim());

			// For any other status, including a refusal caused by the nightly build check, args[1]
			// holds the numeric status.
			if (segment.getBuildStatus() == SegmentationEngineConstants.IN_PROGRESS
					|| segment.getBuildStatus() == SegmentationEngineConstants.ON_DEMAND) {
				args[1] = "IN PROGRESS";
			} else if (segment.getBuildStatus() == SegmentationEngineConstants.FAILURE) {
				args[1] = "FAILURE";
			} else {
				args[1] = String.valueOf(segment.getBuildStatus());
			}

			throw new SegmentationEngineException(MessageFormat
					.format(SegmentationEngineUtil.getRBundle().getString("CMGT_PUBLISH_SEGMENT_FAILED"), args));
		}
	}

	/**
	 * canBuildSegment
	 * 
	 * @param segmentKey
	 *            segment which user is trying to build
	 * @return boolean true or false depending on whether user can or can not build segment.
	 */
	public boolean canBuildSegment(Long segmentKey) throws SegmentationEngineException {
		SegmentSQLHelper helper = new SegmentSQLHelper();

		try {
			helper.checkBuildStatus();
		} catch (SegmentationEngineException e) {
			// The message must equal the bundle text exactly; any other checkBuildStatus failure
			// propagates.
			if (e.getMessage()
					.equals(SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_NIGHTLY_BUILD_FAILED"))) {
				return false;
			} else {
				throw e;
			}
		}

		Segment segment = helper.getSegmentBuildStatus(segmentKey);

		if (segment.getBuildStatus() == SegmentationEngineConstants.IN_PROGRESS
				|| segment.getBuildStatus() == SegmentationEngineConstants.ON_DEMAND) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * canPublishSegment
	 * 
	 * @param segmentKey
	 *            segment which user is trying to publish
	 * @return boolean true or false depending on whether user can or can not publish segment.
	 */
	public boolean canPublishSegment(Long segmentKey) throws SegmentationEngineException {
		SegmentSQLHelper helper = new SegmentSQLHelper();

		try {
			helper.checkBuildStatus();
		} catch (SegmentationEngineException e) {
			if (e.getMessage()
					.equals(SegmentationEngineUtil.getRBundle().getString("CMGT_SEGMENT_NIGHTLY_BUILD_FAILED"))) {
				return false;
			} else {
				throw e;
			}
		}

		Segment segment = helper.getSegmentBuildStatus(segmentKey);

		// Publishing is allowed only at status 20 or 0.
		if (segment.getBuildStatus() != 20
				&& segment.getBuildStatus() != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * buildSegmentsForUser
	 * 
	 * @param userKey
	 *            user key for which segments should be built
	 * @param userStorefrontKey
	 *            storefront key for which segments should be built
	 * @return segment keys which the user belongs to
	 */
	public List buildSegmentsForUser(Long userKey, Long userStorefrontKey) throws SegmentationEngineException {
		List segsUserBelonsTo = new Vector();

		UserSegmentBuilder builder = new UserSegmentBuilder();
		SegmentSQLHelper helper = new SegmentSQLHelper();
		boolean error = false;

		log.info("SEGMENTATION BUILD FOR USER " + userKey + " STARTED");
		helper.checkBuildStatus();
		// Views are refreshed before the segments are read, so the evaluation below sees current
		// data.
		helper.refreshViews();
		/* The segments to evaluate for the user */
		Vector segs;
		segs = helper.getAllSegments(true, userKey, userStorefrontKey);

		for (int i = 0; i < segs.size(); i++) {
			Segment seg = ((Segment) segs.get(i));
			Long segmentKey = seg.getSegmentKey();

			// A failing segment is logged and skipped. The memberships found so far are still
			// returned, and the error only changes the final log line.
			try {
				if (builder.processUserSegment(segmentKey, userKey, seg.getStorefonrtKey(), seg.getOwnedBy(),
						seg.getUpdatedBy(), seg.getCreatedBy())) {
					// Both inserts happen only when processUserSegment reports membership.
					helper.insertIntoAllSegByUser(seg, userKey);
					helper.insertIntoAssignedSegUser(seg, userKey);

					segsUserBelonsTo.add(segmentKey);
				}
			} catch (SegmentationEngineException e) {
				log.error("SEGMENTATION BUILD FOR USER SEGMENT " + segmentKey + "FAILED", e);
				error = true;
			}
		}

		String segments = "";

		if (segsUserBelonsTo.size() > 0) {
			segments = "User belongs to segments: ";

			// Keys 3 and 8 log as "User belongs to segments: 3 , 8".
			for (int i = 0; i < segsUserBelonsTo.size(); i++) {
				Long segmentKey = (Long) segsUserBelonsTo.get(i);

				if (i != 0) {
					segments += (" , " + segmentKey.longValue());
				} else {
					segments += (segmentKey.longValue());
				}
			}
		} else {
			segments = "User does not belong to any segment ";
		}

		log.info(segments);

		if (!error) {
			log.info("SEGMENTATION BUILD FOR USER " + userKey + " SUCCESSFUL");
		} else {
			log.info("SEGMENTATION BUILD FOR USER " + userKey + " FAILED");
		}

		return segsUserBelonsTo;
	}

	public void resetBuildStatus() throws SegmentationEngineException {
		log.info("RESET BUILD STATUS REQUEST RECEIVED");

		SegmentSQLHelper helper = new SegmentSQLHelper();

		// Per-segment statuses are reset only when the nightly status reset returns true.
		if (helper.resetNightlySegmentBuildStatus()) {
			helper.resetSegmentBuildStatus();
		}
	}
}
