package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Calls an operation with named parameters.
 */
public interface Invoker {

    public BizletResponse invoke(String operation, ParameterAccessor params) throws SelnoliaException;
}
