package com.selnolia.api.accessPolicy;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Thrown when the access policies or their services are configured wrongly.
 */
public class PolicyManagerConfigurationException extends SelnoliaException {

  public PolicyManagerConfigurationException(String message) {
    super(message);
  }

  public PolicyManagerConfigurationException(String message, Exception e) {
    super(message, e);
  }
}
