package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.CreateObjectExistsException;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.AccessControlList;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.authentication.User;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Checks and saves a new user (user contact) with its authentication data.
 * <p>
 * Steps of checkAndSave: the common validity checks (mandatory fields, roles, order approval
 * fields) against the partner group given at construction; the login must not be taken in the
 * user's authentication namespace (else CreateObjectExistsException); the lead management roles;
 * the attribute assignments when switched on. Then the user joins the group, gets its storefront
 * fields from its partner, its keys and the default user ACL ("Default Admin ACL" for a user with an
 * Administrator role, "Default Registered User ACL" for a RegisteredUser, else "Default User ACL",
 * when such a list exists), and is inserted. The authentication data (namespace, password, secret
 * question, status; identity key = user key) go into the same user row afterwards through the
 * authentication user; when the password policies reject them, the new row is removed again and
 * the policy message thrown. The user then owns its row. Last
 * come the lead administrator adjustments and the event named "UserCreateEvent" in the object map.
 */
public class UserContactCreator extends UserContactPersister implements EventProducer {

    private static final Logger log = LogManager.getLogger(UserContactCreator.class);

    private static final String BUNDLE = "com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle";

    /** Key of the group (of the user's partner) the new user joins; may be null. */
    protected Long groupKey;

    public UserContactCreator(IAccUserContactHelper iUCH, Long groupKey) throws ProfileMgrException {
        super(iUCH);
        this.groupKey = groupKey;
    }

    public UserContactCreator(IAccUserContactHelper iUCH, Long groupKey, Boolean doAccessCheck) throws ProfileMgrException {
        super(iUCH, doAccessCheck);
        this.groupKey = groupKey;
    }

    public void checkAndSave() throws ProfileMgrException {
        ResourceBundle bundle = SelnoliaI18N.getBundle(BUNDLE);
        try {
            if (userContactBean.getInCreation() == null) {
                userContactBean.setInCreation(Boolean.TRUE);
            }
            performCommonValidityChecks(userContactBean, groupKey);
            // the namespace follows the partner's storefront fields
            takePartnerFields();
            String namespace = getNamespace();
            checkLoginIsFree(namespace);
            validityCheckLeadMgmtRoles(null, userContactBean);
            checkAttributeAssignments();

            prepareNewUser();
            DataContext context = getDataContext();
            userContactBean.persist(context);

            try {
                saveNewAuthenticationUser(namespace, bundle);
            } catch (ProfileMgrException e) {
                removeInsertedUser(context);
                throw e;
            } catch (RuntimeException e) {
                removeInsertedUser(context);
                throw e;
            }
            // the user owns its row, as a moved user does (UserMgrBizAPI.moveUser); the
            // authentication data were stored with the creator as its owner
            Long editorKey = getEditorKey();
            AccessControlFactory.getACLBuilder().changeOwnership(editorKey != null ? editorKey.intValue()
                    : userContactBean.getUserKey().intValue(), userContactBean.getUserKey().intValue(), userContactBean, true);
        } catch (ProfileMgrException e) {
            throw e;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }

        userContactHelper.clearNew();
        try {
            // the helper now reads the stored authentication user
            userContactHelper.refreshAuthenticationUser();
        } catch (ProfileMgrException e) {
            log.warn("New user " + userContactBean.getUserLogin() + " saved, but its authentication user could not be re-read", e);
        }

        performCommonPostPersistActivities();
        fireCreateEvent();
    }

    /**
     * The namespace the user's login lives in.
     */
    protected String getNamespace() throws ICCException {
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        return iUserMgrAPI.getAuthenticationNamespaceForUser(userContactBean);
    }

    /**
     * @throws CreateObjectExistsException when a user of the same login exists in the namespace
     */
    protected void checkLoginIsFree(String namespace) throws ProfileMgrException {
        String login = userContactBean.getUserLogin();
        IAuthenticationUser existing = null;
        try {
            existing = authenticationAPI.getUser(namespace, login, false);
        } catch (AuthenticationException e) {
            // not found (or not readable): the login counts as free
            existing = null;
        }
        if (existing != null) {
            ResourceBundle bundle = SelnoliaI18N.getBundle(BUNDLE);
            throw new CreateObjectExistsException(bundle.getString("CMGT_E_USER_ALREADY_EXISTS") + " (" + login + ")");
        }
    }

    /**
     * The storefront, storefront flag and root partner of the user's partner.
     */
    protected void takePartnerFields() throws ICCException {
        IRdPartner partnerBean = partnerHelper.getDataBean();
        userContactBean.setStorefrontKey(partnerBean.getStorefrontKey());
        userContactBean.setTempStorefront(partnerBean.getStorefront());
        userContactBean.setTempRootPartnerKey(partnerBean.getRootPartnerKey());
    }

    /**
     * Fills the fields a new user gets before its insert.
     */
    protected void prepareNewUser() throws ICCException {
        if (groupKey != null && userContactHelper.getGroupKey() == null) {
            userContactHelper.addNewGroup(groupKey);
        }

        userContactBean.setLocalUpdateFlag(userContactHelper.isRemoteUpdate() ? "N" : "Y");

        Long editorKey = getEditorKey();
        if (editorKey != null) {
            if (userContactBean.getCreatedBy() == null) {
                userContactBean.setCreatedBy(editorKey);
            }
            if (userContactBean.getUpdatedBy() == null) {
                userContactBean.setUpdatedBy(editorKey);
            }
        }

        userContactHelper.mapApprover();
        userContactHelper.mapProxyForList();

        userContactBean.generateKeys();
        if (editorKey == null) {
            userContactBean.setCreatedBy(userContactBean.getUserKey());
            userContactBean.setUpdatedBy(userContactBean.getUserKey());
        }

        attachDefaultACL(editorKey);
    }

    /**
     * Gives the user the default ACL of its kind, when that list exists (not stored yet).
     */
    protected void attachDefaultACL(Long editorKey) {
        String aclName = DEFAULT_USER_ACL_NAME;
        String roles = userContactBean.getRoles();
        if (roles != null && roles.indexOf(ADMINISTRATOR) != -1) {
            aclName = DEFAULT_ADMIN_USER_ACL_NAME;
        } else if ("RegisteredUser".equals(userTypeName)) {
            aclName = DEFAULT_REGISTERED_USER_ACL_NAME;
        }
        try {
            AccessControlList acl = AccessControlFactory.getAccessControlListByName(aclName);
            if (acl == null) {
                log.debug("No ACL named " + aclName + "; new user " + userContactBean.getUserLogin() + " gets none");
                return;
            }
            int attacher = editorKey != null ? editorKey.intValue() : userContactBean.getUserKey().intValue();
            AccessControlFactory.getACLBuilder().attachACL(attacher, userContactBean, acl, false);
        } catch (ICCException e) {
            log.warn("Could not attach ACL " + aclName + " to new user " + userContactBean.getUserLogin(), e);
        }
    }

    /**
     * Stores the authentication data of the new user in its (just inserted) row, with the checks
     * and mail of a new authentication user.
     */
    protected void saveNewAuthenticationUser(String namespace, ResourceBundle bundle) throws ProfileMgrException {
        IAuthenticationUser authenticationUser;
        try {
            AuthenticationUserContactBean aucb = (AuthenticationUserContactBean) OMWrapper.getObjectByName(
                    "com.selnolia.bean.simple.AuthenticationUserContactBean");
            IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userContactBean.getUserKey());
            DataContext context = new DataContext();
            context.disableAccessCheck();
            aucb.restore(context, query);
            QueryHelper.freeQuery(query);
            aucb.setNameSpace(namespace);
            aucb.setUserLogin(userContactBean.getUserLogin());
            if (aucb.getIdentityKey() == null) {
                // one authentication identity per user: its key is the user's key
                aucb.setIdentityKey(userContactBean.getUserKey());
            }
            authenticationUser = (IAuthenticationUser) OMWrapper.getObject(IAuthenticationUser.class, aucb, Boolean.TRUE);
        } catch (ICCException e) {
            String error = bundle.getString("userSaveUnableToGetAuthUser");
            log.error(error, e);
            throw new ProfileMgrException(error, e);
        }

        try {
            authenticationUser.setUserKey(userContactBean.getUserKey());
            if (userContactBean.getPlainTextUserAuthenticatorTransient() != null) {
                authenticationUser.setPassword(userContactBean.getPlainTextUserAuthenticatorTransient());
            }
            if (userContactBean.getRegeneratePassword() != null && userContactBean.getRegeneratePassword().booleanValue()) {
                authenticationUser.generateAndEmailPassword();
            }
            if (userContactBean.getSecretQuestionCode() != null && userContactBean.getSecretAnswer() != null) {
                authenticationUser.setSecretQuestionAnswer(userContactBean.getSecretQuestionCode(), userContactBean.getSecretAnswer());
            }
            authenticationUser.setEmailAddress(userContactBean.getEmailAddress());
        } catch (AuthenticationException ae) {
            String error = bundle.getString("copyToAuthUserFailed");
            log.error(error, ae);
            throw new ProfileMgrException(error, ae);
        }

        PolicyCheckResult result;
        try {
            result = authenticationUser.save();
        } catch (AuthenticationException ae) {
            String error = bundle.getString("saveAuthUserFailed");
            log.error(error, ae);
            throw new ProfileMgrException(error, ae);
        }
        if (result != null && result.hasError()) {
            Long fieldCode = result.getFieldCode();
            String fieldName;
            if (PolicyCheckResult.FIELD_PASSWORD.equals(fieldCode)) {
                fieldName = bundle.getString("policyCheckResultFieldPassword");
            } else if (PolicyCheckResult.FIELD_SECRET_QUESTION.equals(fieldCode)) {
                fieldName = bundle.getString("policyCheckResultFieldSecretQuestion");
            } else if (PolicyCheckResult.FIELD_SECRET_ANSWER.equals(fieldCode)) {
                fieldName = bundle.getString("policyCheckResultFieldSecretAnswer");
            } else if (PolicyCheckResult.FIELD_EMAIL_ADDRESS.equals(fieldCode)) {
                fieldName = bundle.getString("policyCheckResultFieldEmail");
            } else {
                fieldName = bundle.getString("policyCheckResultFieldUnknown");
            }
            MessageFormat mf = new MessageFormat(bundle.getString("authenticationUserSaveError"));
            throw new ProfileMgrException(mf.format(new Object[] {fieldName, result.getResultString()}));
        }
    }

    /**
     * Best effort removal of the row inserted by this creator.
     */
    protected void removeInsertedUser(DataContext context) {
        try {
            userContactBean.erase();
            userContactBean.persist(context);
        } catch (Exception e) {
            log.error("Could not remove new user " + userContactBean.getUserLogin() + " (key " + userContactBean.getUserKey()
                    + ") after its authentication data were rejected", e);
        }
    }

    protected DataContext getDataContext() {
        DataContext context = new DataContext();
        if (doAccessCheck) {
            context.enableAccessCheck();
        } else {
            context.disableAccessCheck();
        }
        return context;
    }

    protected Long getEditorKey() {
        try {
            User user = User.getCurrentUser();
            return user != null ? user.getUserKey() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Fires "UserCreateEvent" (arguments: this creator, the helper of the new user).
     */
    protected void fireCreateEvent() throws ProfileMgrException {
        try {
            SelnoliaEvent event = (SelnoliaEvent) OMWrapper.getObjectByName("UserCreateEvent", new Object[] {this, userContactHelper});
            EventBus.getInstance().fireEvent(event);
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        } catch (com.selnolia.api.exception.SelnoliaException e) {
            throw new ProfileMgrException(e);
        }
    }
}
