package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;

import java.util.List;
import java.util.ListIterator;

/**
 * Products, as IBizProduct elements.
 */
public interface IBizProductList
{
    void setDataContext(DataContext context);

    void addSort(String fieldName, boolean ascending);

    void restore(IDsQuery query) throws DataServicesException;

    void restore(DataContext context, IDsQuery query) throws DataServicesException;

    void restoreByProductCategory(Long productCategoryKey) throws ICCException;

    /** The products that the given product supersedes. */
    void restoreBySupersededProduct(String productID) throws ICCException;

    /** The products assigned to no category. */
    void restoreUnassigned() throws ICCException;

    /** Loads the promotion of each product. */
    void restorePromotions() throws ICCException;

    /** Loads the given page of a paginated restore; false when there is no such page. */
    boolean getPage(int pageNumber) throws ICCException;

    /** Frees the pagination cache of the last restore. */
    void freeCache() throws ICCException;

    List getProducts();

    void setProducts(List products);

    int getProductCount();

    ListIterator getIterator();

    void computePrices() throws ICCException;

    void sort(Integer sortMethod);
}
