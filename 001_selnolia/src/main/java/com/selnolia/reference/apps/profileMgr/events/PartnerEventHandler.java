/*
 * Turns partner create and update events into private Profile Manager notes, with the note texts
 * taken from the partner resource bundle. The handler takes the partner helper from the event,
 * reads the keys, name and updater from its data bean, and passes each note to the note factory
 * obtained from OMWrapper. A create stores a note on the new partner and, when it has a parent, a
 * node note on that parent. An update stores a status note and a credit-limit note, each only when
 * its change reason is non-blank. An ICCException is logged, and the method returns true on every
 * path that reaches its end.
 */
package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.note.IProfileMgrNoteFactory;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event consumer that creates Profile Manager notes for partner events.
 */
public class PartnerEventHandler implements EventConsumer {

    private static final Logger    log      = LogManager.getLogger(PartnerEventHandler.class);

    /**
     * Event consumer method.
     * Default notes are provided for the following actions: Status Change, Credit Limit Change, Partner Account Creation,
     * Partner Node Creation.
     * @param e SelnoliaEvent.
     */
    public boolean handleEvent(SelnoliaEvent e) {
        try {
            // The bundle is fetched on each event; getString throws MissingResourceException for
            // an absent key, a runtime exception that the ICCException catch below does not
            // handle.
            ResourceBundle profileResourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
            
            IRdPartnerHelper partnerHelper = null;    
            String note = null;        
            
            // Update events supply the new helper, so notes describe the partner as it is after
            // the change; any other event type leaves the helper null.
            if(e instanceof PartnerCreateEvent)
            {
            		partnerHelper = ((PartnerCreateEvent) e).getPartnerHelper();
            }
            else if(e instanceof PartnerUpdateEvent)
            {
                partnerHelper = ((PartnerUpdateEvent) e).getNewPartnerHelper();
            }

            Long partnerKey = partnerHelper.getDataBean().getPartnerKey(); 
            // Every note written by this handler is marked private.
            boolean isPrivate = true;
            String partnerName = partnerHelper.getDataBean().getPartnerName();
            Long parentKey = partnerHelper.getDataBean().getParentKey();
            IProfileMgrNoteFactory profileMgrNoteFactory = (IProfileMgrNoteFactory)OMWrapper.getObject(IProfileMgrNoteFactory.class);

            // ### Create Event ###
            if(e instanceof PartnerCreateEvent)
            {
            		// This is the create account note.  Customize this for account creation					
                note = profileResourceBundle.getString("CMGT_I_PROFILE_CREATED");
                // Stored on the new partner itself and attributed to the user in the bean's
                // updated-by field.
                profileMgrNoteFactory.createNote(note,partnerKey,IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE, partnerHelper.getDataBean().getUpdatedBy(),isPrivate);                
					
                // If the parent key is not null we will add a node creation note to the parent of the new account.
					if(parentKey != null)	
					{
                    // The pattern's {0} is filled with the new partner's name, and the note is
                    // stored on the parent key rather than on the new partner.
                    MessageFormat msgFormat = new MessageFormat(profileResourceBundle.getString("CMGT_I_PROFILE_NODE_CREATED"));
                    Object[] msgData = {partnerName};
                    note = msgFormat.format(msgData);
						profileMgrNoteFactory.createNote(note, parentKey,IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE, partnerHelper.getDataBean().getUpdatedBy(),isPrivate);               					
					}
            }
            // ### Update Event ###
            else if(e instanceof PartnerUpdateEvent)
            {
                note = "";
                // A non-blank reason is what marks a change; the status and credit-limit blocks
                // are independent, so one update can produce zero, one or two notes.
                String reasonForStatusChange = partnerHelper.getReasonForStatusChange();
                String reasonForCreditLimit  = partnerHelper.getReasonForCreditLimitChange();

                // If the status has changed this will contain a non-null value
					if(reasonForStatusChange != null && reasonForStatusChange.trim().length() != 0)
                {                	
                    MessageFormat msgFormat = new MessageFormat(profileResourceBundle.getString("CMGT_I_PROFILE_STATUS_UPDATED"));
                    Long currentPartnerStatus = partnerHelper.getDataBean().getPartnerStatusCode();
                    String currentPartnerStatusDescription = "";
                    // A null status code leaves the description empty; otherwise the code,
                    // narrowed to int, is looked up in the PartnerStatus table, so code 3 yields
                    // the description stored for entry 3.
                    if(currentPartnerStatus != null)
                    	currentPartnerStatusDescription = AppsLookupHelper.getLookupDescription("PartnerStatus", currentPartnerStatus.intValue());
                    // {0} is the current status description and {1} the change reason.
                    Object[] msgData = {currentPartnerStatusDescription,reasonForStatusChange};
                    note = msgFormat.format(msgData);
                    if(note.trim().length() !=0)
                        profileMgrNoteFactory.createNote(note,partnerKey, IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE, partnerHelper.getDataBean().getUpdatedBy(),isPrivate);
					}
                    
                note = "";

                // If the credit limit has changed this will contain a non-null value
					if(reasonForCreditLimit != null && reasonForCreditLimit.trim().length() != 0)
					{                    

						MessageFormat msgFormat = new MessageFormat(profileResourceBundle.getString("CMGT_I_PROFILE_CREDIT_LIMIT_UPDATED"));                            
                    BigDecimal currentCreditLimit = partnerHelper.getDataBean().getCreditLimit();
						// Starts as the bundle's no-limit text, which is kept when the bean holds
						// no credit limit.
						String currentCreditLimitToString = profileResourceBundle.getString("CMGT_I_PROFILE_CREDIT_LIMIT_NO_LIMIT");
						
						if(currentCreditLimit != null)
						{
                    	Long creditLimitCurrencyCode = partnerHelper.getDataBean().getCreditCurrencyCode();
                        // The amount is formatted with the partner's credit currency code and the
                        // extended-price decimal precision.
                        int precision = FormattingUtils.getExtPriceDecimalPrecision();
                        currentCreditLimitToString  = FormattingUtils.formatPrice(creditLimitCurrencyCode, 
                        													currentCreditLimit, precision);
						}
						
						// {0} is the formatted amount or the no-limit text, {1} the change reason.
						Object[] msgData = {currentCreditLimitToString, reasonForCreditLimit};
                    note = msgFormat.format(msgData); 
                    if(note.trim().length() !=0)
                        profileMgrNoteFactory.createNote(note,partnerKey,IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE, partnerHelper.getDataBean().getUpdatedBy(),isPrivate);
					}
            }

        }catch(ICCException ex){
	    	// Only ICCException is caught: its message is logged, any note already stored stays
	    	// stored, and the handler still returns true.
	    	log.error("Could not handle Partner Event " + ex.getMessage());
		}
        return true;
    }

}
