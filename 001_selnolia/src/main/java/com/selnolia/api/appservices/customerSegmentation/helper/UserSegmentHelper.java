package com.selnolia.api.appservices.customerSegmentation.helper;

import com.selnolia.api.appservices.customerSegmentation.IUserSegmentsContext;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationManager;

import java.util.List;

/**
 * The segments a user belongs to: the effective published segments of the SegmentationManager,
 * with the all-user segment.
 */
public class UserSegmentHelper {

  private UserSegmentHelper() {
  }

  /**
   * @return the segment keys of the user; null for no user
   */
  public static List getUserSegmentsKeys(Long userKey) throws SegmentationException {
    if (userKey == null) {
      return null;
    }
    return SegmentationManager.getInstance().loadEffectiveUserSegmentKeys(userKey);
  }

  /**
   * @return the segment keys of the context's user; null for no context or user
   */
  public static List getUserSegmentsKeys(IUserSegmentsContext context) throws SegmentationException {
    if (context == null) {
      return null;
    }
    return getUserSegmentsKeys(context.getUserKey());
  }
}
