package com.selnolia.reference.apps.customerSegmentation.blc;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.customerSegmentation.bizlet.SegmentationUserUploadBizlet;
import com.selnolia.apps.segmentengine.bizlet.SegmentBuilderBizlet;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;

import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application object of the segment requests the SegmentationManager posts, each carrying
 * the Segment: BuildSegmentRequest and PublishSegmentRequest go to the SegmentBuilderBizlet,
 * UploadSegmentRequest to the SegmentationUserUploadBizlet. The reply holds the segment.
 */
public class SegmentRequestBLC extends BLC {

  public static final String BUILD = "BuildSegmentRequest";
  public static final String PUBLISH = "PublishSegmentRequest";
  public static final String UPLOAD = "UploadSegmentRequest";

  private static final Logger log = LogManager.getLogger(SegmentRequestBLC.class);

  private SegmentBean m_segment = null;

  public void prolog(BizObjTable list, OutputStream os) throws ICCException {
    super.prolog(list, os);
    m_segment = (SegmentBean) list.getBean(SegmentBean.class);
  }

  /**
   * @throws ICCException when the request holds no Segment, is of another message type, or the
   *         bizlet fails
   */
  public BizObjTable service() throws ICCException {
    String messageType = m_request == null ? null : m_request.getMessageType();
    if (m_segment == null) {
      throw new ICCException(messageType + " without Segment");
    }
    log.info(messageType + " for segment " + m_segment.getSegmentKey());
    if (BUILD.equals(messageType)) {
      ((SegmentBuilderBizlet) OMWrapper.getObject(SegmentBuilderBizlet.class)).buildSegment(m_segment);
    } else if (PUBLISH.equals(messageType)) {
      ((SegmentBuilderBizlet) OMWrapper.getObject(SegmentBuilderBizlet.class)).publishSegment(m_segment);
    } else if (UPLOAD.equals(messageType)) {
      ((SegmentationUserUploadBizlet) OMWrapper.getObject(SegmentationUserUploadBizlet.class)).executeUpload(m_segment);
    } else {
      throw new ICCException("SegmentRequestBLC cannot serve " + messageType);
    }
    BizObjTable table = new BeanTableDefault();
    table.putBean(m_segment);
    return table;
  }
}
