package com.selnolia.dcm.bizlet;

/**
 * A parameter cannot be given in the type asked for.
 */
public class BizletUnsupportedConversionException extends BizletException {

    public BizletUnsupportedConversionException(String message) {
        super(message);
    }

    public BizletUnsupportedConversionException(String message, Exception exception) {
        super(message, exception);
    }
}
