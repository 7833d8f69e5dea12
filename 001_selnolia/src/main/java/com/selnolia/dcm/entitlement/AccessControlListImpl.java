/*
 * Builds, evaluates and saves access control lists that map permission bit values (1, 2, 4 and 8,
 * printed as read, write, insert and delete) to AccessList entries. Each entry holds granted and
 * denied users, groups, fixed flags and domain role names. The static getACL and getACLByName
 * factories restore an ACL bean from the data source with access checks turned off. They start
 * from a copy of the Base ACL, fold each stored access row in through processAccessElement and
 * modifyPermissionList, and cache results whose key is kept. eval runs the grant side and then the
 * deny side, so a matching deny overrides a grant. save deletes the bean's old access rows, writes
 * new rows for each permission level, persists the bean and caches a newly assigned key.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dcm.entitlement.ACLException;
import com.selnolia.api.dcm.entitlement.AccessControlList;
import com.selnolia.api.dcm.entitlement.AccessQualifier;
import com.selnolia.api.dcm.entitlement.EditableAccessControlList;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ACLBean;
import com.selnolia.bean.simple.AccessBean;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IAccUserGroup;
import com.selnolia.bean.simple.IDataACL;
import com.selnolia.bean.simple.IDataAccess;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.dcm.authentication.User;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance keeps its own permission table; the custom checker slots and the qualifier
 * singletons are static and shared by all instances.
 */
public class AccessControlListImpl implements EditableAccessControlList {

    private static final Logger log = LogManager
        .getLogger(AccessControlListImpl.class);

    /**
     * Gates every cache read and write in the factories and in save; when false, each factory call
     * restores from the data source and builds a new instance.
     */
    private static boolean cacheACLs = true;

    // data context used to save ACLs
    protected final DataContext ACL_DATA_CONTEXT = new DataContext();

    // Name of the Base ACL. If it cannot be read from the data source,
    // the Base ACL is created on the fly.
    protected static final String BASE_ACL_NAME = "System Base ACL";

    /**
     * Keys are Long permission bit values and values are AccessList objects; lookups must box the
     * int permission as Long, because an Integer key would not match.
     */
    private Hashtable m_permitListTable;
    private String m_name;
    /**
     * Set only when the key is kept or after save persists a new bean; null means the instance is
     * not tied to a stored ACL and is not cached under a key.
     */
    private Long m_aclKey;
    /**
     * Backing bean that save writes rows into and persists; null for Base ACL copies and for ACLs
     * built without keeping the key, until resetACL creates one.
     */
    private IDataACL m_aclBean;

    // singleton instances
    private static AccessQualifier m_customCheckers[] = { null, null, null,
        null };
    /**
     * Returned by getAccessChecker for mask 16 (0x10), the root group flag.
     */
    private static final AccessQualifier ROOT_GROUP_QUALIFIER = new RootGroupQualifier();
    /**
     * Fallback returned for unknown masks and stored in a custom slot when loading its configured
     * class throws.
     */
    private static final AccessQualifier DEFAULT_ACCESS_QUALIFIER = new DefaultQualifier();

    /**
     * Creates a blank ACL that only contains the System Base ACL.
     * 
     * @return AccessControlListImpl
     */
    public static AccessControlListImpl getACL() {
        // Each call builds a new, uncached instance with no key or bean, so a later save creates a
        // new ACL bean through resetACL.
        return new AccessControlListImpl(getBaseACL());
    }

    /**
     * Retrieves the ACL associated with the primary key. If the primary key is
     * <code>null</code>, a new ACL that is a copy of the Base ACL will be
     * created.
     * 
     * @param aclKey
     *            Long
     * @param retainKey
     *            boolean
     * @return AccessControlListImpl
     * @throws ACLException
     */
    public static AccessControlListImpl getACL(Long aclKey, boolean retainKey)
        throws ACLException {
        try {
            // A null key yields a plain Base ACL copy and skips the cache entirely.
            if (aclKey == null) {
                return getACL();
            }

            AccessControlListImpl acl = null;
            // The cache is used only when the key is kept, because an instance built with
            // retainKey false carries no key or bean and must not be shared as the stored ACL.
            if (cacheACLs && retainKey) {
                acl = getCachedACL(aclKey);
            }

            if (acl == null) {
                // A fresh bean from the object manager is given the key and then filled by
                // restore.
                IDataACL aclBean = (IDataACL) OMWrapper
                    .getObjectByName(ACLBean.class.getName());
                aclBean.setAccessKey(aclKey);

                com.selnolia.api.dataservices.DataContext context = new com.selnolia.api.dataservices.DataContext();
                // Access checks are turned off so that restoring the ACL is not itself subject to
                // entitlement checks.
                context.disableAccessCheck();
                aclBean.restore(context, null);

                // The Base ACL entries are copied first and the stored rows are then added on top
                // through modifyPermissionList.
                acl = new AccessControlListImpl(getBaseACL(), aclBean,
                    retainKey);
                if (cacheACLs && retainKey) {
                    putCachedACL(aclKey, acl);
                }
            }
            return acl;
        } catch (ObjMgrException e) {
            // internal exception processing
            throw new ACLException(e);
        } catch (DataServicesException e) {
            // database failure
            throw new ACLException(e);
        }
    }

    /**
     * For general access, accepts an ACL bean. If the bean is blank/null, the
     * access is assumed to combine only Base ACLs.
     * 
     * @param aclBean
     *            IDataACL
     * @param retainKey
     *            boolean
     * @return AccessControlListImpl
     */
    public static AccessControlListImpl getACL(IDataACL aclBean,
        boolean retainKey) {

        // special case where the ACL is copy of the Base ACL
        if (aclBean == null) {
            return new AccessControlListImpl(getBaseACL());
        }

        // maybe use cache
        AccessControlListImpl acl = null;
        // The bean's key may be null for an unsaved bean; such an ACL is built but not cached, as
        // the check below requires a non-null key.
        Long aclKey = aclBean.getAccessKey();
        if (cacheACLs && retainKey) {
            acl = getCachedACL(aclKey);
        }

        if (acl == null) {
            acl = new AccessControlListImpl(getBaseACL(), aclBean, retainKey);
            
            // caching depends on AccessKey only
            // - requires ACLs with same AccessKey have identical AccessList
            if ( (cacheACLs == true) && (retainKey == true) && (aclKey != null) ) {
                putCachedACL(aclKey, acl);
            }
        }

        return acl;
    }

    /**
     * Accepts a name for an ACL, and retrieves an ACL with that name.
     * 
     * @param name
     *            String
     * @param retainKey
     *            boolean
     * @return AccessControlListImpl
     * @throws ACLException
     */
    public static AccessControlListImpl getACLByName(String name,
        boolean retainKey) throws ACLException {

        // This lookup is by name rather than by key.
        AccessControlListImpl acl = null;
        if (cacheACLs && retainKey) {
            acl = getCachedACL(name);
        }

        if (acl == null) {
            IDataACL aclBean = null;

            try {
                aclBean = (IDataACL) OMWrapper
                    .getObjectByName(ACLBean.class.getName());
                aclBean.setACLName(name);

                com.selnolia.api.dataservices.DataContext context = new com.selnolia.api.dataservices.DataContext();
                context.disableAccessCheck();
                aclBean.restore(context, null);
            } catch (ObjMgrException e) {
                throw new ACLException(e);
            } catch (DataServicesException e) {
                throw new ACLException(e);
            }

            // The Base ACL is built with a null base because getBaseACL calls this method with
            // BASE_ACL_NAME; passing getBaseACL() here would recurse without end.
            if (name.equals(BASE_ACL_NAME)) {
                // special handling for retrieving the base ACL
                acl = new AccessControlListImpl(null, aclBean, retainKey);
                log.debug("Creating Base ACL: " + BASE_ACL_NAME);
            } else {
                // regular case
                acl = new AccessControlListImpl(getBaseACL(), aclBean, retainKey);
            }
            
            if (cacheACLs && retainKey) {
                // The entry is stored under the key the restored bean reports, not under the name
                // used for the lookup.
                putCachedACL(acl.getKey(), acl);
            }
        }
        return acl;
    }

    /**
     * Retrieves base ACL.
     * 
     * @return AccessControlListImpl
     */
    protected static AccessControlListImpl getBaseACL() {
        // The Base ACL is read with retainKey true, so after the first successful read later calls
        // are served from the cache.
        AccessControlListImpl acl = null;

        try {
            acl = getACLByName(BASE_ACL_NAME, true);
        } catch (ACLException ex) {
            // The failure is logged and swallowed so that callers still get a usable ACL.
            log.error("Failure reading Base ACL from data source");
        }
        if (acl == null) {
            // The in-memory default is not cached, so each later call tries the data source again.
            acl = makeBaseACL();
        }
        return acl;
    }

    /**
     * Retrieves the cached ACL for the primary key.
     * 
     * @param aclKey
     *            Long
     * @return AccessControlListImpl
     */
    private static AccessControlListImpl getCachedACL(Long aclKey) {
        return AccessControlListCache.getCache().getCachedACL(aclKey);
    }

    /**
     * Retrives the cached ACL for the name.
     * 
     * @param aclName
     *            String
     * @return AccessControlListImpl
     */
    private static AccessControlListImpl getCachedACL(String aclName) {
        return AccessControlListCache.getCache().getCachedACL(aclName);
    }

    /**
     * Creates the default Base ACL.
     * The ACL is not associated with an access bean.
     * 
     * @return AccessControlListImpl
     */
    protected static AccessControlListImpl makeBaseACL() {
        // Worked from calculateAccessSelection: fixed 3 sets bits 1 and 2, so the owner and users
        // sharing a group with the owner get permission 1 (read). Fixed 1 on 2, 4 and 8 lets only
        // the owner write, insert and delete.
        AccessControlListImpl acl = new AccessControlListImpl(null,
            BASE_ACL_NAME);
        acl.addFixed(1, true, 3);
        acl.addFixed(2, true, 1);
        acl.addFixed(4, true, 1);
        acl.addFixed(8, true, 1);

        return acl;
    }

    /**
     * Associates the ACL with a primary key.
     * 
     * @param aclKey
     *            Long
     * @param acl
     *            AccessControlListImpl
     */
    private static void putCachedACL(Long aclKey, AccessControlListImpl acl) {
        AccessControlListCache.getCache().putCachedACL(aclKey, acl);
    }

    /**
     * The data context is prepared here and turned off again in save before the bean is persisted.
     */
    private AccessControlListImpl(AccessControlListImpl baseACL) {
        ACL_DATA_CONTEXT.disableAccessCheck();

        m_permitListTable = null;
        m_name = null;
        m_aclKey = null;
        m_aclBean = null;

        // cache access
        m_aclKey = null;
        m_aclBean = null;

        // The table starts empty, and each base entry is then put in through AccessList.copy().
        m_permitListTable = new Hashtable();

        if (baseACL != null) {
            copyACL(baseACL);
        }
    }

    /**
     * Used by makeBaseACL to name an ACL that has no bean.
     */
    private AccessControlListImpl(AccessControlListImpl baseACL, String name) {
        this(baseACL);
        m_name = name;
    }

    private AccessControlListImpl(AccessControlListImpl baseACL,
        IDataACL acl, boolean retainKey) {
        // When the key is not kept, the name is "", and neither key nor bean is stored, so the
        // rows become a detached copy and a later save writes a new bean.
        this(baseACL, retainKey ? acl.getACLName() : "");

        if (retainKey) {
            m_aclKey = acl.getAccessKey();
            m_aclBean = acl;
        }

        // Every stored access row is decoded and merged into the permission table.
        ListIterator iter = acl.getAccessIterator();
        while (iter.hasNext()) {
            IDataAccess accessBean = (IDataAccess) iter.next();
            processAccessElement(accessBean);
        }
    }

    // need access to bean for permission-based acl modification
    IDataACL getACLBean() {
        // Returns null when the key was not kept and save has not run yet.
        return m_aclBean;
    }

    // implementation interface
    /**
     * Returns key associated with ACL, could be <code>null</code>.
     * 
     * @return Long
     */
    @Override
    public Long getKey() {
        // Null for Base ACL copies, for ACLs built with retainKey false, and for new ACLs before
        // save.
        return m_aclKey;
    }

    /**
     * Returns name of ACL.
     * 
     * @return String
     */
    public String getName() {
        return m_name;
    }

    /**
     * Returns user keys associated with the permission.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @return List
     */
    public List getUserVector(int permission, boolean isGrant)
    {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            // An absent permission yields a new empty Vector rather than null, so callers can
            // iterate without a check.
            return new Vector();
        } else {
            return accessList.getUsers(isGrant);
        }
    }

    /**
     * Returns group keys associated with the permission.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @return List
     */
    public List getGroupVector(int permission, boolean isGrant)
    {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            // An absent permission yields a new empty Vector, as in getUserVector.
            return new Vector();
        } else {
            return accessList.getGroups(isGrant);
        }
    }

    /**
     * Returns the fixed permitions.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @return int
     */
    public int getFixed(int permission, boolean isGrant) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            // 0 means no fixed flags are set for that permission and side.
            return 0;
        } else {
            return accessList.getFixed(isGrant);
        }
    }

    /**
     * Returns the domain role names as a white space separated string.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @return String
     */
    public String getRolesAsString(int permission, boolean isGrant) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            // An absent permission gives an empty string, which savePermitLevel treats as no
            // roles.
            return "";
        } else {
            return accessList.getDomainRoleNamesAsString(isGrant);
        }
    }

    /**
     * Returns the domain role names.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @return List
     */
    public List getRolesVector(int permission, boolean isGrant)
    {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            return new Vector();
        } else {
            return accessList.getDomainRoleNames(isGrant);
        }
    }

    /**
     * Assigns the name to the ACL.
     * 
     * @param name
     *            String
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Fills one stored access row. The permission here is a bit position (for example 3), not the
     * bit value 8; processAccessElement turns it back into a value on reload.
     */
    private void createAccessHeader(IDataAccess header, Long userKey,
        Long groupKey, int fixed, String roles, Long permission, boolean grant)
        throws ACLException {
        try {
            header.setUserKey(userKey);
            header.setGroupKey(groupKey);
            header.setFixed(new Long(fixed));
            // Continuation rows pass null roles and so leave the bean's roles untouched.
            if (roles != null) {
                header.setRoles(roles);
            }
            header.setPermission(permission);

            // Written as "T" or "F"; processAccessElement treats only "T" (any case) as grant.
            if (grant) {
                header.setGrantFlag("T");
            } else {
                header.setGrantFlag("F");
            }
        } catch (DataServicesException e) {
            throw new ACLException(e);
        }
    }

    /**
     * Adds a user to a permission list.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param userKey
     *            Long
     */
    public void addUser(int permission, boolean isGrant, Long userKey) {
        // Only the user argument is set, so modifyPermissionList creates the permission's list if
        // needed and adds just this user on the chosen side.
        modifyPermissionList(permission, userKey, null, 0, isGrant, null);
    }

    /**
     * Removes a user from a permission list.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param userKey
     *            Long
     */
    public void remUser(int permission, boolean isGrant, Long userKey) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        // Removal on a permission that has no list does nothing, and removing the last member
        // keeps the list in the table.
        if (accessList != null) {
            accessList.remUser(userKey, isGrant);
        }
    }

    /**
     * Adds a group to a permission list.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param groupKey
     *            Long
     */
    public void addGroup(int permission, boolean isGrant, Long groupKey) {
        // Same path as addUser, with only the group key set.
        modifyPermissionList(permission, null, groupKey, 0, isGrant, null);
    }

    /**
     * Removes a group from a permission list.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param groupKey
     *            Long
     */
    public void remGroup(int permission, boolean isGrant, Long groupKey) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList != null) {
            accessList.remGroup(groupKey, isGrant);
        }
    }

    /**
     * Adds a fixed permission.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param fixed
     *            int
     */
    public void addFixed(int permission, boolean isGrant, int fixed) {
        // A fixed value of 0 is ignored by modifyPermissionList, although the list for the
        // permission is still created.
        modifyPermissionList(permission, null, null, fixed, isGrant, null);
    }

    /**
     * Removes a fixed permission.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param fixed
     *            int
     */
    public void remFixed(int permission, boolean isGrant, int fixed) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        // Does nothing when the permission has no list.
        if (accessList != null) {
            accessList.remFixed(fixed, isGrant);
        }
    }

    /**
     * Adds a domain role to the permission list.
     * 
     * @param permission
     *            int
     * @param isGrant
     *            boolean
     * @param role
     *            String
     */
    public void addRoles(int permission, boolean isGrant, String role) {
        // A null or empty role string is ignored, though the list is still created.
        modifyPermissionList(permission, null, null, 0, isGrant, role);
    }

    /**
     * Determines if a level of permission is granted by an ACL.
     * 
     * @param permitLevel
     *            int
     * @param user
     *            User
     * @param target
     *            IAccC3PrimaryRW
     * @return boolean
     */
    public boolean eval(int permitLevel, User user, IAccC3PrimaryRW target) {
        Long permInt = new Long(permitLevel);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        // A permission with no list denies everyone.
        if (accessList == null) {
            return false;
        }

        // The deny side is evaluated only after a grant matches. For example, a user listed in the
        // grant users and also in a denied group gets false.
        boolean isGranted = calculateAccessSelection(accessList, user, target,
            true); // grant
        if (isGranted) {
            boolean isDenied = calculateAccessSelection(accessList, user,
                target, false); // deny
            return !isDenied;
        }

        return false;
    }

    /**
     * Returns string representation of the access list.
     * 
     * @param label
     *            String
     * @return String
     */
    public String printACL(String label) {
        // Only the four standard permission bit values are printed; any other keys in the table
        // are left out of this output.
        Long[] permits = new Long[4];
        permits[0] = new Long(1L);
        permits[1] = new Long(2L);
        permits[2] = new Long(4L);
        permits[3] = new Long(8L);

        // The output uses HTML line breaks.
        StringBuffer buf = new StringBuffer(label + "<br>");

        for (int i = 0; i < permits.length; i++) {
            buf.append("<br>");
            if (permits[i].intValue() == 1) {
                buf.append("READ LIST:");
            }
            if (permits[i].intValue() == 2) {
                buf.append("WRITE LIST:");
            }
            if (permits[i].intValue() == 4) {
                buf.append("INSERT LIST:");
            }
            if (permits[i].intValue() == 8) {
                buf.append("DELETE LIST:");
            }

            AccessList accessList = (AccessList) m_permitListTable
                .get(permits[i]);
            if (accessList == null) {
                buf.append(" <none>");
            } else {
                buf.append(accessList.printAccessList());
            }
        }
        return buf.toString();
    }

    /**
     * Saves ACL in data source.
     * 
     * @param userID
     *            int
     * @throws ACLException
     */
    public synchronized void save(int userID) throws ACLException {
        // The method is synchronized on the instance, so two saves of one ACL do not interleave
        // row deletion and row creation.
        log.debug("AccessControlListImpl.save: BEGIN resetting="
            + getName());
        try {
            // delete old access entries
            resetACL(userID);

            // save new access entries
            Enumeration e = m_permitListTable.keys();
            while (e.hasMoreElements()) {
                Long permitLevel = (Long) e.nextElement();
                AccessList al = (AccessList) m_permitListTable.get(permitLevel);
                savePermitLevel(permitLevel.intValue(), al);
            }

            // persist ACL to data source
            ACL_DATA_CONTEXT.disableAccessCheck();
            // m_aclBean is non-null here because resetACL has created it if it was missing.
            m_aclBean.persist(ACL_DATA_CONTEXT);

            // possibly cache new AccessKey
            if (cacheACLs && (m_aclKey == null)) {
                m_aclKey = m_aclBean.getAccessKey();
                if (m_aclKey != null) {
                    putCachedACL(m_aclKey, this);
                }
            }
        } catch (ACLException e1) {
            // The ACLException is wrapped in a new ACLException.
            throw new ACLException(e1);
        } catch (DataServicesException e1) {
            throw new ACLException(e1);
        }
        log
            .debug("AccessControlListImpl.save: END resetting=" + getName());
    }

    /**
     * Evaluates lists to determine if a user is acutally granted or denied
     * access.
     * 
     * @param list
     *            AccessList
     * @param user
     *            User
     * @param target
     *            IAccC3PrimaryRW
     * @param isGrant
     *            boolean
     * @return boolean
     */
    protected boolean calculateAccessSelection(AccessList list, User user,
        IAccC3PrimaryRW target, boolean isGrant) {
        // The owner comes from the target's owned-by key through OwnerCache, and the result may be
        // null when the target has no owner or the owner is not found.
        Long ownerKey = target.getOwnedBy();
        IAccUser owner = OwnerCache.getCache().getCachedOwner(ownerKey); // may
        // be
        // null
        Long userKey = user.getUserKey();
        // All lists and flags are read for one side only, chosen by isGrant.
        List userList = list.getUsers(isGrant);
        List groupList = list.getGroups(isGrant);
        int fixed = list.getFixed(isGrant);
        boolean result = false;

        // The do/while(false) block lets the user and owner matches break straight to the return,
        // so those two matches skip the domain role filter at the end.
        do {
            // direct users list
            if (userList.contains(userKey)) {
                result = true;
                break;
            }

            // owner
            if (((fixed & 1) > 0)
                && (userKey).equals(ownerKey)) {
                result = true;
                break;
            }

            // direct groups list
            long userGroups[] = getUserGroupKeys(user.getUserBean());
            if (userGroups != null) {
                // Both this array and the user's keys are narrowed through intValue(), so the two
                // sides compare consistently.
                long groups[] = new long[groupList.size()];
                for (int i = 0; i < groupList.size(); i++) {
                    groups[i] = ((Long) groupList.get(i)).intValue();
                }

                if (groups.length > 0
                    && hasElementsInCommon(userGroups, groups)) {
                    // There is no break here, so a group match skips the fixed checks but still
                    // passes through the domain role filter.
                    result = true;
                }
            }

            // fixed list
            if (!result && ((fixed & 2) > 0)) {
                // Fixed bit 2 matches users who share a group with the owner but are not the
                // owner.
                result = (owner != null && belongsToCommonGroup(user, owner) && !userKey
                    .equals(ownerKey));
            }
            if (!result && ((fixed & 4) > 0)) {
                // Fixed bit 4 matches when the target has no owner or when the user shares no
                // group with the owner.
                result = (owner == null || !belongsToCommonGroup(user, owner));
            }
            // Each remaining fixed bit is tried only while nothing has matched yet; bit 0x10 uses
            // the root group qualifier.
            if (!result
                && ((fixed & 0x10) > 0)) {
                log.debug("xxx Qualifying Root Group");
                result = getAccessChecker(16)
                    .qualifies(user, target);
            }
            // Bits 0x100, 0x200, 0x400 and 0x800 use custom checker slots 0 to 3. For example,
            // fixed 0x102 tries the shared-group rule first and then slot 0.
            if (!result
                && ((fixed & 0x100) > 0)) {
                result = getAccessChecker(256)
                    .qualifies(user, target);
            }
            if (!result
                && ((fixed & 0x200) > 0)) {
                result = getAccessChecker(512)
                    .qualifies(user, target);
            }
            if (!result
                && ((fixed & 0x400) > 0)) {
                result = getAccessChecker(1024)
                    .qualifies(user, target);
            }
            if (!result
                && ((fixed & 0x800) > 0)) {
                result = getAccessChecker(2048)
                    .qualifies(user, target);
            }

            // The role filter can only turn a positive result negative or keep it; a negative
            // result is returned unchanged.
            if (result) {
                // filter by domain role names
                // if result is false, this block has no effect
                result = list.domainRoleFilter(user, isGrant);
            }

        } while (false);

        return result;
    }

    /**
     * copy ACL from given ACL
     */
    public void copyACL(AccessControlList otherACL) {
        // Entries are put into the existing table, so permissions already present in this ACL are
        // replaced and others are kept.
        if (otherACL instanceof AccessControlListImpl) {
            AccessControlListImpl otherACLImpl = (AccessControlListImpl) otherACL;
            Enumeration enumeration = otherACLImpl.m_permitListTable.keys();
            while (enumeration.hasMoreElements()) {
                Long perm = (Long) enumeration.nextElement();
                AccessList al = (AccessList) otherACLImpl.m_permitListTable
                    .get(perm);
                m_permitListTable.put(perm, al.copy());
            }
        } else {
            // Other AccessControlList types are rejected because their tables cannot be read here.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Clearing the slots makes the next getAccessChecker call reload each custom class from
     * preferences.
     */
    protected static synchronized void clearAccessCheckers() {
        for (int i = 0; i < m_customCheckers.length; i++) {
            m_customCheckers[i] = null;
        }
    }
    
    /**
     * Masks map to slots as 256 to 0, 512 to 1, 1024 to 2 and 2048 to 3. The method is
     * synchronized on the class, so slot loading through populateCustomChecker runs under that
     * lock.
     */
    protected static synchronized AccessQualifier getAccessChecker(int mask) {
        int index;
        switch (mask) {
            case 16 :
                return ROOT_GROUP_QUALIFIER;
            case 256 :
                index = 0;
                break;
            case 512 :
                index = 1;
                break;
            case 1024 :
                index = 2;
                break;
            case 2048 :
                index = 3;
                break;
            default :
                log
                    .error("AccessControlListImpl.getAccessChecker: unknown mask: "
                        + mask);
                return DEFAULT_ACCESS_QUALIFIER;
        }
        
        AccessQualifier checker = m_customCheckers[index];
        if (checker == null) {
            // Slots are loaded lazily on first use, and a failed load stores the default
            // qualifier, so the load is not retried until clearAccessCheckers runs.
            populateCustomChecker(index);
            checker = m_customCheckers[index];
        }
        
        return checker;
    }
    
    protected static void populateCustomChecker(int index) {
        String baseName = "Entitlement.CustomCheck";
        // Slot numbers are one-based in the property name; for example, index 2 (mask 1024) reads
        // "Entitlement.CustomCheck3".
        String prop = baseName + (index + 1);
        String className = LegacyPreferences.getString(prop);
        
        try {
            // The configured class is created through its no-argument constructor and must
            // implement AccessQualifier.
            AccessQualifier checker = (AccessQualifier) Class
                .forName(className).newInstance();
            if (checker == null) {
                log
                    .error("AccessControlListImpl.populateCustomChecker failed.");
                m_customCheckers[index] = DEFAULT_ACCESS_QUALIFIER;
            }
            m_customCheckers[index] = checker;
        } catch (Exception ex) {
            log
                .error("AccessControlListImpl.populateCustomChecker failed: " + ex);
            m_customCheckers[index] = DEFAULT_ACCESS_QUALIFIER;
        }
    }
    
    /**
     * Shared by the add methods and the row decoder. The list is created on first use, and each
     * non-empty part of a single call is added on the chosen side.
     */
    void modifyPermissionList(int permission, Long userKey, Long groupKey,
        int fixed, boolean grant, String roles) {
        Long permInt = new Long(permission);
        AccessList accessList = (AccessList) m_permitListTable.get(permInt);
        if (accessList == null) {
            accessList = new AccessList();
            m_permitListTable.put(permInt, accessList);
        }

        if (userKey != null) {
            accessList.addUser(userKey, grant);
        }
        if (groupKey != null) {
            accessList.addGroup(groupKey, grant);
        }
        // Zero means no fixed flags, so nothing is added.
        if (fixed != 0) {
            accessList.addFixed(fixed, grant);
        }
        if ((roles != null) && (roles.length() > 0)) {
            accessList.addDomainRoleNames(roles, grant);
        }
    }

    /**
     * Decodes one stored row. A missing fixed value becomes 0, a missing grant flag means grant,
     * and the stored permission is a bit position.
     */
    private void processAccessElement(IDataAccess accessBean) {
        // collect information from access bean
        Long userKey = accessBean.getUserKey();
        Long groupKey = accessBean.getGroupKey();
        int fixed = 0;
        Long fixedLong = accessBean.getFixed();
        if (fixedLong != null) {
            fixed = fixedLong.intValue();
        }
        boolean grant = true;
        String roles = accessBean.getRoles();
        // The bit position is turned into a bit value by shifting; for example, position 3 gives
        // 1<<3 = 8. A missing, zero or negative position leaves permission 1.
        int permit = 1;
        Long permitLong = accessBean.getPermission();
        if (permitLong != null) {
            for (int bitPos = permitLong.intValue(); bitPos > 0; bitPos--) {
                permit = (permit << 1);
            }
        }

        String grantFlag = accessBean.getGrantFlag();
        if (grantFlag != null) {
            // Any flag other than "T" or "t" makes the row a deny.
            grant = grantFlag.equalsIgnoreCase("T"); // else false
        }

        // modify Permission-specific list
        modifyPermissionList(permit, userKey, groupKey, fixed, grant, roles);
    }

    /**
     * Writes up to two groups of rows for one permission, grant first and then deny, each only if
     * that side has users, groups, fixed flags or roles.
     */
    private void savePermitLevel(int permission, AccessList accessList)
        throws ACLException {
        try {
            AccessBean accessBean = null;
            // Turns the bit value back into the stored bit position; for example, 8 gives 3, the
            // inverse of processAccessElement.
            int bitPos = log2(permission);
            Long permit = new Long(bitPos);
            List users = accessList.getUsers(true);
            List groups = accessList.getGroups(true);
            int fixed = accessList.getFixed(true);
            String roles = accessList.getDomainRoleNamesAsString(true);

            // save users and groups that are granted this permission
            if ((users.size() > 0) || (groups.size() > 0) || (fixed > 0)
                || (roles.length() > 0)) {
                // write out headers
                Iterator userE = users.iterator();
                Iterator groupE = groups.iterator();
                Long userKey = null; // default
                accessBean = (AccessBean) OMWrapper
                    .getObjectByName(AccessBean.class.getName());
                if (userE.hasNext()) {
                    userKey = (Long) userE.next();
                }

                Long groupKey = null; // default
                if (groupE.hasNext()) {
                    groupKey = (Long) groupE.next();
                }

                createAccessHeader(accessBean, userKey // user
                    , groupKey // group
                    , fixed // fixed
                    , roles, permit // permission
                    , true); // grant
                m_aclBean.addAccess(accessBean);

                // Each further user gets its own row with fixed 0 and no roles. For example,
                // granted users [5, 7], group [9] and fixed 1 give rows (5, 9, 1) and (7, none,
                // 0), which reload to the same lists.
                while (userE.hasNext()) {
                    accessBean = (AccessBean) OMWrapper
                        .getObjectByName(AccessBean.class.getName());
                    createAccessHeader(accessBean, (Long) userE.next() // user
                        , null // group
                        , 0 // fixed
                        , null // roles
                        , permit // permission
                        , true); // grant
                    m_aclBean.addAccess(accessBean);
                }

                // Each further group gets its own row in the same way.
                while (groupE.hasNext()) {
                    accessBean = (AccessBean) OMWrapper
                        .getObjectByName(AccessBean.class.getName());
                    createAccessHeader(accessBean, null // user
                        , (Long) groupE.next() // group
                        , 0 // fixed
                        , null // roles
                        , permit // permission
                        , true); // grant
                    m_aclBean.addAccess(accessBean);
                }
            }

            // save users and groups that are denied this permission
            users = accessList.getUsers(false);
            groups = accessList.getGroups(false);
            fixed = accessList.getFixed(false);
            roles = accessList.getDomainRoleNamesAsString(false);
            if ((users.size() > 0) || (groups.size() > 0) || (fixed > 0)
                || (roles.length() > 0)) {
                accessBean = (AccessBean) OMWrapper
                    .getObjectByName(AccessBean.class.getName());

                Iterator userE = users.iterator();
                Iterator groupE = groups.iterator();
                Long userKey = null; // default
                if (userE.hasNext()) {
                    userKey = (Long) userE.next();
                }

                Long groupKey = null; // default
                if (groupE.hasNext()) {
                    groupKey = (Long) groupE.next();
                }

                createAccessHeader(accessBean, userKey // user
                    , groupKey // group
                    , fixed // fixed
                    , roles, permit // permission
                    , false); // grant
                m_aclBean.addAccess(accessBean);

                while (userE.hasNext()) {
                    accessBean = (AccessBean) OMWrapper
                        .getObjectByName(AccessBean.class.getName());
                    createAccessHeader(accessBean, (Long) userE.next() // user
                        , null // group
                        , 0 // fixed
                        , null // roles
                        , permit // permission
                        , false); // grant
                    m_aclBean.addAccess(accessBean);
                }

                while (groupE.hasNext()) {
                    accessBean = (AccessBean) OMWrapper
                        .getObjectByName(AccessBean.class.getName());
                    createAccessHeader(accessBean, null // user
                        , (Long) groupE.next() // group
                        , 0 // fixed
                        , null // roles
                        , permit // permission
                        , false); // grant
                    m_aclBean.addAccess(accessBean);
                }
            }
        } catch (ObjMgrException e) {
            throw new ACLException(e);
        } catch (ACLException e) {
            // The ACLException from createAccessHeader is wrapped again like the other failures.
            throw new ACLException(e);
        } catch (DataServicesException e) {
            throw new ACLException(e);
        }
    }

    /**
     * Returns the floor of log2 for x greater than 1 and 0 otherwise; for example, 6 gives 2, so a
     * table key of 6 would reload as 4.
     */
    private int log2(int x) {
        // determines number of bits to shift left to obtain x.
        int workingX = x;
        int log2X = 0;
        while (workingX > 1) {
            workingX = workingX >>> 1;
            log2X++;
        }
        return log2X;
    }

    /**
     * Prepares the bean before save writes new rows. A missing bean is created and stamped with
     * userID as creator, updater and owner; an existing bean is marked as updated by userID.
     */
    private void resetACL(int userID) throws ACLException {
        try {
            if (m_aclBean == null) {
                m_aclBean = (IDataACL) OMWrapper
                    .getObjectByName(ACLBean.class.getName());

                Long user = new Long(userID);
                m_aclBean.setCreatedBy(user);
                m_aclBean.setUpdatedBy(user);
                m_aclBean.setOwnedBy(user);
                // A null name leaves the bean's name unchanged.
                if (m_name != null) {
                    m_aclBean.setACLName(m_name);
                }

            } else {
                m_aclBean.setUpdatedBy(new Long(userID));
                if (m_name != null) {
                    m_aclBean.setACLName(m_name);
                }
                // delete() is called on each existing access row so that save can add the current
                // set.
                ListIterator list = m_aclBean.getAccessIterator();
                while (list.hasNext()) {
                    ((IDataAccess) list.next()).delete();
                }
            }
        } catch (ObjMgrException e) {
            throw new ACLException(e);
        } catch (DataServicesException e) {
            throw new ACLException(e);
        }
    }
    
    // static helper methods for dealing with owner access
    static boolean isUserInObjectOwnerGroups( User user, IAccC3PrimaryRW object ) {
        // The owner is looked up through AccessControlAdapter, and an object without an owner
        // yields false.
        IAccUser owner = AccessControlAdapter.getObjectOwner( object );
        if( owner == null ) {
            return false;
        }
        
        return belongsToCommonGroup( user, owner );
    }

    static boolean belongsToCommonGroup( User user, IAccUser userBean ) {
        // The user is compared through its bean, so both sides use the same group lookup.
        IAccUser userB = user.getUserBean();
        return belongsToCommonGroup( userB, userBean );
    }

    /**
     * True when the two users share at least one group key; a null key array on either side gives
     * false.
     */
    static boolean belongsToCommonGroup( IAccUser user1, IAccUser user2  ) {
        long user1Groups[] = getUserGroupKeys( user1  );
        if( user1Groups == null ) {
            return false;
        }
        
        long user2Groups[] = getUserGroupKeys( user2  );
        if( user2Groups == null ) {
            return false;
        }

        return hasElementsInCommon( user1Groups, user2Groups );
    }

    /**
     * A plain nested scan, O(n·m); a null or empty array on either side gives false.
     */
    protected static boolean hasElementsInCommon(long groups1[], long groups2[]) {
        if (groups1 == null || groups2 == null) {
            return false;
        }

        for (int i = 0; i < groups1.length; i++) {
            for (int j = 0; j < groups2.length; j++) {
                if (groups1[i] == groups2[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects distinct group keys through a HashSet, so the array order follows set iteration,
     * not the user's group order.
     */
    protected static long[] getUserGroupKeys( User user ) {
        Set keys = new HashSet();
        ListIterator list = user.getUserGroupIterator();
        while (list.hasNext()) {
            Long groupKey = ((IAccUserGroup) list.next()).getGroupKey();
            keys.add(groupKey);
        }
        long keyArray[] = new long[keys.size()];
        int index = 0;
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            // Each key is narrowed through intValue() before widening to long, matching the
            // conversion used for the ACL's group list.
            keyArray[index++] = ((Long) iter.next()).intValue();
        }
        return keyArray;
    }

    /**
     * This overload is used for user beans, as in calculateAccessSelection and
     * belongsToCommonGroup; it is otherwise identical to the User version.
     */
    protected static long[] getUserGroupKeys( IRdUser user ) {
        Set keys = new HashSet();
        ListIterator list = user.getUserGroupIterator();
        while (list.hasNext()) {
            Long groupKey = ((IAccUserGroup) list.next()).getGroupKey();
            keys.add(groupKey);
        }
        long keyArray[] = new long[keys.size()];
        int index = 0;
        Iterator iter = keys.iterator();
        while (iter.hasNext()) {
            keyArray[index++] = ((Long) iter.next()).intValue();
        }
        return keyArray;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer("<AccessControlListImpl ");
        buf.append("Name=\"");
        buf.append(getName());
        buf.append("\" ACLKey=\"");
        buf.append(m_aclKey);
        buf.append("\">");
        
        Iterator iter = m_permitListTable.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            AccessList al = (AccessList)m_permitListTable.get(key);
        
            buf.append("<AccessList Permission=\"");
            buf.append(key);
            buf.append("\" Value=\"");
            buf.append(al.toString());
            buf.append("\">");
        }
        
        buf.append("</AccessControlListImpl>");

        return buf.toString();
    }
}
