package com.selnolia.api.appservices.customerSegmentation;

/**
 * Listens to the segment and segment line changes the SegmentationManager raises.
 */
public interface SegmentationEventListener {

  public static final Integer SEGMENT_INSERTED = new Integer(1);
  public static final Integer SEGMENT_UPDATED = new Integer(2);
  public static final Integer SEGMENT_REMOVED = new Integer(3);
  public static final Integer SEGMENT_LINE_INSERTED = new Integer(4);
  public static final Integer SEGMENT_LINE_UPDATED = new Integer(5);
  public static final Integer SEGMENT_LINE_REMOVED = new Integer(6);

  /**
   * Handles an event.
   *
   * @param eventType one of the constants above
   * @param context what changed: the ISegment, or for line events the segment key or ISegmentLine
   */
  public Object notify(Integer eventType, Object context) throws SegmentationException;

  /**
   * Registers the listener with the SegmentationManager for the events it handles.
   */
  public void register() throws SegmentationException;
}
