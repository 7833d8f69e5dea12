/*
 * Handles a submitted quote request in two steps: it runs the inherited input-performed handling
 * only when the RFQ mail preference is on, then tries to create an RFQ system task whatever the
 * mail outcome. Both steps read the proposal bean from the inherited m_event. doEmail builds the
 * RFQ mail from the email data, that proposal and the current storefront's partner. Failures in
 * either step are logged at info level and swallowed, so they never reach the caller.
 */
package com.selnolia.reference.apps.proposal;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.proposal.IProposal;
import com.selnolia.api.apps.taskMgr.ITaskFactory;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.proposal.bizAPI.Proposal;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdProposal;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.proposal.bean.ProposalPresentationBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles a submitted RFQ. Builds on the InputPerformedEventHandler.
 *
 */
public class QuoteSubmittedEventHandler extends InputPerformedEventHandler {

    private static final Logger log = LogManager.getLogger(QuoteSubmittedEventHandler.class);
    /**
     * Sends the RFQ mail if enabled, then creates the RFQ task.
     */
    @Override
    public boolean handleEvent(SelnoliaEvent event) {
        boolean sendRFQEmail = LegacyPreferences.getBoolean("C3_Orders.sendRFQEmails");
        boolean bReturnValue = true;
        if (sendRFQEmail) {
            // Only the inherited handler's result is returned; with the preference off the method
            // returns true.
            bReturnValue = super.handleEvent(event);
        }
        // Task creation runs even when mail is disabled, and its failure does not change the
        // return value.
        createTask();
        return bReturnValue;
    }

    /**
     * Creates the RFQ system task for the submitted proposal.
     */
    public void createTask() {
        try {
            // The event object must be an IRdProposal; a failed cast or lookup is caught below, so
            // no task is created.
            IRdProposal bean = (IRdProposal) m_event.getObject();
            ITaskFactory iTaskFactory = (ITaskFactory) OMWrapper.getObject(ITaskFactory.class);
            Long commerceKey = bean.getShoppingCartKey();
            Long partnerKey = bean.getPartnerKey();
            Long ownedBy = bean.getOwnedBy();
            iTaskFactory.createRFQSystemTask(commerceKey, partnerKey, ownedBy);
        } catch (Exception ex) {
            // Only the message is logged, at info level, so a failed task creation is easy to
            // miss.
            log.info(ex.getMessage());
        }
    }

    /**
     * Sends the RFQ email to the configured CSR address.
     *
     * @param ed the email data
     */
    public void doEmail(IEmailData ed) {
        try {
            String from = ed.getFromAddress();
            String to = ed.getToAddress();

            // The recipient is always the CSR address for RFQs.
            to = LegacyPreferences.getString("C3_Orders.CSREmailAddressForRFQ");

            String cc = ed.getCcAddress();
            String bcc = ed.getBccAddress();

            String resourceBundle = ed.getSubjectBundle();
            String resourceId = ed.getSubjectId();
            // A missing bundle or key throws here; the catch below then drops the whole mail.
            String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);

            IRdProposal bean = (IRdProposal) m_event.getObject();
            IProposal proposal = (IProposal) OMWrapper.getObject(Proposal.class, bean);
            ProposalPresentationBean proposalPBean = (ProposalPresentationBean) OMWrapper.getObject(ProposalPresentationBean.class, proposal, new Boolean(false));
            // The one proposal is passed as a one-element list under the listOfCarts attribute.
            ArrayList listOfCarts = new ArrayList();
            listOfCarts.add(proposalPBean);

            // Look up the partner of the current storefront as the selling partner.
            Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
            // The partner is resolved from the storefront context, not from the proposal's own
            // partner key.
            IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
            IRdPartner partner = partnerHelper.getDataBean();

            // The body field carries the message type that the mail helper is given, not the mail
            // text.
            String messageType = ed.getBody();

            HashMap requestAttributes = new HashMap();
            requestAttributes.put("listOfCarts", listOfCarts);
            requestAttributes.put("sellingPartner", partner);

            // Add the event if there is one.
            if (m_event != null) {
                requestAttributes.put("event", m_event);
            }

            OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);
        } catch (Exception ex) {
            // Any failure above means no mail is sent and only an info log is written.
            log.info(ex.getMessage());
        }
    }
}
