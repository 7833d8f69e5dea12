/*
 * Builds the price-line data for an offline sync. It asks the pricing search service for the
 * partner's price lists as of the end time and collects their keys. It then restores only the
 * price lines of those lists that were updated in the sync window and are in effect at the end
 * time. The inherited getAllData calls restoreListBean with the last modified time as start and
 * the current time as end, then pages the result into the sync node.
 */
package com.selnolia.reference.appservices.synchserver.databuilder;

import com.selnolia.api.apps.pricingMgr.IPriceListSearch;
import com.selnolia.api.apps.pricingMgr.PricingEngineException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;

import java.sql.Timestamp;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CMGT_PRICELIST_LINES extends SimpleUpdateDataBuilder 
{
    private static final Logger log =  LogManager.getLogger(CMGT_PRICELIST_LINES.class);

    public CMGT_PRICELIST_LINES() { }

    /**
     * Reports type 1, where SimpleDataBuilder reports 0.
     */
    public int getDataType()
    {
        return 1;
    }

    public IDataList restoreListBean(DataContext dc, Long partnerKey, 
                                     Timestamp start, Timestamp end) throws ICCException
    {
        // get list of price lists to use in query for pricelistKey
        IPriceListSearch plSearch = null;
        try {
        plSearch = (IPriceListSearch) OMWrapper.getObject(IPriceListSearch.class);
        } catch(com.selnolia.api.exception.ICCException ex) { // OMWrapper.getObject() only
            // A failed service lookup is rethrown as a PricingEngineException wrapping the
            // original exception.
            throw new PricingEngineException(ex);
        }
        // Only the partner key and the end time are passed, so price lists are chosen as of the
        // end of the sync window.
        PriceListOnlyListBean priceListList = 
            plSearch.selectPriceLists(partnerKey, null, end, null, null);
        // A null search result leaves the key list empty, which leads to the early return below.
        ArrayList priceListKeys = new ArrayList(priceListList != null ? priceListList.getPriceListOnlyCount() : 0); 
        if (priceListList != null) {
            for (int i = 0; i < priceListList.getPriceListOnlyCount(); ++i) {
                PriceListOnlyBean priceList = priceListList.getPriceListOnlyBean(i);
                priceList.getUpdateDate().getTime();
                priceListKeys.add(priceList.getPriceListKey());
            }                
        }
        log.debug("PRICE LIST KEYS = " + priceListKeys);
        // The list bean is obtained before the empty check, so a typed but unrestored list comes
        // back even when the partner has no price lists.
        PriceLineOnlyListBean priceLines = (com.selnolia.bean.simple.PriceLineOnlyListBean) 
            OMWrapper.getObject(PriceLineOnlyListBean.class);
        
        // no price lists: return the empty list bean
        if (priceListKeys.size()==0)
            return priceLines;

        IDsQuery q1 = QueryHelper.newWhereClause("PriceListKey", 
                                                 DsQueryOperators.EQUALS, priceListKeys);
        // UpdateDate is between start and end
        IDsQuery q2 = getUpdateDateQuery(start, end);
        // With start at 1000 and end at 5000, a line updated at 5000 matches and one updated at
        // 1000 does not, because the inherited clause is UpdateDate > start AND UpdateDate <= end.
        q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        // start date not specified or
        // start date is between begin of time and now.
        q2 = QueryHelper.newWhereClause("StartDate", 
                                        DsQueryOperators.EQUALS, null);
        q2 = QueryHelper.addWhereClause(q2, DsQueryOperators.OR, "StartDate", 
                                        DsQueryOperators.LE, end);
        q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);
        // end date not specified or
        // end date is not before now.
        q2 = QueryHelper.newWhereClause("EndDate", 
                                        DsQueryOperators.EQUALS, null);
        q2 = QueryHelper.addWhereClause(q2, DsQueryOperators.OR, "EndDate", 
                                        DsQueryOperators.GE, end);
        q1 = QueryHelper.joinWhereClauses(q1, DsQueryOperators.AND, q2);

        // The restore and the data context assignment follow the same order as the parent's
        // restoreListBean.
        priceLines.restore(dc, q1);
        priceLines.setDataContext(dc);

        return priceLines;
    }
}
