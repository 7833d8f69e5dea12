/*
 * Loads the category assignments of one product and exposes them as BizProductCategoryXProductBean
 * objects built by wrap.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductCategoryXProductList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProductCategoryXProduct;

import java.util.List;

/**
 * The category assignments of a product.
 */
public class BizProductCategoryXProductListBean extends ProdServListBean implements IBizProductCategoryXProductList
{
    public BizProductCategoryXProductListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductCategoryXProductListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizProductCategoryXProductBean((IDataProductCategoryXProduct) dataBean);
    }

    public List getProductCategoryXProducts()
    {
        return getItems();
    }

    public void restoreByProductID(String productID) throws DataServicesException
    {
        // Filters on the ProductID column in the list's own data context. The getters below then
        // read the results.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID));
    }

    public int getProductCategoryXProductCount()
    {
        // Counts the items currently loaded in the list, not the rows in the store.
        return getItems().size();
    }
}
