/*
 * Creates or updates a user contact from a posted form and then decides what to render. execute
 * sends the Command parameter to createUser or updateUser, and both take the contact helper cached
 * in the session under "UserContactHelperObj". They copy request parameters onto the helper's data
 * bean through updateInfoTab or updateAddressTab, then save it through the user manager API. The
 * helper and its bean are kept in instance fields that the later steps read, and the API
 * references used throughout are looked up in preExecuteCheck. After the command runs, the
 * controller shows the address page, redirects to a checked ExecuteRedirectTo target, or on a
 * profile error shows the user detail page again with the message.
 */
package com.selnolia.reference.apps.profileMgr.userMgr.controller;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.profileMgr.CreateObjectExistsException;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.appservices.payment.IPaymentHelper;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IAccUserContactAddress;
import com.selnolia.bean.simple.IAccUserContactPhone;
import com.selnolia.bean.simple.IAccUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IDataAttributeProfileList;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValue;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.IRdUserXFunction;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddresses;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.LocaleNameDataListBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.attribute.AttributePresentationHelper;

import crysec.Utils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * userContactHelper and userContact are only set inside createUser or updateUser, so the helper
 * methods below expect one of those to have run earlier in the same execute call.
 */
public class UserContactUpdateController extends ForwardController {

	// Constants for incoming request parameters
    private static final Logger log = LogManager.getLogger(UserContactUpdateController.class);

    /**
     * The Command parameter picks the path: createExecute leads to createUser, and both
     * updateExecute and updateAndStayHere lead to updateUser; performRequestedCommand rejects any
     * other value.
     */
    private static final String RQST_COMMAND = "Command";
    private static final String RQST_CMD_CREATE_EXEC = "createExecute";
    private static final String RQST_CMD_UPDATE_EXEC = "updateExecute";
    private static final String RQST_CMD_UPDATE_AND_STAY_EXEC = "updateAndStayHere";

    // Start of Editable Attributes
    private static final String RQST_USER_KEY = "UserKey";
    private static final String RQST_GROUP_KEY = "GroupKey";
    private static final String RQST_USER_LOGIN = "userLogin";
    private static final String RQST_PASSWORD = "Password1";
    private static final String RQST_REGENERATE_PASSWORD = "RegeneratePassword";
    private static final String RQST_TITLE = "UserContact_UserTitleCode";
    private static final String RQST_FIRST_NAME = "UserContact_FirstName";
    private static final String RQST_LAST_NAME = "UserContact_LastName";
    private static final String RQST_JOB_TITLE = "UserContact_JobTitle";
    private static final String RQST_EMAIL = "UserContact_EmailAddress";
    private static final String RQST_DEPT_NAME = "UserContact_Department_DeptName";
    private static final String RQST_DEPT_DESC = "UserContact_Department_Description";
    /**
     * Holds comma-separated "type: number" entries that setPhoneNumbers parses, for example "1:
     * 555-0100,3: 555-0199".
     */
    private static final String RQST_REAL_PHONE_LIST = "Real__PhoneList";
    private static final String RQST_SOLD_TO_1 = "SoldTo_AddressLine1";
    private static final String RQST_SOLD_TO_2 = "SoldTo_AddressLine2";
    private static final String RQST_SOLD_TO_CITY = "SoldTo_City";
    private static final String RQST_SOLD_TO_STATE = "SoldTo_State";
    private static final String RQST_SOLD_TO_POSTAL_CODE = "SoldTo_PostalCode";
    private static final String RQST_SOLD_TO_COUNTRY = "SoldTo_Country";
    private static final String RQST_BILL_TO_1 = "BillTo_AddressLine1";
    private static final String RQST_BILL_TO_2 = "BillTo_AddressLine2";
    private static final String RQST_BILL_TO_CITY = "BillTo_City";
    private static final String RQST_BILL_TO_STATE = "BillTo_State";
    private static final String RQST_BILL_TO_POSTAL_CODE = "BillTo_PostalCode";
    private static final String RQST_BILL_TO_COUNTRY = "BillTo_Country";
    private static final String RQST_SHIP_TO_1 = "ShipTo_AddressLine1";
    private static final String RQST_SHIP_TO_2 = "ShipTo_AddressLine2";
    private static final String RQST_SHIP_TO_CITY = "ShipTo_City";
    private static final String RQST_SHIP_TO_STATE = "ShipTo_State";
    private static final String RQST_SHIP_TO_POSTAL_CODE = "ShipTo_PostalCode";
    private static final String RQST_SHIP_TO_COUNTRY = "ShipTo_Country";
    private static final String RQST_PAYMENT_TYPE = "PaymentType";
    private static final String RQST_CARD_TYPE = "CreditCardType";
    private static final String RQST_EXPIRATION_MONTH = "PaymentExpirationMonth";
    private static final String RQST_EXPIRATION_YEAR = "PaymentExpirationYear";
    private static final String RQST_CARD_NUMBER = "PaymentNumber";
    private static final String RQST_CARD_HOLDER_FIRST = "CreditCardHolderFirst";
    private static final String RQST_CARD_HOLDER_MIDDLE = "CreditCardHolderMiddle";
    private static final String RQST_CARD_HOLDER_LAST = "CreditCardHolderLast";
    private static final String RQST_PREFERRED_LOCALE = "PreferredLocale";
    private static final String RQST_ROLES_LIST = "rolesList";
    /**
     * These two names are public because other code can build the same form fields; updateRoles
     * reads UserType only for non-anonymous sessions that may edit the user type, and IsManager
     * only by whether it is present.
     */
    public static final String RQST_USER_TYPE = "UserType";
    public static final String RQST_USER_IS_MANAGER = "IsManager";
    private static final String RQST_SPENDING_LIMIT = "SpendingLimit";
    private static final String RQST_CURRENCY_CODE = "CurrencyCode";
    private static final String RQST_APPROVER = "Approver";
    private static final String RQST_PROXY_LIST = "ProxyList";
    private static final String RQST_SECRET_QUESTION = "UserContact_UserSecretQuestionCode";
    private static final String RQST_SECRET_ANSWER = "SecretAnswer";
    /**
     * Copied onto the bean as the raw string; no parsing is done.
     */
    private static final String RQST_NEW_PASSWORD_FLAG = "newPasswordFlag";
    // End of Editable Attributes

    // Address Attributes
    private static final String ADDRESS_ADDRESS_1 = "Address_Address1";
    private static final String ADDRESS_ADDRESS_2 = "Address_Address2";
    private static final String ADDRESS_ADDRESS_CITY = "Address_City";
    private static final String ADDRESS_ADDRESS_STATE = "Address_State";
    private static final String ADDRESS_ADDRESS_POSTAL_CODE = "Address_PostalCode";
    private static final String ADDRESS_ADDRESS_COUNTRY = "Address_Country";
    /**
     * setAddress reads each usage and default checkbox only for presence; the posted value itself
     * is never read.
     */
    private static final String ADDRESS_SOLDTO = "SoldTo";
    private static final String ADDRESS_DEFAULT_SOLDTO = "SoldToDefault";
    private static final String ADDRESS_SHIPTO = "ShipTo";
    private static final String ADDRESS_DEFAULT_SHIPTO = "ShipToDefault";
    private static final String ADDRESS_BILLTO = "BillTo";
    private static final String ADDRESS_DEFAULT_BILLTO = "BillToDefault";

    // Delimiters
    private static final String COLON_SPACE = ": ";
    /**
     * Also used as the separator when updateRoles joins role names into one string.
     */
    private static final String PHONE_LIST_DELIMITER = ",";

    // Limit and status attributes
    protected static final String RQST_MAX_ACCOUNTS = "MaxAccounts";
    protected static final String RQST_MAX_PCT_ORDER_DISCOUNT = "MaxPctOrderDiscount";
    protected static final String RQST_MAX_PCT_LINE_DISCOUNT = "MaxPctLineDiscount";
    protected static final String RQST_USER_STATUS_CODE = "User_UserStatusCode";
    protected static final String RQST_USER_STATUS_CHANGE_REASON = "User_StatusChangeReason";
    protected static final String RQST_AWAY_FLAG = "User_AwayFlag";

    // User Contact Helper Object to handle creating/updating the Data Bean
    IAccUserContactHelper userContactHelper = null;

    // DataBean of interest
    IAccUserContact userContact = null;

    // JSP Messages
    private static final String ADDRESSES_JSP_MSG = "UserAddresses";
    private static final String INFO_JSP_MSG = "UserInfo";

    // Tabs
    private static final String ADDRESSES_TAB = "Addresses";
    private static final String INFO_TAB = "Info";

    private static final String TAB_TO_DISPLAY = "_TabToDisplay";
    /**
     * Tells updateUser which tab posted the form; when the value is absent it is treated as the
     * Info tab.
     */
    private static final String CURRENT_TAB = "_CurrentTab";

    /**
     * The request attribute that carries a readable profile error back to the detail page in
     * execute.
     */
    private static final String ERROR_MESSAGE = "ErrorMessage";

    protected IPartnerMgrAPI iPartnerMgrAPI = null;
    protected IUserMgrAPI iUserMgrAPI = null;
    /**
     * Only checkIsWritable sets this, and only updateAddressTab calls that, so it stays false
     * during Info-tab updates and creates. It gates the NEW, DELETE and DUPLICATE address actions
     * and the copying of address fields.
     */
    protected boolean isWritable = false;
    protected IPaymentHelper paymentHelper = null;

    private static final int PER_USER_SEGMENT_CALCULATION_DATA_WAIT_TIME = 3000;

    /**
     * Attribute form fields are named with this prefix followed by the attribute key; for example,
     * key 42 is read from the parameter "value_42".
     */
    private static final String ATTRIBUTE_VALUE_PREFIX = "value_";

    /**
     * Checks any preconditions not requiring form data
     * @exception ControllerException
     * @exception ICCException
     *
     */
    protected void preExecuteCheck() throws ControllerException, ICCException {
        // The base check runs first; the three lookups then fill the protected fields that execute
        // and the update methods call without a null check.
        super.preExecuteCheck();
        iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
        paymentHelper = (IPaymentHelper) OMWrapper.getObjectByName("com.selnolia.api.appservices.payment.IPaymentHelper");
    }

    /**
     * Performs the requested command, then shows the address page or redirects as requested.
     * On a profile manager error with a message, the user detail page is shown again.
     * @exception ICCException if the command fails or the redirect target is not allowed.
     */
    public void execute() throws ControllerException,ICCException, IOException
    {
        try {
            // Throws before anything is rendered when the Command is absent or unknown;
            // ProfileMgrException subclasses are caught below.
            performRequestedCommand();

            // Check if address manipulation is requested
            String addressAction = request.getParameter("UserContactAddressAction");
            // Any non-empty address action sends the response to the address page and returns at
            // once, so ExecuteRedirectTo is ignored on that request.
            if (addressAction != null && !"".equals(addressAction))
            {
                prepareAndAttachJSPInterfaceObjects();
                buildAndAttachPartnerHiddenAddrVector();
                callJSP(ADDRESSES_JSP_MSG);
                return;
            }
            String resource = request.getParameter("ExecuteRedirectTo");
            if (resource != null && !"".equals(resource))
            {
                // The redirect is refused with an ICCException and an error log unless
                // isRedirectWithinApplication accepts it.
                if (!isRedirectWithinApplication(resource))
                {
                    log.error("Possible intrusion attempt in dynamic value 'ExecuteRedirectTo': "+resource);
                    throw new ICCException("Cannot redirect to resource outside of the hosted domain; requested URL: "+resource); 
                }
            	String saveUserAndContinueOrdering = request.getParameter("ContinueOrdering");
            	// Only the exact text "true" turns on the continue-ordering extension of the
            	// redirect.
            	if(saveUserAndContinueOrdering != null && saveUserAndContinueOrdering.equals("true")){
            		String userLogin = request.getParameter("userLogin");
            		String passwd = request.getParameter("Password1");
            		String orderDisplayMsg = request.getParameter("orderDisplayMsg");
            		
					   // Credentials are appended only when both the login and the password are
					   // non-blank after trimming.
					   if(userLogin != null && userLogin.trim().length() != 0 && passwd!=null && passwd.trim().length() != 0)
					   {
						   // Each value is turned into bytes with the platform default charset and
						   // then into hex text before it goes onto the query string.
						   userLogin = Utils.toHexString(userLogin.getBytes());
						   passwd = Utils.toHexString(passwd.getBytes());
						   // The extra parameters are joined with "&", so the target is expected
						   // to already contain a query string.
						   resource = resource + "&userLogin="+userLogin+"&Password1="+passwd+"&orderDisplayMsg="+orderDisplayMsg;
					   }
            		
            	}
                String command = request.getParameter(RQST_COMMAND);
                // After a create, the key from the helper's bean is added so the target page can
                // address the user that createUser just saved.
                if ((command != null) && (command.equals(RQST_CMD_CREATE_EXEC)))
                {
                    resource = resource + "&UserKey=" + userContactHelper.getDataBean().getUserKey();
                }

                    // A redirect is only sent when ExecuteRedirectTo was posted; with neither an
                    // address action nor a redirect target, execute writes no response itself.
                    response.sendRedirect(resource);

            }
        }
        catch (ProfileMgrException e) {
            String errorMessage = e.getMessage();
            // A duplicate-user failure is shown with the localized "already exists" text instead
            // of the exception's own message.
            if(e instanceof CreateObjectExistsException) {
                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                errorMessage = bundle.getString("CMGT_E_USER_ALREADY_EXISTS");
            }

            // A blank message, or one that is literally "ICCException", has nothing readable to
            // show, so the exception is rethrown instead of being shown.
            if (errorMessage == null || errorMessage.trim().length() == 0 || "ICCException".equals(errorMessage)) {
                throw e;
            }
            else {
                request.setAttribute(ERROR_MESSAGE, errorMessage);
                // The detail page is chosen by the logged-in user's partner: enterprise partners
                // get SysUserDetailData and all others get PartnerSysUserDetailData.
                IRdLightWeightPartner partner = iPartnerMgrAPI.getLoggedInUsersLightWeightPartner();
                Long partnerKey = partner.getPartnerKey();
                boolean isEnterprisePartner = iPartnerMgrAPI.isEnterprisePartner(partnerKey);
                String messageType = null;
                if (isEnterprisePartner) {
                    messageType = "SysUserDetailData";
                }
                else {
                    messageType = "PartnerSysUserDetailData";
                }
                prepareAndAttachJSPInterfaceObjects();
                callJSP(messageType);
            }
        } catch (IOException ioe) {
          // IOExceptions raised inside the try, such as from sendRedirect, are printed and not
          // passed on, even though the method declares IOException.
          ioe.printStackTrace();
        }
    }

    private boolean isRedirectWithinApplication(String resource) {
        String contextPath = request.getContextPath();
        // Targets with a backslash or a leading "//" are refused before parsing, because "//"
        // starts a scheme-relative URL that has an authority.
        if (resource.indexOf('\\') != -1 || resource.startsWith("//")) {
            return false;
        }
        try {
            URI uri = new URI(resource);
            // For a relative target, the context path text only has to appear somewhere in the
            // string.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return resource.contains(contextPath);
            }
            String scheme = uri.getScheme();
            String path = uri.getRawPath();
            // For an absolute target, the scheme must be http or https, the host must equal the
            // request's server name ignoring case, and the raw path must begin with the context
            // path.
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && request.getServerName() != null
                    && request.getServerName().equalsIgnoreCase(uri.getHost())
                    && path != null && path.startsWith(contextPath);
        }
        catch (URISyntaxException e) {
            // When the string cannot be parsed as a URI, it must begin with "/" and also contain
            // the context path.
            return resource.startsWith("/") && resource.contains(contextPath);
        }
    }

	/**
	 * Loads the keys of the user's hidden partner addresses into a vector cached in the session, unless
	 * the session already holds it, and attaches the vector to the request.
	 * @throws ICCException
	 */
    protected void buildAndAttachPartnerHiddenAddrVector() throws ICCException {
    	Vector hiddenPartnerAddressVec = null;
    	
    	// Once the vector is in the session it is reused as it is, and later loads are skipped
    	// until cacheHiddenPartnerAddress stores a changed one.
    	hiddenPartnerAddressVec= (Vector)session.retrieve("HiddenPartnerAddrKeys");
    	
     	if(hiddenPartnerAddressVec == null){
    		hiddenPartnerAddressVec = new Vector();
    		IRdUserXHiddenPartnerAddressesList hiddenPartnerAddressList = null;
    		IRdUserXHiddenPartnerAddresses hiddenPartnerAddress = null;
    		// The UserKey parameter is trimmed and used to load the list, so this path needs a
    		// posted user key.
    		String userKeyString = request.getParameter(RQST_USER_KEY);
    		hiddenPartnerAddressList = iPartnerMgrAPI.getUserXHiddenPartnerAddressesList(userKeyString.trim());
    		
    		int count = hiddenPartnerAddressList.getCount();
    		ListIterator listOfAddress = hiddenPartnerAddressList.getIterator();
    		while(listOfAddress.hasNext()){
    			hiddenPartnerAddress = (IRdUserXHiddenPartnerAddresses)listOfAddress.next();
    			Long addressKey = hiddenPartnerAddress.getAddressKey();
    			hiddenPartnerAddressVec.add(addressKey);
    		}
        	// Both the key vector and the loaded list are cached, because
        	// saveHiddenPartnerAddresses later passes both to the partner manager API.
        	session.cache("HiddenPartnerAddrKeys", hiddenPartnerAddressVec);
    		session.cache("HiddenPartnerAddrList", hiddenPartnerAddressList);
    	}
    	// The JSP reads the current set of hidden address keys from this attribute.
    	request.setAttribute("iRdHiddenPartnerAddr",hiddenPartnerAddressVec);
    }
    
    /**
     * Puts the helper, group key, partner helper and locale list on the request for the JSPs. An
     * existing user (one whose bean has a key) gets its partner from the bean; a new user gets it
     * from the posted GroupKey.
     */
    protected void prepareAndAttachJSPInterfaceObjects() throws ControllerException,ICCException, IOException
    {
        Long groupKey = null;
        IAccPartnerHelper partnerHelper = null;
        LocaleNameDataListBean localeNameDataListBean = null;
        if (userContact.getUserKey() != null)
        {
            Long partnerKey = userContact.getPartnerKey();
            partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
            groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(partnerKey);
        }
        else
        {
            // With no GroupKey, groupKey and partnerHelper stay null and are still set on the
            // request as null.
            String groupKeyString = request.getParameter(RQST_GROUP_KEY);
            IAccGroupHelper groupHelper = null;
            if (groupKeyString != null && groupKeyString.trim().length() > 0)
            {
                // A non-numeric GroupKey makes the Long constructor throw NumberFormatException.
                groupHelper = iPartnerMgrAPI.getGroupHelper(new Long(groupKeyString));
                groupKey = groupHelper.getDataBean().getGroupKey();
            }
            if(groupHelper != null)
            {
                Long partnerKey = groupHelper.getIAccDataBean().getPartnerKey();
                if(partnerKey != null)
                {
                    partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
                }
            }
            // Profile attributes are loaded only on the new-user path, so the create form can show
            // them again.
            processAttributes();
        }
        try {
            // Any failure while getting the locale list becomes an ICCException with a localized
            // message and the original cause attached.
            localeNameDataListBean = LocaleNameHelper.getNameListBean();
        }
        catch (Exception e) {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
            throw new ICCException(bundle.getString("ErrorGettingLocaleList"), e);
        }

        // These attribute names are what the rendered JSPs look up.
        request.setAttribute("iRdUserContactHelper", userContactHelper);
        request.setAttribute("groupKey", groupKey);
        request.setAttribute("iRdPartnerHelper", partnerHelper);
        request.setAttribute("iRdLocaleNameDataList", localeNameDataListBean);
    }

    /*---  Core Wizard Execution Methods  ---*/
    /**
     * Performs the requested command.  The command may be either for creation or updation 
     * @exception ICCException
     *
     */
    protected void performRequestedCommand() throws ICCException
    {
        // An absent Command is treated as an incomplete form, and a present but unknown Command as
        // an invalid command; both throw localized ICCExceptions.
        String command = request.getParameter(RQST_COMMAND);
        if (command == null)
        {
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_INCOMPLETE_FORM_DATA"));
        }
        if (command.equals( RQST_CMD_CREATE_EXEC ))
        {
            createUser();
        }
        else if (command.equals( RQST_CMD_UPDATE_EXEC ) || command.equals( RQST_CMD_UPDATE_AND_STAY_EXEC ))
        {
            updateUser();
        }
        else
        {
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_INVALID_COMMAND_IN_USER_UPDATE"));
        }
    }

    /**
     * Returns null instead of throwing for null or non-numeric text. For example, "12" gives 12,
     * while "abc" and " 12" give null, because the Long constructor does not trim.
     */
    protected Long getLongFor(String longString) {
        if (longString == null) {
            return null;
        }

        try {
            return new Long(longString);
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Creates a user. 
     * @exception ICCException
     *
     */
    protected void createUser() throws ICCException
    {
        // The helper must already be in the session; when it is absent, creation stops with a
        // localized error before any parameter is read.
        userContactHelper = (IAccUserContactHelper)session.retrieve("UserContactHelperObj");
        if(userContactHelper == null)
        {
            ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
            throw new ICCException(bundle.getString("CMGT_E_INVALID_USERCONTACT_OBJ"));
        }

        userContact = userContactHelper.getIAccDataBean();

        String userKeyString = request.getParameter(RQST_USER_KEY);
        String userLogin = request.getParameter(RQST_USER_LOGIN);
        // When no login is posted, the login already on the bean is used.
        if (userLogin == null) userLogin = userContact.getUserLogin();
        // GroupKey is required: when it is absent or non-numeric, the Long constructor throws
        // NumberFormatException.
        Long groupKey = new Long(request.getParameter(RQST_GROUP_KEY));
        Long userKey = null;
        String currentValue = null;
        // Creation is refused for registered sessions; only sessions that are not registered get
        // this far.
        if (session.isRegistered())
        {
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_NOT_AUTHORIZED"));
        }
        else if (userKeyString == null || userKeyString.equals("") || (userContactHelper.isNew() && userContactHelper.getDataBean().getUserKey() != null && userContactHelper.getDataBean().getUserKey().toString().equals(userKeyString)))
        {
            // This branch runs when no UserKey is posted, or when the posted key equals the key
            // already on a new helper's bean. The login must not be empty.
            if (userLogin == null || userLogin.length() < 1)
            {
                throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_INCORRECT_USER_CREATE_DATA2"));
            }
            userContact.setUserLogin(userLogin);

            // A new user falls back to the server's locale when none is posted; the later call in
            // updateInfoTab passes no default, so it keeps this value when the parameter is blank.
            setPreferredLocale(request.getParameter(RQST_PREFERRED_LOCALE), LocaleNameHelper.getServerLocaleName());

            // The partner comes from the posted group, and the editor becomes both the creator and
            // the owner.
            Long partnerKey = iPartnerMgrAPI.getPartnerKeyForGroupKey(groupKey);
            userContact.setPartnerKey(partnerKey);
            userContact.setCreatedBy(userContactHelper.getEditorKey());
            userContact.setOwnedBy(userContactHelper.getEditorKey());

            // The Info fields are applied first, and then performCommonUpdate records the editor
            // as the updater.
            updateInfoTab();

                performCommonUpdate();

            // Special case for public registration.  Assign the partner's mandatory roles
            if (session.isAnonymous())
            {
                // For anonymous registration, the partner's mandatory role string replaces any
                // roles that updateRoles set.
                String mandatoryRoles = iUserMgrAPI.getMandatoryRoleString(partnerKey);
                userContact.setRoles(mandatoryRoles);
            }
            // processAttributes must run before saveUserAttributes, because it caches the
            // UserProfileAttributeKeys list that saveUserAttributes reads.
            processAttributes();
            // ValueMap is null when no attribute keys are cached.
            request.setAttribute("ValueMap", saveUserAttributes());
            // The new contact is saved together with its group key.
            iUserMgrAPI.saveNewUserContactHelper(userContactHelper, groupKey);
            if (session.isAnonymous())
            {
                // The file name for the confirmation email comes from a preference and is only
                // used for anonymous registrations.
                String rawRegFileName = LegacyPreferences.getString("C3_ProfileManager.newUserRegistrationEmailFilename");
                try
                {
                    userContactHelper.sendConfirmationEmail(rawRegFileName);
                }
                catch (ProfileMgrException e)
                {
                    // the user is already saved; a failed confirmation mail does not undo that
                    log.error(e.getMessage());
                }
            }
        }
        else
        {
            // A posted UserKey that does not match a new helper's bean key cannot be used for a
            // create.
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_INCORRECT_USER_CREATE_DATA1"));
        }
    }

    /**
     * Updates an existing user. 
     * @exception ICCException
     *
     */
    protected void updateUser() throws ICCException
    {
        // The user key is required for an update; when it is absent or empty, a localized
        // ICCException is thrown.
        String userKeyString = request.getParameter(RQST_USER_KEY);
        Long userKey = null;
        String currentValue = null;

        if (userKeyString == null || userKeyString.equals(""))
        {
            throw new ICCException(SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_INCORRECT_USER_UPDATE_DATA"));
        }
        else
        {
            // Parsing rejects a non-numeric key with NumberFormatException; the parsed value is
            // not used after this.
            userKey = new Long(userKeyString);
            // Like createUser, this works on the helper cached in the session and fails when none
            // is there.
            userContactHelper = (IAccUserContactHelper)session.retrieve("UserContactHelperObj");
            if(userContactHelper == null)
            {
                ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                throw new ICCException(bundle.getString("CMGT_E_INVALID_USERCONTACT_OBJ"));
            }

            userContact = userContactHelper.getIAccDataBean();

            String currentTab = request.getParameter(CURRENT_TAB);
            // Only Info or Addresses triggers field updates; any other tab value skips both, but
            // still records the updater and can still save.
            if (currentTab == null || (currentTab != null && currentTab.equals(INFO_TAB)))
            {
                updateInfoTab();
            }
            else if (currentTab != null && currentTab.equals(ADDRESSES_TAB))
            {
                updateAddressTab();
            }

                // The updater is recorded on every update, whichever tab was posted.
                performCommonUpdate();

            // Save the User Contact Data unless an address action other than SAVE is requested.
            String addressAction = request.getParameter("UserContactAddressAction");
            // Navigation actions such as NEXT, PREV, NEW, DELETE and DUPLICATE skip the save on
            // this request; a blank action or SAVE saves the contact.
            if (addressAction == null || "".equals(addressAction) || "SAVE".equals(addressAction)) {
                iUserMgrAPI.saveUserContactHelper(userContactHelper);
            }
            
        }
    }
    
    /**
     * Sends the cached hidden-address list and key vector to the partner manager API for the
     * current bean's user key.
     */
    protected void saveHiddenPartnerAddresses() throws ICCException {
    	IAccUserXHiddenPartnerAddressesList addrListObj = null;
    	addrListObj = (IAccUserXHiddenPartnerAddressesList)session.retrieve("HiddenPartnerAddrList");
    	Vector hiddenPartnerAddressVec = null;
    	hiddenPartnerAddressVec = (Vector)session.retrieve("HiddenPartnerAddrKeys");
    	Long userKey = userContact.getUserKey();
		
    	// Nothing is saved until a key vector has been cached; the cached list may still be null.
    	if(hiddenPartnerAddressVec != null){
    		iPartnerMgrAPI.saveUserXHiddePartnerAddresses(addrListObj,hiddenPartnerAddressVec,userKey);
    	}
    	
    }
    
    /**
     * Stamps the editor's key as the updater; both create and update call it after the tab fields
     * are applied.
     */
    protected void performCommonUpdate() throws ICCException {
        userContact.setUpdatedBy(userContactHelper.getEditorKey());
    }

    /**
     * A field changes only when its parameter is present, so a partial form leaves the other
     * fields as they are. The away flag is the exception: it is always set.
     */
    protected void updateInfoTab() throws ICCException {
        String currentValue = null;
        // A posted "*****" means the password was not changed; any other value is set as the
        // transient plain-text authenticator.
        if ((currentValue = request.getParameter(RQST_PASSWORD)) != null && !"*****".equals(currentValue)) {
            userContact.setPlainTextUserAuthenticatorTransient(currentValue);
        }

        // Any value, even an empty one, asks for a new password to be generated.
        if ((currentValue = request.getParameter(RQST_REGENERATE_PASSWORD)) != null) {
            userContact.setRegeneratePassword(new Boolean(true));
        }

        // A non-numeric title code becomes null through getLongFor and clears the stored code.
        if (request.getParameter(RQST_TITLE) != null) {
            userContact.setUserTitleCode(getLongFor(request.getParameter(RQST_TITLE)));
        }

        if((currentValue = request.getParameter(RQST_FIRST_NAME)) != null) {
            userContact.setFirstName(currentValue);
        }

        if((currentValue = request.getParameter(RQST_LAST_NAME)) != null) {
            userContact.setLastName(currentValue);
        }

        if(request.getParameter(RQST_SECRET_QUESTION) != null) {
            userContact.setSecretQuestionCode(getLongFor(request.getParameter(RQST_SECRET_QUESTION)));
        }

        // The secret answer follows the same "*****" rule as the password.
        if((currentValue = request.getParameter(RQST_SECRET_ANSWER)) != null && !"*****".equals(currentValue)) {
            userContact.setSecretAnswer(currentValue);
        }

        if((currentValue = request.getParameter(RQST_NEW_PASSWORD_FLAG)) != null) {
            userContact.setNewPasswordFlag(currentValue);
        }

        if((currentValue = request.getParameter(RQST_JOB_TITLE)) != null) {
            userContact.setJobTitle(currentValue);
        }

        if((currentValue = request.getParameter(RQST_EMAIL)) != null) {
            userContact.setEmailAddress(currentValue);
        }

        // The posted payment type is read before the card number below, so the card-number check
        // uses the new type.
        if (request.getParameter(RQST_PAYMENT_TYPE) != null ) 
        {
        	String sPaymentType = request.getParameter(RQST_PAYMENT_TYPE);
        	Long currentPaymentType = userContact.getPaymentType();
        	
        	// When the stored type is 10 and the posted type is not "10", the payment number is
        	// cleared first. For example, stored 10 and posted "20" clears it, while posted "10"
        	// keeps it.
        	if(currentPaymentType != null && currentPaymentType.longValue() == 10 && !sPaymentType.equals(String.valueOf(10)))
        		userContact.setPaymentNumber(null);
        	
            userContact.setPaymentType(getLongFor(request.getParameter(RQST_PAYMENT_TYPE)));
        }

        if (request.getParameter(RQST_CARD_TYPE) != null) {
            userContact.setCreditCardType(getLongFor(request.getParameter(RQST_CARD_TYPE)));
        }

        // A card number is posted for the current type; only type 10 gets the masked comparison
        // below.
        if((currentValue = request.getParameter(RQST_CARD_NUMBER)) != null) {
        	
        	Long paymentType = userContact.getPaymentType();
        	// For type 10, a posted value equal to the masked form of the stored number is the
        	// form echoing the mask, so the stored number is kept; any other value replaces it.
        	if(paymentType != null && paymentType.longValue() == 10) {
        		String maskedPaymentNumber = paymentHelper.getMaskedCreditCardNumber(userContact.getPaymentNumber());
        		if(!currentValue.equals(maskedPaymentNumber))
        			userContact.setPaymentNumber(currentValue);
        	}
        	else
        		userContact.setPaymentNumber(currentValue);
        }

        if((currentValue = request.getParameter(RQST_CARD_HOLDER_FIRST)) != null) {
            userContact.setCreditCardHolderFirstName(currentValue);
        }

        if((currentValue = request.getParameter(RQST_CARD_HOLDER_MIDDLE)) != null) {
            userContact.setCreditCardHolderMiddleName(currentValue);
        }

        if((currentValue = request.getParameter(RQST_CARD_HOLDER_LAST)) != null) {
            userContact.setCreditCardHolderLastName(currentValue);
        }

        // A blank value clears the limit; a non-numeric value is logged and leaves the limit
        // unchanged.
        if((currentValue = request.getParameter(RQST_MAX_ACCOUNTS)) != null) {
            try {
                if (currentValue.trim().length() == 0) {
                    userContact.setMaxAccounts(null);
                }
                else {
                    userContact.setMaxAccounts(new Long(currentValue));
                }
            }
            catch(Exception e) {
                log.error(e.getMessage());
            }
        }

        // Discount limits, then roles, then status are applied, each reading its own parameters.
        updateDiscountLimits();
        updateRoles();
        updateStatus();

        // The department name and description are passed to the helper even when absent, in which
        // case they are null.
        userContactHelper.setDepartmentName(request.getParameter(RQST_DEPT_NAME));
        userContactHelper.setDepartmentDescription(request.getParameter(RQST_DEPT_DESC));

        // The phone list and the payment expiration date are handled by their own methods, which
        // ignore absent parameters.
        setPhoneNumbers();
        setPaymentExpirationDate();

        // The spending limit, currency, approver and proxy fields are read only when the
        // order-approval business rule is on.
        if (LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderApproval"))
        {
            currentValue = request.getParameter(RQST_SPENDING_LIMIT);
            if (currentValue != null)
            {
                // A blank spending limit clears it; non-numeric text throws a localized
                // ICCException that includes the posted value.
                if (currentValue.trim().length() == 0)
                {
                    userContact.setSpendingLimit(null);
                }
                else
                {
                    try {
                        userContact.setSpendingLimit(new BigDecimal(currentValue));
                    }
                    catch (NumberFormatException nfe) {
                        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
                        MessageFormat form = new MessageFormat(bundle.getString("CMGT_E_INVALID_SPENDING_LIMIT"));
                        Object [] formatObject = {currentValue};
                        throw new ICCException(form.format(formatObject));
                    }
                }
            }
            // A present currency code must be numeric; the Long constructor throws
            // NumberFormatException otherwise, including for blank text.
            currentValue = request.getParameter(RQST_CURRENCY_CODE);
            if (currentValue != null)
            {
                // This is not caught here, so a bad currency code ends the whole update.
                userContact.setSpendingLimitCurrencyCode(new Long(currentValue));
            }
            // The new approver string is set first and then the helper's approver mapping is
            // cleared; the proxy list below follows the same order.
            if ((currentValue = request.getParameter(RQST_APPROVER)) != null)
            {
                userContact.setMappedApprover(currentValue);
                userContactHelper.unmapApprover();
            }
            if ((currentValue = request.getParameter(RQST_PROXY_LIST)) != null)
            {
                userContact.setMappedProxyForList(currentValue);
                userContactHelper.unmapProxyForList();
            }
        }

        // No default is passed, so a blank PreferredLocale keeps the current locale.
        setPreferredLocale(request.getParameter(RQST_PREFERRED_LOCALE), null);

        // Any non-blank value sets away to true; an absent or blank value sets it to false.
        String away = request.getParameter(RQST_AWAY_FLAG);
        if(away != null && away.trim().length() != 0) {
            userContact.setAwayFlag(new Boolean(true));
        }
        else {
            userContact.setAwayFlag(new Boolean(false));
        }
    }
    /**
     * Changes the status only when a numeric code is posted that differs from the current one. For
     * example, current 1 with posted "1" changes nothing; posted "2" records the posted reason and
     * sets 2.
     */
    protected void updateStatus() throws ICCException {
        String newUserStatus = request.getParameter(RQST_USER_STATUS_CODE);
        Long newUserStatusCode = null;
        Long currentUserStatusCode = userContact.getUserStatusCode();
        try {
            // A non-numeric code is logged and leaves the status unchanged.
            if (newUserStatus != null) {
                newUserStatusCode = new Long(newUserStatus);
            }
        } catch(Exception e) {
            log.error("Invalid User_UserStatusCode of " + newUserStatus +
                " received.");
        }
        // The reason is stored only when the status actually changes.
        if (newUserStatusCode != null) {
            if (!newUserStatusCode.equals(currentUserStatusCode)) {
                String reason = request.getParameter(RQST_USER_STATUS_CHANGE_REASON);
                userContactHelper.setReasonForStatusChange(reason);
                userContact.setUserStatusCode(newUserStatusCode);
            }
        }
    }

    /**
     * Checks three permissions of the current user against the edited helper; each one gates a
     * separate part of the role data below.
     */
    protected void updateRoles() throws ICCException {
        IUserSecurityPolicies iUserSecurityPolicies = (IUserSecurityPolicies)OMWrapper.getObject(IUserSecurityPolicies.class);
        boolean canEditUserType = iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), userContactHelper, "EditUserType");
        boolean canEditUserLevel = iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), userContactHelper, "EditUserLevel");
        boolean canEditUserFunctions = iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), userContactHelper, "EditUserFunctions");

        // Non-anonymous editors set the type only when allowed and the value is non-blank;
        // anonymous sessions get "RegisteredUser" only when no type is set yet.
        if (!session.isAnonymous()){
            String userType = request.getParameter(RQST_USER_TYPE);
            if(canEditUserType && userType != null && userType.trim().length() != 0) {
                userContact.setUserType(userType);
            }
        } else {
            if(userContact.getUserType() == null) {
                userContact.setUserType("RegisteredUser");
            }
        }

        // Allowed and IsManager present gives TRUE. Not allowed with an existing flag keeps that
        // flag. Every other case gives FALSE, including allowed but absent, and not allowed with
        // no flag yet.
        String isManager = request.getParameter(RQST_USER_IS_MANAGER);
        if(canEditUserLevel && isManager != null) {
            userContact.setManager(Boolean.TRUE);
        } else if (!canEditUserLevel && userContact.getManager() != null) {
            // keep the existing manager flag
        } else {
            userContact.setManager(Boolean.FALSE);
        }

        // Roles are rebuilt from the mandatory roles of the user type in the partner's domain,
        // plus the roles of each function whose checkbox was posted.
        if (canEditUserFunctions) {
            Set userRoles = new HashSet();
            Set selectedUserFunctions = new HashSet();
            String userType = userContact.getUserType();

            // This local lookup hides the field of the same name; it finds the domain for the
            // bean's partner.
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            Domain partnerDomain = iPartnerMgrAPI.getDomain(userContact.getPartnerKey());

            // The type used is the one already on the bean, including a type just set above.
            UserType entitlementUT = EntitlementFactory.getRepository().findUserType(userType);
            Set entitlementRoles = entitlementUT.findMandatoryRoles(partnerDomain);
            for (Iterator iterEntitlementRoles = entitlementRoles.iterator(); iterEntitlementRoles.hasNext();) {
                Role entitlementRole = (Role)iterEntitlementRoles.next();
                userRoles.add(entitlementRole.getRoleName());
            }

            Collection functions = entitlementUT.getFunctions();
            for (Iterator iter = functions.iterator() ; iter.hasNext() ; ) {
                UserFunction function = (UserFunction) iter.next();
                String functionName = function.getName();

                // Each function checkbox is named after the user type and the function, for
                // example "RegisteredUser_" followed by the function name; only presence matters.
                String selectedFunction = request.getParameter(userType + "_" + functionName);
                if (selectedFunction != null) {
                    selectedUserFunctions.add(functionName);
                    Collection roles = entitlementUT.findRolesForFunction(function);
                    for (Iterator iterRoles = roles.iterator(); iterRoles.hasNext();) {
                        Role role = (Role) iterRoles.next();
                        String roleName = role.getRoleName();
                        userRoles.add(roleName);
                    }
                }
            }
            // The names come from a HashSet, so there are no duplicates, but the order of the
            // comma-joined string is not fixed.
            StringBuffer roles = new StringBuffer();
            for (Iterator iterRoles = userRoles.iterator(); iterRoles.hasNext();) {
                String roleName = (String) iterRoles.next();
                roles.append(roleName);
                if (iterRoles.hasNext()) {
                    roles.append(PHONE_LIST_DELIMITER);
                }
            }

            // Every existing user-function link is erased first, so after the loop below the links
            // match exactly the functions checked on this post.
            IDataBeanIterator iterUserXFunction = (IDataBeanIterator)userContact.getUserXFunctionIterator();
            while (iterUserXFunction.hasNext()) {
                IRdUserXFunction userXFunction = (IRdUserXFunction) iterUserXFunction.next();
                iterUserXFunction.erase();
            }

            // Each new link records the editor as both creator and updater.
            for (Iterator iterSelectedUserFunctions = selectedUserFunctions.iterator(); iterSelectedUserFunctions.hasNext();) {
                String selectedFunctionName = (String) iterSelectedUserFunctions.next();
                UserXFunctionBean userXFunctionBean = (UserXFunctionBean)OMWrapper.getObject(UserXFunctionBean.class);
                userXFunctionBean.setFunction(selectedFunctionName);
                userXFunctionBean.setUpdatedBy(userContactHelper.getEditorKey());
                userXFunctionBean.setCreatedBy(userContactHelper.getEditorKey());
                userContact.addUserXFunction(userXFunctionBean);
            }
            // The roles string is set only on this path; without the function permission the
            // stored roles stay as they are.
            userContact.setRoles(roles.toString());
        }
    }

    /**
     * Each percentage is parsed with BigDecimal when present. Unparseable text, including blank,
     * is logged and keeps the old value, unlike max accounts, where blank clears it.
     */
    protected void updateDiscountLimits() {
        String value = null;
        if ((value = request.getParameter(RQST_MAX_PCT_LINE_DISCOUNT)) != null) {
            try {
                userContact.setMaxPctLineDiscount(new BigDecimal(value));
            }
            catch (Exception e) {
                log.error(e.getMessage());
            }
        }

        // The order limit is handled the same way as the line limit, independently of it.
        if ((value = request.getParameter(RQST_MAX_PCT_ORDER_DISCOUNT)) != null) {
            try {
                userContact.setMaxPctOrderDiscount(new BigDecimal(value));
            }
            catch (Exception e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Applies the address form, runs the requested navigation or edit action, and lets
     * administrators update the hidden partner addresses.
     */
    protected void updateAddressTab() throws ICCException {
    
        boolean isAdminUser = false;
        // isWritable must be computed before setAddresses and processAddressAction, because both
        // read it.
        checkIsWritable();
        // On DELETE the posted fields are not copied, so the address at CurrentIndex is removed as
        // it is stored.
        if (isWritable && (!"DELETE".equals(request.getParameter("UserContactAddressAction"))))
        {
            setAddresses();
        }
        // The action runs after the field copy, so edits land on the address at the posted index
        // before the index moves.
        processAddressAction();

        User sessionUser = User.getCurrentUser();
        Set sessionUserRoles = sessionUser.getRoleNameSet();
        
        // Any of these three administrator roles on the session user makes the user an
        // administrator for hidden addresses.
        if (sessionUserRoles.contains("Partner.Administrator")
                || sessionUserRoles.contains("Node.Administrator")
                || sessionUserRoles.contains("Enterprise.Administrator")) {
            isAdminUser = true;
        }
            
        // The cached key vector is first matched to the form and then saved, so the save sees this
        // post's selection.
        if(isAdminUser){
        	cacheHiddenPartnerAddress();
        	saveHiddenPartnerAddresses();
        }
    }

	/**
    * Applies the requested address action (NEXT, PREV, NEW, DELETE, DUPLICATE)
    * and stores the resulting address index in the request.
    */
   protected void processAddressAction() throws ProfileMgrException {
       // With no action, the method returns without setting currentAddressIndex.
       String action = request.getParameter("UserContactAddressAction");
       if (action == null) return;

       // Indexes start at 1; a CurrentIndex that is absent or not a number leaves the index at 1.
       int currentIndex = 1;
       String currentIndexStr = request.getParameter("CurrentIndex");
       try {
           currentIndex = Integer.parseInt(currentIndexStr);
       }
       catch(Exception e) {}

       IRdUserContact userContact = userContactHelper.getDataBean();
       // Both wrapping moves use this count of addresses taken before any change.
       int addressListSize = userContact.getUserContactAddressCount();
       // NEXT wraps around: with 3 addresses, index 3 moves to 1 and index 2 moves to 3.
       if (action.equals("NEXT")) {
           if (currentIndex < addressListSize) {
               currentIndex++;
           }
           else {
               currentIndex = 1;
           }
       }
       else if (action.equals("PREV")) {
           // PREV wraps the other way: index 1 moves to the last address, so with 3 addresses it
           // becomes 3.
           if (currentIndex > 1) {
               currentIndex--;
           }
           else {
               currentIndex = addressListSize;
           }
       }
       else if (action.equals("NEW") && isWritable) {
           // The new address is appended at the end, and the index points to it.
           userContactHelper.addNewInitializedUserContactAddressBean();
           currentIndex = userContact.getUserContactAddressCount();
       }
       else if (action.equals("DELETE") && isWritable) {
           // The loop calls next() currentIndex times so that the last returned element is the
           // target that remove() deletes.
           if (currentIndex >= 1 && currentIndex <= addressListSize) {
               ListIterator iter = userContact.getUserContactAddressIterator();
               // Advance to item to remove
               for (int i = 0; i < currentIndex; i++) {
                   iter.next();
               }
               iter.remove();
               // Deleting the last one steps the index back, for example from 3 of 3 to 2;
               // deleting index 2 of 3 keeps 2, which now shows the former third address.
               if (currentIndex == addressListSize) {
                   currentIndex--;
               }
               int addressCount = userContact.getUserContactAddressCount();
               // A contact is never left with no address: if the list becomes empty, a fresh
               // initialized address is added and the index is set to 1.
               if (addressCount == 0) {
                   userContactHelper.addNewInitializedUserContactAddressBean();
                   currentIndex = 1;
               }

           }
       }
       else if (action.equals("DUPLICATE") && isWritable) {
           // Finds the address at the index with the same one-based walk that setAddresses uses.
           if (currentIndex >= 1 && currentIndex <= addressListSize) {
               ListIterator iter = userContact.getUserContactAddressIterator();
               int idx = 0;
               IAccUserContactAddress currentAddress = null;
               while(iter.hasNext()) {
                   idx++;
                   currentAddress = (IAccUserContactAddress)iter.next();
                   if (idx == currentIndex) {
                       break;
                   }
               }
               // Only the location fields are copied; usage and default flags are not.
               // ICCExceptions from the setters are wrapped as ProfileMgrException, which this
               // method declares.
               IAccUserContactAddress newAddress = userContactHelper.addNewInitializedUserContactAddressBean();
               try {
                   newAddress.setAddress1(currentAddress.getAddress1());
                   newAddress.setAddress2(currentAddress.getAddress2());
                   newAddress.setAddress3(currentAddress.getAddress3());
                   newAddress.setCountry(currentAddress.getCountry());
                   newAddress.setCountryCode(currentAddress.getCountryCode());
                   newAddress.setCity(currentAddress.getCity());
                   newAddress.setPostalCode(currentAddress.getPostalCode());
                   newAddress.setState(currentAddress.getState());
                   newAddress.setStateCode(currentAddress.getStateCode());
                   newAddress.setCounty(currentAddress.getCounty());
                   newAddress.setMailStop(currentAddress.getMailStop());
               }
               catch(ICCException e) {
                   throw new ProfileMgrException(e);
               }

               // The index points at the copy, which is the last address.
               currentIndex = userContact.getUserContactAddressCount();
           }
       }
       // The address page uses this attribute to show the selected address.
       request.setAttribute("currentAddressIndex", new Integer(currentIndex));
   }
   
	/**
    * Synchronizes the cached vector of hidden partner address keys with the
    * addresses selected in the form and caches it in the session again.
    */
   
   protected void cacheHiddenPartnerAddress(){
	   // Expects the key vector that buildAndAttachPartnerHiddenAddrVector cached earlier in the
	   // session.
	   Vector hiddenPartnerAddressVec = null;
	   hiddenPartnerAddressVec = (Vector) session.retrieve("HiddenPartnerAddrKeys");

	   // Posted HiddenAddresses values must be numeric; the Long constructor throws otherwise.
	   String[] hiddenAddresses = request.getParameterValues("HiddenAddresses");
	   
	   Vector tempUIVector = new Vector();
	   
	   if (hiddenAddresses != null) {
		   
		   for (int i = 0; i < hiddenAddresses.length; i++) {
			   tempUIVector.add(new Long(hiddenAddresses[i]));
		   }
	   }
	   Long addrKey = null;
	   // The keys are copied into an array first, so removing items from the vector does not upset
	   // the loop.
	   String[] enuAddrKeys = new String[ hiddenPartnerAddressVec.size() ];
	   for (int i = 0 ; i < enuAddrKeys.length ; i++){
		    enuAddrKeys[i] = ((Long) hiddenPartnerAddressVec.get(i)).toString();
	   }
	   // Cached keys that were not posted are removed, and posted keys that are not cached are
	   // added. For example, cached [5, 7] and posted [7, 9] give [7, 9].
	   for (int i = 0 ; i < enuAddrKeys.length ; i++){
		   
		   addrKey = new Long(enuAddrKeys[i]);
		   if(!tempUIVector.contains(addrKey))
        			hiddenPartnerAddressVec.remove(addrKey);
	   }
	   Enumeration enuAddrKeysUI = tempUIVector.elements();
	   while(enuAddrKeysUI.hasMoreElements() ){
		   addrKey = (Long) enuAddrKeysUI.nextElement();
        	if(!hiddenPartnerAddressVec.contains(addrKey))
        			hiddenPartnerAddressVec.add(addrKey);
     }
	   
	   // The changed vector is cached again, and saveHiddenPartnerAddresses reads it from the
	   // session.
	   session.cache("HiddenPartnerAddrKeys", hiddenPartnerAddressVec);
	   
   }
   
   
   /**
    * This method sets the phone numbers on the user contact object.
    *
    * @exception ICCException
    */
    protected void setPhoneNumbers() throws ICCException {
        // When no phone list is posted, the phones are left as they are; when an empty list is
        // posted, the pruning loop below still runs.
        String phoneList = request.getParameter(RQST_REAL_PHONE_LIST);
        if (phoneList == null) {
            return;
        }

        Vector phones = null;
        // The phones vector is sized on the first token; only the type text of each entry is added
        // to it.
        StringTokenizer stk = new StringTokenizer(phoneList, PHONE_LIST_DELIMITER);
        while (stk.hasMoreTokens()) {
            if (phones == null) {
                phones = new Vector(stk.countTokens());
            }
            String phoneInfo = stk.nextToken();
            // Entries without ": " are skipped; the text before it must be a decimal type code, or
            // parseInt throws NumberFormatException.
            int sep = phoneInfo.indexOf(COLON_SPACE);
            if (sep == -1) {
                continue;
            }
            String type = phoneInfo.substring(0, sep);
            int typeCode = Integer.parseInt(type, 10);
            String number = phoneInfo.substring(sep + 2);
            // An empty number is stored as "N/A"; for example, the token "3: " sets type 3 to
            // "N/A".
            if (number == null || number.length() == 0) {
                number = "N/A";
            }
            userContactHelper.setPhoneNumberByType(number, typeCode);
            phones.addElement(type);
        }

        // Each stored phone is rebuilt as "type: number" and kept only if that text appears in the
        // posted list, so types the form did not send are removed. For example, a stored "2: 777"
        // is removed when the list has no "2: 777".
        ListIterator iter = userContact.getUserContactPhoneIterator();
        while (iter.hasNext()) {
            IAccUserContactPhone userContactPhone = (IAccUserContactPhone) iter.next();
            // Skip null parts when building the coded number
            StringBuffer codedNumberBuffer = new StringBuffer(128);
            Long phoneTypeCode = userContactPhone.getPhoneTypeCode();
            String phoneNumber = userContactPhone.getPhoneNumber();
            if (phoneTypeCode != null) {
                codedNumberBuffer.append(phoneTypeCode);
            }
            if (phoneNumber != null) {
                codedNumberBuffer.append(COLON_SPACE);
                codedNumberBuffer.append(phoneNumber);
            }
            String codedNumber = codedNumberBuffer.toString();
            if (codedNumber != "" && phoneList.indexOf(codedNumber) != -1) {
                continue;
            }
            iter.remove();
        }
    }

    /**
     * Uses the parameter when it is non-blank, otherwise the default; when both are blank, the
     * locale stays unchanged.
     */
    protected void setPreferredLocale(String parameterValue, String defaultValue) throws ICCException {
        String newValue = parameterValue;
        if (newValue == null || newValue.trim().length() == 0){
            newValue = defaultValue;
        }
        if (newValue != null && newValue.trim().length() != 0) {
            userContact.setLocaleName(newValue);
        }
    }

    /**
     * Copies the form onto the address at the one-based CurrentIndex, then makes sure no other
     * address keeps a default that the edited address now holds.
     */
    protected void setAddresses() throws ICCException {

        // An index that is absent, not a number or out of range means no address is edited.
        int currentIndex = 1;
        String currentIndexStr = request.getParameter("CurrentIndex");
        try {
            currentIndex = Integer.parseInt(currentIndexStr);
        }
        catch(Exception e) {}

        IRdUserContact userContact = userContactHelper.getDataBean();
        int addressListSize = userContact.getUserContactAddressCount();
        if (currentIndex >= 1 && currentIndex <= addressListSize) {
            ListIterator iter = userContact.getUserContactAddressIterator();
            int idx = 0;
            IAccUserContactAddress currentAddress = null;
            while(iter.hasNext()) {
                idx++;
                currentAddress = (IAccUserContactAddress)iter.next();
                if (idx == currentIndex) {
                    break;
                }
            }
            boolean defaultSoldTo;
            boolean defaultShipTo;
            boolean defaultBillTo;
            setAddress(currentAddress,
                    request.getParameter(ADDRESS_ADDRESS_1),
                    request.getParameter(ADDRESS_ADDRESS_2),
                    request.getParameter(ADDRESS_ADDRESS_CITY),
                    request.getParameter(ADDRESS_ADDRESS_STATE),
                    request.getParameter(ADDRESS_ADDRESS_POSTAL_CODE),
                    request.getParameter(ADDRESS_ADDRESS_COUNTRY),
                    request.getParameter(ADDRESS_SOLDTO),
                    request.getParameter(ADDRESS_DEFAULT_SOLDTO),
                    request.getParameter(ADDRESS_SHIPTO),
                    request.getParameter(ADDRESS_DEFAULT_SHIPTO),
                    request.getParameter(ADDRESS_BILLTO),
                    request.getParameter(ADDRESS_DEFAULT_BILLTO));
            // setAddress always sets all three default flags, so unboxing them here never sees
            // null.
            defaultSoldTo = currentAddress.getDefaultSoldTo().booleanValue();
            defaultShipTo = currentAddress.getDefaultShipTo().booleanValue();
            defaultBillTo = currentAddress.getDefaultBillTo().booleanValue();
            if (!defaultSoldTo && !defaultShipTo && !defaultBillTo) {
                return;
            }
            // When the edited address holds no default, the method has already returned; otherwise
            // every other address is checked.
            iter = userContact.getUserContactAddressIterator();
            IAccUserContactAddress otherAddress = null;
            idx = 0;
            while (iter.hasNext()) {
                idx++;
                otherAddress = (IAccUserContactAddress)iter.next();
                // Skip the address just edited
                if (idx != currentIndex) {
                   // Each default held by the edited address is cleared on every other address, so
                   // the edited one becomes the only default for that use.
                   if( otherAddress.getDefaultSoldTo()!= null && otherAddress.getDefaultSoldTo().booleanValue()==true && defaultSoldTo)
                    otherAddress.setDefaultSoldTo( Boolean.FALSE );
                    if( otherAddress.getDefaultShipTo()!= null && otherAddress.getDefaultShipTo().booleanValue()==true && defaultShipTo)
                    otherAddress.setDefaultShipTo( Boolean.FALSE );
                    if( otherAddress.getDefaultBillTo()!= null && otherAddress.getDefaultBillTo().booleanValue() ==true && defaultBillTo)
                    otherAddress.setDefaultBillTo( Boolean.FALSE );
                }
            }
        }
    }

    /**
     * This method sets the address fields present in the form on the given
     * user contact address.
     *
     * @param address The user contact address to update
     * @exception ICCException
     */
    protected void setAddress(IAccUserContactAddress address,
            String address1,
            String address2,
            String city,
            String state,
            String postalCode,
            String country,
            String soldTo,
            String defaultSoldTo,
            String shipTo,
            String defaultShipTo,
            String billTo,
            String defaultBillTo) throws ICCException {

        // A null parameter leaves that field unchanged; the usage checkboxes below are the
        // exception, because their absence clears them.
        if (address1 != null) {
            address.setAddress1(address1);
        }
        if (address2 != null) {
            address.setAddress2(address2);
        }
        if (city != null) {
            address.setCity(city);
        }
        // The state is stored as a code; non-numeric text becomes null through getLongFor and
        // clears it.
        if (state != null) {
            address.setStateCode(getLongFor(state));
        }

        if (postalCode != null) {
            address.setPostalCode(postalCode);
        }

        // A country that is not a number is ignored, so the old country code stays.
        if (country != null) {
            Long code = getLongFor( country );
            if( code != null )
                address.setCountryCode(getLongFor(country));
        }

        // A default is kept only when its usage is checked. For example, SoldTo present and
        // SoldToDefault absent give soldTo true and default false, while SoldTo absent clears
        // both.
        if (soldTo != null) {
            address.setSoldTo(Boolean.TRUE);
            address.setDefaultSoldTo(new Boolean(defaultSoldTo != null));
        } else {
            address.setSoldTo(Boolean.FALSE);
            address.setDefaultSoldTo(Boolean.FALSE);
        }
        if (shipTo != null) {
            address.setShipTo(Boolean.TRUE);
            address.setDefaultShipTo(new Boolean(defaultShipTo != null));
        } else {
            address.setShipTo(Boolean.FALSE);
            address.setDefaultShipTo(Boolean.FALSE);
        }
        if (billTo != null) {
            address.setBillTo(Boolean.TRUE);
            address.setDefaultBillTo(new Boolean(defaultBillTo != null));
        } else {
            address.setBillTo(Boolean.FALSE);
            address.setDefaultBillTo(Boolean.FALSE);
        }
    }

    /**
     * This method sets the payment expiration date present in the form on the user
     * contact object.
     *
     * @exception ICCException
     */
    protected void setPaymentExpirationDate() throws ICCException {
        // Both month and year must be posted; otherwise the expiration date is left unchanged.
        String paymentMonth = request.getParameter(RQST_EXPIRATION_MONTH);
        String paymentYear = request.getParameter(RQST_EXPIRATION_YEAR);
        String[] monthArray = AppsLookupHelper.getStringArrayOfMonths();

        if (paymentMonth != null && paymentYear != null )
        {
            // The year must be numeric, or parseInt throws NumberFormatException.
            int year =  Integer.parseInt( paymentYear );
            int month = -1;
            // The month is its zero-based position in the lookup's month array; a month name that
            // is not found leaves -1.
            for ( int i = 0; i < monthArray.length; i++ )
            {
                if ( monthArray[i].equals( paymentMonth ) )
                {
                    month = i;
                    break;
                }
            }

            // The payment helper turns the month index and the year into the stored date.
            userContact.setPaymentExpirationDate(paymentHelper.calculateExpirationDate(month, year));
        }
    }

    /**
     * A new helper is always writable; an existing contact is writable only when access control
     * allows the current user to write it.
     */
    protected void checkIsWritable() {
        if (userContactHelper.isNew()) {
            isWritable = true;
        }
        else {
            isWritable = AccessControlAPI.isWriteable(User.getCurrentUser(), userContact);
        }
    }

    /**
     * Copies each cached profile attribute's posted value onto the bean and returns a map from
     * attribute key to posted value, which is null for keys that were not posted. It returns null,
     * not an empty map, when no keys are cached.
     */
    protected Map saveUserAttributes() throws ICCException {

        Map valueMap = new HashMap();
        // The keys come from processAttributes, which must run first in the same session.
        List attrIds = (List)session.retrieve("UserProfileAttributeKeys");
        if (attrIds == null || attrIds.size() == 0) {
            return null;
        }
        for (int i=0; i<attrIds.size(); i++) {
            Long attributeKey = (Long)attrIds.get(i);
            // Each existing value is set even when the posted value is null or blank, which
            // overwrites it.
            String sValue = request.getParameter(ATTRIBUTE_VALUE_PREFIX + attributeKey);
            ListIterator li = userContact.getLightWeightAttributeUserValueIterator();
            boolean exists = false;
            while (li.hasNext()) {
                IDataLightWeightAttributeUserValue value = (IDataLightWeightAttributeUserValue)li.next();
                if (attributeKey.equals(value.getAttributeKey())) {
                    value.setValue(sValue);
                    exists = true;
                    break;
                }
            }
            // A new value bean is added only for a non-blank posted value, so blank fields do not
            // create empty values.
            if (!exists && sValue != null && !sValue.trim().equals("")) {
                IDataLightWeightAttributeUserValue newValue = (IDataLightWeightAttributeUserValue)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightAttributeUserValueBean");
                newValue.setAttributeKey(attributeKey);
                newValue.setValue(sValue);
                userContact.addLightWeightAttributeUserValue(newValue);
            }
            // Every cached key gets a map entry, including keys whose posted value was null.
            valueMap.put(attributeKey,sValue);
        }
        return valueMap;
    }

    /**
     * Loads the user profile attributes in the current user's locale and places them on the
     * request for the form.
     */
    protected void processAttributes() throws ICCException {

        IAttributeAssignmentAPI attrAPI = (IAttributeAssignmentAPI)OMWrapper.getObject(IAttributeAssignmentAPI.class);

        // The final true argument is passed to the attribute API as it is.
        IDataAttributeProfileList list = attrAPI.loadProfileAttributes(IAttributeAssignmentAPI.USER_PROFILE_ATTR,
                    User.getCurrentUser().getLocaleName(), true);

        // The loop below takes its own iterator from the list and does not move the one stored on
        // the request.
        request.setAttribute("ProfileAttributeListIt", list.getIterator());
        request.setAttribute("AllowedValueMap", AttributePresentationHelper.getAttributeAllowedValuePresList(list));

        // Builds the key-to-type map and the ordered key list, and gets range help text only for
        // numeric attributes.
        ListIterator it = list.getIterator();
        Map attributeTypeMap = new HashMap();
        List attributeKeys = new ArrayList();
        Map allowedValueHelpMap = new HashMap();

        while (it.hasNext()) {
            IDataAttributeProfile profAttr = (IDataAttributeProfile)it.next();
            attributeTypeMap.put(profAttr.getAttributeKey(), profAttr.getAttributeType());
            attributeKeys.add(profAttr.getAttributeKey());
            // Each numeric attribute is loaded again by key to get its range display text.
            if (profAttr.getAttributeType().equals(IAttributeAssignmentAPI.TYPE_NUMERIC)) {
                allowedValueHelpMap.put(profAttr.getAttributeKey(),attrAPI.getAttribute(profAttr.getAttributeKey()).getNumericRangeDisplay());
            }
        }
        request.setAttribute("AttributeTypeMap", attributeTypeMap);
        request.setAttribute("AllowedValueHelpMap", allowedValueHelpMap);
        // The key list is cached so that saveUserAttributes can match posted value fields to these
        // attributes.
        session.cache("UserProfileAttributeKeys", attributeKeys);
    }
}
