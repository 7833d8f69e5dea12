package com.selnolia.reference.authentication;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.authentication.AuthLookupResult;
import com.selnolia.api.authentication.AuthenticationConstants;
import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.bean.simple.AuthenticationPasswordBean;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.authentication.password.SecretQuestionChecker;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The methods in this class implement the com.selnolia.api.authentication.IAuthenticationUser
 * It provides the interface for the application to manipulate AuthenticationUser objects
 */
public class AuthenticationUserImpl implements IAuthenticationUser, Serializable {
	private static final Logger log = LogManager.getLogger(AuthenticationUserImpl.class);
	/**
	 * Set by generateAndEmailPassword. It makes both save paths replace the password with a
	 * generated one and mail it to the user.
	 */
	private boolean m_emailMarker = false;
	private AuthenticationUserContactBean aucb = null;
	private boolean newFlag = false;
	private boolean passwordChangedFlag = false;
	private boolean statusChangedFlag = false;
	private boolean secretChangedFlag = false;
	private boolean emailChangedFlag = false;
	/**
	 * Stays -1 until setAndCheckNewUserInfo reads the init policy type, so saveNew depends on that
	 * call having run first.
	 */
	private int initType = -1;
	private String emailMsgType = null;

	public AuthenticationUserImpl(AuthenticationUserContactBean bean) {
		this(bean, false);
	}

	/**
	 * nf marks a user not yet stored, so save() routes it to saveNew. The mail template type is
	 * read once, when the object is built.
	 */
	public AuthenticationUserImpl(AuthenticationUserContactBean bean, boolean nf) {
		aucb  = bean;
		newFlag = nf;
		Preferences prefs = Preferences.getPreferences("com.selnolia.authentication");
		emailMsgType = prefs.getString("NewUserCreateEmailMsgType", "");
	}
	/**
	 * The method returns user record
	 *
	 * @return Object
	 */
	public Object getUserBean() {
		return aucb;
	}


	/**
	 * The method returns the identity key
	 *
	 * @return Long
	 */
	public Long getIdentityKey() {
		return aucb.getIdentityKey();
	}


	/**
	 * The method returns the user login
	 *
	 * @return String
	 */
	public String getUserLogin() {
		return aucb.getUserLogin();
	}


	/**
	 * The method returns the namespace
	 *
	 * @return String
	 */
	public String getNameSpace() {
		return aucb.getNameSpace();
	}


	/**
	 * The method returns the auth user status
	 *
	 * @return Long
	 */
	public Long getAuthUserStatus() {
		return aucb.getAuthUserStatus();
	}


	/**
	 * The method deletes the user
	 *
	 */
	public void deleteUser() throws AuthenticationException {
		try {
			aucb.delete();
		}catch(DataServicesException e) {
			throw new AuthenticationException(SelnoliaI18N.getBundle(
					 "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_UNABLE_TO_DELETE_USER"));
		}
	}


	/**
	 * The method sets the password
	 *
	 * @param password The password to be set
	 */
	public void setPassword(String password) throws AuthenticationException {
		try {
			// The plain text is also kept on the transient field, because the mail and
			// password-history steps read it after the policy checks.
			aucb.setPlainTextUserAuthenticatorTransient(password);
			aucb.setUserAuthenticator(password);
			passwordChangedFlag = true;
		}
		catch (DataServicesException e) {
			throw new AuthenticationException(e);
		}
	}


	/**
	 * The method sets the user key
	 *
	 * @param uk The user key
	 */
	public void setUserKey(Long uk) throws AuthenticationException {
		try {
			aucb.setUserKey(uk);
		}
		catch (DataServicesException e) {
			throw new AuthenticationException(e);
		}
	}


  /**
   * The method logs the password into the password table.
   * If a history of passwords is being maintained, this will help detect duplicate passwords
   */
  private void logPasswordTable(Long iKey, String password) throws DataServicesException {
    AuthenticationPasswordBean aeb = new AuthenticationPasswordBean();
    aeb.setIdentityKey(iKey);
    aeb.setUserAuthenticator(password);

    // A missing current user is recorded as AUTH_UNKNOWN_IDENTITY rather than left null in the
    // audit columns.
    User currUser = User.getCurrentUser();
    Long lcurrUser;
    if (currUser == null)
      lcurrUser = AuthenticationConstants.AUTH_UNKNOWN_IDENTITY;
    else lcurrUser = currUser.getUserKey();
    aeb.setUpdatedBy(lcurrUser);
    aeb.setCreatedBy(lcurrUser);
    aeb.persist();
  }


	/**
	 * The method returns the secret question code and text
	 *
	 * @return AuthLookupResult
	 */
	public AuthLookupResult getSecretQuestion() {
		Long sq = aucb.getAuthSecretQuestionCode();
		// Returns null when no question code is stored. The code is narrowed to int for
		// AuthLookupResult.
		if (sq != null) return new AuthLookupResult(sq.intValue(), aucb.getAuthSecretQuestion());
		return null;
	}


	/**
	 * The method validates the secret answer
	 *
	 * @param answer The secret answer to be checked
	 */
	public boolean checkSecretAnswer (String answer) throws AuthenticationException {
		log.info("Checking Secret Answer for " + aucb.getUserLogin());
		try {
			SecretQuestionChecker checker = (SecretQuestionChecker) OMWrapper.getObject(SecretQuestionChecker.class);
			PolicyCheckResult policyCheckResult = checker.checkSecretAnswer(answer, aucb);
			log.info("Done checking Secret Answer for " + aucb.getUserLogin());
			// Any error from the checker counts as a wrong answer. Only a failure to create the
			// checker throws.
			return !policyCheckResult.hasError();
		} catch (ObjMgrException e) {
			throw new AuthenticationException("Object manager failed, instantiating SecretQuestionChecker", e);
		}
	}

	/**
	 * The method sets the email address
	 *
	 * @param email The new email address
	 */
	public void setEmailAddress(String email) throws AuthenticationException {
		try {
			aucb.setEmailAddress(email);
			emailChangedFlag = true;
		}catch(DataServicesException e) {
			throw new AuthenticationException(e);
		}
	}


	/**
	 * The method Sets the auth user status
	 *
	 * @param status New auth user status - can be STATUS_ACTIVE or STATUS_INACTIVE only
	 */
	public void setAuthUserStatus(Long status) throws AuthenticationException {
		try {
			// compareTo compares values, whereas == on Long objects would compare references. A
			// null status throws NullPointerException before anything is set.
			if (status.compareTo(AuthenticationConstants.STATUS_ACTIVE)==0 || status.compareTo(AuthenticationConstants.STATUS_INACTIVE)==0 ) {
				aucb.setAuthUserStatus(status);
				statusChangedFlag = true;
			}
			else {
				throw new AuthenticationException(SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_INVALID_USER_STATUS"));
			}
		}catch (DataServicesException e) {
			throw new AuthenticationException(e);
		}
	}


	/**
	 * The method returns the email address
	 *
	 * @return String
	 */
	public String getEmailAddress() {
		return aucb.getEmailAddress();
	}


	/**
	 * The method returns the user key
	 *
	 * @return Long
	 */
	public Long getUserKey() {
		return  aucb.getUserKey();
	}


	/**
	 * The method sets secret question answer
	 *
	 * @param sq The secret question
	 * @param sa The answer
	 */
	public void setSecretQuestionAnswer(Long sq, String sa) throws AuthenticationException {
		try {
			// Both values are checked before either is written, so a rejected call leaves the bean
			// unchanged.
			if (sq==null) throw new AuthenticationException(SelnoliaI18N.getBundle(
				    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_INVALID_SECRET_QUESTION"));
			if (sa==null) throw new AuthenticationException(SelnoliaI18N.getBundle(
				    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_INVALID_SECRET_ANSWER"));
			aucb.setAuthSecretQuestionCode(sq);
			aucb.setSecretAnswer(sa);
			secretChangedFlag = true;
		}catch(DataServicesException e) {
			throw new AuthenticationException(e);
		}
	}


	/**
	 * The method generates a random password and returns it
	 */
	private String generateOneRandomPassword() throws AuthenticationException {
		IPasswordPolicy ip = PolicyManagerImpl.getPMI().getInitPolicy();
		String pc = "";
		try {
			pc = ip.getPolicyClass();
			// The init policy names its generator class. If the lookup fails, an
			// AuthenticationException is thrown.
			IInitPolicyClass pClass = (IInitPolicyClass) OMWrapper.getObjectByName(pc);
			return pClass.generatePassword(ip, null);
		} catch (ObjMgrException e) {
			throw new AuthenticationException("Object manager failed, instantiating init policy class " + pc, e);
		}
	}

	/**
	 * The method sets a system generated password
	 */
	private PolicyCheckResult setSystemGenPassword() throws AuthenticationException {
		PolicyCheckResult pcr = null;
		IPasswordPolicy pp = PolicyManagerImpl.getPMI().getInitPolicy();
		String num = pp.getParamValue("MaxAttemptsToGeneratePassword");
		// Throws NumberFormatException if the parameter is missing or not numeric. With 0 tries
		// the loop is skipped and null is returned.
		int maxTries = (new Integer(num)).intValue();
		// to set value of hasError when policy is evaluated
		boolean hasError = true;
		// try multiple time to find complaint password - stop whenever success
		for (int i=0; i < maxTries; i++) {
			// Each attempt overwrites the password and sets passwordChangedFlag. If every attempt
			// fails the policy, the last candidate stays on the bean.
			String pswd = generateOneRandomPassword();
			setPassword(pswd);
			pcr = PolicyManagerImpl.getPMI().checkPasswordPolicies(aucb);
			if (!pcr.hasError()) {
				hasError = false;
				break;
			}
		}
		// When all attempts fail, the last failing result goes back to the caller.
		if (hasError) return pcr;
		pcr = PolicyCheckResult.NO_ERROR;	// assuming the new password is fine
		return pcr;
	}

	/**
	 * The method returns a flag to indicate valid Init Type / Email address checks
	 */
	private PolicyCheckResult setAndCheckNewUserInfo() throws AuthenticationException {
		PolicyCheckResult pcr = null;
		// get init type from policy manager
		initType = PolicyManagerImpl.getPMI().getInitPolicyType();
		if (!PolicyManagerImpl.getPMI().isValidInitType(initType)) {
			String args[] = new String[1];
			args[0] = new Integer(initType).toString();
			throw new AuthenticationException (
				           MessageFormat.format (   SelnoliaI18N.getBundle(
				    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_INVALID_INIT_POLICY"), (Object[])  args));
		}


		// A password is generated when init type is 1 or a mail was requested; otherwise the
		// supplied password must pass the policies. A special password keeps its value and skips
		// generation, which leaves pcr null.
		if (initType == 1  ||  m_emailMarker ) {
			if (!AuthenticationUtils.isSpecialPassword(aucb))
				pcr = setSystemGenPassword();
		} else {
			pcr = PolicyManagerImpl.getPMI().checkPasswordPolicies(aucb);
		}
		if (pcr != null && pcr.hasError()) return pcr;

		try {
			// Status is set active before the mandatory-field checks, so a user rejected below
			// still carries the active status on the bean.
			aucb.setAuthUserStatus(AuthenticationConstants.STATUS_ACTIVE);
		} catch (DataServicesException e) {
			throw new AuthenticationException(e);
		}
		//  return an error if one of the mandatory fields is not populated  i.e.
		//	namespace, userlogin, password, emailaddress, userkey
		if (aucb.getNameSpace() == null ||
				aucb.getNameSpace().trim().length() == 0) {
			// Only the first missing field is reported. Later fields are not examined once one
			// fails.
			return new PolicyCheckResult (PolicyCheckResult.FIELD_NAMESPACE,
																		PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
																		SelnoliaI18N.getBundle(
				    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		}
		if (aucb.getUserLogin() == null ||
				aucb.getUserLogin().trim().length() == 0) {
			return new PolicyCheckResult (PolicyCheckResult.FIELD_USER_NAME,
						 PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
						  SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		}
		if (aucb.getPlainTextUserAuthenticatorTransient () == null ||
				aucb.getPlainTextUserAuthenticatorTransient().trim().length() == 0) {
			return new PolicyCheckResult (PolicyCheckResult.FIELD_PASSWORD,
						PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
						 SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		}
		if (aucb.getEmailAddress() == null ||
				aucb.getEmailAddress().trim().length() == 0) {
			return new PolicyCheckResult (PolicyCheckResult.FIELD_EMAIL_ADDRESS,
						PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
						 SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		}
		if (aucb.getUserKey() == null ) {
			return new PolicyCheckResult (PolicyCheckResult.FIELD_USER_KEY,
						PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
						 SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));

		}
		// Creation policies run only after every mandatory field is present. For a special
		// password, pcr keeps its earlier null or error-free value.
		if (!AuthenticationUtils.isSpecialPassword(aucb))
			pcr = PolicyManagerImpl.getPMI().checkCreationPolicies(aucb);
		if (pcr != null && pcr.hasError()) return pcr;
		return PolicyCheckResult.NO_ERROR;
	}


	/**
	 * The method marks the user so that a random password is generated and emailed on save
	 */
	public void generateAndEmailPassword() {
		m_emailMarker = true;
	}


	/**
	 * The method evaluates the save flag and calls appropriate branch of save logic
	 */
	public PolicyCheckResult save() throws AuthenticationException {
		if (newFlag) return saveNew();
		else return saveExisting();
	}


	/**
	 * The method checks all polcies which apply to a new user and then saves it to the database
	 */
	public PolicyCheckResult saveNew() throws AuthenticationException {
		PolicyCheckResult pcr = null;
		// Must run first: it sets initType and may generate the password that is mailed below.
		pcr = setAndCheckNewUserInfo();
		if (pcr != null && pcr.hasError()) return pcr;

		// if init type = 1, or emailMarker is true, and not a special password
		if (initType == 1  ||  m_emailMarker) {
			if (!AuthenticationUtils.isSpecialPassword (aucb)) {
				boolean sFlag = emailPswdToUser(aucb.getUserLogin(),
																				aucb.getPlainTextUserAuthenticatorTransient(),
																				aucb.getEmailAddress());
				// A failed mail returns before persist, so the user is not saved without having
				// been sent the generated password.
				if (!sFlag) {
					//	return the failure to the client
					return new PolicyCheckResult (PolicyCheckResult.FIELD_EMAIL_ADDRESS,
												PolicyCheckResult.RESULT_UNABLE_TO_SEND_EMAIL,
												 SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_UNABLE_TO_SEND_EMAIL_USER"));
				}
			}
		}
		try {
			// Creator, updater and owner are all set to the acting user.
			Long lcurrUser = getCurrentUser();
			aucb.setUpdatedBy(lcurrUser);
			aucb.setCreatedBy(lcurrUser);
			aucb.setOwnedBy(lcurrUser);
			aucb.persist();
		}catch (DataServicesException e) {
			log.debug("Unable to save Authentication User - " +e);
			throw new AuthenticationException(e);
		}
		// Event and password-history logging run only after a successful persist. Their failures
		// are logged and do not undo the save.
		writeLogs();
		return PolicyCheckResult.NO_ERROR;
	}


	/**
	 * The method checks all plolicies for an existing user and then saves it to the database
	 */
	public PolicyCheckResult saveExisting() throws AuthenticationException {
		PolicyCheckResult pcr = null;
		// Regenerating sets passwordChangedFlag, so the password policy check below runs again on
		// the generated value.
		if (m_emailMarker) {
			pcr = setSystemGenPassword();
			if (pcr.hasError()) return pcr;
		}

		if (passwordChangedFlag) {
			pcr = PolicyManagerImpl.getPMI().checkPasswordPolicies(aucb);
			if (pcr.hasError()) return pcr;
		}

		// Mailing happens before persist, so a mail failure leaves the stored record untouched.
		if (m_emailMarker) {
			boolean sFlag = emailPswdToUser(aucb.getUserLogin(),
															aucb.getPlainTextUserAuthenticatorTransient(),
															aucb.getEmailAddress());
			if (!sFlag) {
				//	return the failure to the client
				return new PolicyCheckResult (PolicyCheckResult.FIELD_EMAIL_ADDRESS,
												PolicyCheckResult.RESULT_UNABLE_TO_SEND_EMAIL,
												 SelnoliaI18N.getBundle(
					    "com.selnolia.api.authentication.AuthenticationResourceBundle").getString("CMGT_AUTHENTICATION_UNABLE_TO_SEND_EMAIL_USER"));
			}
		}
		try {
			// Only the updater is set here; creator and owner keep their stored values.
			Long lcurrUser = getCurrentUser();
			aucb.setUpdatedBy(lcurrUser);
			aucb.persist();
		}catch (DataServicesException e) {
			log.debug("Unable to save Authentication User - " +e);
			throw new AuthenticationException(e);
		}
		writeLogs();
		return PolicyCheckResult.NO_ERROR;
	}

	/**
	 * Returns AUTH_UNKNOWN_IDENTITY when User.getCurrentUser() returns null.
	 */
	private Long getCurrentUser () {
		User currUser = User.getCurrentUser();
		Long lcurrUser;
		if (currUser == null)
			lcurrUser = AuthenticationConstants.AUTH_UNKNOWN_IDENTITY;
		else lcurrUser = currUser.getUserKey();
		return lcurrUser;
	}



	/**
	 * The method sends the login and password to the end user
	 *
	 * @param userLogin - The user login
	 * @param pswd - The password
	 * @param emailAddr - The user's email address
	 */
	private boolean emailPswdToUser(String userLogin, String pswd, String emailAddr) throws AuthenticationException {
		new SendSMTP(LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost"));
		String comp = "Selnolia";
		String subj = "Welcome to " + comp;
		try {
			// The login and plain-text password reach the mail template under the attribute names
			// UserName and Password.
			HashMap requestAttributes = new HashMap();
			requestAttributes.put ("UserName", userLogin);
			requestAttributes.put ("Password", pswd);
			OutOfBandMailHelper.sendMail (LegacyPreferences.getString("C3_Commerce_Manager.General.EmailSenderName"),
				emailAddr,
				null,
				subj ,
				emailMsgType,
				requestAttributes
				);
			return true;
		}catch (CommerceException e) {
			log.error("Unable to send Email to the new User at " + emailAddr + " due to " + e);
			return false;
		}
	}

	private void writeLogs () {
		AuthenticationLogImpl eventlog = new AuthenticationLogImpl();
		GregorianCalendar gc = new GregorianCalendar();
		try {
			// A new user logs only the creation event and the first password-history row. The
			// change events apply to existing users only.
			if (newFlag ) {
				eventlog.logEvent(AuthenticationConstants.AE_IDENTITY_CREATE_SUCCESS, getUserKey(), gc,
				AuthenticationConstants.AUTH_RESULT_SUCCESS);
				logPasswordTable(getIdentityKey(), aucb.getPlainTextUserAuthenticatorTransient());
			}
			else {
				if (passwordChangedFlag) {
					eventlog.logEvent (AuthenticationConstants.AE_PASSWORD_CHANGE, getUserKey(), gc,
					                   AuthenticationConstants.AUTH_RESULT_SUCCESS);
					logPasswordTable(getIdentityKey(), aucb.getPlainTextUserAuthenticatorTransient());
				}
				if (emailChangedFlag)
					eventlog.logEvent(AuthenticationConstants.AE_EMAIL_CHANGE, getUserKey(), gc,
					AuthenticationConstants.AUTH_RESULT_SUCCESS);
				if (statusChangedFlag)
					eventlog.logEvent(AuthenticationConstants.AE_STATUS_CHANGE, getUserKey(), gc,
					AuthenticationConstants.AUTH_RESULT_SUCCESS);
				if (secretChangedFlag)
					eventlog.logEvent(AuthenticationConstants.AE_SECRET_CHANGE, getUserKey(), gc,
					AuthenticationConstants.AUTH_RESULT_SUCCESS);
			}

		}catch (DataServicesException e) {
			// A logging failure is only written at debug level, because the user record has
			// already been saved.
			log.debug("EEEUnable to save logs after User save - " +e);
		}
	}
}
