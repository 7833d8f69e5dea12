package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * What users may do with the profiles of users and partners (object map: IUserSecurityPolicies).
 * <p>
 * An action that is also the name of a message type of the catalog is decided by the message
 * type's entitlement (User.canRequest), so a deployment can grant it to roles. Otherwise:
 * <ul>
 * <li>Read... actions are allowed;</li>
 * <li>Edit... actions need a role whose name contains "Administrator" (or the site
 * administrator); nobody changes the type, level or functions of his own user, and a partner's
 * users do not change the credit limit, status or maximum representatives of their own
 * partner (enterprise users may).</li>
 * </ul>
 */
public class UserSecurityPolicies implements IUserSecurityPolicies {

    private static final Logger log = LogManager.getLogger(UserSecurityPolicies.class);

    private static final Set OWN_USER_RESTRICTED = new HashSet(Arrays.asList(new String[] {
        "EditUserType", "EditUserLevel", "EditUserFunctions"}));

    public UserSecurityPolicies() {
    }

    public boolean canPerformAction(User user, IAccUserContactHelper userContactHelper, String action) {
        if (user == null || action == null) {
            return false;
        }
        Boolean entitled = byMessageType(user, action);
        if (entitled != null) {
            return entitled.booleanValue();
        }
        if (action.startsWith("Read")) {
            return true;
        }
        if (userContactHelper != null && OWN_USER_RESTRICTED.contains(action)) {
            Long targetKey = userContactHelper.getDataBean().getUserKey();
            if (targetKey != null && targetKey.equals(user.getUserKey())) {
                return false;
            }
        }
        return isAdministrator(user);
    }

    public boolean canPerformAction(User user, IRdPartnerHelper partnerHelper, String action) {
        if (user == null || action == null) {
            return false;
        }
        Boolean entitled = byMessageType(user, action);
        if (entitled != null) {
            return entitled.booleanValue();
        }
        if (action.startsWith("Read")) {
            return true;
        }
        if (!isAdministrator(user)) {
            return false;
        }
        if (partnerHelper != null && (action.endsWith("OnAccount") || action.endsWith("PerAccount"))) {
            Long partnerKey = partnerHelper != null ? partnerHelper.getDataBean().getPartnerKey() : null;
            if (partnerKey != null && partnerKey.equals(user.getPartnerKey()) && !isEnterpriseUser(user)) {
                return false;
            }
        }
        return true;
    }

    public boolean isManager(IRdUserContactHelper userContactHelper) {
        if (userContactHelper == null) {
            return false;
        }
        return Boolean.TRUE.equals(userContactHelper.getDataBean().getManager());
    }

    public boolean isManager(User user) {
        return user != null && Boolean.TRUE.equals(user.getManager());
    }

    /** The entitlement of the message type of that name; null when the catalog has none. */
    protected Boolean byMessageType(User user, String action) {
        try {
            if (MessageTypeObjectFactory.getMessageTypeObjectFactory().getMessageType(action) == null) {
                return null;
            }
            return Boolean.valueOf(user.canRequest(action));
        } catch (RuntimeException e) {
            log.debug("No entitlement check for " + action + ": " + e);
            return null;
        }
    }

    protected boolean isAdministrator(User user) {
        try {
            if (user.getIsSiteAdministrator()) {
                return true;
            }
        } catch (RuntimeException e) {
            // fall back to the roles
        }
        Set roles = user.getRoleNameSet();
        if (roles == null) {
            return false;
        }
        for (Iterator it = roles.iterator(); it.hasNext();) {
            Object role = it.next();
            if (role != null && role.toString().indexOf("Administrator") != -1) {
                return true;
            }
        }
        return false;
    }

    protected boolean isEnterpriseUser(User user) {
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName(
                    "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            return iPartnerMgrAPI.isEnterprisePartner(user.getPartnerKey());
        } catch (Exception e) {
            return false;
        }
    }
}
