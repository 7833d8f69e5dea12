package com.selnolia.segmentation;

/**
 * This is a description object for the segment controller table.
 * 
 */
public class SegmentControl {

	/**
	 * Last used all seg user table
	 */
	private String lastAllSegTable = null;

	/**
	 * Last used active segment user table
	 */
	private String lastActvSegTable = null;

	/**
	 * Current used all seg user table
	 */
	private String currAllSegTable = null;

	/**
	 * Current used active seg user table
	 */
	private String currActvSegTable = null;

	/**
	 * Last used table to store segment events.
	 */
	private String lastEventTable = null;

	/**
	 * Current used table to store segment events.
	 */
	private String currEventTable = null;

	/**
	 * Deployment type
	 */
	private Long deploymentType = null;

	/**
	 * Every field is null until set. PublishSegments does nothing unless all four user table names
	 * are set, and it concatenates them unquoted into SQL, so they must be plain table
	 * identifiers. The last tables are rebuilt targets, and the current tables are the copy source
	 * when a single segment is republished.
	 */
	public String getCurrActvSegTable() {
		return currActvSegTable;
	}

	public void setCurrActvSegTable(String currActvSegTable) {
		this.currActvSegTable = currActvSegTable;
	}

	public String getCurrAllSegTable() {
		return currAllSegTable;
	}

	public void setCurrAllSegTable(String currAllSegTable) {
		this.currAllSegTable = currAllSegTable;
	}

	public String getLastActvSegTable() {
		return lastActvSegTable;
	}

	public void setLastActvSegTable(String lastActvSegTable) {
		this.lastActvSegTable = lastActvSegTable;
	}

	public String getLastAllSegTable() {
		return lastAllSegTable;
	}

	public void setLastAllSegTable(String lastAllSegTable) {
		this.lastAllSegTable = lastAllSegTable;
	}

	public String getCurrEventTable() {
		return currEventTable;
	}

	public void setCurrEventTable(String currEventTable) {
		this.currEventTable = currEventTable;
	}

	public String getLastEventTable() {
		return lastEventTable;
	}

	public void setLastEventTable(String lastEventTable) {
		this.lastEventTable = lastEventTable;
	}

	public Long getDeploymentType() {
		return deploymentType;
	}

	public void setDeploymentType(Long deploymentType) {
		this.deploymentType = deploymentType;
	}

}
