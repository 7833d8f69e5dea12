package com.selnolia.api.globalcache;

/** - class designed to be extended by classes implementing Cacheable.
    It provides default implementations of all Cacheable methods.
*/

public class CacheableAdapter implements Cacheable{
    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    /**
     * A negative interval means setRefreshInterval has not been called.
     */
    protected int m_refreshInterval = -1;

    public void expire(){
        m_expired = true;
    }

    public boolean hasExpired(){
        return m_expired;
    }
    public void setScope(int scope){
        m_scope = scope;
    }

    /**
     * Does nothing by default; a subclass overrides this to rebuild its content.
     */
    public void refresh(){
    }

    public void setRefreshInterval(int secs){
        m_refreshInterval = secs;
    }
}
