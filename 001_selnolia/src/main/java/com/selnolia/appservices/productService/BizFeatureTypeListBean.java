/*
 * Lists feature types, wrapping each data element as a BizFeatureTypeBean, and adds a membership
 * test by FeatureTypeKey over the items held.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataFeatureType;

import java.util.List;

/**
 * Feature types, as BizFeatureTypeBean elements.
 */
public class BizFeatureTypeListBean extends ProdServListBean implements IBizFeatureTypeList
{
    public BizFeatureTypeListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.FeatureTypeListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each element must be an IDataFeatureType, or the cast throws.
        return new BizFeatureTypeBean((IDataFeatureType) dataBean);
    }

    public List getFeatureTypes()
    {
        return getItems();
    }

    public void setFeatureTypes(List items)
    {
        setItems(items);
    }

    public void addFeatureType(IBizFeatureType featureType)
    {
        // Adds to the list that getItems returns, with no duplicate check.
        getItems().add(featureType);
    }

    public boolean containsElement(Long featureTypeKey)
    {
        // Scans the items in order and stops at the first match. With keys 3 and 7 held, looking
        // up 7 returns true at the second item. A null argument matches nothing, because
        // Long.equals(null) is false.
        for (int i = 0; i < getItems().size(); i++)
        {
            if (((IBizFeatureType) getItems().get(i)).getFeatureTypeKey().equals(featureTypeKey))
            {
                return true;
            }
        }
        return false;
    }
}
