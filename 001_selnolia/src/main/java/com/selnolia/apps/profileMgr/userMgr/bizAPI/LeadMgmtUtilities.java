package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.preferences.LegacyPreferences;

/**
 * Names of the roles and user functions of lead management, per user type.
 * <p>
 * The lead administrator holds the role "&lt;prefix&gt;.SalesManager" (the user manager finds lead
 * administrators by the substring "SalesManager" and by the pattern
 * "*Partner.SalesManager*|*Node.SalesManager*|*Enterprise.SalesManager*"); the prefix is
 * "Enterprise" for EnterpriseUser, "Partner" for DirectUser and "Node" for the other user types.
 * The lead user role is "&lt;prefix&gt;.SalesRepresentative". The user functions that grant them are
 * "SalesExecutive" (lead administrator) and "Sales" (lead user), for EnterpriseUser and DirectUser
 * only: other user types have no lead functions (null).
 * <p>
 * Each name can be set in the preferences LeadMgmt.&lt;userType&gt;.LeadAdministratorRole,
 * .LeadUserRole, .SalesExecutiveFunction and .SalesFunction.
 */
public class LeadMgmtUtilities {

    public static final String PREFERENCE_PREFIX = "LeadMgmt.";

    public static final String LEAD_ADMINISTRATOR_ROLE_SUFFIX = ".SalesManager";
    public static final String LEAD_USER_ROLE_SUFFIX = ".SalesRepresentative";
    public static final String SALES_EXECUTIVE_FUNCTION = "SalesExecutive";
    public static final String SALES_FUNCTION = "Sales";

    private LeadMgmtUtilities() {
    }

    public static String getLeadAdministratorRole(String userTypeName) {
        return getName(userTypeName, "LeadAdministratorRole", getRolePrefix(userTypeName) + LEAD_ADMINISTRATOR_ROLE_SUFFIX);
    }

    public static String getLeadUserRole(String userTypeName) {
        return getName(userTypeName, "LeadUserRole", getRolePrefix(userTypeName) + LEAD_USER_ROLE_SUFFIX);
    }

    public static String getSalesExecutiveFunction(String userTypeName) {
        return getName(userTypeName, "SalesExecutiveFunction", hasLeadFunctions(userTypeName) ? SALES_EXECUTIVE_FUNCTION : null);
    }

    public static String getSalesFunction(String userTypeName) {
        return getName(userTypeName, "SalesFunction", hasLeadFunctions(userTypeName) ? SALES_FUNCTION : null);
    }

    private static boolean hasLeadFunctions(String userTypeName) {
        return "EnterpriseUser".equals(userTypeName) || "DirectUser".equals(userTypeName);
    }

    private static String getRolePrefix(String userTypeName) {
        if ("EnterpriseUser".equals(userTypeName)) {
            return "Enterprise";
        }
        if ("DirectUser".equals(userTypeName)) {
            return "Partner";
        }
        return "Node";
    }

    private static String getName(String userTypeName, String what, String defaultValue) {
        if (userTypeName == null) {
            return defaultValue;
        }
        String value = LegacyPreferences.getString(PREFERENCE_PREFIX + userTypeName + "." + what, null);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        return value.trim();
    }
}
