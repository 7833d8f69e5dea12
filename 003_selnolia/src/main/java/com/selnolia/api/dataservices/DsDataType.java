/*
 * Numeric data type codes from 0 to 14, with DESCRIPTIONS giving a display label for each code by
 * array index.
 */
package com.selnolia.api.dataservices;

/**
  * <code>DsDataType</code> contains a list of data types and functions as a data type enum
  */
public interface DsDataType {

	public final static int NOT_SET = 0;
	public final static int LINK = 1;
	public final static int LIST = 2;
	public final static int HEADER = 3;
	public final static int BOOLEAN = 4;
	public final static int DATE = 5;
	public final static int DECIMAL = 6;
	public final static int DOUBLE = 7;
	public final static int LONG = 8;
	public final static int STRING = 9;
	public final static int OBJECT = 10;
	public final static int BLOB = 11;
	public final static int CLOB = 12;
   public final static int CURSOR = 13;
	public final static int INVALID = 14;
	
	public final static int MAX_VALUE = 14;

	/**
	 * Fifteen entries cover NOT_SET (0) through INVALID (14), so DESCRIPTIONS[code] works for any
	 * code up to MAX_VALUE. A new code needs its label inserted at the matching index. Most labels
	 * are padded to nine characters, and DATE reads TimeStamp.
	 */
	public final static String[] DESCRIPTIONS =
		{
			"*** TYPE NOT SET ***",
			"Link     ",
			"List     ",
			"Header   ",
			"Boolean  ",
			"TimeStamp",
			"Decimal  ",
			"Double   ",
			"Long     ",
			"String   ",			
         "Object   ",
         "Blob     ",
         "Clob     ",
         "Cursor   ",
			"*** TYPE IS INVALID ***"
		};
}
