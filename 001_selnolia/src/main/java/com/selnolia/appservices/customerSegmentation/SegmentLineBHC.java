/*
 * Keeps a BHC segment line's criteria and per-input list values in memory, loaded from the data
 * service by SegmentLineKey, and brings both up to date when the line is processed. Criteria go
 * into the inherited segmentLineCriteria list, and list values are grouped by InputID in
 * criteriaListValue. processSegmentLine and reprocessSegmentLine walk the criteria. A
 * category-hierarchy criterion has its stored list values synced to the category's descendant
 * keys, and a time-frame criterion gets its start and end dates recomputed and persisted. Passing
 * false for storefrontSpecific turns off access checks and the storefront filter on the
 * DataContext used, and the copy methods clone criteria and list values onto another segment line
 * under its keys.
 */
package com.selnolia.appservices.customerSegmentation;

import com.selnolia.api.appservices.customerSegmentation.ISegmentLine;
import com.selnolia.api.appservices.customerSegmentation.IllegalStatusException;
import com.selnolia.api.appservices.customerSegmentation.SegmentationException;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IDataSegmentLine;
import com.selnolia.bean.simple.IDataSegmentLineBHC;
import com.selnolia.bean.simple.IDataSegmentLineBHCList;
import com.selnolia.bean.simple.IDataSegmentLineBHCListValue;
import com.selnolia.bean.simple.IDataSegmentLineBHCListValueList;
import com.selnolia.bean.simple.SegmentLineBHCBean;
import com.selnolia.bean.simple.SegmentLineBHCListBean;
import com.selnolia.bean.simple.SegmentLineBHCListValueBean;
import com.selnolia.bean.simple.SegmentLineBHCListValueListBean;
import com.selnolia.dcm.util.StorefrontConstants;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * IDataSegmentLine object must have
 * SegmentLineType = ISegmentLine.SEGMENT_LINE_TYPE_BHC.
 * <p/>
 * A SegmentLine of type SegmentLineBHC is defined via a list of BHC request
 * definitions stored as a set of {@link IDataSegmentLineBHC}. A BHC request can be
 * for example a ProductCategoryList or a time frame.
 */
public class SegmentLineBHC extends SegmentLine {

    
    public SegmentLineBHC () throws SegmentationException {

	super ();

    }

    /**
     * constructs object to store {@link IDataSegmentLine} value.
     * 
     * @param segmentLine
     * @throws SegmentationException
     */
    public SegmentLineBHC (IDataSegmentLine segmentLine) throws SegmentationException {

	super (segmentLine);

    }

    @Override
    public void loadSegmentLineCriteriaData () throws SegmentationException {

	loadSegmentLineCriteriaData (true);

    }

    /**
     * Replaces segmentLineCriteria with every BHC criterion row whose SegmentLineKey matches this
     * line. A line whose type is not BHC, or whose key is null, raises IllegalStateException. The
     * catch below hands that back wrapped in SegmentationException, as it does any load failure.
     */
    protected void loadSegmentLineCriteriaData (boolean storefrontSpecific) throws SegmentationException {

	checkSegmentLine ();

	IDataSegmentLine segline = getSegmentLineData ();

	try {

	    // The list is replaced before the query runs, so if the query fails it is left empty
	    // rather than holding the earlier criteria.
	    segmentLineCriteria = new ArrayList ();

	    Long type = segline.getSegmentLineType ();
	    if (ISegmentLine.SEGMENT_LINE_TYPE_BHC.equals (type) && segline.getSegmentLineKey () != null) {

		IDataSegmentLineBHCList sll = (IDataSegmentLineBHCList) OMWrapper.getObject (SegmentLineBHCListBean.class);
		IDsQuery dq = QueryHelper.newWhereClause ("SegmentLineKey", DsQueryOperators.EQUALS, segline.getSegmentLineKey ());
		DataContext dc = new DataContext ();
		dc.setMaxResults (-1);
		dc.setDBResultLimit (-1);		
		// With storefrontSpecific false, access checks are off and the storefront filter is set to
		// none, so rows are not limited to the current storefront.
		if (!storefrontSpecific) {
			dc.disableAccessCheck();
			dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
		}
		sll.restore (dc, dq);

		Iterator it = sll.getIterator ();
		// A null iterator is treated the same as no rows.
		while (it != null && it.hasNext ()) {
		    IDataSegmentLineBHC bhc = (IDataSegmentLineBHC) it.next ();
		    segmentLineCriteria.add (bhc);
		}

	    } else {

		throw new IllegalStateException ("Inconsistent SegmentLineType set in " + SegmentLineBHC.class);
	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}

    }

    @Override
    public void loadSegmentLineCriteriaListValueData () throws SegmentationException {
	
	loadSegmentLineCriteriaListValueData(true);
	
    }
    
    /**
     * Rebuilds criteriaListValue from every BHC list value row of this line, grouping the rows
     * into one list per InputID in the order the query returns them.
     */
    protected void loadSegmentLineCriteriaListValueData (boolean storefrontSpecific) throws SegmentationException {
	

	try {

	    // A fresh map is assigned before the query, so values from an earlier load never linger,
	    // even if the query fails.
	    criteriaListValue = new HashMap ();

	    IDataSegmentLineBHCListValueList v = (IDataSegmentLineBHCListValueList) OMWrapper.getObject (SegmentLineBHCListValueListBean.class);
	    IDsQuery dq = QueryHelper.newWhereClause ("SegmentLineKey", DsQueryOperators.EQUALS, getSegmentLineData ().getSegmentLineKey ());		
	    DataContext dc = new DataContext ();
	    dc.setMaxResults (-1);
	    dc.setDBResultLimit (-1);		
	    if (!storefrontSpecific) {
	    	dc.disableAccessCheck();
	    	dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
	    }
	    v.restore (dc, dq);

	    Iterator it = v.getIterator ();
	    while (it != null && it.hasNext ()) {

		IDataSegmentLineBHCListValue value = (IDataSegmentLineBHCListValue) it.next ();
		List values = getSegmentLineCriteriaListValueData (value.getInputID ());		

		// The first value of an InputID creates its list and stores it through
		// setSegmentLineCriteriaListValue, which also sets listValueUpdated. Later values for that
		// InputID are added to the same list instance, so the map sees them without another put.
		if (values == null) {
		    values = new ArrayList ();
		    setSegmentLineCriteriaListValue (value.getInputID (), values);
		}

		values.add (value);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}

    }
    
    /**
     * Returns null, not an empty list, for an InputID with no loaded values; the callers in this
     * class check for that.
     */
    @Override
    public List getSegmentLineCriteriaListValueData (Long inputID) {

	return (List) this.criteriaListValue.get (inputID);

    }

    @Override
    public void insertSegmentLineCriteriaListValues (Long inputID, List listValues) throws IllegalStatusException, SegmentationException {

	super.insertSegmentLineCriteriaListValues (inputID, listValues);

	// Every element is type-checked before any is persisted, so a list with even one element of
	// the wrong type persists none of them here.
	for (int i = 0; i < listValues.size (); i++)
	    if (!(listValues.get (i) instanceof IDataSegmentLineBHCListValue)) {
		throw new IllegalArgumentException ("Require IDatasegmentLineBHCListValue in the list");
	    }

	try {

	    for (int i = 0; i < listValues.size (); i++) {

		IDataSegmentLineBHCListValue values = (IDataSegmentLineBHCListValue) listValues.get (i);

		values.persist (null);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}
    }

    @Override
    public void updateSegmentLineCriteriaListValues (Long inputID, List listValues) throws IllegalStatusException, SegmentationException {

	super.insertSegmentLineCriteriaListValues (inputID, listValues);

	// Same order as the insert method: all elements are type-checked first, and only then is each
	// one persisted.
	for (int i = 0; i < listValues.size (); i++)
	    if (!(listValues.get (i) instanceof IDataSegmentLineBHCListValue)) {
		throw new IllegalArgumentException ("Require IDatasegmentLineBHCListValue in the list");
	    }

	try {

	    for (int i = 0; i < listValues.size (); i++) {

		IDataSegmentLineBHCListValue values = (IDataSegmentLineBHCListValue) listValues.get (i);

		values.persist (null);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}
    }

    /**
     * Erases in one update every list value row that matches both the InputID and this line's
     * SegmentLineKey.
     */
    @Override
    public void deleteSegmentLineCriteriaListValues (Long inputID) throws IllegalStatusException, SegmentationException {

	try {

	    IDsQuery dq = QueryHelper.newWhereClause ("InputID", DsQueryOperators.EQUALS, inputID);
	    dq = QueryHelper.addWhereClause (dq, DsQueryOperators.AND, "SegmentLineKey", DsQueryOperators.EQUALS, getSegmentLineData ().getSegmentLineKey ());

	    IDataSegmentLineBHCListValue data = ((IDataSegmentLineBHCListValue) (OMWrapper.getObject (SegmentLineBHCListValueBean.class)));
	    IDsUpdate update = UpdateHelper.newErase (data, dq);

	    update.persist ();

	} catch (Exception e) {
	    String error = e.toString();
	    // An exception whose text contains CMGT_E_ZERO_RECORD_PERSISTED is taken to mean no row
	    // matched, so it is logged at debug level instead of raised. Any other failure becomes a
	    // SegmentationException.
	    if(error == null || !error.contains("CMGT_E_ZERO_RECORD_PERSISTED")) {
	    	throw new SegmentationException (e);
	    } else {
	    	log.debug ("SegmentLineBHC.deleteSegmentLineCriteriaListValues is invoked but no data to remove, inputID=" + inputID);
	    }

	}

    }

    /**
     * Replaces the whole list for inputID and marks the list values as changed through
     * listValueUpdated.
     */
    public void setSegmentLineCriteriaListValue (Long inputID, List listValue) {

	listValueUpdated = true;
	criteriaListValue.put (inputID, listValue);

    }

    /**
     * The method is overriden becase the internal implementation of
     * loadSegmentLineCriteriaData needs to be restored to load all data
     * regardless the storefront
     */
    @Override
    public boolean reprocessSegmentLine () throws IllegalStatusException, SegmentationException {

	// Loads criteria and list values without storefront limits, then processes each criterion and
	// returns true if any of them changed stored data. Because |= does not short-circuit, every
	// criterion is still processed after one has returned true. Criteria of other data types are
	// skipped, and an empty criteria list throws.
	boolean toReturn = false;

	loadSegmentLineCriteriaData (false);

	loadSegmentLineCriteriaListValueData (false);

	List criteria = getSegmentLineCriteriaData ();

	if (criteria.size () > 0) {

	    try {

		for (int i = 0; i < criteria.size (); i++) {

		    IDataSegmentLineBHC bhc = (IDataSegmentLineBHC) criteria.get (i);

		    if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_CATEGORY_HIERARCHY.equals (bhc.getDataType ())) {

			toReturn |= processProductCategoryList (bhc, false);

		    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME.equals (bhc.getDataType ())) {

			toReturn |= processTimeFrame (bhc, false);

		    }
		}

	    } catch (Exception e) {

		throw new SegmentationException (e);

	    }

	} else {

	    throw new SegmentationException ("Illegal structure, SegmentLine of type 'BHC' must have at least one criteria");

	}

	return toReturn;
    }

    /**
     * loadAll is called with this line's key before the criteria are read. Unlike
     * reprocessSegmentLine, this method ignores the result of each processing step and keeps the
     * storefront-specific context.
     */
    @Override
    public void processSegmentLine () throws SegmentationException {

	checkSegmentLine ();

	try {

	    loadAll (getSegmentLineData ().getSegmentLineKey ());

	    List criteria = getSegmentLineCriteriaData ();

	    if (criteria.size () > 0) {

		for (int i = 0; i < criteria.size (); i++) {

		    IDataSegmentLineBHC bhc = (IDataSegmentLineBHC) criteria.get (i);

		    if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_CATEGORY_HIERARCHY.equals (bhc.getDataType ())) {

			processProductCategoryList (bhc, true);

		    } else if (ISegmentLine.SEGMENT_LINE_DATA_TYPE_TIMEFRAME.equals (bhc.getDataType ())) {

			processTimeFrame (bhc, true);

		    }
		}

	    } else {

		// This exception is raised inside the try, so callers receive it wrapped in a second
		// SegmentationException.
		throw new SegmentationException ("Illegal structure, SegmentLine of type 'BHC' must have at least one criteria");

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}

    }

    /**
     * Syncs the criterion's stored list values with the descendant keys that ProductCategoryCache
     * reports for the category key in bhc's LongValue. Returns true if any value was added or
     * erased. Matched keys are struck from keys, so whatever remains in keys afterwards is
     * missing, while unmatched values are collected in removeList.
     */
    protected boolean processProductCategoryList (IDataSegmentLineBHC bhc, boolean storefrontSpecific) throws SegmentationException {

	boolean toReturn = false;

	try {

	    List keys = ProductCategoryCache.getInstance (null).getAllDescendentKeysInTree (bhc.getLongValue ());
	    List values = getSegmentLineCriteriaListValueData (bhc.getInputID ());
	    List removeList = new ArrayList ();

	    // Example: descendant keys 10, 11 and 12 with stored values "11" and "13". 11 is matched
	    // and removed from keys, and 13 goes to removeList. Values for 10 and 12 are then
	    // persisted, 13 is erased, and the method returns true.
	    for (int i = 0; values != null && i < values.size (); i++) {

		IDataSegmentLineBHCListValue value = (IDataSegmentLineBHCListValue) values.get (i);

		if (value.getInputID ().equals (bhc.getInputID ())) {

		    // The stored ListValue is parsed as a long; a non-numeric value throws and ends the
		    // sync as a SegmentationException.
		    Long keyValue = new Long (value.getListValue ());
		    if (keys.contains (keyValue)) {

			// Because keyValue is a Long, this calls List.remove(Object) and removes the equal
			// element, not the element at that index.
			keys.remove (keyValue);

		    } else {

			removeList.add (value);
			// Decrementing i stops the element that shifts into slot i from being skipped. values
			// is the same list held in criteriaListValue, so the removal shows there too.
			values.remove (i--); // during loop, remove object from list
			toReturn = true;

		    }
		}
	    }

	    // add the missing keys and erase the obsolete values
	    DataContext dc = new DataContext();
	    if (!storefrontSpecific) {
	    	dc.disableAccessCheck();
	    	dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
	    }
	    // Each new row takes the criterion's keys and ownership fields and is created active.
	    for (int i = 0; i < keys.size (); i++) {

		toReturn = true;
		Long pc = (Long) keys.get (i);
		IDataSegmentLineBHCListValue value = (IDataSegmentLineBHCListValue) OMWrapper.getObject (SegmentLineBHCListValueBean.class);
                value.setSegmentLineKey (bhc.getSegmentLineKey ());
                value.setBHCID (bhc.getBHCID ());
                value.setInputID (bhc.getInputID ());
                value.setListValue (pc.toString ());
                value.setOwnedBy (bhc.getOwnedBy ());
                value.setCreatedBy (bhc.getCreatedBy ());
                value.setUpdatedBy (bhc.getUpdatedBy ());
                value.setActiveFlag ("Y");		
		value.persist (dc);

	    }

	    // Obsolete values are erased only after all missing ones have been persisted, and both
	    // steps use the same DataContext.
	    for (int i = 0; i < removeList.size (); i++) {

		IDataSegmentLineBHCListValue value = (IDataSegmentLineBHCListValue) removeList.get (i);
		value.eraseWoRestore();
		value.persist(dc);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}

	return toReturn;

    }

    /**
     * Recomputes bhc's start and end dates from the time-frame code in its LongValue and persists
     * them. Returns false only for an exact range, whose stored dates are left untouched, and true
     * otherwise. The fiscal year starts on the first day of the one-based month read from the
     * C3_ProfileManager.startMonthOfFiscalYear preference; a missing or non-numeric value is
     * logged and month 1 is used.
     */
    protected boolean processTimeFrame (IDataSegmentLineBHC bhc, boolean storefrontSpecific) throws SegmentationException {

	boolean toReturn = true;

	try {

	    int startMonth = 1;

	    String prop = LegacyPreferences.getString ("C3_ProfileManager.startMonthOfFiscalYear");

	    try {

		startMonth = new Integer (prop).intValue ();

	    } catch (Exception e) {

		log.error ("Cannot get startMonthOfFiscalYear from system property. Using default value 1...", e);

	    }
	    
	    DataContext dc = new DataContext ();
	    if (!storefrontSpecific) {
	    	dc.disableAccessCheck();
	    	dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
	    }

	    if (bhc.getLongValue ().equals (ISegmentLine.BHC_TIMEFRAME_EXACT_RANGE)) {

		toReturn = false;

	    } else if (bhc.getLongValue ().equals (ISegmentLine.BHC_TIMEFRAME_LAST_YEAR)) {

		// Last year means the most recent fiscal year that has fully ended. With startMonth 4 and
		// today in February of year Y, month index 1 is below 3, so year becomes Y-2, giving April
		// 1 of Y-2 through March 31 of Y-1. In May of Y the same code gives April 1 of Y-1 through
		// March 31 of Y.
		Calendar target = getBeginOfToday ();
		int year = target.get (Calendar.YEAR) - 1;
		// Calendar.MONTH is zero based, startMonth is one based
		if (target.get (Calendar.MONTH) < startMonth - 1) {
		    year -= 1;
		}
		int month = startMonth - 1;
		int date = 1;
		// clear() drops the time of day and all other fields, so the start is exactly midnight on
		// the first day of the month.
		target.clear ();
		target.set (year, month, date);

		Timestamp startDate = new Timestamp (target.getTime ().getTime ());

		bhc.setDateValue (startDate);

		// Adding 12 months and then subtracting one day lands on the fiscal year's last day, which
		// getEndOfDay moves to 23:59:59.999.
		target.add (Calendar.MONTH, 12);
		target.add (Calendar.DATE, -1);
		bhc.setEndDateValue (new Timestamp (getEndOfDay (target).getTime ().getTime ()));

		bhc.persist (dc);

	    } else if (bhc.getLongValue ().equals (ISegmentLine.BHC_TIMEFRAME_YEAR_TO_DATE)) {

		// Year to date runs from the first day of the current fiscal year to the end of today.
		// With startMonth 4, a day in February of year Y starts at April 1 of Y-1, and a day in
		// May of Y starts at April 1 of Y.
		Calendar target = Calendar.getInstance ();
		int year = target.get (Calendar.YEAR);
		int month = startMonth - 1;
		if (target.get (Calendar.MONTH) < month) {
		    year -= 1;
		}
		int date = 1;
		target.clear ();
		target.set (year, month, date);

		Timestamp startDate = new Timestamp (target.getTime ().getTime ());

		bhc.setDateValue (startDate);
		
		bhc.setEndDateValue(new Timestamp(getEndOfToday().getTime().getTime()));

		bhc.persist (dc);

	    } else if (bhc.getLongValue () <= 0) {

		throw new SegmentationException ("Inconsistent data, wrong date type in SegmentLineBHC");

	    } else {

		// For a count of 30, the start is midnight 30 days before today and the end is the end of
		// today.
		Calendar ty = getBeginOfToday ();
		ty.add (Calendar.DATE, -bhc.getLongValue ().intValue ());
		ty = getBeginOfDay (ty);
		Timestamp startDate = new Timestamp (ty.getTime ().getTime ());
		bhc.setDateValue (startDate);
		bhc.setEndDateValue(new Timestamp(getEndOfToday().getTime().getTime()));

		bhc.persist (dc);

	    }

	} catch (Exception e) {

	    // The non-positive check above is caught here as well, so it reaches callers wrapped in a
	    // second SegmentationException.
	    throw new SegmentationException ("processTimeFrame failed...", e);

	}

	log.debug ("time frame checking for is: " + bhc.getLongValue ());
	log.debug ("start date for time frame is: " + bhc.getDateValue ());
	log.debug ("end date for time frame is: " + bhc.getEndDateValue ());

	return toReturn;

    }

    /**
     * Sets the fields on the Calendar passed in and returns that same object, so the caller's
     * Calendar is changed in place.
     */
    protected Calendar getBeginOfDay (Calendar c) {

	c.set (Calendar.HOUR_OF_DAY, 0);
	c.set (Calendar.MINUTE, 0);
	c.set (Calendar.SECOND, 0);
	c.set (Calendar.MILLISECOND, 0);

	return c;

    }

    protected Calendar getEndOfDay (Calendar c) {

	c.set (Calendar.HOUR_OF_DAY, 23);
	c.set (Calendar.MINUTE, 59);
	c.set (Calendar.SECOND, 59);
	c.set (Calendar.MILLISECOND, 999);

	return c;

    }

    /**
     * Uses the default time zone and locale, as Calendar.getInstance does.
     */
    protected Calendar getBeginOfToday () {

	Calendar now = Calendar.getInstance ();

	return getBeginOfDay (now);

    }

    protected Calendar getEndOfToday () {

	Calendar now = Calendar.getInstance ();

	return getEndOfDay (now);

    }

    /**
     * Accepts a criterion only if it is a BHC criterion whose SegmentKey and SegmentLineKey both
     * equal this line's; anything else throws IllegalArgumentException.
     */
    @Override
    protected void checkSegmentLineCriteria (IData criteria) {

	if (!(criteria instanceof IDataSegmentLineBHC)) {

	    throw new IllegalArgumentException ("Require IDataSegmentLineBHC");
	}

	checkSegmentLine ();

	IDataSegmentLineBHC c = (IDataSegmentLineBHC) criteria;
	IDataSegmentLine line = getSegmentLineData ();

	if (c.getSegmentKey ().equals (line.getSegmentKey ()) && c.getSegmentLineKey ().equals (line.getSegmentLineKey ())) {

	    return;

	}

	throw new IllegalArgumentException ("Inconsistent data - SegmentKey or SegmentLineKey is not consistent with the object in context");

    }

    /**
     * Accepts every InputID without any check.
     */
    @Override
    protected void checkSegmentLineCriteriaList (Long inputID) {

    }

    /**
     * Copies each criterion of this line into a new bean, carrying over every value field but
     * taking SegmentKey and SegmentLineKey from destination, then inserts the bean there. A line
     * with no criteria throws before anything is inserted.
     */
    @Override
    protected void copySegmentLineCriteria (ISegmentLine destination) throws SegmentationException {

	checkSegmentLine ();

	loadSegmentLineCriteriaData ();

	List criteria = getSegmentLineCriteriaData ();

	if (criteria == null || criteria.size () <= 0) {

	    throw new SegmentationException ("Inconsistent data - SegmentLine of type BHC must have one or more criteria");

	}

	try {

	    for (int i = 0; i < criteria.size (); i++) {

		IDataSegmentLineBHC sd = (IDataSegmentLineBHC) criteria.get (i);

		IDataSegmentLineBHC dd = (IDataSegmentLineBHC) OMWrapper.getObject (SegmentLineBHCBean.class);
		dd.setBHCID (sd.getBHCID ());
		dd.setEndDateValue (sd.getEndDateValue ());
		dd.setInputID (sd.getInputID ());
		dd.setBooleanValue (sd.getBooleanValue ());
		dd.setDataType (sd.getDataType ());
		dd.setDateValue (sd.getDateValue ());
		dd.setDoubleValue (sd.getDoubleValue ());
		dd.setLongValue (sd.getLongValue ());
		dd.setOperator (sd.getOperator ());
		dd.setSegmentKey (destination.getSegmentLineData ().getSegmentKey ());
		dd.setSegmentLineKey (destination.getSegmentLineData ().getSegmentLineKey ());
		dd.setStringValue (sd.getStringValue ());
		dd.setOwnedBy (sd.getOwnedBy ());
		dd.setCreatedBy (sd.getCreatedBy ());
		dd.setUpdatedBy (sd.getUpdatedBy ());
		dd.setActiveFlag (sd.getActiveFlag ());

		destination.insertSegmentLineCriteria (dd);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);
	}

    }

    /**
     * Copies each criterion's list values to destination, re-keyed to destination's SegmentLineKey
     * while keeping the source InputID and creation date.
     * destination.insertSegmentLineCriteriaListValues is called once per criterion, with an empty
     * list when that criterion has no values.
     */
    @Override
    protected void copySegmentLineCriteriaListValues (ISegmentLine destination) throws SegmentationException {

	checkSegmentLine ();

	loadSegmentLineCriteriaData ();

	List criteria = getSegmentLineCriteriaData ();

	if (criteria == null || criteria.size () <= 0) {

	    throw new SegmentationException ("Inconsistent data - SegmentLine of type BHC must have one or more criteria");

	}

	try {

	    loadSegmentLineCriteriaListValueData ();

	    for (int i = 0; i < criteria.size (); i++) {

		IDataSegmentLineBHC cri = (IDataSegmentLineBHC) criteria.get (i);
		Long iid = cri.getInputID ();
		List list = getSegmentLineCriteriaListValueData (iid);
		List listValues = new ArrayList ();

		for (int j = 0; list != null && j < list.size (); j++) {

		    IDataSegmentLineBHCListValue sd = (IDataSegmentLineBHCListValue) list.get (j);

		    IDataSegmentLineBHCListValue dd = (IDataSegmentLineBHCListValue) OMWrapper.getObject (SegmentLineBHCListValueBean.class);

		    dd.setActiveFlag (sd.getActiveFlag ());
		    dd.setBHCID (sd.getBHCID ());
		    dd.setCreateDate (sd.getCreateDate ());
		    dd.setUpdatedBy (sd.getUpdatedBy ());
		    dd.setCreatedBy (sd.getCreatedBy ());
		    dd.setInputID (sd.getInputID ());
		    dd.setListValue (sd.getListValue ());
		    dd.setOwnedBy (sd.getOwnedBy ());
		    dd.setSegmentLineKey (destination.getSegmentLineData ().getSegmentLineKey ());
		    dd.setActiveFlag (sd.getActiveFlag ());

		    listValues.add (dd);

		}

		destination.insertSegmentLineCriteriaListValues (iid, listValues);

	    }

	} catch (Exception e) {

	    throw new SegmentationException (e);

	}
    }

    /**
     * Maps each InputID to the list of its list value rows. getSegmentLineCriteriaListValueData
     * hands out these live lists rather than copies.
     */
    protected Map criteriaListValue = new HashMap ();
    /**
     * Set by setSegmentLineCriteriaListValue and never cleared anywhere in this class.
     */
    protected boolean listValueUpdated = false;
    private static final Logger log = LogManager.getLogger(SegmentLineBHC.class);
}
