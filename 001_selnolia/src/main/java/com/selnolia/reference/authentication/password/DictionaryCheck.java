/*
 * Rejects user logins and passwords that appear in comma-separated deny lists taken from the
 * policy's "InvalidUserLoginValue" and "InvalidPasswordValue" parameters. The login is checked
 * before the password, so a request with both a banned login and a banned password reports only
 * the login.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DictionaryCheck implements IPolicyClass {

	ResourceBundle rBundle = SelnoliaI18N
		.getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
	private static final Logger log = LogManager.getLogger(DictionaryCheck.class);

	public static final String PARAM_SEPARATOR = ",";

	public PolicyCheckResult checkPolicy(IPasswordPolicy policy, HashMap params) {
 
		AuthenticationUserContactBean userContact =
			(AuthenticationUserContactBean) params.get("AuthenticationUserContactBean");

		String iUserLogin = policy.getParamValue("InvalidUserLoginValue");
		String iPassword = policy.getParamValue("InvalidPasswordValue");

		// StringTokenizer drops empty tokens but keeps surrounding spaces, so "admin, root" yields
		// "admin" and " root", and a login of "root" does not match the second entry. A null
		// parameter makes the constructor throw a NullPointerException.
		StringTokenizer utokens = new StringTokenizer(iUserLogin,PARAM_SEPARATOR);
		ArrayList iUserList = new ArrayList();
		while(utokens.hasMoreTokens()) {
			String foo = utokens.nextToken();
			iUserList.add(foo);
		}

		StringTokenizer ptokens = new StringTokenizer(iPassword,PARAM_SEPARATOR);
		ArrayList iPasswordList = new ArrayList();
		while(ptokens.hasMoreTokens()) {
			String foo = ptokens.nextToken();
			iPasswordList.add(foo);
		}

		String uname = userContact.getUserLogin();
		String pswd = userContact.getPlainTextUserAuthenticatorTransient();

		if (uname == null) {
			return new PolicyCheckResult
				(PolicyCheckResult.FIELD_USER_NAME,
				 PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
				 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		} 

		// contains uses String.equals, so matching is exact and case-sensitive: "Admin" passes a
		// list that holds "admin".
		if (iUserList.contains(uname)) {
			return new PolicyCheckResult
				(PolicyCheckResult.FIELD_USER_NAME,
				 PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
				 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NOT_ALLOWED"));
		}

		// An empty password is not null and gets past this check; it could only be rejected by an
		// empty list entry, which the tokenizer never produces.
		if (pswd == null) {
			return new PolicyCheckResult
				(PolicyCheckResult.FIELD_PASSWORD,
				 PolicyCheckResult.RESULT_FIELD_VALUE_NULL,
				 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NULL"));
		} 

		if (iPasswordList.contains(pswd)) {
			return new PolicyCheckResult
				(PolicyCheckResult.FIELD_PASSWORD,
				 PolicyCheckResult.RESULT_FIELD_VALUE_NOT_ALLOWED,
				 rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_NOT_ALLOWED"));
		}

		return PolicyCheckResult.NO_ERROR;
	}

}
