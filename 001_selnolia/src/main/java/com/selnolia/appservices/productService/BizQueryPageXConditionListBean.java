/*
 * Loads the condition placements of one query page, sorted by SequenceId, and wraps each one as a
 * BizQueryPageXConditionBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizQueryPageXConditionList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataQueryPageXCondition;

import java.util.List;

/**
 * The questions of one advisor query page, in sequence order.
 */
public class BizQueryPageXConditionListBean extends ProdServListBean implements IBizQueryPageXConditionList
{
    public BizQueryPageXConditionListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.QueryPageXConditionListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizQueryPageXConditionBean((IDataQueryPageXCondition) dataBean);
    }

    public List getQueryPageXConditions()
    {
        return getItems();
    }

    public void restoreByQueryPageKey(Long queryPageKey) throws DataServicesException
    {
        // Clears any sort left on the list before adding SequenceId, so repeated restores on one
        // instance do not pile up sort keys ahead of it.
        m_list.clearSort();
        addSort("SequenceId", true);
        // The sort is set before this call so that it applies to the rows this restore loads.
        restore(getDataContext(), QueryHelper.newWhereClause("QueryPageKey", DsQueryOperators.EQUALS, queryPageKey));
    }
}
