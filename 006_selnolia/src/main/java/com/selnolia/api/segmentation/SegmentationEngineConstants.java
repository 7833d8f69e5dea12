/*
 * Integer and Long codes and SQL fragments shared by the segmentation engine: build-status codes,
 * build types, segment line types, include and exclude operators, and segment statuses.
 * BuildSegment compares stored values against them and pastes the string fragments into generated
 * SQL.
 */
package com.selnolia.api.segmentation;

public interface SegmentationEngineConstants {

	// Public CONSTANT fields
	public static final int RESET = 0;
	/**
	 * RESET, SUCCESS, FAILURE and IN_PROGRESS are build-status codes, but BuildSegment also writes
	 * ON_DEMAND as a build status, so a stored status of 5 marks an on-demand build under way.
	 */
	public static final int SUCCESS = 20;
	public static final int FAILURE = 30;
	public static final int IN_PROGRESS = 40;

	public static final String SEGMENT_KEY = "SEGMENT_KEY";

	/* Build Type */
	public static final int ON_DEMAND = 5;
	/**
	 * NIGHTLY shares the value 10 with ATTRIBUTE_ORG; BuildSegment never compares build types and
	 * line types against each other.
	 */
	public static final int NIGHTLY = 10;

	/**
	 * These are segment line types; each user and org pair goes through the same branch of
	 * processSegmentLines.
	 */
	public static final int ATTRIBUTE_ORG = 10;
	public static final int ATTRIBUTE_USER = 0;

	public static final int ENTITY_ORG = 30;
	public static final int ENTITY_USER = 20;

	public static final int BHC = 40;
	public static final int SEGMENT = 50;

	/* TYPES */
	public static final Long SEGMENT_TYPE_UPLOAD = new Long(20);
	public static final Long SEGMENT_TYPE_BHC = new Long(10);

	/* OPERATORS */
	public static final int INCLUDE_INTERSECT = 100;
	/**
	 * An INCLUDE code picks the set operator that joins a line's rows to the running result, and
	 * an EXCLUDE code adds the line to the rows removed afterwards.
	 */
	public static final int INCLUDE_UNION = 110;
	public static final int EXCLUDE_INTERSECT = 120;
	public static final int EXCLUDE_UNION = 130;

	/**
	 * The spaces on both sides let these be placed straight between two SELECT clauses.
	 */
	public static final String UNION = " UNION ";
	public static final String OPEN_PARAM = "(";

	public static final int TWENTY = 20;
	public static final int ATTRIBUTE = 1;
	public static final int ENTITY = 0;
	public static final String INTERSECT = " INTERSECT ";
	public static final String FAIL = "FAILURE";
	public static final String SUCCESSSTRING = "SUCCESS";

	public static final Long UPDATE_FREQUENCY_TYPE_DAY = new Long(0);
	public static final Long UPDATE_FREQUENCY_TYPE_WEEK = new Long(10);
	public static final String IN_PROGRESS_STRING = "IN PROGRESS";

	public static final int LOOKUPTYPE = 300;

	/* Build Status */

	public static final String WARNING = "WARNING";

	// For Segment Status
	public static final Long ACTIVE = new Long(40);
	/**
	 * For a target segment, INCREATION or ENDSTATE means it is ignored, while ACTIVE, INACTIVE or
	 * OBSOLETE means its stored members are reused or rebuilt.
	 */
	public static final Long INACTIVE = new Long(20);
	public static final Long OBSOLETE = new Long(30);

	public static final Long INCREATION = new Long(0);
	public static final Long ENDSTATE = new Long(10);

}
