/*
 * Restores the feature type assignments of one product category and exposes them as
 * BizCategoryXTypeHeavyWeightBean objects.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryXTypeHeavyWeightList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataCategoryXTypeHeavyWeight;

import java.util.List;

/**
 * The feature type assignments of one product category.
 */
public class BizCategoryXTypeHeavyWeightListBean extends ProdServListBean implements IBizCategoryXTypeHeavyWeightList
{
    public BizCategoryXTypeHeavyWeightListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.CategoryXTypeHeavyWeightListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each data bean must be an IDataCategoryXTypeHeavyWeight; any other type fails the cast
        // with a ClassCastException.
        return new BizCategoryXTypeHeavyWeightBean((IDataCategoryXTypeHeavyWeight) dataBean);
    }

    public List getCategoryXTypeHeavyWeights()
    {
        return getItems();
    }

    public void restoreByCategoryKey(Long productCategoryKey) throws DataServicesException
    {
        // Filters with the single condition "ProductCategoryKey equals the given key" and restores
        // into this list's own data context.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, productCategoryKey));
    }
}
