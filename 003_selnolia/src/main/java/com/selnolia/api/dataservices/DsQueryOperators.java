/*
 * Integer codes for query operators. NOT_SET is -1, logical operators run from 0 to MAX_LOGICAL_OP
 * (2), comparison and subquery operators from MIN_COMPARISON_OP (3) to 17, and INVALID (18) sits
 * just past the last one.
 */
package com.selnolia.api.dataservices;

public interface DsQueryOperators {
	public final static int NOT_SET = -1;
	// Logical operators.
	public final static int AND = 0;
	public final static int OR = 1;
	public final static int INTERSECT = 2;
	public final static int MAX_LOGICAL_OP = INTERSECT;
	
	// Relational operators.
	public final static int MIN_COMPARISON_OP = 3;
	/**
	 * The ranges are contiguous, so a code c falls among the comparisons when 3 <= c < INVALID, as
	 * LIKE (10) does. A new operator goes before INVALID, which then moves up.
	 */
	public final static int EQUALS = 3;
	public final static int EQUALS_IGNORE_CASE = 4;
	public final static int NOT_EQUALS = 5;
	public final static int GT = 6;
	public final static int GE = 7;
	public final static int LT = 8;
	public final static int LE = 9;
	public final static int LIKE = 10;
	public final static int CONTAINS = 11;
   public final static int SUBQUERY = 12;
   public final static int NOT_IN_SUBQUERY = 13;
	public final static int LEFT_OUTER_EQUALS = 14;
   public final static int NOT_EQUALS_IGNORE_CASE = 15;
   public final static int EXISTS_SUBQUERY = 16;
   public final static int NOT_EXISTS_SUBQUERY = 17;
   
	public final static int INVALID = 18;
}
