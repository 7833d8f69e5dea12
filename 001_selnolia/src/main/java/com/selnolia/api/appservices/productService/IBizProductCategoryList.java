package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

import java.util.List;
import java.util.ListIterator;

/**
 * Product categories, as IBizProductCategory elements.
 */
public interface IBizProductCategoryList
{
    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void restoreByParentCategoryKey(Long parentCategoryKey) throws ICCException;

    /**
     * The children of a category that the given price lists show products in, by the category
     * counts of the given display set.
     */
    void restoreByParentCategoryKey(Long parentCategoryKey, Long displaySetKey, List priceListKeys) throws ICCException;

    List getProductCategories();

    void setProductCategories(List categories);

    ListIterator getIterator();

    void sort(Integer sortMethod);
}
