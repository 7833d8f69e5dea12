/*
 * Wraps a DOM Document so that a whole parsed XML document can be stored in the cache as a
 * Cacheable, with the usual expiry flag, scope and refresh interval.
 */
package com.selnolia.api.globalcache;

import java.io.Serializable;

import org.w3c.dom.Document;

/** Cacheable XML documents. Wraps an entire XML document
    so that it can be cached.
 */
public class CacheableXmlDoc implements Cacheable,Serializable{

    public CacheableXmlDoc(Document doc){
        m_document = doc;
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

    /**
     * Returns the Document reference given to the constructor; no copy is made here.
     */
    public Document getDocument(){
        return m_document;
    }

    Document m_document;
    protected boolean m_expired = false;
    protected int m_scope = CACHEABLE_SCOPE_LOCAL;
    protected int m_refreshInterval = -1;
}
