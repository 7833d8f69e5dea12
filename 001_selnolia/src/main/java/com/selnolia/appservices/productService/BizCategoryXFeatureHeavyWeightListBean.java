/*
 * Restores the feature assignments of one product category from the data layer and hands them out
 * as BizCategoryXFeatureHeavyWeightBean objects.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryXFeatureHeavyWeightList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataCategoryXFeatureHeavyWeight;

import java.util.List;

/**
 * The feature assignments of one product category.
 */
public class BizCategoryXFeatureHeavyWeightListBean extends ProdServListBean implements IBizCategoryXFeatureHeavyWeightList
{
    public BizCategoryXFeatureHeavyWeightListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.CategoryXFeatureHeavyWeightListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each data bean given must be an IDataCategoryXFeatureHeavyWeight, or the cast throws
        // ClassCastException.
        return new BizCategoryXFeatureHeavyWeightBean((IDataCategoryXFeatureHeavyWeight) dataBean);
    }

    public List getCategoryXFeatureHeavyWeights()
    {
        return getItems();
    }

    public void restoreByCategoryKey(Long productCategoryKey) throws DataServicesException
    {
        // Builds the single condition "ProductCategoryKey equals the given key" and restores with
        // this list's own data context.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, productCategoryKey));
    }
}
