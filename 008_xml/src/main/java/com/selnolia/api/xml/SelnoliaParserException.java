/*
 * Checked exception in the SelnoliaException hierarchy. SelnoliaDTD uses it to wrap class-loading
 * and DTD read failures. Each constructor passes its message and cause straight to the superclass.
 */
package com.selnolia.api.xml;

import com.selnolia.api.exception.SelnoliaException;

public class SelnoliaParserException extends SelnoliaException {

    public SelnoliaParserException() {
        super();
    }

    public SelnoliaParserException(String message) {
        super(message);
    }

    public SelnoliaParserException(Exception exception) {
        super(exception);
    }

    public SelnoliaParserException(String message, Exception exception) {
        super(message, exception);
    }
}
