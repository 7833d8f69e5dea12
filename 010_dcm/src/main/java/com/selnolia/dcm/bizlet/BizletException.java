/*
 * Base exception of bizlet failures, with a message and optionally a cause; the conversion and
 * invalid-operation exceptions extend it.
 */
package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaException;

public class BizletException extends SelnoliaException {

    public BizletException(String message) {
        super(message);
    }

    public BizletException(String message, Exception exception) {
        super(message, exception);
    }
}
