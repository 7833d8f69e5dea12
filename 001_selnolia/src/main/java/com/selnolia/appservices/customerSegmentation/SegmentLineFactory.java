/*
 * Chooses a segment line class from a numeric line type and builds the line in one of two ways.
 * The first way makes an empty line and writes the type into its data. The second way wraps data
 * that already exists, and the type stored in that data picks the class. loadSegmentLine fills a
 * SegmentLineBean from OMWrapper with the key, restores it, and passes it to the data-based
 * method, so both paths use the same type dispatch.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.ISegmentLineFactory;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.SegmentLineBean;

/**
 * Makes the segment line object of each line type: attribute lines, entity field lines, BHC lines
 * and segment lines.
 */
public class SegmentLineFactory implements ISegmentLineFactory {

  /**
   * A new line of the type, its data carrying the type.
   */
  public ISegmentLine newSegmentLine(Long lineType) throws SegmentationException {
    SegmentLine line;
    // Six type constants map to four classes: the user and org variants of entity-field lines
    // share one class, and the same goes for attribute lines.
    if (ISegmentLine.SEGMENT_LINE_TYPE_BHC.equals(lineType)) {
      line = new SegmentLineBHC();
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.equals(lineType)) {
      line = new SegmentLineSegment();
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_USER.equals(lineType)
        || ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_ORG.equals(lineType)) {
      line = new SegmentLineEntityField();
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_ATTRIBUTE_USER.equals(lineType)
        || ISegmentLine.SEGMENT_LINE_TYPE_ATTRIBUTE_ORG.equals(lineType)) {
      line = new SegmentLineAttribute();
    } else {
      // The constants sit on the left of equals, so a null lineType matches nothing and also ends
      // here, before any line is created.
      throw new SegmentationException("Unknown segment line type: " + lineType);
    }
    // A failure while stamping the type is wrapped, so callers only ever see SegmentationException
    // from this method.
    try {
      line.getSegmentLineData().setSegmentLineType(lineType);
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
    return line;
  }

  /**
   * The line object of the type the data carries, over that data.
   */
  public ISegmentLine newSegmentLine(IDataSegmentLine segmentLine) throws SegmentationException {
    // A null segmentLine throws NullPointerException here; a null type inside it falls through to
    // the exception at the end.
    Long lineType = segmentLine.getSegmentLineType();
    if (ISegmentLine.SEGMENT_LINE_TYPE_BHC.equals(lineType)) {
      return new SegmentLineBHC(segmentLine);
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_SEGMENT.equals(lineType)) {
      return new SegmentLineSegment(segmentLine);
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_USER.equals(lineType)
        || ISegmentLine.SEGMENT_LINE_TYPE_ENTITY_FIELD_ORG.equals(lineType)) {
      return new SegmentLineEntityField(segmentLine);
    } else if (ISegmentLine.SEGMENT_LINE_TYPE_ATTRIBUTE_USER.equals(lineType)
        || ISegmentLine.SEGMENT_LINE_TYPE_ATTRIBUTE_ORG.equals(lineType)) {
      return new SegmentLineAttribute(segmentLine);
    }
    // This is reached when the stored type matches none of the six constants.
    throw new SegmentationException("Unknown segment line type: " + lineType);
  }

  /**
   * The stored line of the key.
   *
   * @throws SegmentationException wrapping NoDataFoundException when there is none
   */
  public ISegmentLine loadSegmentLine(Long segmentLineKey) throws SegmentationException {
    IDataSegmentLine data;
    try {
      data = (IDataSegmentLine) OMWrapper.getObject(SegmentLineBean.class);
      // The key is set before restore, since restore has no other argument that says which line to
      // fetch.
      data.setSegmentLineKey(segmentLineKey);
      data.restore(null, null);
    } catch (Exception e) {
      throw new SegmentationException(e);
    }
    // The dispatch runs outside the try, so an unknown stored type throws its own message instead
    // of a wrapped exception.
    return newSegmentLine(data);
  }
}
