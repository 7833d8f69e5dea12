package com.selnolia.dcm.entitlement;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataUser;
import com.selnolia.bean.simple.UserBean;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple class (singleton) to manage a caches of IAccUser objects 
 * used for default permission computations. 
 */
public class OwnerCache {

    /**
     * Static logger.
     */
    private static final Logger log = LogManager.getLogger(OwnerCache.class);

    /**
     * Recipe to restore All users in User Bean.
     */
    private static final String ALL_USER_RECIPE = "UserAll";

    /**
     * DataContext specifically for this class 
     */
    private final DataContext ACL_DATA_CONTEXT = new DataContext();

    // This member is used to provide a static public accessor for the 
    // single cache instance.  All calls should use the static method
    // OwnerCache.getCache() to retrieve the cache instance.
    static OwnerCache m_ownerCache = new OwnerCache("OwnerCache");
    private Map m_hashTable = new HashMap();
    private String m_name;

    /**
     * Creates a cache with the given name.
     */
    private OwnerCache(String name) {
        m_name = name;
    }

    /**
     * Method to retrieve the cache instance.
     * 
     * @return the single OwnerCache instance for the process.
     */
    public static OwnerCache getCache() {
        return m_ownerCache;
    }

    /**
     * Get a user from the Owner Cache associated with the given key, 
     * loading and caching it if it is not present.
     * @param ownerKey the key to locate an owner with
     * @return the Owner object specified by the input Key, or null if it cannot be loaded.
     */
    public IDataUser getCachedOwner(Long ownerKey) {
        if (ownerKey != null) {
            IDataUser owner = null;
            SoftReference ref;
            synchronized (this) {
                ref = (SoftReference) m_hashTable.get(ownerKey);
            }
            if (ref != null)
                owner = (IDataUser) ref.get();
            if(owner==null){
                try{
                    owner=getUserBeanFromKey(ownerKey);
                    putCachedOwner(ownerKey,owner);
                    log.debug("Put owner " + ownerKey +" into cache " + getCacheName());
                }
                catch(ICCException ex){
                    log.error(ex, ex);
                    return null;
                }
            }
            else
                log.debug("Fetched owner " + ownerKey +" from cache " + getCacheName());
            return owner;
        }
        else
          return null;
    }

    /**
     * Store owner object in cache, held by a soft reference.
     * 
     * @param ownerKey
     * @param owner
     */
    synchronized void putCachedOwner(Long ownerKey, IDataUser owner) {
        if (ownerKey != null && owner != null)
            m_hashTable.put(ownerKey, new SoftReference(owner));
    }
    
    /**
     * The name associated with this cache.
     * @return the cache name
     */
    public String getCacheName() {
        return m_name;
    }
    
    /**
     * Restores a user object given the DB Key.
     */
    public IDataUser getUserBeanFromKey(Long userKey) throws ICCException {
        IDataUser user = (IDataUser) OMWrapper.getObject(UserBean.class, ALL_USER_RECIPE);
        if (user == null) {
            log.error("> AccessControlAdapter::getUserFromKey(UserKey) no bizobj: User!");
            return null;
        }
        user.setUserKey(userKey);
        ACL_DATA_CONTEXT.disableAccessCheck();
        user.restore(ACL_DATA_CONTEXT, null);
        return user;
    }

}
