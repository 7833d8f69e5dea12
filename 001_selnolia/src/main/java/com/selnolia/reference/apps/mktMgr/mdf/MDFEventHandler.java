/*
 * Handles MDF activity request events and sends their notification emails. handleEvent passes only
 * the approval request approved, denied and cancelled events and the claim approved and denied
 * events to the inherited input handler. All other events are ignored and return true. doEmail
 * reads the activity request from the inherited m_event. It builds the recipients, subject and
 * enterprise details, then hands them with the activity data to OutOfBandMailHelper. Because of
 * this, m_event must hold an event whose object is an IRdMDFActivityRequest before doEmail runs.
 */
package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdMDFActivityRequest;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDFEventHandler extends InputPerformedEventHandler {

	/**
	 * A to-address entry equal to this token, compared without case, is replaced by the activity
	 * owner's email address.
	 */
	protected static final String owner_token = "@OWNER@";
    private static final Logger	log					= LogManager.getLogger(MDFEventHandler.class);


	public MDFEventHandler() {
		super();
	}


	/**
	 *  Passes MDF approval request and claim events on to the base handler.
	 *
	 * @param event  A selnolia event object.
	 * @return boolean The base handler's result for those events, otherwise true.
	 */

	public boolean handleEvent(SelnoliaEvent event) {
		boolean bReturnValue = true;
		log.debug("MDFEventHandler handling an event.");

		// Only these five event types reach the base handler; any other event, including other MDF
		// events, returns true without processing.
		if ((event instanceof MDFApprovalRequestApprovedEvent) ||
			(event instanceof MDFApprovalRequestDeniedEvent) ||
			(event instanceof MDFApprovalRequestCancelledEvent) ||
			(event instanceof MDFClaimApprovedEvent) ||
			(event instanceof MDFClaimDeniedEvent))
		{
			bReturnValue = super.handleEvent(event);
		}
		return(bReturnValue);
	}

	/**
	 *  Sends the email described by the given email data for the activity request of the current event.
	 *
	 * @param ed  The email data to send.
	 */

	public void doEmail(IEmailData ed) {
		log.debug("MDFEventHandler attempting to send an email.");
		try {
			// If the event object is not an activity request, the cast throws, and the catch at
			// the end only logs it.
			IRdMDFActivityRequest activityRequestBean = (IRdMDFActivityRequest)(m_event.getObject());
			Long ownerKey = activityRequestBean.getOwnedBy();

			IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
			// The owner's contact helper is used both to resolve the owner token and as the
			// "owner" mail attribute.
			IRdUserContactHelper uh = iUserMgrAPI.getUserContactHelper(ownerKey);

			String from = ed.getFromAddress();
			String to = getToAddress(ed, activityRequestBean, uh);
			String cc = ed.getCcAddress();
			String bcc = ed.getBccAddress();
			String resourceBundle = ed.getSubjectBundle();
			String resourceId = ed.getSubjectId();
			// The subject is looked up by resource id in the bundle named by the email data.
			String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);
			Long partnerKey = activityRequestBean.getPartnerKey();
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
			IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
			IRdPartner partner = partnerHelper.getDataBean();


			// The enterprise is the partner that owns the current storefront; its legal name is
			// passed separately as enterpriseName.
			Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
			IRdPartnerHelper enterprisePartnerHelper = iPartnerMgrAPI.getPartnerHelper(sfKey, false);
			IRdPartner enterprise = enterprisePartnerHelper.getDataBean();
			String enterpriseName = enterprise.getLegalName();

			// The email data's body value is passed to sendMail as its message type argument.
			String messageType = ed.getBody();

			// These names are the keys under which sendMail receives the request, owner, partner,
			// event and enterprise objects.
			HashMap requestAttributes = new HashMap();
			requestAttributes.put("MDFActivityRequest", activityRequestBean);
			requestAttributes.put("owner", uh);
			requestAttributes.put("channelPartner", partner);
			requestAttributes.put("event", m_event);
			requestAttributes.put("enterpriseName", enterpriseName);
			requestAttributes.put("enterprise", enterprise);

			OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);
			log.debug("MDFEventHandler sent an email.");
		}
		catch (Exception ex) {
			// Any failure ends this send and logs only the message, so the caller gets no error
			// and no mail.
			log.error(ex.getMessage());
		}
	}

	// builds the to-address list, replacing the owner token with the owner's email address
	protected String getToAddress(IEmailData ed, IRdMDFActivityRequest activityRequestBean, IRdUserContactHelper uh) throws ICCException {
		ArrayList list = ed.getToAddressList();
		StringBuffer toAddress = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			// Every entry except the first is preceded by ", "; the list [@OWNER@, X] becomes
			// "<owner's email>, X".
			if (i != 0) toAddress.append(", ");
			String address = (String)list.get(i);
			if (address.equalsIgnoreCase(owner_token)) {
				String owner_email = uh.getDataBean().getEmailAddress();
				address = owner_email;
			}
			toAddress.append(address);
		}

		return toAddress.toString();
	}
}
