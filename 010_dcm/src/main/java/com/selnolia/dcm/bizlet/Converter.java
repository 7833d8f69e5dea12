package com.selnolia.dcm.bizlet;

/**
 * Builds an object of a compound type from the parameters.
 */
public interface Converter {

    public Object convert(Class beanClass, ParameterAccessor parameters) throws BizletUnsupportedConversionException;

    public Object convert(String beanType, ParameterAccessor parameters) throws BizletUnsupportedConversionException;
}
