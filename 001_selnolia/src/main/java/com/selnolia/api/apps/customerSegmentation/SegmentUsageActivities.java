package com.selnolia.api.apps.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.IDataList;

import java.util.ArrayList;

/**
 * The activities of one activity type attached to segments.
 */
public interface SegmentUsageActivities {

  /**
   * The activities of the type attached to any of the segments (Long keys).
   */
  public IDataList getDataList(ArrayList segmentKeys) throws SegmentationException;
}
