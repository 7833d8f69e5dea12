/*
 * Writes private Profile Manager notes for user create and update events. A create stores one note
 * on the new user and another on the user's partner naming the added login. An update stores a
 * single status note on the user, only when the status-change reason is non-blank. Texts come from
 * the user and partner resource bundles, notes go through the note factory obtained from
 * OMWrapper, and an ICCException is logged before true is returned.
 */
package com.selnolia.reference.apps.profileMgr.events;

import com.selnolia.api.apps.profileMgr.note.IProfileMgrNoteFactory;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventConsumer;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event consumer that creates Profile Manager notes for user events.
 */
public class UserEventHandler implements EventConsumer {

	private static final Logger    log      = LogManager.getLogger(UserEventHandler.class);
    
    /**
     * Event consumer method.
     * Default notes are provided for the following actions: User Status Change, User Account Creation
     * @param e SelnoliaEvent.
     */
    public boolean handleEvent(SelnoliaEvent e) {
        try {
        	// The user bundle supplies the user-level texts, and the partner bundle supplies the
        	// text of the note placed on the partner.
        	ResourceBundle userResourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
        	ResourceBundle profileResourceBundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        	
        	
        	IRdUserContactHelper iRdUserContactHelper = null;    
            String note = null;        
            
            // For updates the new helper is used, so notes reflect the user after the change;
            // other event types leave the helper null.
            if(e instanceof UserCreateEvent)
            {
            	iRdUserContactHelper = ((UserCreateEvent) e).getIRdUserContactHelper();
            }
            else if(e instanceof UserUpdateEvent)
            {
            	iRdUserContactHelper = ((UserUpdateEvent) e).getNewIRdUserContactHelper();
            }
            
            // Both keys come from the same bean, so the partner note is stored on the partner
            // recorded for this user.
            Long userKey = iRdUserContactHelper.getDataBean().getUserKey(); 
            Long partnerKey = iRdUserContactHelper.getDataBean().getPartnerKey();
            boolean isPrivate = true;
            String userName = iRdUserContactHelper.getDataBean().getUserLogin();            
            IProfileMgrNoteFactory profileMgrNoteFactory = (IProfileMgrNoteFactory)OMWrapper.getObject(IProfileMgrNoteFactory.class);

            // ### Create Event ###
            if(e instanceof UserCreateEvent) {
            	 // This is the user create account note.  Customize this for account creation	at the user node.					
                note = userResourceBundle.getString("CMGT_I_USER_CREATED");
                // Stored on the user object with the updater from the bean, and private like every
                // note this handler writes.
                profileMgrNoteFactory.createNote(note,userKey,IProfileMgrNoteFactory.USER_OBJECT_TYPE,iRdUserContactHelper.getDataBean().getUpdatedBy(),isPrivate);  
                // Create the note in the partner
                MessageFormat msgFormat = new MessageFormat(profileResourceBundle.getString("CMGT_I_USER_ADDED"));
                // {0} receives the user's login name, so the partner note names the added user.
                Object[] msgData = {userName};
                note = msgFormat.format(msgData);
                profileMgrNoteFactory.createNote(note,partnerKey,IProfileMgrNoteFactory.PARTNER_OBJECT_TYPE,iRdUserContactHelper.getDataBean().getUpdatedBy(),isPrivate);  
            }
            // ### Update Event ###
            else if(e instanceof UserUpdateEvent) {
            	// Only a status change produces an update note; a null or blank reason means no
            	// note at all.
            	String reasonForStatusChange = iRdUserContactHelper.getReasonForStatusChange();				
				// if the status has changed this will contain a non-null value
				if(reasonForStatusChange != null && reasonForStatusChange.trim().length() != 0)
				{
					String newStatus = iRdUserContactHelper.getDataBean().getUserStatusDescription();
					// MessageFormat prints a null argument as the text "null", so a missing
					// description is replaced by an empty string.
					if(newStatus == null)
						newStatus = "";
					MessageFormat msgFormat = new MessageFormat(userResourceBundle.getString("CMGT_I_USER_STATUS_UPDATED"));
					// {0} is the new status description and {1} the change reason.
					Object[] msgData = {newStatus, reasonForStatusChange};
					note = msgFormat.format(msgData);
	                profileMgrNoteFactory.createNote(note,userKey,IProfileMgrNoteFactory.USER_OBJECT_TYPE,
	                								iRdUserContactHelper.getDataBean().getUpdatedBy(),isPrivate);
				}
            }
        }catch(ICCException ex){
	    	// The message is logged and the error is not rethrown; a note already stored for a
	    	// create remains.
	    	log.error("Could not handle User Event " + ex.getMessage());
		}
        // Returned whether or not any note was created.
        return true;
    }

}
