/*
 * Builds the SQL of an entity field segment line, where each stored criterion tests one field of
 * the entity named by the line's TargetData. loadSegmentLineCriteriaData reads the criteria into
 * the inherited segmentLineCriteria list sorted by InputID. processSegmentLine splits TargetData
 * at its first slash, reloads the criteria, chains them with AND into one data services query in
 * that order, hands it to IDsSegmentSqlHelper for both SQL texts and stores the line.
 * copySegmentLineCriteria gives another line copies of the same criteria, InputID included.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.customerSegmentation.helper.SegmentationOPHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsSegmentSqlHelper;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineEntityField;
import com.selnolia.bean.simple.IDataSegmentLineEntityFieldList;
import com.selnolia.bean.simple.SegmentLineEntityFieldBean;
import com.selnolia.bean.simple.SegmentLineEntityFieldListBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A segment line of type SEGMENT_LINE_TYPE_ENTITY_FIELD_USER or _ORG: the users whose entity
 * (TargetData "DataObject/KeyField" of the line) has field values matching every criterion
 * ({@link IDataSegmentLineEntityField}, one per field). Processing the line writes its segment SQL
 * and user SQL through the data services' segment SQL helper; the segmentation engine binds the
 * criteria values to them in InputID order.
 */
public class SegmentLineEntityField extends SegmentLine {

  /**
   * Used only to log the generated segment SQL at debug level.
   */
  private static final Logger log = LogManager.getLogger(SegmentLineEntityField.class);

  public SegmentLineEntityField() throws SegmentationException {
    super();
  }

  public SegmentLineEntityField(IDataSegmentLine segmentLine) throws SegmentationException {
    super(segmentLine);
  }

  /**
   * Loads the criteria of the line, in InputID order.
   */
  @Override
  public void loadSegmentLineCriteriaData() throws SegmentationException {
    checkSegmentLine();
    try {
      // Each load starts a fresh list; a line without a key yields an empty one.
      segmentLineCriteria = new ArrayList();
      if (getSegmentLineData().getSegmentLineKey() == null) {
        return;
      }
      IDataSegmentLineEntityFieldList list =
          (IDataSegmentLineEntityFieldList) OMWrapper.getObject(SegmentLineEntityFieldListBean.class);
      IDsQuery dq = QueryHelper.newWhereClause("SegmentLineKey", DsQueryOperators.EQUALS, getSegmentLineData().getSegmentLineKey());
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      dc.setDBResultLimit(-1);
      list.restore(dc, dq);
      Iterator it = list.getIterator();
      while (it != null && it.hasNext()) {
        segmentLineCriteria.add(it.next());
      }
      // Sorting makes the query, and so the binding order, follow InputID; nulls sort first, so
      // InputIDs 3, null, 1 give null, 1, 3.
      Collections.sort(segmentLineCriteria, new Comparator() {
        public int compare(Object a, Object b) {
          Long ia = ((IDataSegmentLineEntityField) a).getInputID();
          Long ib = ((IDataSegmentLineEntityField) b).getInputID();
          return ia == null ? (ib == null ? 0 : -1) : (ib == null ? 1 : ia.compareTo(ib));
        }
      });
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }

  /**
   * The field values do not depend on the date, so nothing changes.
   */
  @Override
  public boolean reprocessSegmentLine() throws IllegalStatusException, SegmentationException {
    return false;
  }

  /**
   * Writes the segment SQL and user SQL of the line from its criteria and stores the line.
   */
  @Override
  public void processSegmentLine() throws SegmentationException {
    checkSegmentLine();
    IDataSegmentLine line = getSegmentLineData();
    String target = line.getTargetData();
    // Splits at the first slash: 'User/UserKey' gives object 'User' and key field 'UserKey'; no
    // slash, a leading slash or a null target is refused.
    int slash = target == null ? -1 : target.indexOf('/');
    if (slash <= 0) {
      throw new SegmentationException("Segment line " + line.getSegmentLineKey()
          + " has no entity (TargetData DataObject/KeyField): " + target);
    }
    String dataObject = target.substring(0, slash);
    String keyField = target.substring(slash + 1);
    // Loaded after the target check, so a bad target fails before any store read.
    loadSegmentLineCriteriaData();
    if (segmentLineCriteria.isEmpty()) {
      throw new SegmentationException("Illegal structure, SegmentLine of type 'EntityField' must have at least one criteria");
    }
    try {
      IDsQuery dq = null;
      // The first criterion opens the where clause and each later one is ANDed on, so two criteria
      // give 'f1 op v1 AND f2 op v2'.
      for (int i = 0; i < segmentLineCriteria.size(); i++) {
        IDataSegmentLineEntityField field = (IDataSegmentLineEntityField) segmentLineCriteria.get(i);
        int op = SegmentationOPHelper.getDsQueryOperator(field.getOperator());
        // A negative code means the operator has no data services equivalent.
        if (op < 0) {
          throw new SegmentationException("Unsupported operator " + field.getOperator() + " of field "
              + field.getEntityFieldID());
        }
        Object value = getValue(field);
        dq = dq == null ? QueryHelper.newWhereClause(field.getEntityFieldID(), op, value)
            : QueryHelper.addWhereClause(dq, DsQueryOperators.AND, field.getEntityFieldID(), op, value);
      }
      // The SQL helper is obtained from the object manager on each processing run.
      IDsSegmentSqlHelper helper = (IDsSegmentSqlHelper) OMWrapper.getObject(IDsSegmentSqlHelper.class);
      // Both SQL texts are built from the same query, object and key field.
      line.setSegmentSQL(helper.generateSQL(dataObject, keyField, dq));
      line.setUserSQL(helper.generateUserSQL(dataObject, keyField, dq));
      if (log.isDebugEnabled()) {
        log.debug("Segment line " + line.getSegmentLineKey() + " SQL: " + line.getSegmentSQL());
      }
      // Inside the try: a SegmentationException is passed on as is, any other failure is wrapped.
      updateSegmentLine();
    } catch (SegmentationException e) {
      throw e;
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }

  /**
   * The criterion's value of its data type.
   */
  protected Object getValue(IDataSegmentLineEntityField field) {
    Long type = field.getDataType();
    // Lookup values are read from the long column; a null or unknown type uses the string value.
    if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG.equals(type) || ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP.equals(type)) {
      return field.getLongValue();
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE.equals(type)) {
      return field.getDoubleValue();
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN.equals(type)) {
      return field.getBooleanValue();
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_DATE.equals(type)) {
      return field.getDateValue();
    }
    return field.getStringValue();
  }

  /**
   * A criterion must be an entity field row of this line's segment and line.
   */
  @Override
  protected void checkSegmentLineCriteria(IData criteria) {
    if (!(criteria instanceof IDataSegmentLineEntityField)) {
      throw new IllegalArgumentException("Require IDataSegmentLineEntityField");
    }
    checkSegmentLine();
    IDataSegmentLineEntityField c = (IDataSegmentLineEntityField) criteria;
    IDataSegmentLine line = getSegmentLineData();
    // Both keys of the criterion must equal the line's; a criterion from another segment or line
    // is refused.
    if (c.getSegmentKey().equals(line.getSegmentKey()) && c.getSegmentLineKey().equals(line.getSegmentLineKey())) {
      return;
    }
    throw new IllegalArgumentException("Inconsistent data - SegmentKey or SegmentLineKey is not consistent with the object in context");
  }

  @Override
  protected void checkSegmentLineCriteriaList(Long inputID) {
    // Every list check fails, as these lines hold no list values.
    throw new UnsupportedOperationException("No list values supported for SegmentLine of type EntityField");
  }

  /**
   * Copies every criterion into the destination line, with the destination's keys.
   */
  @Override
  protected void copySegmentLineCriteria(ISegmentLine destination) throws SegmentationException {
    // Reloads first, so the sorted stored criteria are the ones copied.
    loadSegmentLineCriteriaData();
    try {
      for (int i = 0; i < segmentLineCriteria.size(); i++) {
        IDataSegmentLineEntityField sd = (IDataSegmentLineEntityField) segmentLineCriteria.get(i);
        IDataSegmentLineEntityField dd = (IDataSegmentLineEntityField) OMWrapper.getObject(SegmentLineEntityFieldBean.class);
        dd.setSegmentKey(destination.getSegmentLineData().getSegmentKey());
        dd.setSegmentLineKey(destination.getSegmentLineData().getSegmentLineKey());
        dd.setEntityID(sd.getEntityID());
        dd.setEntityFieldID(sd.getEntityFieldID());
        // Copying InputID keeps the destination's criteria in the same order when they are later
        // loaded and sorted.
        dd.setInputID(sd.getInputID());
        dd.setDataType(sd.getDataType());
        dd.setOperator(sd.getOperator());
        dd.setStringValue(sd.getStringValue());
        dd.setLongValue(sd.getLongValue());
        dd.setDoubleValue(sd.getDoubleValue());
        dd.setBooleanValue(sd.getBooleanValue());
        dd.setDateValue(sd.getDateValue());
        dd.setOwnedBy(sd.getOwnedBy());
        dd.setCreatedBy(sd.getCreatedBy());
        dd.setUpdatedBy(sd.getUpdatedBy());
        dd.setActiveFlag(sd.getActiveFlag());
        destination.insertSegmentLineCriteria(dd);
      }
    } catch (SegmentationException e) {
      throw e;
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }

  /**
   * Entity field lines have no list values.
   */
  @Override
  protected void copySegmentLineCriteriaListValues(ISegmentLine destination) throws SegmentationException {
  }
}
