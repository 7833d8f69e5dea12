package com.selnolia.api.globalcache;

import java.io.Serializable;

/** Cacheable Strings. Java's String objects can't be extended
    (they're final) so we must create a wrapper to make them 
    cacheable.
 */
public class CacheableString implements Cacheable,Serializable{

    public CacheableString(String string){
        // The value is stored as given, including null; nothing is checked.
        m_string = string;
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

    public String getString(){
        return m_string;
    }

    /**
     * Package-private, so classes in this package can read it without calling getString.
     */
    String m_string;
    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    protected int m_refreshInterval = -1;
}
