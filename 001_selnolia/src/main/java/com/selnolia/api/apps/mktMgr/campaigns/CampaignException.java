/*
 * Reports an email campaign failure as an ICCException, with a message and an optional cause.
 */
package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.api.exception.ICCException;

/**
 * Thrown by the email campaign services.
 */
public class CampaignException extends ICCException {

  public CampaignException(String message) {
    super(message);
  }

  public CampaignException(String message, Exception exception) {
    super(message, exception);
  }
}
