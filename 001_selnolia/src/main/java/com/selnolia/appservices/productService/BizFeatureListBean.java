/*
 * Lists features by handing the feature list data bean's class name to ProdServListBean and
 * wrapping each data element as a BizFeatureBean; getFeatures and setFeatures are the inherited
 * item list under feature names.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataFeature;

import java.util.List;

/**
 * Features, as BizFeatureBean elements.
 */
public class BizFeatureListBean extends ProdServListBean implements IBizFeatureList
{
    public BizFeatureListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.FeatureListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Turns one element of the data list into its business bean; the element must be an
        // IDataFeature, or the cast throws.
        return new BizFeatureBean((IDataFeature) dataBean);
    }

    public List getFeatures()
    {
        return getItems();
    }

    public void setFeatures(List items)
    {
        setItems(items);
    }

    public void restoreByFeatureType(Long featureTypeKey) throws DataServicesException
    {
        // Restores only the features whose FeatureTypeKey equals the given key, using the list's
        // own data context.
        restore(getDataContext(), QueryHelper.newWhereClause("FeatureTypeKey", DsQueryOperators.EQUALS, featureTypeKey));
    }

    public int getFeatureCount()
    {
        // Counts the items held now, so the result reflects the last restore or setFeatures.
        return getItems().size();
    }
}
