package com.selnolia.api.apps.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;

import java.io.Serializable;

/**
 * The activities (promotions ...) attached to segments. The implementation is the object map's
 * entry for this class.
 */
public abstract class ISegmentationActivityAPI implements Serializable {

  /**
   * Attaches the activities of the source segment to the destination segment as well.
   */
  public abstract void copyActivitiesToOtherSegment(Long sourceSegmentKey, Long destinationSegmentKey)
      throws SegmentationException;
}
