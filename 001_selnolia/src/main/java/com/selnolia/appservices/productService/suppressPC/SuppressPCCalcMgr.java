/*
 * Counts, for each price list active at a given time, how many products fall under a category
 * tree, and stores those counts as a new category display set. It also picks which display set to
 * show at a given time. doCalculation first persists an INVALID display set and collects the keys
 * of the active price lists. It then walks the category tree depth first, saving one count row per
 * category and price list. Only after the whole walk does the set become VALID and older sets get
 * erased. The walk runs either inline or on a CalcThread that reports its outcome through the
 * shared SCResult.
 */
package com.selnolia.appservices.productService.suppressPC;

import com.selnolia.api.appservices.productService.IBizCategoryDisplayInfo;
import com.selnolia.api.appservices.productService.IBizCategoryDisplaySet;
import com.selnolia.api.appservices.productService.IBizCategoryDisplaySetList;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.productService.suppressPC.SCResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SuppressPCCalcMgr
{

    private static final Logger log = LogManager.getLogger(SuppressPCCalcMgr.class);

	public static final String SuppressCatalog = "SUPPRESSCATALOG";
	/**
	 * Milliseconds in one day (24*60*60*1000), used to turn a day count into a cutoff and to turn
	 * timestamps into day numbers by integer division.
	 */
	private static final long MS_PER_DAY = 86400000; 
	private static SuppressPCCalcMgr mInstance;

	private SuppressPCCalcMgr()
	{}

	/**
	 * Lazily creates the single shared manager; synchronized so that concurrent first calls cannot
	 * each create one.
	 */
	public static synchronized SuppressPCCalcMgr getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new SuppressPCCalcMgr();
		}
		return mInstance;
	}
	
	/*
	 * synchronous: if true the calculation runs in a separate thread, otherwise in the calling thread
	 * fromTimestamp: the calculation will based on the price list that activited on or before fromTimestamp
	 * timeoutDays: how many days pass before previous category display info is timeout
	 */	
	public SCResult doCalculation(boolean synchronous, Long categoryKey, Timestamp fromTimestamp, int timeoutDays) throws ICCException
	{
		SCResult result = null;
		IBizCategoryDisplaySet dispSet = null;
		try
		{
			// The set is persisted as INVALID before any counting, so its key is available to
			// every count row and getLatestDisplaySet ignores it until the calculation finishes. A
			// failure here is logged and rethrown, so the caller gets no SCResult.
			dispSet = createDisplaySet(fromTimestamp);
			result = new SCResult(dispSet);
		}
		catch (ICCException e)
		{
			log.error("Error in Update Category (SuppressPCCalcMgr), msg = " + e.getMessage());
			throw e;
		}
		try
		{
			
			// Errors from here on do not propagate: they are recorded in the result as code -1
			// with finished set, and the display set created above stays INVALID.
			ArrayList priceListKeys = loadActivatedPriceLists(fromTimestamp);
			SContext context = new SContext(dispSet, priceListKeys, fromTimestamp, timeoutDays);		
			
			// When the flag is true, the counting runs on a CalcThread and the result is returned
			// at once with finished not yet set, and the thread fills in the code and finished
			// flag later. Otherwise all work is done before returning and the code is 0.
			if (synchronous)
			{
				CalcThread thread = new CalcThread(this, categoryKey, context, result);
				thread.start();
			}
			else
			{
				doCalculation(categoryKey, context);
				
				result.setResultCode(0);
				result.setFinished(true);
			}
		}
		catch (ICCException e)
		{
			e.printStackTrace();
			log.error("Error in Update Category (SuppressPCCalcMgr), display set id=" + result.getDisplaySetKey() + ", msg = " + e.getMessage());
			result.setResultCode(-1);
			result.setFinished(true);
		}
		return result;
	}
	
	
	/**
	 * The status flip to VALID comes after the whole tree walk, so a partly counted set is never
	 * chosen for display. Old sets are deleted only after the new one is valid, so
	 * getLatestDisplaySet can pick it and keep it.
	 */
	private int doCalculation(Long categoryKey, SContext context) throws ICCException
	{		
		deepCalculateCategory(categoryKey, context);

		// mark the calculation set to valid
		IBizCategoryDisplaySet dispSet = context.getDisplaySet();			
        dispSet.setCompletionDate(new Timestamp(new Date().getTime()));
        dispSet.setDisplaySetStatus(IBizCategoryDisplaySet.VALID);
		dispSet.update(null);

		// delete the old display sets
		deleteOldestSet(new Timestamp(new Date().getTime()), context.getTimeoutDays());

		log.info("Update Category (SuppressPCCalcMgr) successful. Display set id=" + context.getDisplaySetKey());
		return 0;
	}
	

	/*
	 * Return: total product counts of this category
	 */
	private long[] deepCalculateCategory(Long categoryKey, SContext context) throws ICCException
	{
	    // Returns one count per active price list, in the order of context.getPriceListKeys(),
	    // covering the category and all its descendants. Children are computed first, so each
	    // category's row is saved after its whole subtree. Example with two price lists: children
	    // returning [3,0] and [1,0] plus own products [2,1] give [6,1].
	    IBizProductCategoryList pclb = (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
        pclb.restoreByParentCategoryKey(categoryKey);

		List childCategories = pclb.getProductCategories();
		List PriceListKeys = context.getPriceListKeys();        
		// Sized from getPriceListKeys while shallowCalculateCategory sizes its array from
		// getPriceListKeyQueries, so the context must keep those two lists the same length and
		// order. A leaf category with no products yields all zeros.
		long[] totalCounts = new long[PriceListKeys.size()];
       
		int i,j;
        for (i=0;i<childCategories.size();i++)
		{
			IBizProductCategory childCategory = (IBizProductCategory)childCategories.get(i);
			Long childKey = childCategory.getProductCategoryKey();
			long[] childCounts = deepCalculateCategory(childKey, context);
			for(j=0;j<PriceListKeys.size();j++)
			{
				totalCounts[j]+=childCounts[j];
			}
		}

        long[] curCount = shallowCalculateCategory(categoryKey, context);
		for(j=0;j<PriceListKeys.size();j++)
		{
			totalCounts[j]+=curCount[j];
		}

		saveCountInfo(categoryKey, context, totalCounts);

		return totalCounts;
    }

	/*
	 * save the count info into DB
	 */
	private void saveCountInfo(Long categoryKey, SContext context, long[] counts) throws ICCException
	{
		int i;
		List PriceListKeys = context.getPriceListKeys();
		for(i=0;i<counts.length;i++)
	    {
			// Zero counts are not stored, so a missing row for a category and price list in a
			// display set means a count of zero. With [6,0] only one row is persisted.
			if(counts[i]!=0)
			{
				IBizCategoryDisplayInfo cdi = (IBizCategoryDisplayInfo)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryDisplayInfo");
				cdi.setCategoryKey(categoryKey);
				cdi.setDisplaySetKey(context.getDisplaySetKey());
				cdi.setPriceListKey((Long)PriceListKeys.get(i));
				cdi.setProductCount(new Long(counts[i]));	
				cdi.persist(null);
			}
		}
    }

	/*
	 * Return: total product counts of this category
	 */
    private long[] shallowCalculateCategory(Long categoryKey, SContext context) throws ICCException
	{
		// The per-category filter is the context's product queries ANDed with a subquery selecting
		// the product IDs linked to this category in ProductCategoryXProduct.
		ArrayList productQueries = context.getProductQueries();	
		ArrayList queryList = new ArrayList(productQueries.size() + 1);
		queryList.addAll(productQueries);
        
		IDsQuery dq1 = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, categoryKey);
		IDsQuery DsCategory = QueryHelper.newSubQuery("ProductID",
													  "ProductCategoryXProduct",
													  "ProductID", dq1);
		queryList.add(DsCategory);

		int i;
		
		ArrayList plq = context.getPriceListKeyQueries();
		long[] result = new long[plq.size()];
		// One count query per price list: the category filter plus a subquery keeping products
		// whose ProductID appears as SKU in PriceLine rows matching that price list's query. A
		// fresh list is built each time so one iteration's price-list clause does not carry into
		// the next.
		for(i=0;i<plq.size();i++)
		{
			IDsQuery dq = (IDsQuery)plq.get(i);
			ArrayList allQuerys = new ArrayList(queryList.size() + 1);
			allQuerys.addAll(queryList);
			IDsQuery DsPriceList = QueryHelper.newSubQuery("ProductID",
					  "PriceLine",
					  "SKU", dq);

			allQuerys.add(DsPriceList);
			IDsQuery query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, allQuerys);

			IBizProductList plb = (IBizProductList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductList");        
			plb.restore(query);
			result[i] = plb.getProductCount();
		}

		return result;
	}

	private IBizCategoryDisplaySet createDisplaySet(Timestamp timestamp) throws ICCException
	{
		IBizCategoryDisplaySet cds =(IBizCategoryDisplaySet)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryDisplaySet");        
		cds.setDisplaySetStatus(IBizCategoryDisplaySet.INVALID);
		cds.setValidDate(timestamp); // actually, it's from date of price list, not this now
		cds.setName("SETV1");
		// Completion date starts as the price-list timestamp and is overwritten with the finish
		// time once the set is marked VALID. getLatestDisplaySet orders sets by this date.
		cds.setCompletionDate(timestamp);  
		cds.persist(null);
		return cds;
	}

	private ArrayList loadActivatedPriceLists(Timestamp timestamp) throws ICCException
    {
		PriceListHeaderListBean plh = (PriceListHeaderListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceListHeaderListBean");
        DataContext dc = new DataContext();
        dc.setNumPerPage(-1);
        dc.setMaxResults(-1);
        dc.enableAccessCheck();
        // Selects price lists with PricingStatus 1 whose active window contains the timestamp,
        // both ends inclusive: StartDateActive <= timestamp <= EndDateActive.
        IDsQuery dq1 = QueryHelper.newWhereClause("PricingStatus", DsQueryOperators.EQUALS, new Long(1));
        IDsQuery dq2 = QueryHelper.newWhereClause("StartDateActive", DsQueryOperators.LE, timestamp);
        IDsQuery dq3 = QueryHelper.newWhereClause("EndDateActive", DsQueryOperators.GE, timestamp);
        ArrayList list = new ArrayList(3);
        list.add(dq1);
        list.add(dq2);
        list.add(dq3);
        IDsQuery dq = QueryHelper.joinWhereClauses(DsQueryOperators.AND, list);
        plh.restore(dc, dq);
        
		// Only each header's key is kept. The order here fixes the index used by every count array
		// in the calculation.
		ArrayList al = new ArrayList(plh.getPriceListHeaderCount());
		for (ListIterator li = plh.getPriceListHeaderIterator(); li.hasNext();)
        {
            PriceListHeaderBean dataBean = (PriceListHeaderBean)li.next();
            al.add(dataBean.getPriceListKey());
		}
		return al;
    }

	private void deleteOldestSet(Timestamp curTime, int numberDaysToKeep) throws ICCException
	{
		// Loads display sets of any status. A set is erased when its valid date lies more than
		// numberDaysToKeep days before curTime, except the one getLatestDisplaySet would choose
		// now. That way the set to display survives even past the cutoff.
		IBizCategoryDisplaySetList cdsl = (IBizCategoryDisplaySetList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryDisplaySetList");
		cdsl.restore(null);
		List sets = cdsl.getCategoryDisplaySets();
		// The int day count times the long constant is computed in long; for 5 days the cutoff is
		// curTime minus 432000000 ms.
		Timestamp timeLine = new Timestamp(curTime.getTime() - numberDaysToKeep * MS_PER_DAY);
		IBizCategoryDisplaySet LatestSet = getLatestDisplaySet(curTime, sets);
		int i;
		for(i=0;i<sets.size();i++)
		{
			IBizCategoryDisplaySet set = (IBizCategoryDisplaySet)sets.get(i);
			if(set!=LatestSet && set.getValidDate().before(timeLine))
				set.erase();
		}
	}

	/*
	 * Get the display set key on the given timestamp to display
	 */
	public Long getLatestDisplaySetKey(Timestamp aTime) throws ICCException
	{
		// Only VALID sets are considered; returns null when none exists.
		IBizCategoryDisplaySetList cdsl = (IBizCategoryDisplaySetList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizCategoryDisplaySetList");
		cdsl.restore(null, QueryHelper.newWhereClause("DisplaySetStatus", DsQueryOperators.EQUALS, IBizCategoryDisplaySet.VALID));
		List sets = cdsl.getCategoryDisplaySets();
		IBizCategoryDisplaySet set = getLatestDisplaySet(aTime, sets);
		if(set==null) return null; else return set.getDisplaySetKey();
	}

	private IBizCategoryDisplaySet getLatestDisplaySet(Timestamp aTime, List aList)
	{
		IBizCategoryDisplaySet AllLatest = null;
		IBizCategoryDisplaySet DayLatest = null;
    	// Day numbers come from integer division of epoch milliseconds, so two timestamps match
    	// when they fall on the same UTC day.
    	long time1 = aTime.getTime() / MS_PER_DAY;
		int i;
		for(i=0;i<aList.size();i++)
		{
			IBizCategoryDisplaySet set = (IBizCategoryDisplaySet)aList.get(i);
			if(set.getDisplaySetStatus().equals(IBizCategoryDisplaySet.INVALID)) continue;
			// AllLatest is the non-INVALID set with the latest completion date; DayLatest is the
			// same but limited to sets whose valid date is on aTime's day. A same-day set wins
			// even if another completed later, and ties keep the earlier list entry. Example: A is
			// valid on day D and done at 10:00, B is valid on D-1 and done at 12:00. Then aTime on
			// D gives A, and on D+1 gives B.
			if(AllLatest==null || set.getCompletionDate().after(AllLatest.getCompletionDate()))
				AllLatest = set;
			long time2 = set.getValidDate().getTime() / MS_PER_DAY;
			if(time1==time2 && (DayLatest==null || set.getCompletionDate().after(DayLatest.getCompletionDate())))
				DayLatest = set;
		}
		if(DayLatest!=null) return DayLatest; else return AllLatest;
	}

	
	//TEST
	public static void main(String[] args)
	{
		try
		{
			// Test entry point: builds the manager directly and counts from category key -1 in the
			// calling thread, with the current time and a five-day timeout.
			SuppressPCCalcMgr mgr = new SuppressPCCalcMgr();
			mgr.doCalculation(false, new Long(-1), new Timestamp(new Date().getTime()), 5);
		}
		catch(ICCException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs a category count calculation in its own thread and records the outcome in the result.
	 */
	static class CalcThread extends Thread
	{
		private final SuppressPCCalcMgr m_mgr;
		private final Long m_categoryKey;
		private final SContext m_context;
		private final SCResult m_result;

		CalcThread(SuppressPCCalcMgr mgr, Long categoryKey, SContext context, SCResult result)
		{
			// The thread name carries the display set key, which matches the key in the log lines
			// for this run.
			super("SuppressPCCalc-" + context.getDisplaySetKey());
			m_mgr = mgr;
			m_categoryKey = categoryKey;
			m_context = context;
			m_result = result;
		}

		public void run()
		{
			try
			{
				// Stores doCalculation's return code (0) or -1 on ICCException. The finally block
				// marks the result finished on every exit, including unchecked exceptions.
				m_result.setResultCode(m_mgr.doCalculation(m_categoryKey, m_context));
			}
			catch (ICCException e)
			{
				log.error("Update Category failed, display set id=" + m_context.getDisplaySetKey(), e);
				m_result.setResultCode(-1);
			}
			finally
			{
				m_result.setFinished(true);
			}
		}
	}
}
