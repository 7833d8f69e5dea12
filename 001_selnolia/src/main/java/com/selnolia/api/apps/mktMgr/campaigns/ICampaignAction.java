package com.selnolia.api.apps.mktMgr.campaigns;

/**
 * An action a campaign recipient takes from a campaign email: a link clicked (the URL to go on
 * to), an unsubscribe request or the message viewed.
 */
public interface ICampaignAction {

  /** 94583 redirect (link clicked), 32546 unsubscribe, 77421 view. */
  public int getCampaignActionCode();

  public Long getCampaignKey();

  /** -1 for a test message. */
  public Long getRecipientKey();

  public Long getLinkKey();

  public String getLinkURL();
}
