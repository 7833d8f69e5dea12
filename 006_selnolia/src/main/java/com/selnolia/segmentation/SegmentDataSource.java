package com.selnolia.segmentation;

import com.selnolia.dataservices.DataSourceInfo;

public class SegmentDataSource {

	private static DataSourceInfo m_datasourceInfo = null;

	/**
	 * return -- returns datasource information to be utilized by engine.
	 */
	static DataSourceInfo getDataSource() {
		// The instance is created on the first call and shared by all later callers.
		if (m_datasourceInfo == null) {
			m_datasourceInfo = new DataSourceInfo("SEGMENT");
		}

		return m_datasourceInfo;
	}

}
