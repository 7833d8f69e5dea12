package com.selnolia.api.appservices.customerSegmentation;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the customer segmentation services (segments, segment lines, the segmentation
 * manager); wraps the failure of the layer underneath.
 */
public class SegmentationException extends ICCException {

  public SegmentationException() {
    super();
  }

  public SegmentationException(String message) {
    super(message);
  }

  public SegmentationException(Exception exception) {
    super(exception);
  }

  public SegmentationException(String message, Exception exception) {
    super(message, exception);
  }
}
