package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.bean.simple.IDataSegmentLine;

/**
 * Makes the segment line object of a line type.
 */
public interface ISegmentLineFactory {

  public ISegmentLine newSegmentLine(Long lineType) throws SegmentationException;

  public ISegmentLine newSegmentLine(IDataSegmentLine segmentLine) throws SegmentationException;

  public ISegmentLine loadSegmentLine(Long segmentLineKey) throws SegmentationException;
}
