package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * A classification domain (a classification scheme that products are coded in).
 */
public interface IBizDomain
{
    Long getDomainKey();

    void setDomainKey(Long domainKey) throws DataServicesException;

    String getName();

    boolean restoreAndReturnBoolean() throws ICCException;
}
