package com.selnolia.apps.customerSegmentation;

import com.selnolia.api.apps.customerSegmentation.ISegmentActivityFactory;
import com.selnolia.api.apps.customerSegmentation.SegmentUsageActivities;

/**
 * Every activity type is read from the SegmentActivities rows of its type.
 */
public class SegmentActivityFactory implements ISegmentActivityFactory {

  public SegmentUsageActivities getSegmentUsageActivity(int activityType) {
    return new SegmentActivitiesOfType(new Long(activityType));
  }
}
