/*
 * Lists index sets as BizIndexSetBean elements. It finds the newest valid index set of a name by
 * running a filtered query sorted by update date, newest first, and taking the first item.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.productService.IBizIndexSetList;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.appservices.search.indexBuilder.IndexSetManager;
import com.selnolia.bean.simple.IDataIndexSet;

import java.util.List;

/**
 * Index sets, as BizIndexSetBean elements.
 */
public class BizIndexSetListBean extends ProdServListBean implements IBizIndexSetList
{
    public BizIndexSetListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.IndexSetListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizIndexSetBean((IDataIndexSet) dataBean);
    }

    public List getIndexSets()
    {
        return getItems();
    }

    /** The newest index set of the name built completely on the server (any server when null), or null. */
    public IBizIndexSet getLatestValidIndexSet(String indexSetName, String serverID) throws ICCException
    {
        IDsQuery q = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, indexSetName);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "IndexSetStatus", DsQueryOperators.EQUALS, IndexSetManager.STATUS_VALID);
        // Without a server id, the query matches valid sets of that name on any server.
        if (serverID != null)
        {
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ServerID", DsQueryOperators.EQUALS, serverID);
        }
        // Clears any earlier sort so that the descending UpdateDate order decides which item comes
        // first. With sets updated at t1 and at a later t2, the t2 set is returned.
        m_list.clearSort();
        addSort("UpdateDate", false);
        restore(getDataContext(), q);
        // An empty result gives null rather than an exception.
        return getItems().isEmpty() ? null : (IBizIndexSet) getItems().get(0);
    }
}
