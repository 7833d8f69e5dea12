/*
 * A Vector that is also Cacheable, so a list of items can be cached directly and still be read and
 * changed as an ordinary Vector.
 */
package com.selnolia.api.globalcache;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Vector;

public class CacheableVector extends Vector implements Cacheable,Serializable{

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

    /**
     * Puts the cache state before the list contents, e.g. a fresh vector holding a and b gives
     * "false, 1, -1, [a, b]" (unexpired, local scope 1, interval -1).
     */
    public String myToString(){
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        out.print(m_expired + ", " + m_scope + 
                  ", " + m_refreshInterval + ", " + super.toString());
        return buffer.toString();
    }

    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    protected int m_refreshInterval = -1;
}
