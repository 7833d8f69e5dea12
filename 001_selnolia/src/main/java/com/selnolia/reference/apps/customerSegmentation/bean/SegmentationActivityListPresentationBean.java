package com.selnolia.reference.apps.customerSegmentation.bean;

import java.util.HashMap;

/**
 * The activities attached to segments, by activity type code (Long -> IDataList).
 */
public class SegmentationActivityListPresentationBean extends HashMap {

  private static final long serialVersionUID = 1L;
}
