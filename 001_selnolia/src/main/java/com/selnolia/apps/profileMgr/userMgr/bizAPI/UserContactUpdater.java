package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks and saves the changes of an existing user (user contact) with its authentication data.
 * <p>
 * Steps of checkAndSave: the user as stored is read (for the lead role comparison and the event);
 * the common validity checks against the user's group; the lead management roles (old against
 * new); the attribute assignments when switched on. The authentication data are saved first (the
 * password policies may still reject them, and then nothing is written), then the user row. Last
 * come the lead administrator adjustments and the event named "UserUpdateEvent" in the object map
 * (arguments: this updater, the stored user, the saved user).
 */
public class UserContactUpdater extends UserContactPersister implements EventProducer {

    private static final Logger log = LogManager.getLogger(UserContactUpdater.class);

    public UserContactUpdater(IAccUserContactHelper iUCH) throws ProfileMgrException {
        super(iUCH);
    }

    public UserContactUpdater(IAccUserContactHelper iUCH, Boolean doAccessCheck) throws ProfileMgrException {
        super(iUCH, doAccessCheck);
    }

    public void checkAndSave() throws ProfileMgrException {
        UserContactHelper oldUserContactHelper = null;
        try {
            UserContactBean oldUser = readStoredUser();
            if (oldUser != null) {
                oldUserContactHelper = (UserContactHelper) OMWrapper.getObject(UserContactHelper.class, oldUser, Boolean.FALSE);
            }

            performCommonValidityChecks(userContactBean, userContactHelper.getGroupKey());
            validityCheckLeadMgmtRoles(oldUser, userContactBean);
            checkAttributeAssignments();

            userContactBean.setLocalUpdateFlag(userContactHelper.isRemoteUpdate() ? "N" : "Y");
            User editor = null;
            try {
                editor = User.getCurrentUser();
            } catch (RuntimeException e) {
                editor = null;
            }
            if (editor != null && editor.getUserKey() != null) {
                userContactBean.setUpdatedBy(editor.getUserKey());
            }
            userContactHelper.mapApprover();
            userContactHelper.mapProxyForList();

            // authentication data first: a policy failure writes nothing
            updateAuthenticationUserData();

            DataContext context = new DataContext();
            if (doAccessCheck) {
                context.enableAccessCheck();
            } else {
                context.disableAccessCheck();
            }
            userContactBean.persist(context);
        } catch (ProfileMgrException e) {
            throw e;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }

        performCommonPostPersistActivities();

        try {
            SelnoliaEvent event = (SelnoliaEvent) OMWrapper.getObjectByName("UserUpdateEvent",
                    new Object[] {this, oldUserContactHelper, userContactHelper});
            EventBus.getInstance().fireEvent(event);
        } catch (SelnoliaException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * The user as stored (without access check); null when it cannot be read.
     */
    protected UserContactBean readStoredUser() throws ICCException {
        Long userKey = userContactBean.getUserKey();
        if (userKey == null) {
            return null;
        }
        UserContactBean stored = (UserContactBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
        IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
        DataContext context = new DataContext();
        context.disableAccessCheck();
        try {
            stored.restore(context, query);
            return stored;
        } catch (NoDataFoundException e) {
            log.warn("User " + userKey + " to update is not stored");
            return null;
        } finally {
            QueryHelper.freeQuery(query);
        }
    }
}
