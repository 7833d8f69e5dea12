package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

/**
 * A user as the product service shows it (who created or changed an item).
 */
public interface IBizUser
{
    void setUserKey(Long userKey) throws DataServicesException;

    String getUserLogin();

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    boolean restoreAndReturnBoolean() throws ICCException;
}
