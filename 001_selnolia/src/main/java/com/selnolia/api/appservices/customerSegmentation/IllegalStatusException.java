package com.selnolia.api.appservices.customerSegmentation;

/**
 * Thrown when the status (or build status) of a segment does not allow the operation asked for.
 */
public class IllegalStatusException extends SegmentationException {

  public IllegalStatusException(String message) {
    super(message);
  }

  public IllegalStatusException(String message, Exception exception) {
    super(message, exception);
  }
}
