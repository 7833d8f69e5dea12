package com.selnolia.api.appservices.customerSegmentation;

/**
 * Thrown when a segment line would make the segment hierarchy loop.
 */
public class IllegalStructureException extends SegmentationException {

  public IllegalStructureException(String message) {
    super(message);
  }
}
