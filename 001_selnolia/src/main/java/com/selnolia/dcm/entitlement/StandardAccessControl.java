package com.selnolia.dcm.entitlement;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dcm.entitlement.ACLException;
import com.selnolia.api.dcm.entitlement.EntitlementErrors;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.dcm.authentication.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Standard DCM ACL implementation. Uses the access policy manager when it covers an object,
otherwise the default or custom ACL. */
public class StandardAccessControl extends AccessControlAdapter implements EntitlementErrors {

    /**
     * Static logger.
     */
    private static final Logger log = LogManager.getLogger(StandardAccessControl.class);

    /**
     * Name of the ACL used for default permissions.
     */
    protected static final String DEFAULT_ACL = "System Default ACL";

    public int getPermissions(Long userID, IAccC3PrimaryRW object) throws ACLException {
        User user = getUserFromKey(userID);
        return getPermissions(user, object);
    }

    /**
     * Returns the permissions granted for a user to access an object.
     * 
     * @param user the user whose access is being tested.
     * @param target The object on which access is being tested.
     * @return the permission bit mask
     */
    @Override
    public int getPermissions(User user, IAccC3PrimaryRW target) throws ACLException {
        // first check policy manager for scope object. Use it if 
        // the current object is controlled by it
        PolicyManager policyManager = AccessPolicyFactory.getPolicyManager();
        if (policyManager.inScope(target)) {
          return computePolicyPermissions(policyManager, (IData)target);
        }

        // This object is NOT in the scope of the current policy manager
        // Use ACLs based on this
        IAccUser owner = getObjectOwner(target);
        if (user == null) {
            throw new IllegalArgumentException("StandardAccessControl.getPermissions() - user must not be null");
        }
        if (owner == null) {
            log.warn("StandardAccessControl.getPermissions() - authenticating unowned object: " + target.getClass().getName());
            return 15;
        }
        if (user.getUserKey() == null || owner.getUserKey() == null) {
            throw new IllegalArgumentException("StandardAccessControl.getPermissions() - invalid user or owner object");
        }
        Long aclID = target.getAccessKey();
        if (aclID == null) {
            return getDefaultPermissions(user, target);
        } else {
            return getCustomPermissions(user, target);
        }
    }

    /**
     * Returns the system default permissions that would be normally granted by implicit ownership of the object.
     * The only difference between this method and the other is signature is this takes a UserID.
     */
    @Override
    public int getDefaultPermissions(Long userID, Long ownerID) throws ACLException {
        User user = getUserFromKey(userID);
        IAccUser owner = OwnerCache.getCache().getCachedOwner(ownerID);
        return getDefaultPermissions(user, (IAccC3PrimaryRW)owner);
    }

    @Override
    public int getDefaultPermissions(User user, Long ownerID) throws ACLException {
        IAccUser owner = OwnerCache.getCache().getCachedOwner(ownerID);
        return getDefaultPermissions(user, (IAccC3PrimaryRW)owner);
    }

    protected int getDefaultPermissions(User user, IAccC3PrimaryRW target) throws ACLException {
        AccessControlListImpl acl = AccessControlListImpl.getACLByName(DEFAULT_ACL, true);
        if (acl == null) {
            acl = AccessControlListImpl.getACL();
        }
        // permission bits 1, 2, 4 and 8
        int perm = 0;
        if (acl.eval(1, user, target)) {
            perm |= 1;
        }
        if (acl.eval(2, user, target)) {
            perm |= 2;
        }
        if (acl.eval(4, user, target)) {
            perm |= 4;
        }
        if (acl.eval(8, user, target)) {
            perm |= 8;
        }
        return perm;
    }
    
    // Restore -> 1, Update -> 2, Create -> 4, Delete -> 8
    private int computePolicyPermissions(PolicyManager policyManager, IData target){
        int permissionMask=0x0;
        boolean actionPermitted=policyManager.isActionPermitted("Restore", target);
        if(actionPermitted)
            permissionMask |=1;
        actionPermitted=policyManager.isActionPermitted("Update", target);
        if(actionPermitted)
            permissionMask |=2;
        actionPermitted=policyManager.isActionPermitted("Create", target);
        if(actionPermitted)
            permissionMask |=4;
        actionPermitted=policyManager.isActionPermitted("Delete", target);
        if(actionPermitted)
            permissionMask |=8;
        return permissionMask;
    }
}
