package com.selnolia.reference.authentication;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.authentication.AnonymousCredentialer;
import com.selnolia.api.authentication.AuthLookupResult;
import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationException;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.Credentialer;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.NoPasswordCredentialer;
import com.selnolia.api.authentication.PasswordCredentialer;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.LightWeightUserBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The class AuthenticationAPIImpl.
 */
public class AuthenticationAPIImpl implements AuthenticationAPI {

	/** log. */
	private static final Logger log = LogManager
			.getLogger(AuthenticationAPIImpl.class);

	/** rBundle. */
	private ResourceBundle rBundle = SelnoliaI18N
			.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");

	private String INVALID_PASSWORD_STRING;

	/**
	 * Instantiates a new AuthenticationAPI impl.
	 */
	public AuthenticationAPIImpl() {
		// This is the only assignment in this class. getNoLoginPassword returns this value.
		INVALID_PASSWORD_STRING = "NoLoginAllowed";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#getSecretQuestion(java
	 * .lang.String, java.lang.String)
	 */
	public AuthLookupResult getSecretQuestion(String namespace, String name)
			throws AuthenticationException {
		// The lookup always runs with the access check off. An unknown user surfaces as
		// AuthenticationException, not as null.
		IAuthenticationUser au = getUser(namespace, name, false);
		return au.getSecretQuestion();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#setPassword(java.lang
	 * .String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public PolicyCheckResult setPassword(String namespace, String name,
			String secretAnswer, String newPassword)
			throws AuthenticationException {
		// The cast holds because getUser in this class always builds an AuthenticationUserImpl. An
		// override that returns another type would fail here.
		AuthenticationUserImpl au = (AuthenticationUserImpl) getUser(namespace,
				name, false);

		// The secret answer is checked before anything changes. A wrong answer returns a
		// field-invalid result and leaves the password as it was.
		boolean csa = au.checkSecretAnswer(secretAnswer);
		if (!csa) {
			return new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
					PolicyCheckResult.RESULT_FIELD_VALUE_INVALID, rBundle
							.getString("CMGT_AUTHENTICATION_FIELD_VALUE_INVALID"));
		}
		au.setPassword(newPassword);
		PolicyCheckResult pcr = au.save();
		if (pcr.hasError()) {
			return pcr;
		} else {
			// Success returns the shared NO_ERROR constant, not the result from save.
			return PolicyCheckResult.NO_ERROR;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#generateAndEmailPassword
	 * (java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public PolicyCheckResult generateAndEmailPassword(String namespace,
			String name, String secretAnswer) throws AuthenticationException {
		AuthenticationUserImpl au = (AuthenticationUserImpl) getUser(namespace,
				name, false);
		boolean csa = au.checkSecretAnswer(secretAnswer);
		if (!csa) {
			return new PolicyCheckResult(PolicyCheckResult.FIELD_SECRET_ANSWER,
					PolicyCheckResult.RESULT_FIELD_VALUE_INVALID, rBundle
							.getString("CMGT_AUTHENTICATION_FIELD_VALUE_INVALID"));
		}

		// The new password is generated and emailed before the save. Its outcome comes only from
		// the save result below.
		au.generateAndEmailPassword();
		PolicyCheckResult pcr = au.save();
		// A failure to send the email is reported, reworded with the API message. Any other
		// save error is returned as it is.
		if (pcr.hasError()
				&& pcr
						.getResultString()
						.equals(
								rBundle
										.getString("CMGT_AUTHENTICATION_UNABLE_TO_SEND_EMAIL_USER"))) {
			return new PolicyCheckResult(pcr.getFieldCode(),
					pcr.getResultCode(), rBundle
							.getString("CMGT_AUTHENTICATION_UNABLE_TO_SEND_EMAIL_API"));
		} else if (pcr.hasError()) {
			return pcr;
		} else {
			return PolicyCheckResult.NO_ERROR;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#getUser(java.lang.String
	 * , java.lang.String, boolean)
	 */
	@Override
	public IAuthenticationUser getUser(String namespace, String name,
			boolean doAccessCheck) throws AuthenticationException {

		try {
			DataContext dataContext = new DataContext();

			// The caller chooses the access check here. getSecretQuestion, setPassword and
			// generateAndEmailPassword always pass false.
			if (doAccessCheck) {
				dataContext.enableAccessCheck();
			} else {
				dataContext.disableAccessCheck();
			}

			// Unlike the uniqueness check, this lookup passes the login without
			// escapeWildcardChars and uses operator code 3.
			IDsQuery oneQuery = QueryHelper.newWhereClause("NameSpace",
					DsQueryOperators.EQUALS, namespace);
			IDsQuery twoQuery = QueryHelper.newWhereClause("UserLogin",
					DsQueryOperators.EQUALS, name);
			IDsQuery dsQuery = QueryHelper.joinWhereClauses(oneQuery,
					DsQueryOperators.AND, twoQuery);

			AuthenticationUserContactBean ucb = new AuthenticationUserContactBean();
			// When no user matches, the failure comes through the exceptions caught below. Each is
			// wrapped in AuthenticationException.
			ucb.restore(dataContext, dsQuery);
			QueryHelper.freeQuery(dsQuery);
			return new AuthenticationUserImpl(ucb);
		} catch (NoDataFoundException e1) {
			throw new AuthenticationException(e1);
		} catch (DataServicesException e2) {
			throw new AuthenticationException(e2);
		} catch (ICCException e3) {
			throw new AuthenticationException(e3);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#getNewUser(java.lang
	 * .String, java.lang.String)
	 */
	@Override
	public IAuthenticationUser getNewUser(String namespace, String name)
			throws AuthenticationException {
		try {
			AuthenticationUserContactBean ucb = new AuthenticationUserContactBean();
			ucb.setNameSpace(namespace);
			ucb.setUserLogin(name);
			// Throws ICCException if the login and namespace pair already exists. The new bean is
			// not persisted in this method.
			ensureUniqueUserNameAndNamespace(ucb);
			return new AuthenticationUserImpl(ucb, true);
		} catch (DataServicesException e) {
			throw new AuthenticationException(e);
		} catch (ICCException e) {
			throw new AuthenticationException(e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#getListofSecretQuestions
	 * ()
	 */
	public AuthLookupResult[] getListofSecretQuestions()
			throws AuthenticationException {
		try {
			LookupResult[] lr = AppsLookupHelper
					.getArrayOfLookupResults("SecretQuestion");
			// With no lookups configured, this returns null rather than an empty array. Callers
			// must check for null.
			if (lr == null || lr.length == 0) {
				return null;
			}
			AuthLookupResult[] alr = new AuthLookupResult[lr.length];
			for (int i = 0; i < lr.length; i++) {
				LookupResult onelr = lr[i];
				// The output keeps the lookup order and the same length as the input.
				alr[i] = new AuthLookupResult(onelr.getCode(), onelr.getString());
			}
			return alr;

		} catch (ICCException e) {
			throw new AuthenticationException(e);
		}
	}

	/**
	 * Gets the policies.
	 * 
	 * @return the policies
	 */
	public ArrayList getPolicies() {
		return PolicyManagerImpl.getPMI().getPolicies();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.selnolia.api.authentication.AuthenticationAPI#getInitPolicyType()
	 */
	@Override
	public int getInitPolicyType() throws AuthenticationException {
		return PolicyManagerImpl.getPMI().getInitPolicyType();
	}

	/**
	 * Checks to see if the user namespace combination exists in the system.
	 * 
	 * @param ucb
	 *            AuthenticationUserContactBean that has all the registration
	 *            data
	 * @throws ICCException
	 *             if the bean with the same user name and namespace already
	 *             exists in the system
	 */
	private void ensureUniqueUserNameAndNamespace(
			AuthenticationUserContactBean ucb) throws ICCException {
		// The flag becomes true only when restore finds a row and returns normally.
		boolean matchingLoginFound = false;
		try {

			AuthenticationUserContactBean tempBean = (AuthenticationUserContactBean) OMWrapper
					.getObject(AuthenticationUserContactBean.class, "UserAll");

			DataContext dataContext = new DataContext();
			dataContext.disableAccessCheck();

			// Wildcard characters in the new login are escaped so the comparison takes them
			// literally.
			String escapedUserLogin = User.escapeWildcardChars(ucb.getUserLogin());

			IDsQuery loginQuery = QueryHelper.newWhereClause("UserLogin",
					DsQueryOperators.EQUALS_IGNORE_CASE, escapedUserLogin);
			IDsQuery nsQuery = QueryHelper.newWhereClause("NameSpace",
					DsQueryOperators.EQUALS_IGNORE_CASE, ucb.getNameSpace());
			/*
			 * Restore the bean with the conditions that there exists already a
			 * user with the same login AND namespace combination.
			 */
			IDsQuery combinedQuery = QueryHelper.joinWhereClauses(nsQuery,
					DsQueryOperators.AND, loginQuery);
			// A missing-data exception here skips the next line and leaves the flag false. Other
			// errors propagate to the caller.
			tempBean.restore(dataContext, combinedQuery);
			QueryHelper.freeQuery(combinedQuery);
			matchingLoginFound = true;
		} catch (NoDataFoundException e) {
			// operation to check if the login already exists - this done try to
			// restore the bean with the conditions - if no data is found this
			// catches the appropriate exception, and does nothing specific.
		}

		if (matchingLoginFound) {
			throw new ICCException("User - " + ucb.getUserLogin()
					+ " already exists in the " + ucb.getNameSpace()
					+ " namespace.");
		}
	}

	/**
	 * Authenticate a user
	 * 
	 * @param authority
	 *            java.lang.Object The entity claiming authority
	 * @param authorityCredential
	 *            com.selnolia.api.authentication.Credential The authority
	 *            credential
	 * @param bearer
	 *            java.lang.Object The Bearer (Credentialee) requesting
	 *            authentication
	 * @param namespace
	 *            java.lang.String namespace for user to be authenticated
	 * @param userName
	 *            java.lang.String username to be authenticated
	 * @param password
	 *            java.lang.String password to be authenticated
	 * @return {@code Credential}
	 *         the {@code Credential} object for a successfully authenticated user on success, and null otherwise
	 */
	public Credential login(Object authority, Credential authorityCredential,
			Object bearer, String namespace, String userName, String password) {
		Credential userCredential = null;
		PasswordCredentialer m_passwordCredentialer = null;
		try {
			// If the object manager cannot supply a credentialer, the result is null, the same as
			// a failed login.
			m_passwordCredentialer = (PasswordCredentialer) OMWrapper
					.getObject(PasswordCredentialer.class);
		} catch (ObjMgrException ome) {
			return null;
		}
		if (m_passwordCredentialer != null) {
			userCredential = m_passwordCredentialer.authenticate(authority,
					authorityCredential, bearer, namespace, userName, password);
		}
		return userCredential;
	}

	/**
	 * Anonymous logon
	 * 
	 * @param authority
	 *            java.lang.Object The entity claiming authority
	 * @param authorityCredential
	 *            com.selnolia.api.authentication.Credential The authority
	 *            credential
	 * @param bearer
	 *            java.lang.Object The Bearer (Credentialee) requesting
	 *            authentication
	 * @param anonymousNamespace
	 *            java.lang.String namespace to which anonymous user belongs
	 * @return {@code Credential}
	 *         the {@code Credential} object for a successfully authenticated user on success, and null otherwise
	 */
	public Credential loginAnonymously(Object authority,
			Credential authorityCredential, Object bearer,
			String anonymousNamespace) {
		Credential userCredential = null;
		AnonymousCredentialer m_anonymousCredentialer = null;
		try {
			m_anonymousCredentialer = (AnonymousCredentialer) OMWrapper
					.getObject(AnonymousCredentialer.class);
		} catch (ObjMgrException ome) {
			return null;
		}
		if (m_anonymousCredentialer != null) {
			// The anonymous credentialer gets only the namespace, under the key "NameSpace".
			Map map = new HashMap<>();
			map.put("NameSpace", anonymousNamespace);
			userCredential = m_anonymousCredentialer.authenticate(authority,
					authorityCredential, bearer, map);
		}
		return userCredential;
	}

	public Credential loginDefaultXMLUser(Object authority,
			Credential authorityCredential, Object bearer, String namespace,
			String userName) {
		// Only users of type EnterpriseDefaultXMLIdentity in the current storefront pass this
		// check. No password is checked after it.
		if (!verifyDefaultXMLUserType(userName)) {
			log.warn("The user: "
							+ userName
							+ " does not belong to user type : "
							+ "EnterpriseERPAdministrator"
							+ ". Not logging in DefaultXMLUser. ");
			// If not ERPuser, do not allow
			return null;
		}
		// If user is ERP user, allow
		Credential userCredential = null;
		NoPasswordCredentialer m_noPasswordCredentialer = null;
		try {
			m_noPasswordCredentialer = (NoPasswordCredentialer) OMWrapper
					.getObject(NoPasswordCredentialer.class);
		} catch (ObjMgrException ome) {
			return null;
		}
		if (m_noPasswordCredentialer != null) {
			// No "Password" entry is put in this map, unlike in the login that takes a
			// credentialer.
			Map credentialCriteriaMap = new HashMap<>();
			credentialCriteriaMap.put("NameSpace", namespace);
			credentialCriteriaMap.put("UserName", userName);
			userCredential = m_noPasswordCredentialer.authenticate(authority,
					authorityCredential, bearer, credentialCriteriaMap);
		}
		return userCredential;
	}

	/**
	 * Authenticate a user
	 * 
	 * @param authority
	 *            java.lang.Object The entity claiming authority
	 * @param authorityCredential
	 *            com.selnolia.api.authentication.Credential The authority
	 *            credential
	 * @param authenticatingCredentialer
	 *            com.selnolia.api.authentication.Credentialer The Credentialer
	 *            to use for the authentication
	 * @param bearer
	 *            java.lang.Object The Bearer (Credentialee) requesting
	 *            authentication
	 * @param namespace
	 *            java.lang.String namespace for user to be authenticated
	 * @param userName
	 *            java.lang.String username to be authenticated
	 * @param password
	 *            java.lang.String password to be authenticated
	 * @return {@code Credential}
	 *         the {@code Credential} object for a successfully authenticated user on success, and null otherwise
	 */
	public Credential login(Object authority, Credential authorityCredential,
			Credentialer authenticatingCredentialer, Object bearer,
			String namespace, String userName, String password) {
		Credential userCredential = null;
		// A null credentialer gives a null credential. The criteria keys are "NameSpace",
		// "UserName" and "Password".
		if (authenticatingCredentialer != null) {
			Map credentialCriteriaMap = new HashMap<>();
			credentialCriteriaMap.put("NameSpace", namespace);
			credentialCriteriaMap.put("UserName", userName);
			credentialCriteriaMap.put("Password", password);
			userCredential = authenticatingCredentialer.authenticate(authority,
					authorityCredential, bearer, credentialCriteriaMap);
		}
		return userCredential;
	}

	@Override
	public String getNoLoginPassword() {
		return INVALID_PASSWORD_STRING;
	}

	protected boolean verifyDefaultXMLUserType(String userLogin) {
		try {
			LightWeightUserBean userBean = getLWUserBean(userLogin);
			// If getLWUserBean returns null, or the user type is null, the call throws. The catch
			// below turns that into false.
			if (!userBean.getUserType().equals(
					"EnterpriseDefaultXMLIdentity"))
				return false;
		} catch (Throwable t) {
			log.warn("Attempt to verify the user type for user: " + userLogin
					+ " has failed", t);
			return false;
		}
		return true;
	}

	protected LightWeightUserBean getLWUserBean(String userLogin) {
		LightWeightUserBean userBean = null;
		try {
			DataContext dataContext = new DataContext();
			dataContext.disableAccessCheck();

			userBean = (LightWeightUserBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.LightWeightUserBean");
			IDsQuery query = QueryHelper.newWhereClause("UserLogin",
					DsQueryOperators.EQUALS, userLogin);

			// Restrict to users whose storefront or partner is the current storefront.
	  		Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
		    IDsQuery storefrontQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, currentStorefrontKey);
		    // The storefront clause and the partner clause compare against the same current
		    // storefront key.
		    IDsQuery sfOrPartnerQry = QueryHelper.addWhereClause(storefrontQuery, DsQueryOperators.OR, "PartnerKey", DsQueryOperators.EQUALS, currentStorefrontKey);
			IDsQuery finalQuery = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, sfOrPartnerQry);
			// If no row matches or the restore fails, the method returns null through the catch
			// below.
			userBean.restore(dataContext, finalQuery);
		} catch (Throwable t) {
			log.warn("Attempt to get LightWeightUserBean for user: " + userLogin
					+ " has failed", t);
			return null;
		}
		return userBean;
	}

}
