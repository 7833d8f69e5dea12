/*
 * Turns each SegmentLineEntityField element met during a segment import into an entity-field
 * criterion of the segment line being imported. The base handler calls importElement only while
 * the current segment still imports successfully and a current line exists. A failure in any step
 * fails the whole segment.
 */
package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.IDataSegmentLineEntityField;
import com.selnolia.bean.simple.SegmentLineEntityFieldBean;

import org.xml.sax.Attributes;

/**
 * Imports the SegmentLineEntityField elements of a segment line.
 */
public class SegmentLineEntityFieldImportHandler extends SegmentLineCriteriaImportHandler {

  public SegmentLineEntityFieldImportHandler(XMLWriter xmlWriter, SAXEventRouter parent, SegmentImportResult importResult) {
    super(SegmetnLineImportHandler.SEGMENTLINEENTITYFIELD, xmlWriter, parent, importResult);
  }

  protected void importElement(String qName, Attributes atts, ISegmentLine line) throws Exception {
    // Other element names routed here are ignored.
    if (!elementName.equals(qName)) {
      return;
    }
    // The bean is filled from the element's attributes plus the insert fields and active flag Y,
    // then keyed to the current line's segment and line.
    IDataSegmentLineEntityField bean = (IDataSegmentLineEntityField) newCriteriaBean(SegmentLineEntityFieldBean.class, qName, atts);
    bean.setSegmentKey(line.getSegmentLineData().getSegmentKey());
    bean.setSegmentLineKey(line.getSegmentLineData().getSegmentLineKey());
    line.insertSegmentLineCriteria(bean);
  }
}
