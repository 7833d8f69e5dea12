/*
 * Signals that the global cache could not be set up; each constructor passes a message or causing
 * exception to SelnoliaException.
 */
package com.selnolia.api.globalcache;

import com.selnolia.api.exception.SelnoliaException;

public class CacheInitializationException extends SelnoliaException{

    public CacheInitializationException() {
        super();
    }

    public CacheInitializationException(String msg) {
        super(msg);
    }

    public CacheInitializationException(Exception e) {
        super(e);
    }
}
