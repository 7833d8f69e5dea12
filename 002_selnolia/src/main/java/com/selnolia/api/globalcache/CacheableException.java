/*
 * Wraps a caught exception so that the failure itself can be stored in the cache as a Cacheable,
 * with its own expiry flag, scope and refresh interval.
 */
package com.selnolia.api.globalcache;

import java.io.Serializable;

public class CacheableException implements Cacheable,Serializable{
    Exception m_exception;

    public CacheableException(Exception e){
        m_exception = e;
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

    public Exception getException(){
        return m_exception;
    }
    
    /**
     * A new wrapper starts unexpired, in local scope, with a refresh interval of -1 until
     * setRefreshInterval changes it.
     */
    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    protected int m_refreshInterval = -1;
}
