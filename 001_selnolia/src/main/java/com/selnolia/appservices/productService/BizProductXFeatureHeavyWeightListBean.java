/*
 * Loads the feature assignments of one product, with feature details, and wraps each one as a
 * BizProductXFeatureHeavyWeightBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeightList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProductXFeatureHeavyWeight;

import java.util.List;

/**
 * The feature assignments of one product.
 */
public class BizProductXFeatureHeavyWeightListBean extends ProdServListBean implements IBizProductXFeatureHeavyWeightList
{
    public BizProductXFeatureHeavyWeightListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductXFeatureHeavyWeightListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizProductXFeatureHeavyWeightBean((IDataProductXFeatureHeavyWeight) dataBean);
    }

    public List getProductXFeatureHeavyWeights()
    {
        return getItems();
    }

    public void restoreByProductKey(String productID) throws DataServicesException
    {
        // Matches the given ID against the ProductID column. The results are read through
        // getProductXFeatureHeavyWeights.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID));
    }
}
