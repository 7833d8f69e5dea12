package com.selnolia.api.globalcache;

import java.io.Serializable;

/** Interface to denote that a class is cacheable. That is,
    you can do most normal things with it, set an expiration, etc. */

public interface Cacheable extends Serializable {
    /**
     * Scope values for setScope; every implementation in this package starts at
     * CACHEABLE_SCOPE_LOCAL.
     */
    static final int CACHEABLE_SCOPE_LOCAL  = 1;
    static final int CACHEABLE_SCOPE_GLOBAL = 2;
    
    public void expire();
    public boolean hasExpired();
    public void setScope(int scope);
    public void refresh();
    public void setRefreshInterval(int secs);
}
