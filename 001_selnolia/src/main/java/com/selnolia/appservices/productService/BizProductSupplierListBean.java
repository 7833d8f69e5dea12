/*
 * Loads the supplier links of one product and wraps each data bean as a BizProductSupplierBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductSupplierList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProductSupplier;

import java.util.List;

/**
 * The suppliers of a product.
 */
public class BizProductSupplierListBean extends ProdServListBean implements IBizProductSupplierList
{
    public BizProductSupplierListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductSupplierListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizProductSupplierBean((IDataProductSupplier) dataBean);
    }

    public List getProductSuppliers()
    {
        return getItems();
    }

    /**
     * Unlike the other restores in these list beans, this one takes the data context from the
     * caller, so the query runs in the context passed in rather than in getDataContext. The
     * results are read through getProductSuppliers.
     */
    public void restoreByProduct(String productID, DataContext context) throws DataServicesException
    {
        restore(context, QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, productID));
    }
}
