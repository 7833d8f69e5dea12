package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.Iterator;

/**
 * The questions of one advisor query page, as IBizQueryPageXCondition elements.
 */
public interface IBizQueryPageXConditionList
{
    void restoreByQueryPageKey(Long queryPageKey) throws DataServicesException;

    Iterator getIterator();
}
