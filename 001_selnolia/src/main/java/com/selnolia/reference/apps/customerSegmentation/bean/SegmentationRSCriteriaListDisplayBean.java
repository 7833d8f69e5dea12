package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;

import java.util.List;

/**
 * The inclusive or exclusive segment lines of a segment, in the order of the criteria page.
 */
public class SegmentationRSCriteriaListDisplayBean {

  private final List segmentLines;

  public SegmentationRSCriteriaListDisplayBean(List segmentLines) {
    this.segmentLines = segmentLines;
  }

  /** The ISegmentLine objects. */
  public List getSegmentLines() {
    return segmentLines;
  }

  public int getSize() {
    return segmentLines == null ? 0 : segmentLines.size();
  }

  public ISegmentLine getSegmentLine(int index) {
    return (ISegmentLine) segmentLines.get(index);
  }
}
