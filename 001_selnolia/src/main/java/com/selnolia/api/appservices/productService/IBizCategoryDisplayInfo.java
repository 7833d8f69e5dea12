package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;

/**
 * The number of displayable products of one category for one price list within a display set.
 */
public interface IBizCategoryDisplayInfo
{
    void setDisplaySetKey(Long displaySetKey) throws DataServicesException;

    void setCategoryKey(Long categoryKey) throws DataServicesException;

    void setPriceListKey(Long priceListKey) throws DataServicesException;

    void setProductCount(Long productCount) throws DataServicesException;

    void persist(DataContext context) throws DataServicesException;
}
