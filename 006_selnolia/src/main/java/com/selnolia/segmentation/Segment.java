/*
 * Carries one segment's key, type, storefront key, build status and the keys of its creator, owner
 * and last updater, as read for builds and publishing; equality and hashing rest on the segment
 * key alone.
 */
package com.selnolia.segmentation;

/**
 * segment
 * 
 */

public class Segment {

	/* Public constructor */
	public Segment() {
	}

	/**
	 * SegmentBuilder compares this with 20, 0 and its IN_PROGRESS, ON_DEMAND and FAILURE constants
	 * to decide whether building or publishing is allowed.
	 */
	private int buildStatus;
	private Long storefonrtKey;
	private Long createdBy;
	private Long ownedBy;
	private Long updatedBy;
	private Long segmentKey;
	private Long segmentType;

	int getBuildStatus() {
		return buildStatus;
	}

	void setBuildStatus(int buildStatus) {
		this.buildStatus = buildStatus;
	}

	Long getStorefonrtKey() {
		return storefonrtKey;
	}

	void setStorefonrtKey(Long storefonrtKey) {
		this.storefonrtKey = storefonrtKey;
	}

	Long getCreatedBy() {
		return createdBy;
	}

	void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	Long getOwnedBy() {
		return ownedBy;
	}

	void setOwnedBy(Long ownedBy) {
		this.ownedBy = ownedBy;
	}

	Long getUpdatedBy() {
		return updatedBy;
	}

	void setUpdatedBy(Long updatedBy) {
		this.updatedBy = updatedBy;
	}

	Long getSegmentKey() {
		return segmentKey;
	}

	void setSegmentKey(Long segmentKey) {
		this.segmentKey = segmentKey;
	}

	void setSegmentType(Long type) {
		this.segmentType = type;
	}

	Long getSegmentType() {
		return segmentType;
	}

	/*
	 * This method overrides Object.hashCode()
	 */
	public int hashCode() {
		// Hashes the key's decimal text, so key 42 hashes as the string "42"; segmentKey must be
		// set before this is called.
		String hashString = segmentKey.longValue() + "";
		return hashString.hashCode();
	}

	/*
	 * This method overrides Object.equals(Object)
	 */
	public boolean equals(Object inObj) {
		Segment obj = (Segment) inObj;
		//Checking only with hashcodes since the segment key is unique
		if (obj.hashCode() == this.hashCode()) {
			return true;
		} else {
			return false;
		}
	}

}
