/*
 * Turns SegmentLineBHC elements and their BHCList children into criteria of the segment line being
 * imported. The base handler calls importElement for each start tag while the current segment
 * still imports successfully and a current line exists. A SegmentLineBHC element becomes a
 * criterion bean that carries the segment and line keys. Each BHCList element becomes one list
 * value filed under its input ID. Any exception from either branch marks the current segment as
 * failed in the base handler.
 */
package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.IDataSegmentLineBHC;
import com.selnolia.bean.simple.IDataSegmentLineBHCListValue;
import com.selnolia.bean.simple.SegmentLineBHCBean;
import com.selnolia.bean.simple.SegmentLineBHCListValueBean;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Imports the SegmentLineBHC elements of a segment line and their BHCList elements (the list
 * values of the criterion's input).
 */
public class SegmentLineBHCImportHandler extends SegmentLineCriteriaImportHandler {

  public static final String BHC_LIST = "BHCList";

  public SegmentLineBHCImportHandler(XMLWriter xmlWriter, SAXEventRouter parent, SegmentImportResult importResult) {
    super(SegmetnLineImportHandler.SEGMENTLINEBHC, xmlWriter, parent, importResult);
  }

  protected void importElement(String qName, Attributes atts, ISegmentLine line) throws Exception {
    // Element names other than these two fall through both branches and create nothing.
    if (elementName.equals(qName)) {
      IDataSegmentLineBHC bean = (IDataSegmentLineBHC) newCriteriaBean(SegmentLineBHCBean.class, qName, atts);
      bean.setSegmentKey(line.getSegmentLineData().getSegmentKey());
      bean.setSegmentLineKey(line.getSegmentLineData().getSegmentLineKey());
      line.insertSegmentLineCriteria(bean);
    } else if (BHC_LIST.equals(qName)) {
      // A list value is given only the line key, not the segment key. It is inserted as a
      // one-element list under the bean's input ID, so each BHCList element makes its own insert
      // call.
      IDataSegmentLineBHCListValue value =
          (IDataSegmentLineBHCListValue) newCriteriaBean(SegmentLineBHCListValueBean.class, qName, atts);
      value.setSegmentLineKey(line.getSegmentLineData().getSegmentLineKey());
      List values = new ArrayList();
      values.add(value);
      line.insertSegmentLineCriteriaListValues(value.getInputID(), values);
    }
  }
}
