/*
 * Lists every category display set, wrapping each restored row as a BizCategoryDisplaySetBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryDisplaySetList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataCategoryDisplaySet;

import java.util.List;

/**
 * Category display sets.
 */
public class BizCategoryDisplaySetListBean extends ProdServListBean implements IBizCategoryDisplaySetList
{
    public BizCategoryDisplaySetListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.CategoryDisplaySetListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each data bean must be an IDataCategoryDisplaySet, or the cast fails.
        return new BizCategoryDisplaySetBean((IDataCategoryDisplaySet) dataBean);
    }

    public List getCategoryDisplaySets()
    {
        return getItems();
    }

    public void restore(DataContext context) throws DataServicesException
    {
        // Passes a null query, so no where clause limits which display sets are restored into the
        // given context.
        restore(context, null);
    }
}
