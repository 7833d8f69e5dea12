/*
 * Denies authentication when the user's type is listed in the comma-separated ExcludedUserTypes
 * policy parameter. The check can be gated by OnConditionOfPreference, which names a boolean
 * legacy preference. When that parameter is set and the preference is false or absent, the check
 * is skipped. Otherwise the User is read from the argument map under "User", and its type is
 * compared with each listed type. A missing user or a missing ExcludedUserTypes parameter also
 * ends in NO_ERROR, with only a debug log.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.authentication.IPolicyClass;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Policy to restrict authentication by User type.
 * Parameter ExcludedUserTypes is comma separated list of user types that are denied.
 */
public class UserTypeCheck
    implements IPolicyClass
{
    private static final Logger LOGGER = LogManager.getLogger(UserTypeCheck.class);

    private static final String PARAM_ON_CONDITION_OF_PREF = "OnConditionOfPreference";
    private static final String PARAM_EXCLUDED_USER_TYPES = "ExcludedUserTypes";

    private static final String KEY_USER = "User";

    private static final String AUTHENTICATION_RESOURCE_BUNDLE_PROPERTIES = "com.selnolia.reference.authentication.password.AuthenticationResourceBundle";
    private static final String CMGT_AUTHENTICATION_USER_TYPE_DISABLED = "CMGT_AUTHENTICATION_USER_TYPE_DISABLED";

    public UserTypeCheck()
    {
    }

    public PolicyCheckResult checkPolicy(IPasswordPolicy pp, HashMap args)
    {
        // This stays NO_ERROR on every path except a matching excluded type.
        PolicyCheckResult result = PolicyCheckResult.NO_ERROR;

        String onConditionOfPreference = pp.getParamValue(PARAM_ON_CONDITION_OF_PREF);
        // If the gating parameter is not configured, the check always runs. A named preference
        // that is unset counts as false, so the check is bypassed.
        if((null != onConditionOfPreference) && (!LegacyPreferences.getBoolean(onConditionOfPreference, false)))
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("RestrictByUserType check bypassed: " +
                             PARAM_ON_CONDITION_OF_PREF +
                             "=" +
                             onConditionOfPreference +
                             " and evaluates to false.");
            }
        }
        else
        {
            User user = (User) args.get(KEY_USER);
            if (user != null)
            {
                String type = user.getUserType();
                String excludedUserTypes = pp.getParamValue(PARAM_EXCLUDED_USER_TYPES);
                if (null != excludedUserTypes)
                {
                    // StringTokenizer skips empty tokens. For example, "Guest,,Admin " yields
                    // "Guest" and then "Admin" once each token is trimmed.
                    StringTokenizer tokenizer =  new StringTokenizer(excludedUserTypes, ",");
                    while(tokenizer.hasMoreTokens())
                    {
                        String excludedUserType = tokenizer.nextToken().trim();
                        // The match is exact and case-sensitive, so a type of "guest" does not
                        // match a listed "Guest".
                        if (type.equals(excludedUserType))
                        {
                            // The resource bundle is looked up only when a login is actually
                            // denied.
                            ResourceBundle bundle = SelnoliaI18N.getBundle(AUTHENTICATION_RESOURCE_BUNDLE_PROPERTIES);
                            String msg = bundle.getString(CMGT_AUTHENTICATION_USER_TYPE_DISABLED);
                            // A denial is reported against the user key field as an invalid value,
                            // not against the password field.
                            result = new PolicyCheckResult(PolicyCheckResult.FIELD_USER_KEY, PolicyCheckResult.RESULT_FIELD_VALUE_INVALID, msg);
                            LOGGER.warn("Login denied: user type disabled: " + excludedUserType);
                            // The loop stops at the first match, so a type listed more than once
                            // yields a single result and a single warning.
                            break;
                        }
                    }
                }
                else if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("RestrictByUserType check bypassed: " + PARAM_EXCLUDED_USER_TYPES + " parameter not configured.");
                }
            }
            else if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("RestrictByUserType check bypassed: User not found in args map.");
            }
        }

        return result;
    }
} // class UserTypeCheck
