/*
 * Holds one segment line: its key, type, SQL text, an int operator and a target segment key,
 * exposed through plain getters and setters with no checks.
 */
package com.selnolia.segmentation;

/**
 * This is used to handle Segment Lines.
 *
 */
public class SegmentLine {

	/**
	 * These fields are package-private, so classes in this package can read or write them directly
	 * as well as through the accessors.
	 */
	Long segLineKey;
	Long segLineType;
	String segSql;
	int operator;
	Long targetSegKey;
	
	public int getOperator() {
		return operator;
	}
	
	public void setOperator(int operator) {
		this.operator = operator;
	}
	
	public Long getSegLineKey() {
		return segLineKey;
	}

	public void setSegLineKey(Long segLineKey) {
		this.segLineKey = segLineKey;
	}

	public Long getSegLineType() {
		return segLineType;
	}

	public void setSegLineType(Long segLineType) {
		this.segLineType = segLineType;
	}

	public String getSegSql() {
		return segSql;
	}

	public void setSegSql(String segSql) {
		this.segSql = segSql;
	}

	public Long getTargetSegKey() {
		return targetSegKey;
	}

	public void setTargetSegKey(Long targetSegKey) {
		this.targetSegKey = targetSegKey;
	}
		
}
