package com.selnolia.apps.profileMgr.userMgr.sync;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserLocalBeanSyncher;
import com.selnolia.api.apps.profileMgr.userMgr.sync.IUserSyncHandler;
import com.selnolia.api.appservices.sync.ISyncRecordIdentifier;
import com.selnolia.api.appservices.sync.ISyncStub;
import com.selnolia.api.appservices.sync.SyncUtil;
import com.selnolia.api.appservices.sync.SynchronizationException;
import com.selnolia.api.context.DomainPartnerHelper;
import com.selnolia.api.dataservices.ConcurrencyException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.email.EmailException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserSyncBean;
import com.selnolia.bean.simple.UserSyncHeaderBean;
import com.selnolia.bean.simple.UserSyncHeaderListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/*
 * Class to handle the Synchronization extension events for the Users
 * Generates/Consumes the Synchronization events for the user sync headers.
 */
public class UserSyncHandler implements IUserSyncHandler {

    /**
     * Concatenating a Class uses its toString, so the logger name is "SYNC.class " followed by the
     * fully qualified class name.
     */
    private static final Logger log = LogManager.getLogger("SYNC." + UserSyncHandler.class);
    private String[]   emailRecipients             = new String[0];
    private String     emailSender                 = null;
    private String     emailServer                 = null;
    private SendSMTP   smtpObj                     = null;
    private Map        oParameterMap               = null;
    private ISyncStub  syncStub                    = null;


    public UserSyncHandler() {
        init();
    }

    /**
     * Setup stops at the first failure, and every field after the failing step keeps its default.
     * An error while reading the recipients list, for example, also leaves syncStub null.
     */
    private void init() {
        try {
            String emailList =
                LegacyPreferences.getString("SterlingFulfillment.Synchronization.UserSynchronization.FailureEmailRecipients");
            // No trimming is done, so spaces after the commas stay part of each recipient.
            emailRecipients = emailList.split(",");
            emailSender = LegacyPreferences.getString("C3_Commerce_Manager.General.EmailSenderName");

            emailServer = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost");
            smtpObj = new SendSMTP(emailServer);

            syncStub = (ISyncStub)OMWrapper.getObjectByName(ISyncStub.class.getCanonicalName());

        } catch (Throwable t) {
            // log the error and continue with the defaults
            log.error("Error while initializing UserSyncHandler", t);
        }
    }

    /** @param paramMap - The Map which has all parameters from the database set */
    @Override
    public void setSyncParameters(Map paramMap) {
        oParameterMap = paramMap;
    }

    /* Return the database set parameters */
    public Object getParameter(String sParamName) {
        // Null until setSyncParameters is called.
        if (oParameterMap == null)
            return null;
        return oParameterMap.get(sParamName);
    }

    /*
     * Builds the UserSyncBean from the sync header and the user contact,
     * restoring the user contact (also when deleted) if none is given.
     */
    private UserSyncBean getUserSyncBean(UserSyncHeaderBean userSyncHdrBean,
                                           UserContactBean userContactBean)throws ObjMgrException,
                                                                                  ICCException {
        log.debug("Getting user sync bean for sync header bean with user key: "+userSyncHdrBean.getUserKey());
        UserSyncBean userSyncBean =
            (UserSyncBean)OMWrapper.getObjectByName(UserSyncBean.class.getCanonicalName());
        Long userKey = userSyncHdrBean.getUserKey();

        if (userContactBean == null) {
            IDsQuery qry = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
            userContactBean = (UserContactBean)OMWrapper.getObjectByName(UserContactBean.class.getCanonicalName());
            DataContext ctx=new DataContext();
            try{
                userContactBean.restore(ctx,qry);  
                userContactBean.getUserContactAddressIterator();//Need to add addresses and 
                //phones if the user is active, since these wont be fetched as the code
                //initially was written to handle deleted users
                userContactBean.getUserContactPhoneIterator();
            }
            catch (NoDataFoundException ex) {
                log.debug("User with userKey : "+userKey+" is deleted ");
                // The second restore includes inactive rows. The address and phone iterators are
                // not called on this path, so only the contact itself is loaded.
                ctx.setShowInactive();//To get the deleted User!!!
                userContactBean.restore(ctx,qry);    
            }
        }

        log.debug("User Sync:::Adding User and Sync header object to User Sync");

        userSyncBean.addUserContact(userContactBean);
        userSyncBean.addUserSyncHeader(userSyncHdrBean);

        return userSyncBean;
    }

    private void syncUserSyncBean (UserSyncBean userSyncBean) throws SynchronizationException,                                                      ObjMgrException,
                                                          DataServicesException {
        // Only the first header is used; getUserSyncBean adds exactly one.
        UserSyncHeaderBean userSyncHdrBean =
            (UserSyncHeaderBean)userSyncBean.getUserSyncHeaderIterator().next();
            
        String syncAction = userSyncBean.getSyncAction();            
        // The action is derived only when the caller left it blank. An inactive contact
        // (ActiveFlag "N") becomes Delete, a header with no SyncDate becomes Create, and anything
        // else becomes Modify. generateAndSendSyncEvent sets the action beforehand, so there this
        // step is skipped.
        if (userSyncBean.getSyncAction() == null || userSyncBean.getSyncAction().trim().length() <= 0) {
            if(userSyncBean.getUserContactBean().getActiveFlag().equals("N")) {
                syncAction = "Delete";
            }
            else
            if(userSyncHdrBean.getSyncDate() == null) {
                syncAction = "Create";
            }
            else {
                syncAction = "Modify";
            }
            userSyncBean.setSyncAction(syncAction);
        }
            
        // Transmit depending on the Invocation Mode and the queueName
        if (LegacyPreferences.getString("SterlingFulfillment.Synchronization.UserSynchronization.InvocationMode").equals("Asynchronous")) {
            String sQueueName = LegacyPreferences.getString("SterlingFulfillment.JMS.UserSynchronizationQueue");
            // If queueing reports false, the header is not touched and the user is picked up again
            // on the next run.
            if (syncStub.placeSyncEventInQueue(userSyncBean, "UserSyncRequest", sQueueName)) {
                // After a successful queue write the header is read again, because the user may
                // have been edited while the event was being built. Comparing the fresh dates with
                // the ones that were sent decides whether the flag may be cleared.
                UserSyncHeaderBean userSyncHdrBean2 = getUserSyncHdrBean(userSyncHdrBean.getUserKey());
                if(userSyncHdrBean2 != null) {
                    // For example, the sent header has a local update of 10:00 and the fresh
                    // header shows 10:02. The newer change still needs its own event, so only the
                    // sync date is written and IsSyncRequired keeps its current value.
                    if ( ( (userSyncHdrBean2.getSyncDate() != null) && userSyncHdrBean2.getSyncDate().after(userSyncHdrBean.getLocalUpdateDate()) ) ||
                         userSyncHdrBean2.getLocalUpdateDate().after(userSyncHdrBean.getLocalUpdateDate())) {
                        // synchronization date was set, message was written successfully on to jms, but is needed
                        // because User has been modified once again, so do not set is_sync_req = 'N'
                        updateSyncDate(userSyncHdrBean, userSyncBean.getSyncAction());
                    }
                    else {
                        userSyncHdrBean.setIsSyncRequired("N");
                        updateSyncDate(userSyncHdrBean, userSyncBean.getSyncAction());
                    }
                }
            }
        } else if (LegacyPreferences.getString("SterlingFulfillment.Synchronization.UserSynchronization.InvocationMode").equals("Synchronous")) {
            syncStub.sendSyncEvent(userSyncBean, "UserSyncRequest",
                                   LegacyPreferences.getString("SterlingFulfillment.Synchronization.UserSynchronization.SynchronousService"));
            // Here the flag is cleared once sendSyncEvent returns; if that call throws, the flag
            // stays set.
            userSyncHdrBean.setIsSyncRequired("N");
            updateSyncDate(userSyncHdrBean, userSyncBean.getSyncAction());
        }
            
    }
    
    
    private void updateSyncDate(UserSyncHeaderBean userSyncHdrBean, String modType)
                                                                    throws DataServicesException {
        DataContext oCtx = new DataContext();
        // The sync date is copied from the local update date rather than taken from the clock, so
        // later comparisons against LocalUpdateDate use values from the same source.
        userSyncHdrBean.setSyncDate(userSyncHdrBean.getLocalUpdateDate());
        userSyncHdrBean.persist(oCtx);

        // For Delete the header is first saved with its sync date and then removed in a second
        // persist.
        if(modType.equals("Delete")) {
            userSyncHdrBean.delete();//Delete the Beans on the first Pass
            userSyncHdrBean.persist(oCtx);
        }
    }

    /**
     * A NoDataFoundException is only logged, and the bean obtained before the restore is still
     * returned. The result is null only if the object manager yields no bean.
     */
    private UserSyncHeaderBean getUserSyncHdrBean(Long userKey)throws
        ObjMgrException, DataServicesException {

        UserSyncHeaderBean userSynHdrBean = null;
        try{
            userSynHdrBean =
                (UserSyncHeaderBean)OMWrapper.getObjectByName(UserSyncHeaderBean.class.getCanonicalName());
            IDsQuery qry = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
            userSynHdrBean.restore(new DataContext(),qry);    
        }
        catch (NoDataFoundException ex) {
            log.debug("UserSync Hdr is deleted for User: "+userKey);
        }

        return userSynHdrBean;
    }
    
    
    /**
     * Tells if TARGET user has RUP partner.
     * 
     * When user hasn't RUP partner we need to ignore all sync events
     * for that user and update that users sync extension info with
     * is_sync_req = 'N';
     * */
    private boolean isUserPartnerRUP(UserSyncBean userSyncBean,
                                     boolean bUpdateExtIfNotRUP)
    throws DataServicesException, ObjMgrException, ProfileMgrException
    {
           UserSyncHeaderBean userSyncHdrBean =
               (UserSyncHeaderBean)userSyncBean.getUserSyncHeaderIterator().next();
           UserContactBean userContactBean = userSyncBean.getUserContactBean();
           Long lCurrentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
           IPartnerMgrAPI iPartnerMgrAPI = 
                   (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getCanonicalName());
           Long lRUPPartnerKey = iPartnerMgrAPI.getRegisteredUserPartnerKeyForStorefront(lCurrentStorefrontKey);
           
           // A null RUP key means every user of this storefront counts as non-RUP.
           if (lRUPPartnerKey != null && 
               lRUPPartnerKey.longValue() == userContactBean.getPartnerKey().longValue())
           {
               //RUP partner for active storefront
               return true;
           }
           
           //Not RUP partner for target user
           if(bUpdateExtIfNotRUP)
           {
               //Because of this we won't check again and again if user was found
               //to not have RUP partner.
               userSyncHdrBean.setIsSyncRequired("N");
               // Persisting the cleared flag keeps the batch query from selecting this user again.
               userSyncHdrBean.persist(new DataContext());
           }
           return false;
    }

    /**
     * Synchronizes all users of the current storefront that are flagged as requiring synchronization.
     */
    @Override
    public boolean checkAndSendSyncEvents() throws SynchronizationException {
        UserSyncBean userSyncBean = null;

        try {
            Long currentStoreFrontKey =
                DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();
            // Get all the records which needs synchronization
            UserSyncHeaderListBean userSyncHeaderListBean =
                (UserSyncHeaderListBean)OMWrapper.getObjectByName(UserSyncHeaderListBean.class.getCanonicalName());
            // Get all the records list for the current StoreFront
            IDsQuery userSyncQry =
                QueryHelper.newWhereClause("IsSyncRequired", DsQueryOperators.EQUALS, "Y");
            IDsQuery userContactQry =
                QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, currentStoreFrontKey);
            // Restricts the flagged headers to user keys whose UserContact rows belong to the
            // current storefront.
            userContactQry =
                    QueryHelper.newSubQuery("UserKey", "UserContact", "UserKey",
                                            userContactQry, true);
            IDsQuery qry =
                QueryHelper.joinWhereClauses(userSyncQry, DsQueryOperators.AND, userContactQry);
            DataContext ctx = new DataContext();
            // NumUsersToBeSynched must be set to a Long before this runs. Zero or a negative value
            // means no cap on the number of users restored.
            Long numOfRecords = (Long) getParameter("NumUsersToBeSynched");
            if(numOfRecords.intValue() > 0) {
                ctx.setMaxResults(numOfRecords.intValue());
                ctx.setMaxPaginatedResults(numOfRecords.intValue());
            }
            log.debug("User Sync:::Restoring the List of Users from Sync Extension Table which will be Synched");
            //Disable the Access Check as in fulfillment we need to be able to sync the users across all the partners
            ctx.disableAccessCheck();
            // Rows are fetched 100 per page, and the do/while below walks every page.
            ctx.setNumPerPage(100);
            userSyncHeaderListBean.restore(ctx,qry);

            boolean hasMorePages = false;

            do {
                Iterator syncBeanListIter = userSyncHeaderListBean.getIterator();

                while (syncBeanListIter.hasNext()) {
                    UserSyncHeaderBean userSyncHdrBean = (UserSyncHeaderBean)syncBeanListIter.next();
                    userSyncBean = getUserSyncBean(userSyncHdrBean, null);
                    
                    if(!isUserPartnerRUP(userSyncBean, true))
                    {
                        log.info("User doesn't belong to Registered User Partner - not synchronizing!");
                        continue;
                    }

                    try {
                        syncUserSyncBean(userSyncBean);
                    } catch (Exception t) {
                        // ok to just log it - sync of other users may not fail if single one does
                        log.error("Synchronization Exception while processing User "+
                                  userSyncBean.getUserContactBean().getUserLogin(), t);
                        // Each failing user triggers its own failure email, and the loop continues
                        // with the next header.
                        processException(userSyncBean, t, "processing Output");
                    }
                }
                // Get the records for the next page
                hasMorePages = false;
                // After getNextPage the iterator is obtained again at the top of the next pass.
                if (userSyncHeaderListBean.morePages()) {
                    userSyncHeaderListBean.getNextPage();
                    hasMorePages = true;
                }
            } while (hasMorePages);
        } catch (ICCException se) {
            //Catch all to make sure error is handled
            processException(userSyncBean, se, "processing Output");
            // userSyncBean still holds the last user processed. It is null if the failure came
            // before the first one, and then no email is sent.
            throw new SynchronizationException(se);
        } catch (Exception ex) {
            //Catch all to make sure error is handled
            processException(userSyncBean, ex, "processing Output");
            throw new SynchronizationException(ex);
        }

        // Returns true whenever no exception escapes, even if single users failed.
        return true;  
    }

    // helper method for handling different kinds of exceptions
    private void processException(UserSyncBean userSyncBean, Exception ex, String sErrorMsg) {
        log.error("Synchronizatin Exception******", ex);
        // notify the failure recipients by email
        if (userSyncBean != null) {
            String msgText = SyncUtil.getErrorText(userSyncBean, ex, sErrorMsg);
            sendProcessingFailureEmail(msgText);
        }
    }

    //Not used; always returns null
    public Document generateSyncEvent(ISyncRecordIdentifier prodIdentifier, String sCategory, String sModType) throws SynchronizationException {
        return null;
    }

    public boolean isSyncRequired(ISyncRecordIdentifier prodIdentifier) throws SynchronizationException {
        return false;
    }

    public void updateSyncDate(ISyncRecordIdentifier prodIdentifier, Timestamp t) throws SynchronizationException {
    }

    @Override
    public boolean generateAndSendSyncEvent(ISyncRecordIdentifier userID, String category, String mod_type) throws SynchronizationException {
         try {
             // The "UserKey" identifier holds the UserContactBean itself, not a numeric key.
             UserContactBean userContactBean = (UserContactBean)userID.getIdentifiers().get("UserKey");
             UserSyncHeaderBean userSyncHeaderBean = getUserSyncHdrBean(userContactBean.getUserKey());
             
             UserSyncBean userSyncBean = getUserSyncBean(userSyncHeaderBean, userContactBean);
             // The caller's mod type overrides the derivation in syncUserSyncBean.
             userSyncBean.setSyncAction(mod_type);
             
             // Passing false leaves the header unchanged for non-RUP users, unlike the batch path.
             // Returning true reports the event as handled.
             if(!isUserPartnerRUP(userSyncBean, false))
             {
                 log.info("User doesn't belong to Registered User Partner - not synchronizing!");
                 return true;
             }
             
             syncUserSyncBean(userSyncBean);
         }
         catch (ICCException ex) {
             log.error("Synchronizatin Exception******", ex);
             //Log the exception and re-throw it wrapped in a generic Synchronization Exception
             throw new SynchronizationException(ex);
         }
        
        return true;

    }

    public boolean sendSyncEvent(Document eventDoc) throws SynchronizationException {
        return false;
    }

    /**
     * We are trying to retreive the JMS Events and process them so that changes can be replicated from these
     * events to the database, so return true when everything is successful.
     * @return bIsSuccess - tells whether to mark the event to retry again or not; true means don't retry again!!
     */
    @Override
    public boolean checkAndConsumeSyncEvent(IData syncBean, final String syncModType) throws SynchronizationException {
        UserSyncBean userSyncBean = (UserSyncBean)syncBean;
        boolean bIsSuccess = true;

        try {

            // Only the exact strings "Create" and "Delete" are special; any other value is treated
            // as a modification.
            if(syncModType.equals("Create")) {
                createUserContact(userSyncBean);
            } else if (syncModType.equals("Delete") ) {
                deleteUserContact(userSyncBean);
            } else {
                // A false result from modifyUserContact (stale event or missing header) is passed
                // on, so the event is reported as not successful.
                bIsSuccess = modifyUserContact(userSyncBean);
            }
        } catch (DataServicesException ex) {
            bIsSuccess = false;
            processException(userSyncBean, ex, "processing Input");
            //Throw Synchronization exception to retry again.
            throw new SynchronizationException(ex);
        } catch (ObjMgrException oex) {
            bIsSuccess = false;
            processException(userSyncBean, oex, "processing Input");
            //Throw Synchronization exception to retry again.
            throw new SynchronizationException(oex);
        } catch (ProfileMgrException pex) {
            bIsSuccess = false;
            processException(userSyncBean, pex,  "processing Input");
            //Throw Synchronization exception to retry again.
            throw new SynchronizationException(pex);
        }
       
        return bIsSuccess;
    }

    private void createUserContact(UserSyncBean userSyncBean) throws ObjMgrException,
                                                                     ProfileMgrException,
                                                                     DataServicesException,
                                                                     SynchronizationException {
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getCanonicalName());
        IUserLocalBeanSyncher userBeanSyncher = 
            (IUserLocalBeanSyncher)OMWrapper.getObjectByName(IUserLocalBeanSyncher.class.getCanonicalName());
        IAccUserContactHelper userContactHelper = iUserMgrAPI.getNewUserContactHelper();
        UserContactBean remoteUserContact = userSyncBean.getUserContactBean();
        UserContactBean localUserContact = (UserContactBean) userContactHelper.getDataBean();
        localUserContact.setAwayFlag(new Boolean(false));
        
        userBeanSyncher.synchLocalBean(userContactHelper, remoteUserContact);
        //UserType hasn't been synched up until now
        String userType = localUserContact.getUserType();
        // A remote contact without a user type becomes a RegisteredUser.
        if (userType==null || userType.trim().length()==0) localUserContact.setUserType("RegisteredUser");
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getCanonicalName());
        Long storefrontKey = DomainPartnerHelper.getDomainPartnerManager().getCurrentPartner().getStorefrontKey();
        Long regUserPartner = iPartnerMgrAPI.getRegisteredUserPartnerKeyForStorefront(storefrontKey);
        //The new user is attached to the registered user partner of the current storefront
        IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(regUserPartner);
        //Onto the Temp fields to compute the ROLES in updateRoles
        
        localUserContact.setTempOrganizationType(partnerHelper.getDataBean().getOrganizationType());
        localUserContact.setTempRootPartnerKey(partnerHelper.getDataBean().getRootPartnerKey());
        
        IUserSecurityPolicies iUserSecurityPolicies = 
            (IUserSecurityPolicies)OMWrapper.getObject(IUserSecurityPolicies.class);
    
        // Check for permission
        if (!(iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), userContactHelper, "EditUserType"))) {
	            //Change back to the current user's type as user cannot edit the user type
	            localUserContact.setUserType(User.getCurrentUser().getUserBean().getUserType());
            }
        //First three things come from context
        localUserContact.setStorefrontKey(storefrontKey);
        localUserContact.setPartnerKey(partnerHelper.getDataBean().getPartnerKey());
        localUserContact.setLocaleName(LocaleNameHelper.getServerLocaleName ());

        // created/owned by is the editor key of the helper
        localUserContact.setCreatedBy(userContactHelper.getEditorKey());
        localUserContact.setOwnedBy(userContactHelper.getEditorKey());

        // Must run after the user type, partner key and temp fields are set, since the roles are
        // computed from them.
        updateRoles (localUserContact, userContactHelper);

        localUserContact.setRegeneratePassword (Boolean.TRUE);

        //Save the new user using the API
        Long groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(localUserContact.getPartnerKey ());
        Long editorKey = userContactHelper.getEditorKey();
        localUserContact.setUpdatedBy(editorKey);
        // Flagged as a remote update before the save.
        userContactHelper.setRemoteUpdate(true); 
        iUserMgrAPI.saveNewUserContactHelper(userContactHelper,groupKey);
        
        
        UserSyncHeaderBean userSyncHdrBean = (UserSyncHeaderBean)OMWrapper.getObjectByName(UserSyncHeaderBean.class.getCanonicalName());
        // The new user key is read from the helper after saveNewUserContactHelper, so this header
        // can only be built after the save.
        userSyncHdrBean.setUserKey(userContactHelper.getDataBean().getUserKey());
        userSyncHdrBean.setCreatedBy(editorKey);
        userSyncHdrBean.setUpdatedBy(editorKey);
        //Set the UserSync Header up with all times as the remote timestamp
        Timestamp remoteUpdateDate = ((UserSyncHeaderBean)userSyncBean.getUserSyncHeaderIterator().next()).getRemoteUpdateDate();
        userSyncHdrBean.setRemoteUpdateDate(remoteUpdateDate);
        userSyncHdrBean.setSyncDate(remoteUpdateDate);
        userSyncHdrBean.setLocalUpdateDate(remoteUpdateDate);
        userSyncHdrBean.persist(new DataContext());

    }

    private boolean modifyUserContact(UserSyncBean userSyncBean) throws ObjMgrException,
                                                                   DataServicesException,
                                                                   ProfileMgrException,
                                                                   SynchronizationException {
        // Any ConcurrencyException restarts the whole method, re-reading the helper and header.
        // This repeats for as long as the exception is raised, with no count of attempts.
        try {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getCanonicalName());
            UserContactBean remoteUserContact = userSyncBean.getUserContactBean();
            IAccUserContactHelper userContactHelper =
                iUserMgrAPI.getUserContactHelper(remoteUserContact.getUserLogin());
            UserSyncHeaderBean remoteUserSyncHdr =
                (UserSyncHeaderBean)userSyncBean.getUserSyncHeaderIterator().next();
            UserSyncHeaderBean localUserSyncHdr = getUserSyncHdrBean(userContactHelper.getDataBean().getUserKey());
        
            Timestamp localUpdateDate=null;
            Timestamp lastRemoteUpdateDate=null;
            Timestamp remoteUpdateDate = remoteUserSyncHdr.getRemoteUpdateDate();
            if(localUserSyncHdr==null || localUserSyncHdr.getUserKey()==null) {//User already deleted Or isn't Already Created!!
                log.debug("******User is already deleted Or isn't already created*******");
                return false;
            }
            //Get the Latest Updated Date
            lastRemoteUpdateDate=localUserSyncHdr.getRemoteUpdateDate();
            localUpdateDate = localUserSyncHdr.getLocalUpdateDate();
            //Log all the Dates
            log.debug("Synchronizatin of Users****** remoteUpdateDate    ="+remoteUpdateDate);
            log.debug("Synchronizatin of Users****** lastRemoteUpdateDate="+lastRemoteUpdateDate);
            log.debug("Synchronizatin of Users****** localUpdateDate     ="+localUpdateDate);
            
            // An older remote change is dropped. With a remote date of 10:00 and a stored remote
            // or local date of 10:05, nothing is applied and false is returned. before() is
            // strict, so an equal timestamp is still applied.
            if(( lastRemoteUpdateDate != null && remoteUpdateDate.before(lastRemoteUpdateDate)) ||
                    (localUpdateDate != null && remoteUpdateDate.before(localUpdateDate))){
                log.debug("*********Not Synching the remote Update as the remote date is less than the local update date*********");
                return false;    
                    
            }  
    
            //Replace the fields that we need to run the StoreFront only!!!
            userContactHelper.setRemoteUpdate(true);
        
            IUserLocalBeanSyncher userBeanSyncher = (IUserLocalBeanSyncher)OMWrapper.getObjectByName(IUserLocalBeanSyncher.class.getCanonicalName());

        
            UserContactBean localUserContact = (UserContactBean) userContactHelper.getDataBean ();
            userBeanSyncher.synchLocalBean(userContactHelper, remoteUserContact);

            localUserContact.setUpdatedBy(userContactHelper.getEditorKey());

            iUserMgrAPI.saveUserContactHelper(userContactHelper);
        
            // Only RemoteUpdateDate moves forward; LocalUpdateDate and SyncDate keep their values.
            localUserSyncHdr.setRemoteUpdateDate(remoteUpdateDate);
            localUserSyncHdr.setUpdatedBy(userContactHelper.getEditorKey());
        
            localUserSyncHdr.persist(new DataContext());
            return true;
        
        } catch (ConcurrencyException cex) {
            //ConcurrencyExceptions should be retried immediately if concurrent modification occured!
            log.debug("Concurrent modification exception occured during modification, processing the message again "+cex);
            //Process the message once again immediately.
            return modifyUserContact(userSyncBean);
        }
    }

    private void deleteUserContact(UserSyncBean userSyncBean) throws ObjMgrException,
                                                                   DataServicesException,
                                                                   ProfileMgrException,
                                                                   SynchronizationException {
        try {
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName(IUserMgrAPI.class.getCanonicalName());
            UserContactBean remoteUserContact = userSyncBean.getUserContactBean();
            IAccUserContactHelper userContactHelper =
                iUserMgrAPI.getUserContactHelper(remoteUserContact.getUserLogin());

            //Replace the fields that we need to run the StoreFront only!!!
            userContactHelper.setRemoteUpdate(true);
            UserSyncHeaderBean remoteUserSyncHdr =
                (UserSyncHeaderBean)userSyncBean.getUserSyncHeaderIterator().next();
            UserSyncHeaderBean localUserSyncHdr = getUserSyncHdrBean(userContactHelper.getDataBean().getUserKey());
            Timestamp remoteUpdateDate = remoteUserSyncHdr.getRemoteUpdateDate();

            // The user is deleted before the header is touched. The header is then saved with
            // IsSyncRequired "N" and removed in a second persist.
            iUserMgrAPI.deleteUser(userContactHelper);
            localUserSyncHdr.setRemoteUpdateDate(remoteUpdateDate);
            localUserSyncHdr.setUpdatedBy(userContactHelper.getEditorKey());
            //Set the sync_required to N as this deleted record shouldn't be re-synched again
            localUserSyncHdr.setIsSyncRequired("N");
            localUserSyncHdr.persist(new DataContext());
            localUserSyncHdr.delete();
            //Re-persist so he'll get deleted in this Pass
            localUserSyncHdr.persist(new DataContext());
        } catch (ConcurrencyException cex) {
            //ConcurrencyExceptions should be retried immediately if concurrent modification occured!
            log.debug("Concurrent modification exception occured, processing the message again "+cex);
            //Process the message once again immediately.
            deleteUserContact(userSyncBean);
        }
    }

    protected void updateRoles(UserContactBean userContact, IAccUserContactHelper userContactHelper) throws ObjMgrException, DataServicesException {
        IUserSecurityPolicies iUserSecurityPolicies =
            (IUserSecurityPolicies)OMWrapper.getObject(IUserSecurityPolicies.class);
    
        boolean canEditUserFunctions = iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), userContactHelper, "EditUserFunctions");
        // Without EditUserFunctions permission the roles field is left as it is.
        if (canEditUserFunctions) {
            // A HashSet drops duplicate role names, but its iteration order is not defined, so
            // roles A and B may be joined as "A,B" or "B,A".
            Set userRoles = new HashSet();
            String userType = userContact.getUserType ();
            // Get the roles
            IPartnerMgrAPI iPartnerMgrAPI =
                (IPartnerMgrAPI)OMWrapper.getObjectByName(IPartnerMgrAPI.class.getCanonicalName());
        
            Domain partnerDomain = iPartnerMgrAPI.getDomain(userContact.getPartnerKey ());
            UserType entitlementUT =
                EntitlementFactory.getRepository().findUserType(userType);
            Set entitlementRoles = entitlementUT.findMandatoryRoles(partnerDomain);
        
            Iterator iterEntitlementRoles = entitlementRoles.iterator();
            while (iterEntitlementRoles.hasNext()) {
                Role entitlementRole = (Role)iterEntitlementRoles.next();
                userRoles.add(entitlementRole.getRoleName ());
            }
            // Concatenate it
            StringBuffer roles = new StringBuffer();
            Iterator iterRoles = userRoles.iterator();
            while (iterRoles.hasNext()) {
                String roleName = (String)iterRoles.next();
                roles.append(roleName);
                // Commas go only between names, so an empty role set yields "".
                if (iterRoles.hasNext()) {
                    roles.append(",");
                }
            }
        
            userContact.setRoles (roles.toString());
        }
    }
    
    @Override
    public void sendProcessingFailureEmail(String text) {
        try {
            // Recipients are sent one by one. The catch is outside the loop, so the first
            // EmailException skips all remaining recipients.
            for (int i = 0; i < emailRecipients.length; i++) {
                if (log.isDebugEnabled()) {
                    log.debug("About to send User Synchronization processing failure email");
                    log.debug("Email text : \n" + text);
                }
                smtpObj.send(emailSender, emailRecipients[i], "Synchronization Failure Notification", text);
            }
        } catch (EmailException ex) {
            // Ignore errors here, because we may get a bunch of exceptions thrown some of which
            // are actually the same error
            log.error("Error while trying to send User sync processing failure email", ex);
        }
    }
}
