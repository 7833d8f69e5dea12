/*
 * Bizlet exception that carries only a message, with no cause.
 */
package com.selnolia.dcm.bizlet;

public class InvalidOperationException extends BizletException {

    public InvalidOperationException(String message) {
        super(message);
    }
}
