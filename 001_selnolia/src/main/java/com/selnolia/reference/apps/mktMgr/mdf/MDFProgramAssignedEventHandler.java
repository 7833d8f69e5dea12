/*
 * Sends notification emails when an MDF program is assigned to a partner. handleEvent stores the
 * event in m_event and calls doEmail(). That method loads every email definition registered for
 * MDFProgramAssignedEvent under the current storefront's partner and sends each through
 * doEmail(IEmailData). Sending is skipped while the program is still in creation status, or when
 * no recipient address remains. The partner token in a to-address list expands to the addresses of
 * that partner's users who hold the Partner.MarketingManager role.
 */
package com.selnolia.reference.apps.mktMgr.mdf;

import com.selnolia.api.apps.mktMgr.mdf.IProgram;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.email.EmailDataNotFoundException;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.email.IEmailDataDictionary;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IRdMDFProgram;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.IRdUserList;
import com.selnolia.bean.simple.MDFProgramAssignmentBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MDFProgramAssignedEventHandler implements EventConsumer {


	/**
	 * A to-address entry equal to this token, compared without case, expands to the assigned
	 * partner's marketing manager addresses.
	 */
	protected static final String PARTNER_TOKEN = "@ASSIGNED_PARTNER@";
    private static final Logger	log				= LogManager.getLogger(MDFProgramAssignedEventHandler.class);
	/**
	 * This is shared state between handleEvent and both doEmail methods. It must be set before
	 * doEmail runs, and each new event overwrites it.
	 */
	protected MDFProgramAssignedEvent m_event = null;



	public MDFProgramAssignedEventHandler() {
		super();
	}

	/**
	 *  Sends the program assignment emails if the event is an MDFProgramAssignedEvent.
	 *
	 * @param event  A selnolia event object.
	 * @return boolean Always true.
	 */

	public boolean handleEvent(SelnoliaEvent event) {
		boolean bReturnValue = true;

		// Any other event is logged as an error but still returns true.
		if (event instanceof MDFProgramAssignedEvent) {
			m_event = (MDFProgramAssignedEvent)event;
			doEmail();

		}
		else {
			log.error("MDFEmailEventHandler: unknown event received.");
		}
		return(bReturnValue);
	}

	/**
	 *  Sends every email configured for the program assigned event in the current storefront.
	 */

	public void doEmail() {
		try {
			IEmailDataDictionary edd = (IEmailDataDictionary)OMWrapper.getObject(IEmailDataDictionary.class);
			Long pKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
			// The email definitions are chosen by event name and by the current storefront's
			// partner key.
			ArrayList edl = edd.getEmailDataList("MDFProgramAssignedEvent", pKey);
			for (int i=0; i<edl.size(); i++) {
				IEmailData ed = (IEmailData)edl.get(i);
				doEmail(ed);
			}

		}
		catch (ICCException e) {
			// If the definitions cannot be loaded, the stack trace is printed and no mail is sent.
			e.printStackTrace();
		}
		catch (EmailDataNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 *  Sends the email described by the given email data for the current program assignment.
	 *
	 * @param ed  The email data to send.
	 */

	public void doEmail(IEmailData ed) {
		try {
			MDFProgramAssignmentBean assignBean = (MDFProgramAssignmentBean)m_event.getObject();
			Long programKey = assignBean.getProgramKey();
			// The program is loaded by the key stored in the assignment, so that its current
			// status can be checked.
			IProgram program = (IProgram)OMWrapper.getObject(IProgram.class, programKey);
			IRdMDFProgram programBean = (IRdMDFProgram)program.getDataBean();

			// we don't send it if the status is "In Creation" (it's being created)
			Long statusCode = programBean.getProgramStatusCode();
			// A null status code throws here, and the catch at the end of the method only logs it.
			if (!statusCode.equals(MDFConstants.STATUS_IN_CREATION)) {

				Long ownerKey = assignBean.getOwnedBy();
				IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
				IRdUserContactHelper uh = iUserMgrAPI.getUserContactHelper(ownerKey);

				Long partnerKey = assignBean.getPartnerKey();
				IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
				IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
				IRdPartner partner = partnerHelper.getDataBean();


				// The recipients are resolved before anything else is read, because an empty
				// result means nothing is sent.
				String to = getToAddress(ed, partnerKey, iUserMgrAPI);

				if (log.isDebugEnabled()) {
					log.debug("MDFProgramAssignedEventHandler will send email to " + to);
				}

				// The length is zero when every entry was empty, for example when the list is only
				// the partner token and the partner has no marketing managers.
				if (to.length() > 0) {
					String from = ed.getFromAddress();
					String cc = ed.getCcAddress();
					String bcc = ed.getBccAddress();
					String resourceBundle = ed.getSubjectBundle();
					String resourceId = ed.getSubjectId();
					String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);

					String messageType = ed.getBody();

					// The enterprise is the partner that owns the current storefront; its legal
					// name goes to sendMail as enterpriseName.
					Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
					IRdPartnerHelper enterprisePartnerHelper = iPartnerMgrAPI.getPartnerHelper(sfKey, false);
					IRdPartner enterprise = enterprisePartnerHelper.getDataBean();
					String enterpriseName = enterprise.getLegalName();

					HashMap requestAttributes = new HashMap();
					requestAttributes.put("MDFProgramAssignment", assignBean);
					requestAttributes.put("owner", uh);
					requestAttributes.put("channelPartner", partner);
					requestAttributes.put("event", m_event);
					requestAttributes.put("enterpriseName", enterpriseName);
					requestAttributes.put("enterprise", enterprise);

					OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);
				}
				else {
					if (log.isDebugEnabled()) {
						log.debug("MDFProgramAssignedEventHandler has no addresses for partner with key " + partnerKey);
					}
				}
			}
		}
		catch (Exception ex) {
			// Any failure while building or sending the mail is only logged, so the remaining
			// email definitions still get sent.
			log.error(ex.getMessage());
		}
	}


	// builds the to-address list, replacing the partner token with the partner's marketing manager addresses
	protected String getToAddress(IEmailData ed, Long partnerKey, IUserMgrAPI iUserMgrAPI) throws ICCException {
		ArrayList list = ed.getToAddressList();
		StringBuffer toAddress = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			String address = (String)list.get(i);
			if (address.equalsIgnoreCase(PARTNER_TOKEN)) {
				String partnerEmail = getEmailAddresses(partnerKey, iUserMgrAPI);
				address = partnerEmail;
			}
			// Empty entries are skipped, so the separator only goes between non-empty parts. With
			// managers M1 and M2, [@ASSIGNED_PARTNER@, X] gives "M1,M2, X".
			if (address.length() == 0) continue;
			if (toAddress.length() > 0) toAddress.append(", ");
			toAddress.append(address);
		}

		return toAddress.toString();
	}


	protected String getEmailAddresses(Long partnerKey, IUserMgrAPI iUserMgrAPI) throws ICCException
	{

		IRdUserList userList = null;
		StringBuffer emailAddressBuf = new StringBuffer("");
		IDsQuery query = null;
		// The query matches every user whose PartnerKey equals the assigned partner's key.
		query = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, partnerKey );

		IAccUserList accUserList = null;
		try
		{
			accUserList = iUserMgrAPI.getUserList( null, query, null );
		}
		catch( ProfileMgrException pe )
		{
			// Profile manager errors are rethrown as ICCException, which reaches doEmail's catch
			// and is logged there.
			throw new ICCException( pe );
		}

		if( accUserList != null )
		{
			ListIterator iter = ((IRdUserList)accUserList).getIterator();
			IRdUser user = null;

			while( iter.hasNext() )
			{
				user = (IRdUser)iter.next();
				// Only users whose roles value contains Partner.MarketingManager are added, joined
				// by "," with no space.
				if (user.getRoles().indexOf("Partner.MarketingManager") > -1) {
					if (emailAddressBuf.length() > 0) {
						emailAddressBuf.append(",");
					}
					emailAddressBuf.append(user.getEmailAddress());
				}
			}
		}

		// This returns an empty string when the user list is null or no user has the role.
		return emailAddressBuf.toString();
	}

}
