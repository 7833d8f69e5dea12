/*
 * Sends service-contract emails, either when a state-machine input event arrives or when sendEmail
 * is called directly with a pseudo event name. Both paths first store the contract, an optional
 * extra message and the last-updater flag in instance fields. doEmail reads those fields, so they
 * must be set before it runs. Each doEmail call sends one mail built from its email data, with the
 * contract's presentation bean and the storefront's selling partner as request attributes, and may
 * then send a second copy to the contract's last updater. Failures are logged or printed, not
 * thrown.
 */
package com.selnolia.reference.apps.serviceContracts;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.serviceContracts.IServiceContract;
import com.selnolia.api.appservices.email.EmailDataNotFoundException;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.email.IEmailDataDictionary;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdServiceContract;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.orderMgmt.orders.OrderEmailEventHandler;
import com.selnolia.reference.apps.serviceContracts.bean.ServiceContractPresentationBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceContractEmailEventHandler extends OrderEmailEventHandler {

	private static final Logger log = LogManager.getLogger(ServiceContractEmailEventHandler.class);
	/**
	 * Read by doEmail; handleEvent resets it to true, and only a sendEmail call can set it to
	 * false.
	 */
	protected boolean sendToLastUpdaterToo = true;
	protected IServiceContract iServiceContract = null;
	protected String extraMessage = null;
	
	/* (non-Javadoc)
	 * @see com.selnolia.reference.apps.orderMgmt.orders.OrderEmailEventHandler#handleEvent(com.selnolia.api.eventbus.SelnoliaEvent)
	 */
	@Override
	public boolean handleEvent(SelnoliaEvent event) {
		// The event must be an IInputPerformedEvent whose object is an IServiceContract, or the
		// casts throw before any mail is sent. Resetting the other two fields keeps a message or a
		// false flag left by an earlier sendEmail call on this instance out of event-driven mail.
		this.iServiceContract = (IServiceContract) ((IInputPerformedEvent) event).getObject();
		this.extraMessage = null;
		this.sendToLastUpdaterToo = true;
		return super.handleEvent(event);
	}
	
	//Send confirmation mail
	public void sendEmail(IServiceContract contract, String pseudoEventName, String message, boolean sendToLastUpdaterToo) {
		try {
			iServiceContract = contract;
			extraMessage = message;
			this.sendToLastUpdaterToo = sendToLastUpdaterToo;

			IEmailDataDictionary edd = (IEmailDataDictionary) OMWrapper.getObject(IEmailDataDictionary.class);

			Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();


			// Fetches every email data entry registered for the pseudo event name under the
			// current storefront partner, and each entry gets its own doEmail call. Because
			// doEmail catches its own exceptions, one failing entry does not stop the rest.
			ArrayList edl = edd.getEmailDataList(pseudoEventName, sfKey);
			for (int i = 0; i < edl.size(); i++) {
				IEmailData ed = (IEmailData) edl.get(i);
				doEmail(ed);
			}
		} catch (ICCException e) {
			// A failed lookup, including the case where no email data exists for the name, is
			// printed and nothing is sent.
			e.printStackTrace();
		} catch (EmailDataNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void doEmail(IEmailData ed) {
		try {
			IRdServiceContract contractBean = (IRdServiceContract) iServiceContract.getDataBean();
	
			String from = ed.getFromAddress();
	
			// The recipient comes from the inherited getToAddress, given the email data and the
			// contract's data bean.
			String to = getToAddress(ed, contractBean);
			String cc = ed.getCcAddress();
			@SuppressWarnings("unused")
			String bcc = ed.getBccAddress();
	
			String resourceBundle = ed.getSubjectBundle();
			String resourceId = ed.getSubjectId();
	
			String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);
	
			ServiceContractPresentationBean presentationBean = (ServiceContractPresentationBean) iServiceContract.getPresentationBean(false);
			// The single presentation bean is passed as a one-element list under listOfCarts.
			// extraMessage and event are added only when they are non-null.
			ArrayList listOfCarts = new ArrayList();
			listOfCarts.add(presentationBean);

			Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
	
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
			IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
			IRdPartner partner = partnerHelper.getDataBean();
	
			String messageType = ed.getBody();
			HashMap requestAttributes = new HashMap();
			requestAttributes.put("listOfCarts", listOfCarts);
			requestAttributes.put("sellingPartner", partner);
			if (extraMessage != null)
				requestAttributes.put("extraMessage", extraMessage);
			if (m_event != null)
				requestAttributes.put("event", m_event); 
	
			OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);

			// A second mail goes to the last updater only when both the preference and the flag
			// are true. Event-driven sends reset the flag to true before mailing.
			boolean sendEmailToLastUpdater = LegacyPreferences.getBoolean("C3_Orders.sendOrderEmailsToLastUpdater") && sendToLastUpdaterToo;
			if (sendEmailToLastUpdater) {
				Long updaterKey = contractBean.getUpdatedBy();
						
				IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
				IRdUserContactHelper uh = iUserMgrAPI.getUserContactHelper(updaterKey, false);
				String updater_email = uh.getDataBean().getEmailAddress();
				
				// The second mail goes out only when the updater has an email address that
				// differs, ignoring case, from owner_email. cc is cleared and this sendMail
				// overload takes no bcc, so only the updater receives this copy.
				if (updater_email != null && !updater_email.equalsIgnoreCase(owner_email)) {
					to = updater_email;
					cc = "";

					OutOfBandMailHelper.sendMail(from, to, cc, subject, messageType, requestAttributes);
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a missing resource key, is logged and swallowed, so callers
			// never see a mail failure.
			log.error(ex.getMessage(), ex);
		}
	}
}
