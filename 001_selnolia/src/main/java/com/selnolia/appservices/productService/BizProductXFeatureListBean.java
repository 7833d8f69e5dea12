/*
 * Loads a product's feature assignments as BizProductXFeatureBean objects, and answers whether a
 * given product-and-feature pair is among the loaded rows.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductXFeature;
import com.selnolia.api.appservices.productService.IBizProductXFeatureList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProductXFeature;

import java.util.List;

/**
 * Product feature assignments, as BizProductXFeatureBean elements.
 */
public class BizProductXFeatureListBean extends ProdServListBean implements IBizProductXFeatureList
{
    public BizProductXFeatureListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductXFeatureListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizProductXFeatureBean((IDataProductXFeature) dataBean);
    }

    public List getProductXFeatures()
    {
        return getItems();
    }

    public void restoreByProductKey(String productID) throws DataServicesException
    {
        // Filters on ProductID, so a later containsElement call checks that one product's rows.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID));
    }

    public boolean containsElement(String productID, Long featureKey)
    {
        for (int i = 0; i < getItems().size(); i++)
        {
            IBizProductXFeature pxf = (IBizProductXFeature) getItems().get(i);
            // Scans only the loaded items, one by one. Both arguments must be non-null because
            // equals is called on them; an item whose ProductID or FeatureKey is null simply does
            // not match.
            if (productID.equals(pxf.getProductID()) && featureKey.equals(pxf.getFeatureKey()))
            {
                return true;
            }
        }
        return false;
    }
}
