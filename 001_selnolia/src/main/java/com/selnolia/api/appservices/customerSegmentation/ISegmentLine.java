package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.bean.simple.IDataSegmentLine;

import java.util.List;

/**
 * A line of a segment: one criterion (attributes, entity fields, behaviour or another segment)
 * with its operator. Type and data type codes agree with the segmentation engine.
 */
public interface ISegmentLine {

  /** Segment line types. */
  public static final Long SEGMENT_LINE_TYPE_ATTRIBUTE_USER = new Long(0);
  public static final Long SEGMENT_LINE_TYPE_ATTRIBUTE_ORG = new Long(10);
  public static final Long SEGMENT_LINE_TYPE_ENTITY_FIELD_USER = new Long(20);
  public static final Long SEGMENT_LINE_TYPE_ENTITY_FIELD_ORG = new Long(30);
  public static final Long SEGMENT_LINE_TYPE_BHC = new Long(40);
  public static final Long SEGMENT_LINE_TYPE_SEGMENT = new Long(50);

  /** Data types of the criteria values (the data services' type codes, lookups 300). */
  public static final Long SEGMENT_LINE_DATA_TYPE_LIST = new Long(2);
  public static final Long SEGMENT_LINE_DATA_TYPE_BOOLEAN = new Long(4);
  public static final Long SEGMENT_LINE_DATA_TYPE_DATE = new Long(5);
  public static final Long SEGMENT_LINE_DATA_TYPE_DOUBLE = new Long(7);
  public static final Long SEGMENT_LINE_DATA_TYPE_LONG = new Long(8);
  public static final Long SEGMENT_LINE_DATA_TYPE_STRING = new Long(9);
  public static final Long SEGMENT_LINE_DATA_TYPE_LOOKUP = new Long(300);
  public static final Long SEGMENT_LINE_DATA_TYPE_TIMEFRAME = new Long(301);
  public static final Long SEGMENT_LINE_DATA_TYPE_CATEGORY_HIERARCHY = new Long(302);

  /**
   * Time frames of a behaviour criterion (its LongValue); a positive value is a number of days
   * back from today.
   */
  public static final Long BHC_TIMEFRAME_EXACT_RANGE = new Long(0);
  public static final Long BHC_TIMEFRAME_LAST_YEAR = new Long(-1);
  public static final Long BHC_TIMEFRAME_YEAR_TO_DATE = new Long(-2);

  public void loadSegmentLine(Long segmentLineKey) throws NoDataFoundException, SegmentationException;

  public IDataSegmentLine getSegmentLineData();

  public void insertSegmentLine() throws SegmentationException;

  public void updateSegmentLine() throws IllegalStatusException, SegmentationException;

  public void deleteSegmentLine() throws SegmentationException;

  public void loadSegmentLineCriteriaData() throws SegmentationException;

  public List getSegmentLineCriteriaData();

  public void insertSegmentLineCriteria(IData segLineCriteria) throws IllegalStatusException, SegmentationException;

  public void updateSegmentLineCriteria(IData segLineCriteria) throws IllegalStatusException, SegmentationException;

  public void deleteSegmentLineCriteria(IData segLineCriteria) throws IllegalStatusException, SegmentationException;

  public void loadSegmentLineCriteriaListValueData() throws SegmentationException;

  public List getSegmentLineCriteriaListValueData(Long inputID);

  public void insertSegmentLineCriteriaListValues(Long inputID, List listValues)
      throws IllegalStatusException, SegmentationException;

  public void deleteSegmentLineCriteriaListValues(Long inputID) throws IllegalStatusException, SegmentationException;

  public void loadAll(Long lineKey) throws SegmentationException, NoDataFoundException;

  public List restoreListOfSegmentLines(IDsQuery query, DataContext context) throws SegmentationException;

  public ISegmentLine copyTo(Long segmentKey, Long userKey) throws SegmentationException;

  public String getEntityLineIDFromType(Long entityLineType);

  /**
   * Brings derived data of the line up to date (category descendants, time frame dates).
   *
   * @return whether anything changed
   */
  public boolean reprocessSegmentLine() throws IllegalStatusException, SegmentationException;

  /**
   * Completes the line after its criteria were written.
   */
  public void processSegmentLine() throws SegmentationException;
}
