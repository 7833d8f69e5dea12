package com.selnolia.apps.customerSegmentation.synd;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.IDataC3PrimaryRW;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Imports the criteria elements of a segment line (one handler per element name): each element
 * becomes a criteria bean of the current segment line, its attributes copied by
 * SegmentImportHelper.parseAttributes. A failure fails the current segment.
 */
public abstract class SegmentLineCriteriaImportHandler extends SAXEventRouter {

  private static final Logger log = LogManager.getLogger(SegmentLineCriteriaImportHandler.class);

  protected final String elementName;

  protected final SegmentImportResult importResult;

  protected final XMLWriter xmlWriter;

  protected SegmentLineCriteriaImportHandler(String elementName, XMLWriter xmlWriter, SAXEventRouter parent,
      SegmentImportResult importResult) {
    super(elementName, parent);
    this.elementName = elementName;
    this.xmlWriter = xmlWriter;
    this.importResult = importResult;
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    ISegmentLine line = importResult.getCurrentSegmentLine();
    if (importResult.isCurrentSegmentImportSuccessfully() && line != null) {
      try {
        importElement(qName, atts, line);
      } catch (Exception e) {
        log.error("Segment import: " + qName + " of segment " + importResult.getCurrentSegmentName() + " failed", e);
        importResult.addCountSegmentImportFailed(importResult.getCurrentSegmentName());
        importResult.setImportable(importResult.getCurrentSegmentName(), false);
        importResult.setCurrentSegmentImportSuccessfully(false);
      }
    }
    super.startElement(uri, localName, qName, atts);
  }

  /**
   * Stores the element as a criterion (or list value) of the line.
   */
  protected abstract void importElement(String qName, Attributes atts, ISegmentLine line) throws Exception;

  /**
   * A new bean of the class with the element's attributes and the insert fields.
   */
  protected IDataC3PrimaryRW newCriteriaBean(Class beanClass, String qName, Attributes atts)
      throws Exception {
    IDataC3PrimaryRW bean = (IDataC3PrimaryRW) OMWrapper.getObject(beanClass);
    SegmentImportHelper.parseAttributes(qName, atts, bean);
    SegmentImportHelper.setFieldsForInsertType(bean);
    bean.setActiveFlag("Y");
    return bean;
  }

  public XMLWriter getXMLWriter() {
    return xmlWriter;
  }
}
