/*
 * Forwards requests to build every segment, build one segment, publish one segment or reset build
 * status to an ISegmentBuilder from OMWrapper. The builder is looked up again on each call, and no
 * instance state is kept between calls. Each method logs the call, looks up the builder and passes
 * the request on. A SegmentationEngineException or ObjMgrException is logged and rethrown wrapped
 * in SegmentationException, so callers handle one checked exception type.
 */
package com.selnolia.apps.segmentengine.bizlet;

import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.segmentation.ISegmentBuilder;
import com.selnolia.api.segmentation.SegmentationEngineException;
import com.selnolia.bean.simple.SegmentBean;
import com.selnolia.dcm.bizlet.AbstractBizlet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements the SegmentBuilderBizlet interface.
 */
public class SegmentBuilderBizletImpl extends AbstractBizlet implements SegmentBuilderBizlet {

    /**
     * This static logger is the class's only field, so instances can be shared freely.
     */
    private static final Logger log = LogManager.getLogger(SegmentBuilderBizletImpl.class);

    public SegmentBuilderBizletImpl() {
    }

    public void buildAllSegments() throws SegmentationException {
        try {
            log.info("Bizlet invoked from the Segment Engine CRON ");
            // The builder is fetched on every call rather than kept in a field, and a failed
            // lookup reaches the caller wrapped in the same way as a failed build.
            ISegmentBuilder segmentBuilder =
                (ISegmentBuilder) OMWrapper.getObject(ISegmentBuilder.class);
            segmentBuilder.buildAllSegments();
        } catch (SegmentationEngineException ie) {
            log.error("Build All Segments  Failed with an Exception", ie);
            throw new SegmentationException(ie);
        } catch (ObjMgrException e) {
            log.error("Build All Segments  Failed with an Exception", e);
            throw new SegmentationException(e);
        }
    }

    public void buildSegment(SegmentBean segmentBean) throws SegmentationException {
        // The key is read before the try so both catch blocks can put it in the log message. A
        // null segmentBean fails here, outside the wrapping, so callers must pass a non-null bean.
        Long segmentKey = segmentBean.getSegmentKey();
        try {
            log.info("Bizlet invoked from the Segment Engine CRON ");
            ISegmentBuilder segmentBuilder =
                (ISegmentBuilder) OMWrapper.getObject(ISegmentBuilder.class);
            // Only the key reaches the builder, so no other field of the bean affects the build.
            segmentBuilder.buildSegment(segmentKey);
        } catch (SegmentationEngineException ie) {
            log.error(
                "Build Segment " + segmentKey.longValue() + " failed with an Exception", ie);
            throw new SegmentationException(ie);
        } catch (ObjMgrException e) {
            log.error(
                "Build Segment " + segmentKey.longValue() + " failed with an Exception", e);
            throw new SegmentationException(e);
        }
    }

    public void publishSegment(SegmentBean segmentBean) throws SegmentationException {
        Long segmentKey = segmentBean.getSegmentKey();
        try {
            log.info("Bizlet invoked from the Segment Engine CRON ");
            ISegmentBuilder segmentBuilder =
                (ISegmentBuilder) OMWrapper.getObject(ISegmentBuilder.class);
            // This method does not check that the segment was built before it asks the builder to
            // publish it.
            segmentBuilder.publishSegment(segmentKey);
        } catch (SegmentationEngineException ie) {
            log.error(
                "Publish Segment " + segmentKey.longValue() + " failed with an Exception", ie);
            throw new SegmentationException(ie);
        } catch (ObjMgrException e) {
            log.error(
                "Publish Segment " + segmentKey.longValue() + " failed with an Exception", e);
            throw new SegmentationException(e);
        }
    }
    
    public void resetBuildStatus() throws SegmentationException
    {
        try{
            log.info("Bizlet invoked from the Segment Engine CRON ");
            ISegmentBuilder segmentBuilder = (ISegmentBuilder) OMWrapper.getObject(ISegmentBuilder.class);
            // There is no key to report here, so both failure logs use the same generic message.
            segmentBuilder.resetBuildStatus();
        } catch (SegmentationEngineException ie) {
            log.error("Reset Build Status failed with an Exception", ie);
            throw new SegmentationException(ie);
        } catch (ObjMgrException e) {
            log.error("Reset Build Status failed with an Exception", e);
            throw new SegmentationException(e);
        }
    }
    
  } // end of class
