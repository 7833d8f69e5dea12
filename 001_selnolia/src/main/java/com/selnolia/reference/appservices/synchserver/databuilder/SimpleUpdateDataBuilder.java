package com.selnolia.reference.appservices.synchserver.databuilder;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Limits data to an UpdateDate range and adds ActiveFlag to the method map, so updates can carry
 * inactive records.
 */
public class SimpleUpdateDataBuilder extends SimpleDataBuilder 
{
    private static final Logger log =  LogManager.getLogger(SimpleUpdateDataBuilder.class);

    public SimpleUpdateDataBuilder() {}

    /** 
     * This method returns data between the given dates.  Use this when 
     * the objects connected to the data builder have "updateDate" columns. 
     * 
     * @return IDsQuery The query used to restore the list bean.
     */
    public IDsQuery getQuery(Long partnerKey, Timestamp start, Timestamp end) throws ICCException
    {
        IDsQuery query = getUpdateDateQuery(start, end);
        return query;
    }

    /** 
     * Provide a simple method to help build a query given a start and end.  
     * 
     * @return IDsQuery The query used to restore the list bean.
     */
    public IDsQuery getUpdateDateQuery(Timestamp start, Timestamp end)
    {
        // One condition on end and one on start over UpdateDate, joined together. On a full build
        // start is the epoch.
        IDsQuery query = QueryHelper.newWhereClause("UpdateDate", DsQueryOperators.LE, end);
        query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, 
					QueryHelper.newWhereClause("UpdateDate", 
					DsQueryOperators.GT, start));
        return query;
    }

    /** 
     * Simply override the method and return a datacontext that will show
     * all active/inactive records if building the update table and return
     * only valid records if building a non-update table. 
     * 
     * @return DataContext The data context to use for querying the data.
     */
    public DataContext getDataContext()
    {
        DataContext dc = super.getDataContext();
        // Inactive rows are only fetched on updates, where they carry the flag. On a full build
        // they would be skipped anyway.
        if (!getCreateTable()) {
            dc.setShowInactive();
        }

        return dc;
    }


	/***
	 * Sub-class createMethodMap, using the ActiveFlag to determine if the 
	 * record has been deleted.
	 * 
	 */
	public HashMap createMethodMap() throws Exception
	{ 
		HashMap result = super.createMethodMap();
		Class dataClass = getBeanClass();
		Class[] parames = new Class[0];

		// Handle the ActiveFlag
		try {
			// Added after the stub mapping so ActiveFlag is copied even when the stub has no
			// getActiveFlag. If the stub has one, the entry is simply replaced.
			Method m = dataClass.getMethod("getActiveFlag", parames);
			result.put(ACTIVE_FLAG, m);
		} catch (NoSuchMethodException e) {
			log.debug("In createMethodMap, method not found: getActiveFlag");
		}

		return result;
	}
}
