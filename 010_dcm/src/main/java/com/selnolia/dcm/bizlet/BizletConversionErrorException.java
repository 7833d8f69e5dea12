package com.selnolia.dcm.bizlet;

/**
 * A parameter's text is not a valid value of the type asked for.
 */
public class BizletConversionErrorException extends BizletException {

    public BizletConversionErrorException(String typeName, Exception exception) {
        super("Can't convert to " + typeName, exception);
    }
}
