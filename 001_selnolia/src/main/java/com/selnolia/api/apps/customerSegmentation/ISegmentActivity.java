package com.selnolia.api.apps.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity (a promotion ...) with the segments it is attached to. The implementation is made
 * through the object map with the activity key and the activity type.
 */
public interface ISegmentActivity {

  /** The segment key meaning "attached to all segments". */
  public static final Long ATTACHED_TO_ALL_SEGMENT_KEY = ISegment.ALL_USER_SEGMENT_KEY;

  /**
   * Attaches the activity to the segments (Long keys) it is not attached to yet.
   */
  public void addSegments(ArrayList segmentKeys) throws SegmentationException;

  /**
   * The keys of the segments the activity is attached to, an ArrayList.
   */
  public List getAllAttachedSegmentKeys() throws SegmentationException;
}
