/*
 * Lists query filters, wrapping each data element as a BizFilterBean, and restores the filters of
 * one condition sorted by sequence id.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFilterList;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataQueryFilter;

import java.util.List;

/**
 * Advisor filters, as IBizFilter elements.
 */
public class BizFilterListBean extends ProdServListBean implements IBizFilterList
{
    public BizFilterListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.QueryFilterListBean");
    }

    protected Object wrap(Object dataBean)
    {
        // Each element must be an IDataQueryFilter, or the cast throws.
        return new BizFilterBean((IDataQueryFilter) dataBean);
    }

    public List getFilters()
    {
        return getItems();
    }

    public void setFilters(List items)
    {
        setItems(items);
    }

    /** The answers of one question, in sequence order. */
    public void restoreByConditionKey(Long conditionKey) throws DataServicesException
    {
        // The SequenceId sort is added before restore so that it applies to the query restore
        // runs.
        addSort("SequenceId", true);
        // Restricts the result to filters whose ConditionKey equals the given key.
        restore(getDataContext(), QueryHelper.newWhereClause("ConditionKey", DsQueryOperators.EQUALS, conditionKey));
    }
}
