package com.selnolia.api.apps.mktMgr.campaigns;

import java.io.Serializable;

/**
 * A link of a campaign's content: the text shown and the URL it leads to (through the campaign
 * action that records the click).
 */
public class CampaignLink implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  private final String url;

  public CampaignLink(String name, String url) {
    this.name = name;
    this.url = url;
  }

  public String getName() {
    return name;
  }

  public String getURL() {
    return url;
  }
}
