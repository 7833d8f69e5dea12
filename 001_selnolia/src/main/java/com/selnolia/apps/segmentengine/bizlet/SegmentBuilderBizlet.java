package com.selnolia.apps.segmentengine.bizlet;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.dcm.bizlet.Bizlet;

/**
 * Segmentation engine service: builds and publishes segments through the ISegmentBuilder (the
 * messages BuildSegmentRequest and PublishSegmentRequest, and the segment engine cron).
 */
public interface SegmentBuilderBizlet extends Bizlet {

  public void buildAllSegments() throws SegmentationException;

  public void buildSegment(SegmentBean segmentBean) throws SegmentationException;

  public void publishSegment(SegmentBean segmentBean) throws SegmentationException;

  public void resetBuildStatus() throws SegmentationException;
}
