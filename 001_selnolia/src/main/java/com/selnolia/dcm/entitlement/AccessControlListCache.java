/*
 * Keeps one shared cache of AccessControlListImpl objects, reached through getCache, with every
 * method synchronized on that instance. Each ACL is held by key under a SoftReference, so the
 * garbage collector may drop it when memory is short. A second map links ACL names to keys, so a
 * lookup by name goes from name to key to ACL. A null from either lookup means a miss.
 */
package com.selnolia.dcm.entitlement;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AccessControlListCache {

    private static final Logger log = LogManager.getLogger(AccessControlListCache.class);

    static AccessControlListCache m_accessControlListCache =
            new AccessControlListCache();


    private Map m_aclKeyMap = new HashMap();
    private Map m_nameKeyMap = new HashMap();

    private AccessControlListCache() {
    }

    static AccessControlListCache getCache() {
        return m_accessControlListCache;
    }

    synchronized AccessControlListImpl getCachedACL(String aclName) {
        Long key = (Long)m_nameKeyMap.get(aclName);
        AccessControlListImpl returnACL = null;
        // The name entry remains even after its ACL has been collected, so a known name can still
        // return null here.
        if (key != null) {
           returnACL = getCachedACL(key);
        }
        return returnACL;
    }


    synchronized AccessControlListImpl getCachedACL(Long aclKey) {

        if (aclKey != null) {

        	SoftReference ref = (SoftReference) m_aclKeyMap.get(aclKey);
            if ( ref !=null ) {
            
            	AccessControlListImpl acl =  (AccessControlListImpl) ref.get();
            	
            	/*
 				 * If the soft reference has already been cleared, the ACL
 				 * is no longer cached and NULL is returned.
            	 */
            	if(acl!=null)
            		log.debug("Fetched ACL " + aclKey + " from cache.");
            	return acl;
            }
        }
        return null;
    }


    synchronized void putCachedACL(final Long aclKey, final AccessControlListImpl acl) {

        if ((aclKey == null) || (acl == null)) return;

        log.debug("Put ACL " + aclKey + " into cache.");

        // Putting an existing key again replaces its reference, and a named ACL overwrites any
        // older key kept under the same name. An ACL with no name can only be found by key.
        m_aclKeyMap.put(aclKey, new SoftReference(acl));
        final String nm = acl.getName();
        if (nm != null) m_nameKeyMap.put(nm, aclKey);

    }

    public synchronized void reset() {
        // Fresh maps replace the old ones instead of being cleared, so every entry is dropped at
        // once.
        m_aclKeyMap = new Hashtable();
        m_nameKeyMap = new Hashtable();
    }
}
