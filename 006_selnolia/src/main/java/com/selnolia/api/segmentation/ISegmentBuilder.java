package com.selnolia.api.segmentation;

import java.util.List;

/**
 * The Segmentation API  provides an interface which allows the user to
 * 1) Build all segments 2) Build all segments based on segment to be made active
 *
 *
 */
public interface ISegmentBuilder {

   /**
    * This method allows the segments to be built.  This call will
    * rebuild all the segments.
    */
   public void buildAllSegments() throws SegmentationEngineException;

   /**
    * This method allows the segments to be built based on segment to be made active.
    * This call will rebuild all the segments based on given segment
    */
   public void buildSegment(Long activeSegmentKey) throws SegmentationEngineException;

   /**
    * This method is resposible for allowing segments to be built
    * based on request from a user.
    */
   public List buildSegmentsForUser(Long userKey, Long storefrontKey) throws SegmentationEngineException;

   /**
    * This method is responsible for allowing the segments to be published.
    */
   public void publishSegment(Long segmentKey) throws SegmentationEngineException;

   /**
    * This method is responsible for checking if a segment can be built 
    */
   public boolean canBuildSegment(Long segmentKey) throws SegmentationEngineException;

   /**
    * This method is responsible for checking if a specfied segment can be published.
    */
   public boolean canPublishSegment(Long segmentKey) throws SegmentationEngineException;

   /**
    * This method allows the Build Status to be reset for all segments.
    */
   public void resetBuildStatus() throws SegmentationEngineException;

}
