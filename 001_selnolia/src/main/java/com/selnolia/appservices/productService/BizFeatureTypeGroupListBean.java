/*
 * Lists feature type groups by building the base ProdServListBean from the group list data bean's
 * class name and wrapping each element as a BizFeatureTypeGroupBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeatureTypeGroupList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataFeatureTypeGroup;

import java.util.List;

/**
 * Feature type groups, as BizFeatureTypeGroupBean elements.
 */
public class BizFeatureTypeGroupListBean extends ProdServListBean implements IBizFeatureTypeGroupList
{
    public BizFeatureTypeGroupListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.FeatureTypeGroupListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each element must be an IDataFeatureTypeGroup, or the cast throws ClassCastException.
        return new BizFeatureTypeGroupBean((IDataFeatureTypeGroup) dataBean);
    }

    public List getFeatureTypeGroups()
    {
        return getItems();
    }
}
