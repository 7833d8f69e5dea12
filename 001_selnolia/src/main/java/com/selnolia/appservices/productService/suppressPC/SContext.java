package com.selnolia.appservices.productService.suppressPC;

import com.selnolia.api.appservices.productService.IBizCategoryDisplaySet;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * What one category count calculation works with: the display set it fills, the price lists it
 * counts for, the date the counts are for and how many days old display sets are kept.
 * The product queries count only products that are sellable on their own and neither in creation
 * nor blocked; the price list queries select the price lines of one price list that apply on the
 * date, in the order of the price list keys.
 */
public class SContext
{
    private final IBizCategoryDisplaySet m_displaySet;
    private final List m_priceListKeys;
    private final Timestamp m_fromTimestamp;
    private final int m_timeoutDays;
    private final ArrayList m_productQueries = new ArrayList();
    private final ArrayList m_priceListKeyQueries = new ArrayList();

    public SContext(IBizCategoryDisplaySet displaySet, ArrayList priceListKeys, Timestamp fromTimestamp, int timeoutDays)
    {
        m_displaySet = displaySet;
        m_priceListKeys = priceListKeys;
        m_fromTimestamp = fromTimestamp;
        m_timeoutDays = timeoutDays;

        m_productQueries.add(QueryHelper.newWhereClause("SellableFlag", DsQueryOperators.EQUALS, IBizProduct.SEPARATELY_SELLABLE));
        m_productQueries.add(QueryHelper.newWhereClause("ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.IN_CREATION));
        m_productQueries.add(QueryHelper.newWhereClause("ProductStatusCode", DsQueryOperators.NOT_EQUALS, IBizProduct.BLOCKED));

        for (int i = 0; i < priceListKeys.size(); i++)
        {
            IDsQuery q = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys.get(i));
            IDsQuery start = QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE, fromTimestamp);
            start = QueryHelper.addWhereClause(start, DsQueryOperators.OR, "StartDate", DsQueryOperators.EQUALS, null);
            IDsQuery end = QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE, fromTimestamp);
            end = QueryHelper.addWhereClause(end, DsQueryOperators.OR, "EndDate", DsQueryOperators.EQUALS, null);
            q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, start);
            q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, end);
            m_priceListKeyQueries.add(q);
        }
    }

    public IBizCategoryDisplaySet getDisplaySet()
    {
        return m_displaySet;
    }

    public Long getDisplaySetKey()
    {
        return m_displaySet.getDisplaySetKey();
    }

    public List getPriceListKeys()
    {
        return m_priceListKeys;
    }

    public Timestamp getFromTimestamp()
    {
        return m_fromTimestamp;
    }

    public int getTimeoutDays()
    {
        return m_timeoutDays;
    }

    public ArrayList getProductQueries()
    {
        return m_productQueries;
    }

    public ArrayList getPriceListKeyQueries()
    {
        return m_priceListKeyQueries;
    }
}
