/*
 * Keys for looking up error messages in the engine's resource bundle. Each value equals its
 * constant's name, so a constant can be passed straight to ResourceBundle.getString or to the
 * SegmentationEngineException bundle constructors.
 */
package com.selnolia.api.segmentation;

public interface SegmentationEngineErrors {
	public static final String CMGT_SEGMENT_BUILD_FAILED = "CMGT_SEGMENT_BUILD_FAILED";
	/**
	 * BuildSegment looks this key and its siblings up by literal string, not through these
	 * constants, so the two must stay spelled alike.
	 */
	public static final String CMGT_SEGMENT_BUILD_ALREADY_IN_PROCESS = "CMGT_SEGMENT_BUILD_ALREADY_IN_PROCESS";
	public static final String CMGT_SEGMENT_BUILD_FAILED_SEG_DEPENDENCY = "CMGT_SEGMENT_BUILD_FAILED_SEG_DEPENDENCY";
	public static final String CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED = "CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED";
	public static final String CMGT_SEGMENT_NIGHTLY_BUILD_FAILED = "CMGT_SEGMENT_NIGHTLY_BUILD_FAILED";
	/**
	 * This message is formatted with three arguments: the segment key, the OndemandSegmentTimeout
	 * preference multiplied by 1000, and the status the wait ended with.
	 */
	public static final String CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED_AFTER_WAIT = "CMGT_ON_DEMAND_SEGMENT_BUILD_FAILED_AFTER_WAIT";
	public static final String SEG_CONTROL_BUILD_STATUS_UPDATE = "SEG_CONTROL_BUILD_STATUS_UPDATE";
	public static final String CMGT_SP_AMOUNT_QTY_ROLLUP_FAILURE = "CMGT_SP_AMOUNT_QTY_ROLLUP_FAILURE";
	public static final String CMGT_SP_EVENT_DATA_TRANSFER_FAILURE = "CMGT_SP_EVENT_DATA_TRANSFER_FAILURE";
	public static final String CMGT_PUBLISH_SEGMENT_FAILED = "CMGT_PUBLISH_SEGMENT_FAILED";
	public static final String CMGT_BHC_SP_FAILURE = "CMGT_BHC_SP_FAILURE";
	public static final String CMGT_SEGMENT_DOES_NOT_EXIST = "CMGT_SEGMENT_DOES_NOT_EXIST";
	public static final String CMGT_SEGMENT_SQL_DOES_NOT_EXIST = "CMGT_SEGMENT_SQL_DOES_NOT_EXIST";
}
