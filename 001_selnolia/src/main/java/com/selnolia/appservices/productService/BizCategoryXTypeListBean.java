/*
 * Restores the feature type rows of one product category and exposes them through
 * getCategoryXTypes.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryXTypeList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataCategoryXType;

import java.util.List;

/**
 * The feature types of a category, as BizCategoryXTypeBean elements.
 */
public class BizCategoryXTypeListBean extends ProdServListBean implements IBizCategoryXTypeList
{
    public BizCategoryXTypeListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.CategoryXTypeListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each data bean must be an IDataCategoryXType, or the cast throws ClassCastException.
        return new BizCategoryXTypeBean((IDataCategoryXType) dataBean);
    }

    public List getCategoryXTypes()
    {
        return getItems();
    }

    public void restoreByCategoryKey(Long productCategoryKey) throws DataServicesException
    {
        // Restores with one condition, "ProductCategoryKey equals the given key", using this
        // list's own data context.
        restore(getDataContext(), QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, productCategoryKey));
    }
}
