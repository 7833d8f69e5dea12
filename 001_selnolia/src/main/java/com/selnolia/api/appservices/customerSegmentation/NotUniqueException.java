package com.selnolia.api.appservices.customerSegmentation;

/**
 * Thrown when a segment name is already in use.
 */
public class NotUniqueException extends SegmentationException {

  public NotUniqueException(String message) {
    super(message);
  }
}
