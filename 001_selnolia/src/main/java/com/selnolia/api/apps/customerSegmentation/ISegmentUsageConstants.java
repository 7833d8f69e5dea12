package com.selnolia.api.apps.customerSegmentation;

/**
 * The activity types segments are attached to (codes of the lookup type SegmentActivityType).
 */
public interface ISegmentUsageConstants {

  public static final Long ACTIVITY_TYPE_PROMOTIONS = new Long(1);
}
