/*
 * Turns each SegmentLineAttribute element met during a segment import into an attribute criterion
 * of the segment line being imported. The base handler calls importElement only while the current
 * segment still imports successfully and a current line exists. If anything here throws, the base
 * handler marks the whole segment as failed.
 */
package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.IDataSegmentLineAttribute;
import com.selnolia.bean.simple.SegmentLineAttributeBean;

import org.xml.sax.Attributes;

/**
 * Imports the SegmentLineAttribute elements of a segment line.
 */
public class SegmentLineAttributeImportHandler extends SegmentLineCriteriaImportHandler {

  public SegmentLineAttributeImportHandler(XMLWriter xmlWriter, SAXEventRouter parent, SegmentImportResult importResult) {
    super(SegmetnLineImportHandler.SEGMENTLINEATTRIBUTE, xmlWriter, parent, importResult);
  }

  protected void importElement(String qName, Attributes atts, ISegmentLine line) throws Exception {
    // Any other element routed to this handler is passed over without creating a bean.
    if (!elementName.equals(qName)) {
      return;
    }
    // The bean gets the element's attributes, the insert fields and active flag Y, then the line's
    // segment and line keys before it is inserted into the line.
    IDataSegmentLineAttribute bean = (IDataSegmentLineAttribute) newCriteriaBean(SegmentLineAttributeBean.class, qName, atts);
    bean.setSegmentKey(line.getSegmentLineData().getSegmentKey());
    bean.setSegmentLineKey(line.getSegmentLineData().getSegmentLineKey());
    line.insertSegmentLineCriteria(bean);
  }
}
