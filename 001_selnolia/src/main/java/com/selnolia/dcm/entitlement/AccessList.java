/*
 * Holds one object's access rules as paired grant and deny sets: user keys, group keys, a bitmask
 * of fixed privileges and domain role names. The add methods skip user and group keys already
 * present, and the remove methods report whether anything was taken out. domainRoleFilter matches
 * a user's roles in the current session's domain against the stored role names by prefix, while
 * commonRoles compares two given lists by prefix or exactly. printAccessList, which toString also
 * uses, renders the lists and bits as short tags, and copy gives new lists holding the same
 * elements.
 */
package com.selnolia.dcm.entitlement;

import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainRole;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Grant and deny lists of users, groups, fixed privileges and domain role names.
 *
 */
class AccessList 
{
    private static final Logger log = LogManager.getLogger(AccessList.class);
    /**
     * Each list starts empty, so the getters never return null for an access list built here.
     * Vector makes each single call synchronized, but check-then-add sequences such as addUser are
     * not atomic together.
     */
    private List m_grantDomainRoleNames = new Vector(); // elements are String domainRoleName
    private List m_denyDomainRoleNames  = new Vector(); // elements are String domainRoleName
    private List m_grantUsers  	        = new Vector(); // elements are Long user keys
    private List m_denyUsers            = new Vector(); // elements are Long user keys
    private List m_grantGroups          = new Vector(); // elements are Long group keys
    private List m_denyGroups           = new Vector(); // elements are Long group keys
    /**
     * Bitmasks of fixed privileges, combined with OR in addFixed and cleared with AND-NOT in
     * remFixed.
     */
    private int m_grantFixed            = 0;
    private int m_denyFixed             = 0;

    private static final String ENTITLEMENT_SUBSYSTEM= "ENTL";


    public AccessList()
    {
    }
    /*
     * domainRoleNames
     */
    void addDomainRoleNames(String domainRoleNames, boolean isGrant) {
      // A null string makes the parser return null, which addAll does not accept, so callers must
      // pass a non-null string. Unlike users and groups, repeated role names are not filtered out.
      List v = parseDomainRoleNamesList(domainRoleNames);
      if(isGrant) {
        m_grantDomainRoleNames.addAll(v);
      }
      else {
        m_denyDomainRoleNames.addAll(v);
      }
    }
    /*
     * Create/modify Users
     */
    void addUser(Long userKey, boolean grant)
    {
        if (grant)
        {
            // The contains check keeps each key at most once, so a single remove in remUser clears
            // the key completely.
            if(!m_grantUsers.contains(userKey))  m_grantUsers.add(userKey);
        }
        else
        {
            if(!m_denyUsers.contains(userKey))  m_denyUsers.add(userKey);
        }
    }
    /*
     * Remove Users
     */
    boolean remUser(Long userKey, boolean grant)
    {
        if (grant)
        {
            // Long is an object, so this is List.remove(Object), matched by equals; it returns
            // false when the key was not in the list.
            return m_grantUsers.remove(userKey);
        }
        else
        {
            return m_denyUsers.remove(userKey);
        }
    }
    /*
     * Create/modify Groups
     */
    void addGroup(Long groupKey, boolean grant)
    {
        if (grant)
        {
            if(!m_grantGroups.contains(groupKey)) m_grantGroups.add(groupKey);
        }
        else
        {
            if(!m_denyGroups.contains(groupKey))  m_denyGroups.add(groupKey);
        }
    }
    /*
     * Remove Groups
     */
    boolean remGroup(Long groupKey, boolean grant)
    {
        if (grant)
        {
            return m_grantGroups.remove(groupKey);
        }
        else
        {
            return m_denyGroups.remove(groupKey);
        }
    }
    /*
     * Add fixed privilege bits
     */
    void addFixed(int fixed, boolean grant)
    {
        if (grant)
        {
            m_grantFixed |= fixed;
        }
        else
        {
            m_denyFixed |= fixed;
        }
    }
    /*
     * Remove Privileges.
     * The given bits are cleared from m_grantFixed/m_denyFixed;
     * returns true if any of the given bits was set before.
     */
    boolean remFixed(int fixed, boolean grant)
    {
        boolean found = false;
    
        if (grant)
        {
            // For example, with m_grantFixed 0x5, removing 0x4 gives found true and leaves 0x1;
            // removing 0x2 gives found false and leaves 0x5 unchanged.
            found = (m_grantFixed & fixed) != 0;
            m_grantFixed &= ~fixed;
        }
        else
        {
            found = (m_denyFixed & fixed) != 0;
            m_denyFixed &= ~fixed;
        }
        
        return found;
    }
    /*
     * Base class getters
     */
    List getUsers(boolean grant)
    {
        // Returns the live list, not a copy, so changes made through it alter this access list.
        return grant ? m_grantUsers : m_denyUsers;
    }

    List getGroups(boolean grant)
    {
        return grant ? m_grantGroups : m_denyGroups;
    }

    int[] getGroupsArray(boolean grant)
    {
        int[] groups = new int[grant ? m_grantGroups.size() : m_denyGroups.size()];
        
        Iterator e = grant ? m_grantGroups.iterator() : m_denyGroups.iterator();
        int i = 0;
        while (e.hasNext())
        {
            // Each Long key is narrowed to an int for the array.
            groups[i++] = ((Long)e.next()).intValue();
        }
        
        return groups;
    }

    int getFixed(boolean grant)
    {
        return grant ? m_grantFixed : m_denyFixed;
    }

    /*
     * Returns a list of String domainRole names
     */
    List getDomainRoleNames(boolean isGrant) {
      if(isGrant) {
        return m_grantDomainRoleNames;
      }
      return m_denyDomainRoleNames;
    }
    String getDomainRoleNamesAsString(boolean isGrant) {
      List domainRoleNames = m_grantDomainRoleNames;
      if(!isGrant) {
        domainRoleNames = m_denyDomainRoleNames;
      }
      StringBuffer buf = new StringBuffer();
      // Joins names with commas and no spaces, e.g. ["A.x","B"] gives "A.x,B"; an empty list gives
      // "".
      for(int i=0; i < domainRoleNames.size(); i++) {
        String role = (String)domainRoleNames.get(i);
        if(buf.length() > 0) {
          buf.append(",");
        }
        buf.append(role);
      }
      return buf.toString();
    }
    /**
     * @param user
     * @param isGrant selects the grant or the deny list of domain role names
     * @return true if the selected list is empty, or if one of the user's domain roles
     * in the session's domain starts with one of the names in the selected list.
      */
    boolean domainRoleFilter(User user, boolean isGrant) {
      List domainRoleNames = getDomainRoleNames(isGrant);
      // An empty selected list means no role restriction applies, so every user passes.
      if((domainRoleNames == null) || (domainRoleNames.size() == 0)) 
        return true; //Not being used
      SelnoliaSession session = SelnoliaSession.getCurrentSession();
      // Without a session or a domain the user's domain roles cannot be found, so the check fails
      // closed and logs an error.
      if(session == null) {
        log.error("AccessList.domainRoleFilter: User has no session, returning false");
        return false;
      }
      Domain domain = session.getDomain();
      if(domain == null) {
        log.error("AccessList.domainRoleFilter: User session has no domain, returning false");
        return false;
      }
      // Asks the entitlement repository for the domain roles that the user's role names map to in
      // the session's domain.
      Set userDomainRoles = EntitlementFactory.getRepository().findDomainRoles(user.getRoleNameSet().iterator(),domain);
      // Copying into a HashSet drops repeated names so each prefix is tried once per user role.
      Set acDomainRoles   = new HashSet(domainRoleNames);
      Iterator iter =  userDomainRoles.iterator();
      while(iter.hasNext()) {
      	DomainRole dr = (DomainRole)iter.next();
	      Iterator iter1 = acDomainRoles.iterator();
        while(iter1.hasNext()) {
          String roleName = (String)iter1.next();
          // This is a prefix test, so a stored name "Store" matches a user domain role
          // "Store.admin". The first match ends the search.
          if(dr.getDomainRoleName().startsWith(roleName)) {
            log.debug("AccessList.domainRoleFilter: found common acl/usr drole="+dr.getDomainRoleName()+" for (usr)= ("+user.getUserLogin()+")");
            return true;
          }
        }
      }
      return false;
    }
    /*
     * printer helper function
     */
    String printAccessList()
    {
        StringBuffer buf = new StringBuffer();
        Long l;
        // Deny entries are written before grant entries, users before groups, each key as a tagged
        // item such as " (-User=42)".
        List v = getUsers(false);
        if (v != null) {
            Iterator e = v.iterator();
            while (e.hasNext()) {
                l = (Long)e.next();
                buf.append(" (-User=" + l.toString()+")");
            }
        }
        v = getUsers(true);
        if (v != null) {
            Iterator e = v.iterator();
            while (e.hasNext()) {
                l = (Long)e.next();
                buf.append(" (+User=" + l.toString()+")");
            }
        }
        v = getGroups(false);
        if (v != null) {
            Iterator e = v.iterator();
            while (e.hasNext()) {
                l = (Long)e.next();
                buf.append(" (-Group=" + l.toString()+")");
            }
        }
        v = getGroups(true);
        if (v != null) {
            Iterator e = v.iterator();
            while (e.hasNext()) {
                l = (Long)e.next();
                buf.append(" (+Group=" + l.toString()+")");
            }
        }
            
        int fixed = getFixed(false);
        // Each fixed bit that is set adds a short tag; for example, a deny mask of 0x101 yields "
        // (-O) (-C1)". Bits outside the eight tested here are not shown.
        if ((fixed & 0x1) != 0)
            buf.append(" (-O)");
            if ((fixed & 0x2) != 0)
            buf.append(" (-G)");
        if ((fixed & 0x4) != 0)
            buf.append(" (-W)");
        if ((fixed & 0x10) != 0)
            buf.append(" (-R)");
        if ((fixed & 0x100) != 0)
            buf.append(" (-C1)");
        if ((fixed & 0x200) != 0)
            buf.append(" (-C2)");
        if ((fixed & 0x400) != 0)
            buf.append(" (-C3)");
        if ((fixed & 0x800) != 0)
            buf.append(" (-C4)");

        fixed = getFixed(true);
        if ((fixed & 0x1) != 0)
            buf.append(" (+O)");
            if ((fixed & 0x2) != 0)
            buf.append(" (+G)");
        if ((fixed & 0x4) != 0)
            buf.append(" (+W)");
        if ((fixed & 0x10) != 0)
            buf.append(" (+R)");
        if ((fixed & 0x100) != 0)
            buf.append(" (+C1)");
        if ((fixed & 0x200) != 0)
            buf.append(" (+C2)");
        if ((fixed & 0x400) != 0)
            buf.append(" (+C3)");
        if ((fixed & 0x800) != 0)
            buf.append(" (+C4)");
        
        // Only the grant role names are appended, as one comma-joined " (Roles: ...)" item, and
        // only when the list is not empty.
        String roles = getDomainRoleNamesAsString(true);
        if(roles != null && roles.length() > 0) {
          buf.append(" (Roles: " + roles + ")");
        }
        
        return buf.toString();
    }
    public AccessList copy()
    {
        // Each list is copied into a new Vector, so later changes to the copy do not touch this
        // access list; the String and Long elements are shared but cannot change.
        AccessList al = new AccessList();

        al.m_grantDomainRoleNames = new Vector(m_grantDomainRoleNames);
        al.m_denyDomainRoleNames  = new Vector(m_denyDomainRoleNames);
        al.m_grantUsers           = new Vector(m_grantUsers);
        al.m_denyUsers            = new Vector(m_denyUsers);
        al.m_grantGroups          = new Vector(m_grantGroups);
        al.m_denyGroups           = new Vector(m_denyGroups);
        al.m_grantFixed           = m_grantFixed;
        al.m_denyFixed            = m_denyFixed;
        return al;
    }
/** Helper method to find commonality between two lists of role names.
 *  If partialMatch is true, a match is a role of roles1 that starts with a role of roles2;
 *  otherwise a role must be contained in both lists.
 */
  protected boolean commonRoles(List roles1, List roles2, boolean partialMatch)
  {
    // A null list on either side counts as having nothing in common.
    if (roles1 == null || roles2 == null) {
      return false;
    }

    if(!partialMatch) {
      Iterator e  = roles1.iterator();
      while (e.hasNext()) {
         // indexOf compares with equals, so this branch needs an exact name in both lists.
         if (roles2.indexOf(e.next()) > -1) {
            return true;
         }
      }
    }
    else { //Need to use prefix matching.
      Iterator e = roles1.iterator();
      while (e.hasNext()) {
        String r1 = (String)e.next();
        Iterator e2 = roles2.iterator();
        while(e2.hasNext()) {
          String r2 = (String)e2.next();
          // Only roles1 entries are tested as starting with roles2 entries, so the order of
          // arguments matters: "Store.admin" in roles1 matches "Store" in roles2, but not the
          // other way round.
          if(r1.startsWith(r2)){
            return true;
          }
        }
      }
    }
    return false;
  }

    @Override
    public String toString() {
        return printAccessList();
    }
    /*
     * DomainRoleName access list handling, parses a comma separated list without regex
     */
    public static List parseDomainRoleNamesList(String roles) {
      // A null input gives null rather than an empty list; an empty string gives an empty list.
      if(roles != null) {
        Vector vector = new Vector();
        StringTokenizer st = new StringTokenizer(roles, ",");
        while(st.hasMoreTokens()) {
          // Tokens are trimmed, and blank ones are dropped, so " a, ,b " parses to ["a","b"].
          String name = st.nextToken().trim();
          if(name.length() > 0) vector.add(name);
        }
        return vector;
      }
      return null;
    }
}
