/*
 * Checked exception in the SelnoliaException hierarchy whose four constructors forward message and
 * cause unchanged to the superclass.
 */
package com.selnolia.api.xml;

import com.selnolia.api.exception.SelnoliaException;

public class SelnoliaTransformerException extends SelnoliaException {

    public SelnoliaTransformerException() {
        super();
    }

    public SelnoliaTransformerException(String message) {
        super(message);
    }

    public SelnoliaTransformerException(Exception exception) {
        super(exception);
    }

    public SelnoliaTransformerException(String message, Exception exception) {
        super(message, exception);
    }
}
