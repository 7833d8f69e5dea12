/*
 * Loads advisor query pages, either all of them or only those flagged as the start page, and wraps
 * each one as a BizQueryPageBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizQueryPageList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataQueryPage;

import java.util.List;

/**
 * Advisor query pages, as BizQueryPageBean elements.
 */
public class BizQueryPageListBean extends ProdServListBean implements IBizQueryPageList
{
    public BizQueryPageListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.QueryPageListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizQueryPageBean((IDataQueryPage) dataBean);
    }

    public List getQueryPages()
    {
        return getItems();
    }

    public void restore() throws DataServicesException
    {
        // Passes null as the query, so this list adds no where clause of its own.
        restore(getDataContext(), null);
    }

    /** The page whose StartFlag is 1. */
    public void restoreStartQueryPage() throws DataServicesException
    {
        // Matches StartFlag equal to 1. If several pages carry that flag, all of them are loaded.
        restore(getDataContext(), QueryHelper.newWhereClause("StartFlag", DsQueryOperators.EQUALS, new Long(1)));
    }
}
