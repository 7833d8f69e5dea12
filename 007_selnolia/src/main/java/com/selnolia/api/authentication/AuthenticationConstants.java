/*
 * Shared constant values for the authentication module: a resource bundle name, call and
 * policy-check error codes, password-policy field keys and type codes, user status values,
 * credential property keys, and authentication event and result codes. Implementing classes and
 * callers read these fields directly, so changing a value changes it for every user at once.
 */
package com.selnolia.api.authentication;

/**
 * A holder of constants definition.
 */
public interface AuthenticationConstants {
	/** Resource Bundle Name */
	public static final String RB_NAME = "com.selnolia.api.authentication.AuthenticationResourceBundle";

	/** Id of successful call */
	public static final Long ERROR_OK_CODE = new Long(0);
	/** Id of error call */
	public static final Long ERROR_CODE = new Long(1);

	/**
	 * These key names match, word for word, the accessors of IPasswordPolicy, such as getName,
	 * getType, isEnabled, getPolicyClass and getParams.
	 */
	public static final String PP_NAME = "Name";
	public static final String PP_TYPE = "Type";
	public static final String PP_ENABLED = "Enabled";
	public static final String PP_CLASS = "PolicyClass";
	public static final String PP_DESC = "Description";
	public static final String PP_PARAMLIST = "ParamList";
	public static final String PP_ERRORLIST = "ErrorList";
	public static final String PP_VALUE = "Value";
	public static final String PP_CODE = "Code";
	/**
	 * This string parameter controls Hownew passwords are init'ed
	 */
	public static final String PP_INIT_TYPE_PARAM = "InitMethod";
	/**
	 * These string values have the same names as the int codes PP_INIT_TYPE_SYSTEM_GENERATED (1)
	 * and PP_INIT_TYPE_USER_PROVIDED (2) in AuthenticationAPI.
	 */
	public static final String PP_INIT_TYPE_SYSTEM_GENERATED_STR = "SystemGenerated";
	public static final String PP_INIT_TYPE_USER_PROVIDED_STR = "UserSpecified";

	public static final String PP_TYPE_INIT = "Initialization";
	public static final String PP_TYPE_CREATION = "Creation";
	public static final String PP_TYPE_PASSWORD = "Password";
	public static final String PP_TYPE_LOGIN = "Login";

	public static final String NUM_DAYS_TO_WAIT = "NumDays";

	public static final int POLICY_TYPE_INIT = 1;
	public static final int POLICY_TYPE_CREATION = 2;
	public static final int POLICY_TYPE_PASSWORD = 3;
	public static final int POLICY_TYPE_LOGIN = 4;

	// User Data and Account Data //
	public static final Long STATUS_ACTIVE = new Long(1);
	/**
	 * These constants are boxed Long objects, so compare them with equals() or longValue(), not
	 * ==.
	 */
	public static final Long STATUS_INACTIVE = new Long(2);

	/**
	 * PasswordCredentialer defines PROP_LOGIN_NAME and PROP_LOGIN_TOKEN as these same strings, so
	 * renaming one changes that key as well.
	 */
	public static final String PROP_USERNAME = "UserName";
	public static final String PROP_PASSWORD = "Password";
	public static final String PROP_NAMESPACE = "NameSpace";
	public static final String PROP_IDENTITY_KEY = "IdentityKey";

	/**
	 * The value -1 lies outside the positive ranges used by the status, event and result codes
	 * here.
	 */
	public static final Long AUTH_UNKNOWN_IDENTITY = new Long(-1);

	// Authentication Event Codes
	public static final Long AE_IDENTITY_CREATE_SUCCESS = new Long(1);
	public static final Long AE_IDENTITY_CREATE_FAIL = new Long(2);
	public static final Long AE_LOGIN_SUCCESS = new Long(3);
	public static final Long AE_LOGIN_FAIL = new Long(4);
	public static final Long AE_PASSWORD_CHANGE = new Long(5);
	public static final Long AE_SECRET_CHANGE = new Long(6);
	public static final Long AE_EMAIL_CHANGE = new Long(7);
	public static final Long AE_STATUS_CHANGE = new Long(8);

	// Authentication Result Codes
	public static final Long AUTH_RESULT_SUCCESS = new Long(1);
	/**
	 * These result codes run from 1 to 6, while PolicyCheckResult's RESULT_* codes start at 0 with
	 * the same small numbers, so keep the two families apart.
	 */
	public static final Long AUTH_RESULT_BAD_NAME = new Long(2);
	public static final Long AUTH_RESULT_BAD_PASSWORD = new Long(3);
	public static final Long AUTH_RESULT_BAD_STATE = new Long(4);
	public static final Long AUTH_RESULT_LOGIN_EXPIRED = new Long(5);
	public static final Long AUTH_RESULT_FAILURE = new Long(6);

	/**
	 * These are plain int values 0 and 1, while ERROR_OK_CODE and ERROR_CODE hold the same numbers
	 * as Long.
	 */
	public static final int POLICY_CHECK_ERRORCODE_0 = 0;
	public static final int POLICY_CHECK_ERRORCODE_1 = 1;

}
