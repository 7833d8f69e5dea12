/*
 * Checks a password against a configured character set. The policy's "CharSet" and "Rule"
 * parameters pick a Rule, and the actual test is delegated to that Rule's enforce method. A
 * missing character set or an unrecognised rule name is logged as a warning, and the check passes
 * with NO_ERROR instead of failing.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.IDataAuthenticationUserContact;
import com.selnolia.reference.authentication.IPolicyClass;

import java.util.HashMap;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlphabetCheck implements IPolicyClass {
    private static final Logger LOGGER = LogManager.getLogger(AlphabetCheck.class);
    private ResourceBundle rBundle = SelnoliaI18N.getBundle("com.selnolia.reference.authentication.password.AuthenticationResourceBundle");

    public AlphabetCheck() {
    }

    public PolicyCheckResult checkPolicy(IPasswordPolicy policy, HashMap params) {
        // The caller must put the user contact bean under the "AuthenticationUserContactBean" key;
        // a missing entry makes the next line throw a NullPointerException.
        IDataAuthenticationUserContact userContact = (IDataAuthenticationUserContact)params.get("AuthenticationUserContactBean");
        String password = userContact.getPlainTextUserAuthenticatorTransient();
        String charSet = policy.getParamValue("CharSet");
        String ruleName = policy.getParamValue("Rule");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("checkPolicy: Rule:" + ruleName + " charSet:\"" + charSet + "\"");
        }

        Rule rule = null;
        // Rule names are matched exactly and case-sensitively; any other value, including null,
        // leaves rule null and falls to the warning branch below.
        if ("Exclude".equals(ruleName)) {
            rule = Rule.Excude;
        } else if ("RequireOne".equals(ruleName)) {
            rule = Rule.RequireOne;
        }

        PolicyCheckResult result = null;
        if (charSet != null) {
            if (rule != null) {
                result = rule.enforce(charSet, password, this.rBundle);
            } else {
                LOGGER.warn("No \"Rule\" property defined for policy");
                result = PolicyCheckResult.NO_ERROR;
            }
        } else {
            LOGGER.warn("No \"CharSet\" defined for policy");
            result = PolicyCheckResult.NO_ERROR;
        }

        return result;
    }
}
