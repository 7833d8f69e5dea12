/*
 * Query constants: sort-direction flags, the negative sentinels -1 (no limit) and -2 (use the
 * default), and default caps where 125 results at 25 per page make five pages. It inherits every
 * DsQueryOperators code.
 */
package com.selnolia.api.dataservices;

public interface DsConstants extends DsQueryOperators {
	public final static boolean ASCENDING = true;
	public final static boolean DESCENDING = false;
	public final static int NO_LIMIT = -1;
	public final static int USE_DEFAULT = -2;

   public final static int DEFAULT_MAX_RESULTS = 125;
   public final static int DEFAULT_NUM_PER_PAGE = 25;

	public final static String NULL = "NULL";

}
