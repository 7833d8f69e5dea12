package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The outcome of a segment import: counts and names of the segments imported, overwritten,
 * skipped and failed, and the state of the segment being imported (its name, key, current line,
 * whether it is importable and whether its import is still successful).
 */
public class SegmentImportResult {

  /** Import types: a new segment, or an existing one (in creation or inactive) overwritten. */
  public static final String INSERT_SEGMENT = "Insert";
  public static final String UPDATE_SEGMENT = "Update";

  private int totalSegments = 0;
  private int segmentImported = 0;

  private final List<String> importFailedList = new ArrayList<String>();
  private final List<String> importSkippedList = new ArrayList<String>();
  private final List<String> importOverWrittenList = new ArrayList<String>();

  private final Map<String, Boolean> importable = new HashMap<String, Boolean>();
  private final Map<String, String> importType = new HashMap<String, String>();

  private String currentSegmentName = null;
  private Long currentSegmentKey = null;
  private ISegmentLine currentSegmentLine = null;
  private boolean currentSegmentImportSuccessfully = false;

  /**
   * Makes the segment the current one; its import starts successful when it is importable.
   */
  public void setImportable(String segmentName, boolean isImportable) {
    currentSegmentName = segmentName;
    importable.put(segmentName, Boolean.valueOf(isImportable));
    currentSegmentImportSuccessfully = isImportable;
    if (!isImportable) {
      currentSegmentLine = null;
    }
  }

  /** Whether the current segment is (still) importable. */
  public boolean isImportable() {
    Boolean b = importable.get(currentSegmentName);
    return b != null && b.booleanValue();
  }

  public void setImportType(String segmentName, String type) {
    currentSegmentName = segmentName;
    importType.put(segmentName, type);
  }

  /** The import type of the current segment. */
  public String getImportType() {
    return importType.get(currentSegmentName);
  }

  public String getCurrentSegmentName() {
    return currentSegmentName;
  }

  public Long getCurrentSegmentKey() {
    return currentSegmentKey;
  }

  public void setCurrentSegmentKey(Long segmentKey) {
    currentSegmentKey = segmentKey;
    currentSegmentLine = null;
  }

  /** The last segment line of the current segment that was stored. */
  public ISegmentLine getCurrentSegmentLine() {
    return currentSegmentLine;
  }

  public void setCurrentSegmentLine(ISegmentLine segmentLine) {
    currentSegmentLine = segmentLine;
  }

  public boolean isCurrentSegmentImportSuccessfully() {
    return currentSegmentImportSuccessfully;
  }

  public void setCurrentSegmentImportSuccessfully(boolean successful) {
    currentSegmentImportSuccessfully = successful;
  }

  public void addCountTotalSegments() {
    totalSegments++;
  }

  public void addCountSegmentImported() {
    segmentImported++;
  }

  public void addCountSegmentImportFailed(String segmentName) {
    importFailedList.add(segmentName);
  }

  public void addCountSegmentSkipped(String segmentName) {
    importSkippedList.add(segmentName);
  }

  public void addCountSegmentOverwritten(String segmentName) {
    importOverWrittenList.add(segmentName);
  }

  public int getTotalSegments() {
    return totalSegments;
  }

  public int getSegmentImported() {
    return segmentImported;
  }

  public int getSegmentImportFailed() {
    return importFailedList.size();
  }

  public int getSegmentSkipped() {
    return importSkippedList.size();
  }

  public int getSegmentOverwritten() {
    return importOverWrittenList.size();
  }

  public List<String> getImportFailedList() {
    return importFailedList;
  }

  public List<String> getImportSkippedList() {
    return importSkippedList;
  }

  public List<String> getImportOverWrittenList() {
    return importOverWrittenList;
  }
}
