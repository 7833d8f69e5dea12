/*
 * Holds an Integer as a Cacheable so that a number can be put in the cache; the int constructor
 * boxes its argument and delegates to the Integer constructor.
 */
package com.selnolia.api.globalcache;

import java.io.Serializable;

/** - a Cacheable Integer wrapper. Since java.lang.Integer
    is final, it can't be extended.
 */
public class CacheableInteger implements Cacheable,Serializable{

    public CacheableInteger(int i){
        this(new Integer(i));
    }

    public CacheableInteger(Integer i){
        m_i = i;
    }

    public void expire(){
        m_expired = true;
    }

    public boolean hasExpired(){
        return m_expired;
    }
    public void setScope(int scope){
        m_scope = scope;
    }

    public void refresh(){
    }

    public void setRefreshInterval(int secs){
        m_refreshInterval = secs;
    }

    public Integer getInteger(){
        return m_i;
    }

    /**
     * Each instance starts unexpired, in local scope, with refresh interval -1; refresh does
     * nothing, so the expiry flag changes only through expire.
     */
    Integer m_i;
    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    protected int m_refreshInterval = -1;
}
