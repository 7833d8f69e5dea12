package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

/**
 * A price list as the product service sees it: key and name.
 */
public interface IBizPriceList
{
    Long getPriceListKey();

    void setPriceListKey(Long priceListKey) throws DataServicesException;

    String getName();

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    boolean restoreAndReturnBoolean() throws ICCException;
}
