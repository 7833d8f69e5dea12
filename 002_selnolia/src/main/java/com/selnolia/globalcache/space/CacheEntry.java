/*
 * Holds one cache record as a public string key and a serializable payload; every constructor
 * funnels into the two-argument one, leaving unset fields null.
 */
package com.selnolia.globalcache.space;

import com.selnolia.api.space.SelnoliaEntry;

import java.io.Serializable;

public class CacheEntry extends SelnoliaEntry {
    /** key value */
    public String contentId;
    /** object to be stored */
    public Serializable contentData;

    /**Constructor*/
    public CacheEntry() {
        // Both the key and the payload start as null here.
        this( null,  null );
    }

    /**Constructor*/
    public CacheEntry(String id) {
        this( id, null);
    }
    
    /**Constructor*/
    public CacheEntry(String id, Serializable data) {
        contentId = id;
        contentData = data;
    }
}
