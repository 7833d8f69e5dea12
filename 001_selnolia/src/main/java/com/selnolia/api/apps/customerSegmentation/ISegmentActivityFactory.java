package com.selnolia.api.apps.customerSegmentation;

/**
 * Gives the SegmentUsageActivities of an activity type.
 */
public interface ISegmentActivityFactory {

  /**
   * @param activityType a code of the lookup type SegmentActivityType
   */
  public SegmentUsageActivities getSegmentUsageActivity(int activityType);
}
