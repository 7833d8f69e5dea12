/*
 * Declares the operations on one customer segment: loading it by key or name or setting its data,
 * writing it with insert, update and delete, asking what its status allows, and reaching its lines
 * and members. Every constant here is a separate new Long instance, so compare codes with equals,
 * because == against another Long of the same value is false.
 */
package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.bean.simple.IDataSegment;
import com.selnolia.bean.simple.IDataSegmentLine;

import java.util.List;

/**
 * A customer segment: its data, status rules, lines and members. The codes agree with the
 * segmentation engine (SegmentationEngineConstants).
 */
public interface ISegment {

  /** Segment status. */
  public static final Long STATUS_IN_CREATION = new Long(0);
  public static final Long STATUS_END_STATE = new Long(10);
  public static final Long STATUS_INACTIVE = new Long(20);
  public static final Long STATUS_OBSOLETE = new Long(30);
  public static final Long STATUS_ACTIVE = new Long(40);

  /** Build status. */
  public static final Long BUILD_STATUS_RESET = new Long(0);
  public static final Long BUILD_STATUS_SUCSESS = new Long(20);
  public static final Long BUILD_STATUS_FAIL = new Long(30);
  public static final Long BUILD_STATUS_IN_PROCESS = new Long(40);

  /** Segment type: behaviour (BHS) and uploaded user list. */
  public static final Long SEGMENT_TYPE_BHS = new Long(10);
  public static final Long SEGMENT_TYPE_UPLOAD = new Long(20);

  /** Unit of the update frequency. */
  public static final Long UPDATE_FREQUENCY_TYPE_WEEK = new Long(10);

  /** The segment every user belongs to. */
  public static final Long ALL_USER_SEGMENT_KEY = new Long(0);

  public void loadSegment(Long segmentKey) throws NoDataFoundException, SegmentationException;

  public void loadSegment(String name) throws NoDataFoundException, SegmentationException;

  public void setSegmentData(IDataSegment segment);

  public IDataSegment getSegmentData();

  /**
   * NotUniqueException here means the segment name is already taken, as that exception's own
   * contract states.
   */
  public void insertSegment() throws NotUniqueException, SegmentationException;

  /**
   * Besides a taken name, an update can fail with IllegalStatusException when the segment's status
   * does not allow the change.
   */
  public void updateSegment() throws IllegalStatusException, NotUniqueException, SegmentationException;

  /**
   * Deletion is also refused with IllegalStatusException when the status does not permit it.
   */
  public void deleteSegment() throws IllegalStatusException, SegmentationException;

  public Long[] getAllowedToStatus();

  public boolean isCriteriaChangeAllowed();

  public boolean isHeaderInfoChangeAllowed();

  public boolean isCalculateAllowed();

  public boolean isPublishAllowed();

  public boolean isChangeProcessInfoAllowed();

  public boolean isUploadAllowed();

  public List getChildSegmentKeys() throws SegmentationException;

  public List restoreListOfSegments(IDsQuery query, DataContext context) throws SegmentationException;

  public List loadSegmentLines() throws SegmentationException;

  public List getSegmentLines() throws SegmentationException;

  public Long getSegmentMemberCount();

  /**
   * Same signatures as the ISegmentLineFactory newSegmentLine pair: one takes a line type code and
   * the other wraps existing line data.
   */
  public ISegmentLine newSegmentLine(Long lineType) throws SegmentationException;

  public ISegmentLine newSegmentLine(IDataSegmentLine segmentLine) throws SegmentationException;

  /**
   * The copy takes a new name, which must be unused, hence NotUniqueException, as with
   * insertSegment.
   */
  public ISegment copyTo(String segmentName, Long userKey) throws NotUniqueException, SegmentationException;

  public List getInclusionPaths(Long segmentKey) throws SegmentationException;

  public void updateSegmentLastUpdateInfo() throws SegmentationException;
}
