/*
 * Builds the SQL of an attribute segment line from the criterion stored for it.
 * loadSegmentLineCriteriaData reads the line's criteria rows into the inherited
 * segmentLineCriteria list. processSegmentLine reloads them, turns the first into a condition on
 * the value column of its data type, writes a segment SQL and a user SQL (joined through the
 * user's partner for organisation lines) and stores the line with updateSegmentLine.
 * copySegmentLineCriteria gives another line copies of these criteria.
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
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineAttribute;
import com.selnolia.bean.simple.IDataSegmentLineAttributeList;
import com.selnolia.bean.simple.SegmentLineAttributeBean;
import com.selnolia.bean.simple.SegmentLineAttributeListBean;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A segment line of type SEGMENT_LINE_TYPE_ATTRIBUTE_USER or _ORG: the users (or the users of the
 * partners) whose attribute value matches the line's criterion ({@link IDataSegmentLineAttribute}).
 * Processing the line writes its SQL over the attribute value tables; the segmentation engine
 * binds the attribute key and the value (and the user key for the user SQL).
 */
public class SegmentLineAttribute extends SegmentLine {

  /** Attribute values of users and of partners (USER_KEY / PARTNER_KEY, ATTRIBUTE_KEY, values). */
  public static final String USER_VALUES_TABLE = "CMGT_ATTR_USER_VALUES";
  /**
   * Partner values are joined to users through PARTNER_KEY for organisation lines.
   */
  public static final String PARTNER_VALUES_TABLE = "CMGT_ATTR_PARTNER_VALUES";
  public static final String USER_TABLE = "CMGT_USER";

  public SegmentLineAttribute() throws SegmentationException {
    super();
  }

  public SegmentLineAttribute(IDataSegmentLine segmentLine) throws SegmentationException {
    super(segmentLine);
  }

  @Override
  public void loadSegmentLineCriteriaData() throws SegmentationException {
    checkSegmentLine();
    try {
      segmentLineCriteria = new ArrayList();
      // A line not yet stored has no key, so it has no criteria and the list stays empty.
      if (getSegmentLineData().getSegmentLineKey() == null) {
        return;
      }
      IDataSegmentLineAttributeList list =
          (IDataSegmentLineAttributeList) OMWrapper.getObject(SegmentLineAttributeListBean.class);
      IDsQuery dq = QueryHelper.newWhereClause("SegmentLineKey", DsQueryOperators.EQUALS, getSegmentLineData().getSegmentLineKey());
      DataContext dc = new DataContext();
      dc.setMaxResults(-1);
      dc.setDBResultLimit(-1);
      list.restore(dc, dq);
      Iterator it = list.getIterator();
      while (it != null && it.hasNext()) {
        segmentLineCriteria.add(it.next());
      }
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
  }

  /**
   * Nothing to reprocess for attribute lines; always reports false.
   */
  @Override
  public boolean reprocessSegmentLine() throws IllegalStatusException, SegmentationException {
    return false;
  }

  /**
   * Writes the SQL of the line from its (first) criterion and stores the line.
   */
  @Override
  public void processSegmentLine() throws SegmentationException {
    checkSegmentLine();
    // Reloads from the store so the SQL follows the saved criteria, not a list left from an
    // earlier load.
    loadSegmentLineCriteriaData();
    if (segmentLineCriteria.isEmpty()) {
      throw new SegmentationException("Illegal structure, SegmentLine of type 'Attribute' must have one criteria");
    }
    // Only the first criterion counts; further rows do not enter the SQL.
    IDataSegmentLineAttribute attribute = (IDataSegmentLineAttribute) segmentLineCriteria.get(0);
    String op = SegmentationOPHelper.getSQLOperator(attribute.getOperator());
    if (op == null) {
      throw new SegmentationException("Unsupported operator " + attribute.getOperator() + " of attribute "
          + attribute.getAttributeKey());
    }
    // Two placeholders, attribute key then value: a Long criterion whose operator maps to >= reads
    // 'ATTRIBUTE_KEY = ? AND LONG_VALUE >= ?'.
    String condition = "ATTRIBUTE_KEY = ? AND " + getValueColumn(attribute.getDataType()) + " " + op + " ?";
    IDataSegmentLine line = getSegmentLineData();
    try {
      if (ISegmentLine.SEGMENT_LINE_TYPE_ATTRIBUTE_ORG.equals(line.getSegmentLineType())) {
        String from = "SELECT U.USER_KEY FROM " + USER_TABLE + " U, " + PARTNER_VALUES_TABLE
            + " A WHERE A.PARTNER_KEY = U.PARTNER_KEY AND A.";
        // The replace prefixes the value column with 'A.', giving '... AND A.ATTRIBUTE_KEY = ? AND
        // A.LONG_VALUE >= ?' after the partner join.
        line.setSegmentSQL(from + condition.replace(" AND ", " AND A."));
        // The user SQL adds a third placeholder that restricts the result to one user key.
        line.setUserSQL(from + condition.replace(" AND ", " AND A.") + " AND U.USER_KEY = ?");
      } else {
        // Any type other than the organisation type reads the user values table directly.
        String from = "SELECT USER_KEY FROM " + USER_VALUES_TABLE + " WHERE ";
        line.setSegmentSQL(from + condition);
        line.setUserSQL(from + condition + " AND USER_KEY = ?");
      }
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
    // Outside the try, so its SegmentationException reaches the caller unwrapped.
    updateSegmentLine();
  }

  /**
   * The value column of a data type.
   */
  protected String getValueColumn(Long dataType) {
    // Lookup values are stored as longs; a null or unknown type falls back to the string column.
    if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG.equals(dataType) || ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP.equals(dataType)) {
      return "LONG_VALUE";
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE.equals(dataType)) {
      return "DBL_VALUE";
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_DATE.equals(dataType)) {
      return "DATE_VALUE";
    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN.equals(dataType)) {
      return "BOOL_VALUE";
    }
    return "STR_VALUE";
  }

  @Override
  protected void checkSegmentLineCriteria(IData criteria) {
    if (!(criteria instanceof IDataSegmentLineAttribute)) {
      throw new IllegalArgumentException("Require IDataSegmentLineAttribute");
    }
    checkSegmentLine();
    IDataSegmentLineAttribute c = (IDataSegmentLineAttribute) criteria;
    IDataSegmentLine line = getSegmentLineData();
    // Both keys must match the line's; a criterion from another segment or line is refused.
    if (c.getSegmentKey().equals(line.getSegmentKey()) && c.getSegmentLineKey().equals(line.getSegmentLineKey())) {
      return;
    }
    throw new IllegalArgumentException("Inconsistent data - SegmentKey or SegmentLineKey is not consistent with the object in context");
  }

  @Override
  protected void checkSegmentLineCriteriaList(Long inputID) {
    // Attribute lines carry no list values, so any list check fails.
    throw new UnsupportedOperationException("No list values supported for SegmentLine of type Attribute");
  }

  @Override
  protected void copySegmentLineCriteria(ISegmentLine destination) throws SegmentationException {
    // Reloads first, so the copy uses the stored criteria; each copy gets the destination's
    // segment and line keys and every value column of the source.
    loadSegmentLineCriteriaData();
    try {
      for (int i = 0; i < segmentLineCriteria.size(); i++) {
        IDataSegmentLineAttribute sd = (IDataSegmentLineAttribute) segmentLineCriteria.get(i);
        IDataSegmentLineAttribute dd = (IDataSegmentLineAttribute) OMWrapper.getObject(SegmentLineAttributeBean.class);
        dd.setSegmentKey(destination.getSegmentLineData().getSegmentKey());
        dd.setSegmentLineKey(destination.getSegmentLineData().getSegmentLineKey());
        dd.setAttributeKey(sd.getAttributeKey());
        dd.setAttributeAssignType(sd.getAttributeAssignType());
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
   * Nothing to copy, since attribute lines hold no list values.
   */
  @Override
  protected void copySegmentLineCriteriaListValues(ISegmentLine destination) throws SegmentationException {
  }
}
