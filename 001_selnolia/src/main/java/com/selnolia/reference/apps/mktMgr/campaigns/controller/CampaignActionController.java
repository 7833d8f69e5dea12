/*
 * Controller that handles a campaign action read from the request. It loads the action and its
 * campaign, decides whether the request runs in test mode, and then either records a click and
 * redirects to the link URL, records an unsubscribe and forwards to the JSP, or records a view.
 * execute must run first, because it fills the m_action, m_campaignKey, m_recipientKey and
 * m_testMode fields that the three handler methods read. In test mode the handlers still log, and
 * redirects are still sent, but nothing is written through the campaign manager.
 */
package com.selnolia.reference.apps.mktMgr.campaigns.controller;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaign;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignAction;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignMgr;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccCampaign;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for processing different email campaign actions.
 */
public class CampaignActionController extends 
ForwardController {


	@Override
	public void execute()
		throws ICCException, IOException, ControllerException {
		
		try {
			ICampaignMgr campaignMgr = (ICampaignMgr)OMWrapper.getObject(ICampaignMgr.class);
			m_action = campaignMgr.getCampaignActionFromRequest(request);
			int operation = m_action.getCampaignActionCode();
			m_recipientKey = m_action.getRecipientKey();
			m_campaignKey = m_action.getCampaignKey();
			
			ICampaign campaign = getCampaignHeader();
			IAccCampaign campaignBean = campaign.getDataBean();
			Long campaignStatus = campaignBean.getCampaignStatusCode();
			
			// Test mode is set when the campaign status equals DISABLED or ENABLED, or when the
			// recipient key is -1.
			if (CampaignConstants.DISABLED.equals(campaignStatus) ||
					CampaignConstants.ENABLED.equals(campaignStatus) || m_recipientKey.equals(new Long(-1))) {
				m_testMode = true;
			}
			
			// dispatch on the action code: redirect, unsubscribe or view
			if (94583 == operation) {
				redirect();
			} else if (32546 == operation) {
				unsubscribe();
				callJSP();
			} else if (77421 == operation) {
				recordViewEvent();
			}
			
		} catch (CampaignException ex) {
			throw new ControllerException( ex.getMessage(), ex );
		}
	}

	protected ICampaign getCampaignHeader() throws CampaignException {
		try {
			// The campaign is looked up by m_campaignKey, so this depends on execute having read
			// the action first; an ICCException becomes a CampaignException.
			ICampaign campaign = (ICampaign)OMWrapper.getObject(ICampaign.class, m_campaignKey);
			return campaign;
		} catch (ICCException e) {
			throw new CampaignException(e.getMessage(), e);
		}
	}
	
	protected void unsubscribe() throws CampaignException {
		try {
			log.info("Processing request to unsubscribe from campaign " + m_campaignKey);
			if (!m_testMode) {
				Long linkKey = m_action.getLinkKey();
				ICampaignMgr campaignMgr = (ICampaignMgr)OMWrapper.getObject(ICampaignMgr.class);
				campaignMgr.unsubscribeRecipient(m_campaignKey, m_recipientKey, linkKey);
			}
		} catch (ICCException e) {
			throw new CampaignException(e.getMessage(), e);
		}
	}

	protected void redirect() throws CampaignException {
		try {
			String redirectURL = m_action.getLinkURL();
			log.info("Recording click event in campaign " + m_campaignKey + ", redirecting to " + redirectURL);
			if (!m_testMode) {
				Long linkKey = m_action.getLinkKey();
				ICampaignMgr campaignMgr = (ICampaignMgr)OMWrapper.getObject(ICampaignMgr.class);
				campaignMgr.recordClickEvent(m_campaignKey, m_recipientKey, linkKey);
			}
			
			// Building a URL only checks its syntax; a malformed value is logged, and the redirect
			// is still sent with the same string.
			try {
				new URL(redirectURL);
			} catch (MalformedURLException e) {
				log.info("Malformed URL" + redirectURL + " received in response to campaign: " + m_campaignKey);
			}
			
			response.sendRedirect(redirectURL);
		} catch (Exception e) {
			throw new CampaignException(e.getMessage(), e);
		}
	}
	protected void recordViewEvent() throws CampaignException {
		try {
			log.info("Recording view event on campaign " + m_campaignKey);
			if (!m_testMode) {
				ICampaignMgr campaignMgr = (ICampaignMgr)OMWrapper.getObject(ICampaignMgr.class);
				campaignMgr.recordViewEvent(m_campaignKey, m_recipientKey);
			}
		} catch (ICCException e) {
			throw new CampaignException(e.getMessage(), e);
		}
	}
	
	protected Long m_campaignKey = null;
	protected Long m_recipientKey = null;
	protected int m_campaignAction = 0;
	protected ICampaignAction m_action = null;
	/**
	 * Set only in execute; when true, the handlers skip every call to the campaign manager.
	 */
	protected boolean m_testMode = false;
	
	private static final Logger log = LogManager.getLogger(CampaignActionController.class);
}
