package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignAction;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * An action of a campaign email (link clicked, unsubscribe, message viewed) and the URL of the
 * message type CampaignAction that performs it: the preference C3_Campaigns.CampaignActionURL
 * (the application's dispatch URL, e.g. http://127.0.0.1:8080/adirect/dispatch) with the
 * parameters cmd, CampaignKey, RecipientKey, Action, LinkKey and LinkURL.
 */
public class CampaignAction implements ICampaignAction {

  public static final String ACTION_URL_PREFERENCE = "C3_Campaigns.CampaignActionURL";

  public static final String MESSAGE_TYPE = "CampaignAction";

  protected Long m_campaignKey = null;

  protected Long m_recipientKey = null;

  protected int m_actionCode = 0;

  protected String m_linkURL = null;

  protected Long m_linkKey = null;

  public CampaignAction() {
  }

  public void initialize(Long campaignKey, Long recipientKey, int actionCode, String linkURL, Long linkKey) {
    m_campaignKey = campaignKey;
    m_recipientKey = recipientKey;
    m_actionCode = actionCode;
    m_linkURL = linkURL;
    m_linkKey = linkKey;
  }

  /**
   * Reads the action from the parameters of its URL.
   *
   * @throws CampaignException when the campaign, recipient or action is missing or not a number
   */
  public void initializeFromRequest(SelnoliaRequest request) throws CampaignException {
    try {
      m_campaignKey = new Long(request.getParameter("CampaignKey"));
      m_recipientKey = new Long(request.getParameter("RecipientKey"));
      m_actionCode = Integer.parseInt(request.getParameter("Action"));
      String linkKey = request.getParameter("LinkKey");
      m_linkKey = linkKey == null || linkKey.length() == 0 ? null : new Long(linkKey);
      m_linkURL = request.getParameter("LinkURL");
    } catch (NumberFormatException e) {
      throw new CampaignException("Invalid campaign action request", e);
    }
  }

  /**
   * The URL performing the action.
   *
   * @throws CampaignException when the action URL preference is not set
   */
  public String getURLForAction() throws CampaignException {
    String base = LegacyPreferences.getString(ACTION_URL_PREFERENCE, null);
    if (base == null || base.trim().length() == 0) {
      throw new CampaignException("The preference " + ACTION_URL_PREFERENCE + " is not set");
    }
    StringBuffer url = new StringBuffer(base.trim());
    url.append(url.indexOf("?") < 0 ? '?' : '&');
    url.append("cmd=").append(MESSAGE_TYPE);
    url.append("&CampaignKey=").append(m_campaignKey);
    url.append("&RecipientKey=").append(m_recipientKey);
    url.append("&Action=").append(m_actionCode);
    if (m_linkKey != null) {
      url.append("&LinkKey=").append(m_linkKey);
    }
    if (m_linkURL != null) {
      try {
        url.append("&LinkURL=").append(URLEncoder.encode(m_linkURL, "UTF-8"));
      } catch (UnsupportedEncodingException e) {
        throw new CampaignException(e.getMessage(), e);
      }
    }
    return url.toString();
  }

  public int getCampaignActionCode() {
    return m_actionCode;
  }

  public Long getCampaignKey() {
    return m_campaignKey;
  }

  public Long getRecipientKey() {
    return m_recipientKey;
  }

  public Long getLinkKey() {
    return m_linkKey;
  }

  public String getLinkURL() {
    return m_linkURL;
  }
}
