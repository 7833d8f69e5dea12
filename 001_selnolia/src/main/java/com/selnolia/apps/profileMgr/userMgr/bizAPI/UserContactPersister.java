package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.PartnerType;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValue;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValueList;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.LightWeightAttributeUserValueListBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UserContactPersister is the abstract superclass of the persisters used
 * to persist the User and Contact data objects.
 *
 */
public abstract class UserContactPersister {
    private static final Logger log = LogManager.getLogger(UserContactPersister.class);

    protected static final String DEFAULT_USER_ACL_NAME = "Default User ACL";
    protected static final String DEFAULT_ADMIN_USER_ACL_NAME = "Default Admin ACL";

    /**
     * Name of the Default Registered User ACL.
     *
    */
    protected static final String DEFAULT_REGISTERED_USER_ACL_NAME = "Default Registered User ACL";

    // Roles used in Order Approval
    protected static final String ADMINISTRATOR = "Administrator";

    /**
     * Role name searched for as a substring of a role list.
     */
    protected static final String ORDER_APPROVER = "OrderApprover";

    /** The UCH is the user contact helper being persisted */
    protected UserContactHelper userContactHelper = null;
    /** The UCB is the user contact bean of the uch */
    protected UserContactBean userContactBean = null;
    /** The PH is the partner helper for the user's partner */
    protected IRdPartnerHelper partnerHelper = null;
    /** The user type of the user */
    protected String userTypeName = null;
    /** The session this operation is occurring in */
    protected SelnoliaSession session = null;

    /**
     * Set by validityCheckLeadMgmtRoles and read by performCommonPostPersistActivities.
     */
    protected boolean isLeadAdminRoleAdded = false;
    protected boolean isLeadAdminRoleRemoved = false;

    protected IPartnerMgrAPI iPartnerMgrAPI = null;

    /**
     * This is used to decide if access check need to be done or not.
     *
    */
    protected boolean doAccessCheck = true;

    /**
     * Whether attribute assignments are validated.
     *
    */
    private boolean checkAttributeAssignments = false;

    protected AuthenticationAPI authenticationAPI = null;

    /**
     * The constructor builds the UserContactPersister from the specified UCH.
     *
     * @param iUCH The UCH object to persist
     * @throws ProfileMgrException if there is a problem finding anything
     * necessary for completing the operation successfully
     */
    public UserContactPersister(IAccUserContactHelper iUCH)
                         throws ProfileMgrException {
        // Access checks are enabled for this constructor.
        this(iUCH, Boolean.TRUE);
    }

    public UserContactPersister(IAccUserContactHelper iUCH, Boolean doAccessCheck)
                         throws ProfileMgrException {
        // A null flag means access checks are on, the same as the one-argument constructor.
        this.doAccessCheck = doAccessCheck == null ? true : doAccessCheck.booleanValue();

        if (iUCH == null) {
            throw new ProfileMgrException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_NO_USER_TO_UPDATE"));
        }

        // The helper must be a UserContactHelper; any other IAccUserContactHelper fails with a
        // ClassCastException here.
        this.userContactHelper = (UserContactHelper)iUCH;

        this.userContactBean = (UserContactBean)userContactHelper.getIAccDataBean();
        try {
            iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }

        // Every user must belong to a partner. A missing partner key stops construction before the
        // partner helper is looked up.
        Long partnerKey = userContactBean.getPartnerKey();
        if (partnerKey == null) {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
            String error = bundle.getString("nullPartnerKey");
            throw new ProfileMgrException(error);
        }
        // The partner helper is fetched with the same access-check setting as this persister.
        this.partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, this.doAccessCheck);

        this.userTypeName = userContactBean.getUserType();

        // The session is taken from UserMgrBizAPI when the persister is built.
        this.session = UserMgrBizAPI.getSession();

        authenticationAPI = AuthenticationFactory.getAuthenticationFactory().getImpl();
    }

    /**
     * The checkAndSave method persists (either insert or update) the
     * IAccUserContactHelper to the database.
     *
     * @throws ProfileMgrException if there is a problem completing the operation
     */
    public abstract void checkAndSave() throws ProfileMgrException;

    /**
     * PerformCommonValidityChecks performs the validity checks that are
     * common to both the insert and update cases.
     *
     * @param ucb UserContactBean of the user to check
     * @param partnerGroupKey the group key that belongs to the user partner
     * @throws ProfileMgrException if this user's fields are not valid
     */
    @SuppressWarnings("deprecation")
	public void performCommonValidityChecks(UserContactBean ucb, Long partnerGroupKey) throws ProfileMgrException{
        // The checks run in this order, and the first failure stops the rest.
        validityCheckMandatoryFields(ucb);
        validityCheckRoles(ucb);
        validityCheckOrderApproverFields(ucb, partnerGroupKey);
    }

    /**
     * checkForNullOrEmpty is a helper method for common validity checks.
     * Throws an exception if the object is null or an empty string.
     *
     * @param value is the object to test for null/empty
     * @param errorID is the error ID to use in the exception
     * @throws ProfileMgrException if value is null or an empty string.
     */
    protected void checkForNullOrEmpty(String value, String errorID) throws ProfileMgrException {
        // A whitespace-only value counts as empty.
        if ((value == null) || (value.trim().length() == 0)) {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
            String error = bundle.getString(errorID);
            throw new ProfileMgrException(error);
        }
    }


    /**
     * ValidityCheckMandatoryFields performs the validity checks of whether
     * the mandatory fields are all present and valid.<p>
     *
     * The userLogin, last name, first name and email address must not be
     * null and may not be the empty string.<p>
     *
     * The new user password is only checked if the initialization policy is
     * straight password initialization, the InCreation flag is set in the
     * User bean, and the regenerate password flag is set to false.
     *
     * @param ucb UserContactBean of the user to check
     * @throws ProfileMgrException if the mandatory fields are not valid
     */
    protected void validityCheckMandatoryFields(UserContactBean ucb) throws ProfileMgrException {
                
        // Check to see if this is a new user being created
        boolean inCreation = false;
        // A null InCreation flag is treated as false, meaning an existing user.
        if ((ucb.getInCreation() != null) && (ucb.getInCreation().booleanValue() == true)){
           inCreation = true;
        }

        checkForNullOrEmpty(ucb.getUserLogin(), "missingUserLogin");

        // Get authentication initialization policy type (2 is straight password initialization).
        int initializationType = 2;
        try { 
           initializationType = authenticationAPI.getInitPolicyType();
        } catch (AuthenticationException ae) {
           log.error("Error getting initialization policy type", ae);
        }

        // Check for password only if generateAndEmailPassword() is not used
        if (inCreation && 
            initializationType == 2 &&
            (ucb.getRegeneratePassword() != null && ucb.getRegeneratePassword().booleanValue() == false)) {
            checkForNullOrEmpty(ucb.getPlainTextUserAuthenticatorTransient(), "missingUserAuthenticator");
        }
        checkForNullOrEmpty(ucb.getLastName(), "missingLastName");
        checkForNullOrEmpty(ucb.getFirstName(), "missingFirstName");
        checkForNullOrEmpty(ucb.getEmailAddress(), "missingEmailAddress");
    }
    /**
     * buildDelimitedListFromStringIterator is a helper method to build a
     * delimited string from an iterator which returns String objects.
     *
     * @param iter Iterator<String>
     * @param delimiter delimiter to use for the strings
     * @return StringBuffer composed of the strings in iter separated by the
     * delimiter
     */
    protected StringBuffer buildDelimitedListFromStringIterator(Iterator iter, String delimiter) {
        // The delimiter goes only between values. An empty iterator yields an empty buffer, and
        // "A","B" with ", " yields "A, B". Every element must be a String.
        StringBuffer buffer = new StringBuffer();
        while (iter.hasNext()) {
            String value = (String)iter.next();
            if (buffer.length() > 0) {
                buffer.append(delimiter);
            }
            buffer.append(value);
        }
        return buffer;
    }

    /**
     * ValidityCheckRolesMethod checks that the user's role list is consistent
     * with their user type and user functions.
     *
     * @param ucb UserContactBean of the user to check
     * @throws ProfileMgrException if the user type, functions or roles are not valid
     */
    protected void validityCheckRoles(UserContactBean ucb) throws ProfileMgrException {
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");

        if (ucb == null) {
            throw new ProfileMgrException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_CORRUPT_ROLES_LIST"));
        }

        // Compute a list of authorized roles for the selected "user type".
        String userTypeName = ucb.getUserType();
        // A blank user type is rejected before any entitlement lookup.
        if ((userTypeName == null) || (userTypeName.trim().length() == 0)) {
            bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
            String error = bundle.getString("missingUserTypeName");
            throw new ProfileMgrException(error);
        }
        UserType userType = null;
        String partnerTypeName = partnerHelper.getDataBean().getOrganizationType();
        // A null organization type is looked up and reported as "" instead of null.
        if (partnerTypeName == null) {
            partnerTypeName = "";
        }
        PartnerType partnerType = EntitlementFactory.getRepository().findPartnerType(partnerTypeName);
        Collection validUserTypes = partnerType.getUserTypes();
        Iterator iter = validUserTypes.iterator();
        // The user type must be one of the partner type's user types, matched by exact,
        // case-sensitive name.
        while (iter.hasNext()) {
            UserType currType = (UserType)iter.next();
            if (userTypeName.equals(currType.getName())) {
                userType = currType;
                break;
            }
        }
        if (userType == null) {
            MessageFormat mf = new MessageFormat(bundle.getString("invalidUserType"));
            Object[] args = { userTypeName, partnerTypeName, String.valueOf(partnerHelper.getDataBean().getPartnerKey()) };
            String error = mf.format(args);
            throw new ProfileMgrException(error);
        }


        // Construct a list of the selected user functions, without duplicates.
        HashMap selectedUserFunctions = new HashMap();
        iter = ucb.getUserXFunctionIterator();
        while (iter.hasNext()) {
            UserXFunctionBean function = (UserXFunctionBean)iter.next();
            String functionName = function.getFunction();
            selectedUserFunctions.put(functionName, functionName);
        }

        // Construct a set of the selected roles.
        HashSet selectedUserRoles = new HashSet();
        String roleString = ucb.getRoles();
        // Only a null role string is rejected. An empty string gives an empty role set, which then
        // must match an empty expected set.
        if (roleString == null) {
            throw new ProfileMgrException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_CORRUPT_ROLES_LIST"));
        }
        // StringTokenizer skips empty tokens, so "A,,B" yields A and B. Tokens are not trimmed, so
        // "A, B" yields "A" and " B", and " B" will not match an expected role.
        StringTokenizer st = new StringTokenizer(roleString, ",");
        while (st.hasMoreTokens()) {
            String roleName = st.nextToken();
            selectedUserRoles.add(roleName);
        }


        // Construct the list of allowed roles for the selected functions, of the selected user type, in the home domain of this user.
        Domain homeDomain = partnerHelper.getDomain(userTypeName);
        HashSet expectedUserRoles = new HashSet();
        // Get mandatory roles
        Set mandatoryRoles = userType.findMandatoryRoles(homeDomain);
        iter = mandatoryRoles.iterator();
        while (iter.hasNext()) {
            Role entitlementRole = (Role)iter.next();
            expectedUserRoles.add(entitlementRole.getRoleName());
        }
        // Find default roles based on options/functions selected.

        Collection functions = userType.getFunctions();
        iter = functions.iterator();
        while (iter.hasNext()) {
            UserFunction function = (UserFunction)iter.next();
            String functionName = function.getName();

            if (selectedUserFunctions.containsKey(functionName)) {
                // After this loop the map holds only the functions the user type does not offer.
                selectedUserFunctions.remove(functionName); // contains only unknown functions by the end.
               
                // Get roles for option/function selected
                Collection roles = userType.findRolesForFunction(function);
                Iterator iterRoles = roles.iterator();
                while (iterRoles.hasNext()) {
                    Role role = (Role)iterRoles.next();
                    String roleName = role.getRoleName();
                    expectedUserRoles.add(roleName);
                }
            }
        }

        // Unknown functions are reported before roles are compared, so a bad function never
        // surfaces as a role mismatch.
        if (!selectedUserFunctions.isEmpty()) { // only functions not valid for the user type are left at this point.
            StringBuffer badFunctions = buildDelimitedListFromStringIterator(selectedUserFunctions.values().iterator(), ", ");

            MessageFormat mf = new MessageFormat(bundle.getString("invalidUserFunction"));
            Object[] args = { badFunctions.toString(), userTypeName };
            String error = mf.format(args);
            throw new ProfileMgrException(error);
        }


        // Set equality ignores order and duplicates but fails on any missing or extra role. If the
        // expected roles are {A, B}, then "B,A,A" passes while "A" or "A,B,C" fails.
        if (!selectedUserRoles.equals(expectedUserRoles)) {
            StringBuffer expectedRoles = buildDelimitedListFromStringIterator(expectedUserRoles.iterator(), ",");
            MessageFormat mf = new MessageFormat(bundle.getString("invalidRoleList"));
            Object[] args = { expectedRoles.toString(), roleString };
            String error = mf.format(args);
            throw new ProfileMgrException(error);
        }
    }

    /**
     * Validate fields added for user approver orders.
     */
    protected void validityCheckOrderApproverFields(UserContactBean ucb, Long partnerGroupKey) throws ProfileMgrException {
        // The whole check is skipped unless order approval is enabled and the current user may
        // request EditOrderApprovalFields.
        if (LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderApproval")) {
            User user = User.getCurrentUser();

            if (user.canRequest("EditOrderApprovalFields")) {
                try {
                    GroupContext groupContext = AccessControlFactory.getGroupContext(User.getCurrentUser(), false, true);
                    Group contextGroup = groupContext.findGroupByGroupKey(partnerGroupKey);
                    // The approver and all proxies must share this root group key with the user's
                    // partner group.
                    Long userRootGroupKey = contextGroup.getRootGroupKey();

                    // An approver is optional. If one is set, it must exist, share the root group,
                    // not belong to a customer partner, and hold the OrderApprover role.
                    Long approverKey = ucb.getApprover();
                    if (approverKey != null) {
                        UserBean approverBean = null;
                        try {
                            approverBean = UserMgrBizAPI.unrestrictedUserRestore(approverKey);
                        } catch (NoDataFoundException ndfe) {   
                            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                            MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_APPROVER_USER_KEY"));
                            Object[] formatObject = { approverKey.toString() };
                            throw new ProfileMgrException(form.format(formatObject));
                        }
                        UserHelper userHelper = (UserHelper)OMWrapper.getObject(UserHelper.class, approverBean);
                        Group approverGroup = groupContext.findGroupByGroupKey(userHelper.getGroupKey());
                        Long approverRootGroupKey = approverGroup.getRootGroupKey();

                        if (userRootGroupKey.longValue() != approverRootGroupKey.longValue()) {
                            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                            MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_APROVER_OUTSIDE_HIERARCHY"));
                            Object[] formatObject = { approverBean.getUserLogin(), approverKey.toString() };
                            throw new ProfileMgrException(form.format(formatObject));                            
                        }

                        Long approverPartnerKey = approverBean.getPartnerKey();
                        if (iPartnerMgrAPI.isCustomerPartner(approverPartnerKey)) {
                            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                            MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_APROVER_STOREFRONT_CUSTOMER"));
                            Object[] formatObject = { approverBean.getUserLogin(), approverKey.toString() };
                            throw new ProfileMgrException(form.format(formatObject));                            
                        }

                        String roles = approverBean.getRoles();
                        // indexOf is a substring test, so any role list containing the text
                        // OrderApprover passes, even inside a longer role name.
                        if (roles == null || (roles.indexOf(ORDER_APPROVER) == -1)) {                            
                            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                            MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_APROVER_MISSING_ROLE"));
                            Object[] formatObject = { approverBean.getUserLogin() };
                            throw new ProfileMgrException(form.format(formatObject));
                        }
                    }

                    String proxyList = ucb.getProxyForList(); 
                    // A non-blank proxy list is allowed only when the user being saved holds the
                    // OrderApprover role.
                    if ((proxyList != null) && (proxyList.trim().length() != 0)) {
                        String roles = ucb.getRoles();
                        if (roles == null || (roles.indexOf(ORDER_APPROVER) == -1)) {                            
                            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                            String tmpMsg = bundle.getString("CMGT_E_PROXY_LIST_WITHOUT_APPROVER");                            
                            throw new ProfileMgrException(tmpMsg);
                        }
                    }

                    // Each comma-separated proxy key gets the same checks as the approver. Keys
                    // must be plain digits, so a key with surrounding spaces fails to parse.
                    if (proxyList != null) {
                        StringTokenizer tokens = new StringTokenizer(proxyList, ",");
                        while (tokens.hasMoreTokens()) {
                            String userKeyString = tokens.nextToken();
                            Long userKey = null;
                            UserBean approverBean = null;
                            try {
                                userKey = new Long(userKeyString);
                                approverBean = UserMgrBizAPI.unrestrictedUserRestore(userKey);
                            } catch (NumberFormatException nfe) {
                                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_USER_KEY_IN_PROXY_LIST"));
                                Object[] formatObject = { userKeyString };
                                throw new ProfileMgrException(form.format(formatObject));                                
                            } catch (NoDataFoundException ndfe) {
                                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_USER_KEY_IN_PROXY_LIST"));
                                Object[] formatObject = { userKey.toString() };
                                throw new ProfileMgrException(form.format(formatObject));
                            }

                            UserHelper userHelper = (UserHelper)OMWrapper.getObject(UserHelper.class, approverBean);
                            Group approverGroup = groupContext.findGroupByGroupKey(userHelper.getGroupKey());
                            Long approverRootGroupKey = approverGroup.getRootGroupKey();

                            if (userRootGroupKey.longValue() != approverRootGroupKey.longValue()) {
                                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_USER_IN_PROXY_LIST_OUTSIDE_HIERARCHY"));
                                Object[] formatObject = { approverBean.getUserLogin(), userKey.toString() };
                                throw new ProfileMgrException(form.format(formatObject));                                 
                            }

                            Long approverPartnerKey = approverBean.getPartnerKey();
                            if (iPartnerMgrAPI.isCustomerPartner(approverPartnerKey)) {
                                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_STOREFRONT_CUSTOMER_IN_PROXY_LIST"));
                                Object[] formatObject = { approverBean.getUserLogin(), userKey.toString() };
                                throw new ProfileMgrException(form.format(formatObject));                            
                            }

                            String roles = approverBean.getRoles();
                            if (roles == null || (roles.indexOf(ORDER_APPROVER) == -1)) {                            
                                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                                MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_USER_IN_PROXY_LIST_MISSING_ROLE"));
                                Object[] formatObject = { approverBean.getUserLogin(), userKey.toString() };
                                throw new ProfileMgrException(form.format(formatObject));                                
                            }
                        }
                    }                    

                } catch (ProfileMgrException pme) {
                    throw pme;
                } catch (ICCException e) {
                    throw new ProfileMgrException(e);
                }

            }

        }
    }

    /**
     * Compares old and new roles for the lead roles of DirectUser and EnterpriseUser users. It may
     * add the lead user role to newUser and sets the flags read by
     * performCommonPostPersistActivities.
     */
    protected void validityCheckLeadMgmtRoles(UserContactBean oldUser, UserContactBean newUser) throws ProfileMgrException {
        try {
            // Capture roles
            String newRoles = newUser.getRoles();
            String oldRoles = "";
            // With no old user, the old roles are empty, so every lead role in the new list counts
            // as newly added.
            if (oldUser != null) {
                oldRoles = oldUser.getRoles();
            }

            if (newRoles == null) {
                throw new ProfileMgrException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_CORRUPT_ROLES_LIST"));
            }

            // Determine if user is in role of the administrator and user
            String leadAdminRole = null;
            String leadUserRole = null;

            // Other user types return here and leave both flags unchanged.
            if ("DirectUser".equals(userTypeName) || "EnterpriseUser".equals(userTypeName)) {
                // only these user types are checked.
                leadAdminRole = LeadMgmtUtilities.getLeadAdministratorRole(userTypeName);
                leadUserRole = LeadMgmtUtilities.getLeadUserRole(userTypeName);
            } else { // proceed as if there is no such thing as LeadAdmin or LeadUser roles from here.
                return;
            }

            // If the admin role is added without the user role, add the user role as well.
            if ((newRoles.indexOf(leadAdminRole) != -1) && (newRoles.indexOf(leadUserRole) == -1)) {
                newRoles += "," + leadUserRole;
                newUser.setRoles(newRoles);
            }

            // If user is being given the user role for the first time, but is not in the admin role, make sure an administrator already exists.
            if ((newRoles.indexOf(leadUserRole) != -1) && (oldRoles.indexOf(leadUserRole) == -1) && (newRoles.indexOf(leadAdminRole) == -1)) {
                IDsQuery roleQuery = QueryHelper.newWhereClause("Roles", DsQueryOperators.EQUALS, "*" + leadAdminRole + "*");
                IDsQuery partnerQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, newUser.getPartnerKey());
                IDsQuery combinedQuery = QueryHelper.joinWhereClauses(roleQuery, DsQueryOperators.AND, partnerQuery);

                UserListBean userList = (UserListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserListBean");

                userList.restore(null, combinedQuery);

                // The query is freed once the restore has run.
                QueryHelper.freeQuery(combinedQuery);

                // Find out if there are any admins
                if (userList.getCount() == 0) {
                    ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                    throw new ProfileMgrException(bundle.getString("CMGT_E_LEAD_MGMT_USER_NO_ADMIN"));
                }
            }

            // Check whether the admin role is added
            if ((newRoles.indexOf(leadAdminRole) != -1) && (oldRoles.indexOf(leadAdminRole) == -1)) {
                isLeadAdminRoleAdded = true;
            }

            // Check whether the admin role is removed
            if ((newRoles.indexOf(leadAdminRole) == -1) && (oldRoles.indexOf(leadAdminRole) != -1)) {
                isLeadAdminRoleRemoved = true;
            }
        } catch (ProfileMgrException pme) {
            throw pme;
        } catch (ICCException e) {
            throw new ProfileMgrException(e);
        }
    }

    /**
     * PerformCommonPostPersistActivities will perform activities that are needed
     * regardless of whether an insert or an update is being done.
     *
     * @throws ProfileMgrException if an error occurs
     */
    protected void performCommonPostPersistActivities() throws ProfileMgrException{
        // This needs validityCheckLeadMgmtRoles to have run first, or neither action happens. It
        // also reads the user key, so it belongs after the user is persisted.
        Long partnerKey = partnerHelper.getDataBean().getPartnerKey();
        Long userKey = userContactBean.getUserKey();

        if (isLeadAdminRoleAdded) {
            UserMgrBizAPI.ensureOneLeadAministratorRole(partnerKey, userTypeName, userKey);
        }
        if (isLeadAdminRoleRemoved) {
            UserMgrBizAPI.untargetedAssignLeadAdministratorRole(partnerKey, userTypeName);
        }
    }

    /**
     * updateAuthenticationUserData will populate the AuthenticationUser with
     * the data from the UserContactBean and save the AuthenticationUser.
     *
     * @throws ProfileMgrException if an error occurs
     */
    protected void updateAuthenticationUserData() throws ProfileMgrException {
        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");

        // Keep some fields in the contact data up-to-date with the parent partner's settings.

        // Set storefront key
        try {
            // The storefront and root partner are copied from the partner on every save,
            // overriding values already in the bean.
            IRdPartner partnerBean = partnerHelper.getDataBean();
            userContactBean.setStorefrontKey(partnerBean.getStorefrontKey());

            userContactBean.setTempStorefront(partnerBean.getStorefront());
            userContactBean.setTempRootPartnerKey(partnerBean.getRootPartnerKey());

        } catch (ICCException dse) {
            // A failure reading the partner bean is wrapped so callers see only
            // ProfileMgrException.
            throw new ProfileMgrException(dse);
        }

        /*
         * Refresh the authentication user prior to modifying it.
         */
        IAuthenticationUser authenticationUser = userContactHelper.refreshAuthenticationUser();
        if (authenticationUser == null) {
            String error = bundle.getString("userSaveUnableToGetAuthUser");
            throw new ProfileMgrException(error);
        }

        try {
            authenticationUser.setUserKey(userContactBean.getUserKey());
            // A null plaintext password leaves the stored password alone.
            if (userContactBean.getPlainTextUserAuthenticatorTransient() != null) {
                authenticationUser.setPassword(userContactBean.getPlainTextUserAuthenticatorTransient());
            }
            if (userContactBean.getRegeneratePassword() != null &&
                userContactBean.getRegeneratePassword().booleanValue() == true) {
                // This runs after any explicit password has been set.
                authenticationUser.generateAndEmailPassword(); // Generate a password and email it out.
            }
            // A secret question is stored only together with its answer.
            if (userContactBean.getSecretQuestionCode() != null &&
                userContactBean.getSecretAnswer() != null) {
                authenticationUser.setSecretQuestionAnswer(userContactBean.getSecretQuestionCode(), 
                    userContactBean.getSecretAnswer());    
            }
            authenticationUser.setEmailAddress(userContactBean.getEmailAddress());
        } catch (AuthenticationException ae) {
            String error = bundle.getString("copyToAuthUserFailed");
            log.error(error, ae);
            // The error is logged with its cause and rethrown with that cause kept.
            throw new ProfileMgrException(error, ae);
        }

        try {
            // The save result must be checked; a policy violation is returned rather than thrown.
            PolicyCheckResult policyCheckResult = authenticationUser.save();
            // A policy failure names the offending field. A null or unrecognized field code is
            // reported as unknown.
            if (policyCheckResult.hasError()) {
                Long fieldCodeObj = policyCheckResult.getFieldCode();
                String fieldName = null;
                if (fieldCodeObj == null) {
                    fieldName = bundle.getString("policyCheckResultFieldUnknown");
                } else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_PASSWORD)) {
                    fieldName = bundle.getString("policyCheckResultFieldPassword");
                } else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_SECRET_QUESTION)) {
                    fieldName = bundle.getString("policyCheckResultFieldSecretQuestion");
                } else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_SECRET_ANSWER)) {
                    fieldName = bundle.getString("policyCheckResultFieldSecretAnswer");
                } else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_EMAIL_ADDRESS)) {
                    fieldName = bundle.getString("policyCheckResultFieldEmail");
                } else {
                    fieldName = bundle.getString("policyCheckResultFieldUnknown");
                }
                
                MessageFormat mf = new MessageFormat(bundle.getString("authenticationUserSaveError"));
                Object[] args = { fieldName, policyCheckResult.getResultString() };
                String fullErrorMessage = mf.format(args);

                throw new ProfileMgrException(fullErrorMessage);
            }
        } catch (AuthenticationException ae) {
            String error = bundle.getString("saveAuthUserFailed");
            log.error(error, ae);
            throw new ProfileMgrException(error, ae);
        }
    }

    /**
     * Off by default. A null value iterator means there is nothing to validate.
     */
    protected void checkAttributeAssignments() throws ICCException {
        if (!isCheckAttributeAssignments()) {
            // turned off
            return;
        }

        // here we do a primary check of the attribute default assignments.
        ListIterator li = userContactBean.getLightWeightAttributeUserValueIterator();
        if (li == null) {
            return;
        }

        // The bean's attribute values are copied into a fresh list bean, which is what the
        // assignment API validates.
        IDataLightWeightAttributeUserValueList list = (IDataLightWeightAttributeUserValueList)OMWrapper.getObject(LightWeightAttributeUserValueListBean.class);

        while (li.hasNext()) {
            list.addLightWeightAttributeUserValue((IDataLightWeightAttributeUserValue)li.next());
        }

        IAttributeAssignmentAPI attributeAssignmentAPI = (IAttributeAssignmentAPI)OMWrapper.getObject(IAttributeAssignmentAPI.class);
        List errors = attributeAssignmentAPI.validateAttributeAssignments(list, true);
        if (errors != null && errors.size() > 0) {
            StringBuffer sb = new StringBuffer();
            // Each message is followed by a newline, so errors "a" and "b" give the header, a
            // newline, then "a\nb\n".
            for (int i = 0; i < errors.size(); i++) {
                sb.append((String)errors.get(i) + "\n");
            }

            // The header message comes before the collected messages, separated by a newline.
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle").getString("attributeAssignmentError") + "\n" + sb.toString());
        }
    }

    /**
     * Gets the current value of checkAttributeAssignments.
     */
    public boolean isCheckAttributeAssignments() {
        return checkAttributeAssignments;
    }

    /**
     * Sets the value of checkAttributeAssignments.
     */
    public void setCheckAttributeAssignments(boolean checkAttributeAssignments) {
        this.checkAttributeAssignments = checkAttributeAssignments;
    }
}
