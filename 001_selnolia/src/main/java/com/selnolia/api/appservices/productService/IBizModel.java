package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * The configurator model a configurable product refers to.
 */
public interface IBizModel
{
    void setModelKey(Long modelKey) throws DataServicesException;

    String getXMLFilePath();

    boolean restoreAndReturnBoolean() throws ICCException;
}
