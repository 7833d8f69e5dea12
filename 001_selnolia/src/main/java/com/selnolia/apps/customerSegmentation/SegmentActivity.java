/*
 * Links one activity, given by key and type, to segments through SegmentActivities rows.
 * getAllAttachedSegmentKeys reads the segment key of each row with this activity key and type.
 * addSegments calls it first, then adds one row for each given key not yet attached, and persists
 * all new rows together.
 */
package com.selnolia.apps.customerSegmentation;

import com.selnolia.api.apps.customerSegmentation.ISegmentActivity;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentActivities;
import com.selnolia.bean.simple.IDataSegmentActivitiesList;
import com.selnolia.bean.simple.SegmentActivitiesBean;
import com.selnolia.bean.simple.SegmentActivitiesListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An activity of a type with its segments: the SegmentActivities rows of its key and type.
 */
public class SegmentActivity implements ISegmentActivity {

  private final Long activityKey;

  private final Long activityType;

  public SegmentActivity(Long activityKey, Long activityType) {
    this.activityKey = activityKey;
    this.activityType = activityType;
  }

  public void addSegments(ArrayList segmentKeys) throws SegmentationException {
    // This is read before the try, so a lookup failure reaches the caller as the
    // SegmentationException already thrown there, without a second wrap.
    List attached = getAllAttachedSegmentKeys();
    try {
      IDataSegmentActivitiesList list = (IDataSegmentActivitiesList) OMWrapper.getObject(SegmentActivitiesListBean.class);
      boolean added = false;
      // A null key list adds nothing. Each element must be a Long, or the cast fails and is
      // wrapped. Because each added key joins attached, a repeated key such as [7, 7] with 7
      // unattached yields only one row.
      for (int i = 0; segmentKeys != null && i < segmentKeys.size(); i++) {
        Long segmentKey = (Long) segmentKeys.get(i);
        if (attached.contains(segmentKey)) {
          continue;
        }
        IDataSegmentActivities row = (IDataSegmentActivities) OMWrapper.getObject(SegmentActivitiesBean.class);
        row.setSegmentKey(segmentKey);
        row.setSegmentActivityKey(activityKey);
        row.setSegmentActivityType(activityType);
        list.addSegmentActivities(row);
        attached.add(segmentKey);
        added = true;
      }
      // Persist runs only when a row was added, so an empty or fully attached key list writes
      // nothing.
      if (added) {
        list.persist(null);
      }
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }

  public List getAllAttachedSegmentKeys() throws SegmentationException {
    ArrayList keys = new ArrayList();
    try {
      IDataSegmentActivitiesList list = (IDataSegmentActivitiesList) OMWrapper.getObject(SegmentActivitiesListBean.class);
      IDsQuery dq = QueryHelper.newWhereClause("SegmentActivityKey", DsQueryOperators.EQUALS, activityKey);
      dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SegmentActivityType", DsQueryOperators.EQUALS, activityType);
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      list.restore(dc, dq);
      Iterator it = list.getIterator();
      // A null iterator counts as no rows, giving an empty key list.
      while (it != null && it.hasNext()) {
        keys.add(((IDataSegmentActivities) it.next()).getSegmentKey());
      }
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
    return keys;
  }
}
