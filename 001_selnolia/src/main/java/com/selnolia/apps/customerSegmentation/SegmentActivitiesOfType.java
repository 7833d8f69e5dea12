/*
 * Finds the SegmentActivities rows of one activity type for a set of segments. getDataList builds
 * a query on that type and the given segment keys, restores a fresh list bean with it and returns
 * the bean. Any failure is wrapped in SegmentationException.
 */
package com.selnolia.apps.customerSegmentation;

import com.selnolia.api.apps.customerSegmentation.SegmentUsageActivities;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentActivitiesList;
import com.selnolia.bean.simple.SegmentActivitiesListBean;

import java.util.ArrayList;

/**
 * The SegmentActivities rows of one activity type attached to given segments.
 */
public class SegmentActivitiesOfType implements SegmentUsageActivities {

  private final Long activityType;

  public SegmentActivitiesOfType(Long activityType) {
    this.activityType = activityType;
  }

  public IDataList getDataList(ArrayList segmentKeys) throws SegmentationException {
    try {
      IDataSegmentActivitiesList list = (IDataSegmentActivitiesList) OMWrapper.getObject(SegmentActivitiesListBean.class);
      // With a null or empty key list, the new bean is returned without running any query.
      if (segmentKeys == null || segmentKeys.isEmpty()) {
        return list;
      }
      IDsQuery dq = QueryHelper.newWhereClause("SegmentActivityType", DsQueryOperators.EQUALS, activityType);
      // The whole key list is passed as the value of the SegmentKey condition and joined to the
      // type condition with AND.
      dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SegmentKey", DsQueryOperators.EQUALS, segmentKeys);
      DataContext dc = new DataContext();
      // The lookup in SegmentActivity passes the same -1 limit.
      dc.setMaxResults(-1);
      list.restore(dc, dq);
      return list;
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }
}
