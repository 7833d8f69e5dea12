package com.selnolia.api.appservices.customerSegmentation.helper;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The comparison operators of the segment line criteria (lookup type SegmentationOperator) and
 * which of them apply to each data type. A value operator has its SQL form (getSQLOperator) and its
 * data services query operator (getDsQueryOperator).
 */
public class SegmentationOPHelper {

  public static final String OPERATOR_LOOKUP_TYPE = "SegmentationOperator";

  public static final Long EQUALS = new Long(10);
  public static final Long NOT_EQUALS = new Long(20);
  public static final Long GREATER_THAN = new Long(30);
  public static final Long LESS_THAN = new Long(40);
  public static final Long GREATER_OR_EQUAL = new Long(50);
  public static final Long LESS_OR_EQUAL = new Long(60);
  public static final Long CONTAINS = new Long(70);
  public static final Long WITHIN = new Long(80);
  public static final Long IN = new Long(90);

  private static final Map applicable = new HashMap();

  private static final Map sql = new HashMap();

  private static final Map dsQuery = new HashMap();

  static {
    Long[] comparable = { EQUALS, NOT_EQUALS, GREATER_THAN, LESS_THAN, GREATER_OR_EQUAL, LESS_OR_EQUAL };
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_STRING, new Long[] { EQUALS, NOT_EQUALS, CONTAINS });
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LONG, comparable);
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DOUBLE, comparable);
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_DATE, comparable);
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_BOOLEAN, new Long[] { EQUALS });
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LOOKUP, new Long[] { EQUALS, NOT_EQUALS });
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME, new Long[] { WITHIN });
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_LIST, new Long[] { IN });
    applicable.put(ISegmentLine.SEGMENT_LINE_DATA_TYPE_CATEGORY_HIERARCHY, new Long[] { IN });

    sql.put(EQUALS, "=");
    sql.put(NOT_EQUALS, "<>");
    sql.put(GREATER_THAN, ">");
    sql.put(LESS_THAN, "<");
    sql.put(GREATER_OR_EQUAL, ">=");
    sql.put(LESS_OR_EQUAL, "<=");
    sql.put(CONTAINS, "LIKE");

    dsQuery.put(EQUALS, new Integer(DsQueryOperators.EQUALS));
    dsQuery.put(NOT_EQUALS, new Integer(DsQueryOperators.NOT_EQUALS));
    dsQuery.put(GREATER_THAN, new Integer(DsQueryOperators.GT));
    dsQuery.put(LESS_THAN, new Integer(DsQueryOperators.LT));
    dsQuery.put(GREATER_OR_EQUAL, new Integer(DsQueryOperators.GE));
    dsQuery.put(LESS_OR_EQUAL, new Integer(DsQueryOperators.LE));
    dsQuery.put(CONTAINS, new Integer(DsQueryOperators.LIKE));
  }

  private SegmentationOPHelper() {
  }

  /**
   * The operator codes that apply to the data type; empty for an unknown type.
   */
  public static Long[] getApplicableOperators(Long dataType) {
    Long[] ops = (Long[]) applicable.get(dataType);
    return ops == null ? new Long[0] : ops.clone();
  }

  /**
   * The SegmentationOperator lookups of the operators that apply to the data type, in lookup order.
   */
  public static LookupResult[] getApplicableOperatorLookups(Long dataType) throws ICCException {
    Long[] ops = getApplicableOperators(dataType);
    LookupResult[] all = AppsLookupHelper.getArrayOfLookupResults(OPERATOR_LOOKUP_TYPE);
    List result = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      for (int j = 0; j < ops.length; j++) {
        if (ops[j].intValue() == all[i].getCode()) {
          result.add(all[i]);
          break;
        }
      }
    }
    return (LookupResult[]) result.toArray(new LookupResult[result.size()]);
  }

  /**
   * The data services query operator (DsQueryOperators) of a value operator; NOT_SET for the
   * others.
   */
  public static int getDsQueryOperator(Long operator) {
    Integer op = (Integer) dsQuery.get(operator);
    return op == null ? DsQueryOperators.NOT_SET : op.intValue();
  }

  /**
   * The SQL comparison of a value operator ("=", "LIKE" ...); null for the others.
   */
  public static String getSQLOperator(Long operator) {
    return (String) sql.get(operator);
  }
}
