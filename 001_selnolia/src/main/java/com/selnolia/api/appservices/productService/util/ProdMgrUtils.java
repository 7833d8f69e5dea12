/*
 * Static helpers for the product manager, with no shared state. The date helpers turn Timestamps
 * into yyyy-MM-dd text and back, widening a parsed date to the start or end of its day. The model
 * helpers read configurator models through the object map and map names to keys and back, treating
 * not-found as null. buildQuery narrows a product query to products with lines in the shopper's
 * price lists from getPriceLists. addAggregatedProductChildren adds the children of aggregated
 * products without repeats.
 */
package com.selnolia.api.appservices.productService.util;

import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataModel;
import com.selnolia.bean.simple.ModelListBean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers of the product manager: the dates of catalog files (yyyy-MM-dd), configurator models by
 * name, the shopper's price lists and the product query limited to them.
 */
public class ProdMgrUtils
{
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static String formatTS(Timestamp ts)
    {
        if (ts == null)
        {
            return null;
        }
        // Formats in the JVM default time zone and drops the time of day; each call makes its own
        // formatter.
        return new SimpleDateFormat(DATE_PATTERN).format(ts);
    }

    /**
     * A start date is the beginning of its day, an end date its last second.
     */
    public static Timestamp parseTS(boolean isStartDate, String value) throws ParseException
    {
        if (value == null)
        {
            return null;
        }
        // DateFormat.parse stops after the pattern, so trailing text is ignored; an empty string
        // throws ParseException. The formatter is lenient by default, so an out-of-range day rolls
        // over instead of failing.
        Date d = new SimpleDateFormat(DATE_PATTERN).parse(value.trim());
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        // An end date becomes 23:59:59.000, so an instant later within that last second falls
        // after it.
        c.set(Calendar.HOUR_OF_DAY, isStartDate ? 0 : 23);
        c.set(Calendar.MINUTE, isStartDate ? 0 : 59);
        c.set(Calendar.SECOND, isStartDate ? 0 : 59);
        c.set(Calendar.MILLISECOND, 0);
        return new Timestamp(c.getTimeInMillis());
    }

    /** The configurator models (IDataModel), by name. */
    public static List getModels() throws ICCException
    {
        ModelListBean list = (ModelListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // The sort is registered before restore so the rows come back ordered by Name.
        list.addSort("Name", true);
        list.restore(dc, null);
        // Copied, so callers can change the list without touching the bean's vector.
        return new ArrayList(list.getModelVector());
    }

    public static String getModelNameFromKey(Long modelKey) throws ICCException
    {
        if (modelKey == null)
        {
            return null;
        }
        IDataModel m = (IDataModel) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelBean");
        try
        {
            // No row cap and no access-check change here. Only not-found gives null; other
            // ICCExceptions reach the caller.
            m.restore(new DataContext(), QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelKey));
            return m.getName();
        }
        catch (NoDataFoundException e)
        {
            return null;
        }
    }

    public static Long getModelKeyFromName(String modelName) throws ICCException
    {
        if (modelName == null || modelName.trim().length() == 0)
        {
            return null;
        }
        IDataModel m = (IDataModel) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelBean");
        try
        {
            DataContext dc = new DataContext();
            // Capped at one row, so a duplicate model name yields the first row's key.
            dc.setMaxResults(1);
            m.restore(dc, QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, modelName.trim()));
            return m.getModelKey();
        }
        catch (NoDataFoundException e)
        {
            return null;
        }
    }

    /** The keys of the price lists of the current shopper; empty when there are none. */
    public static List getPriceLists() throws ICCException
    {
        List keys = new PriceCheckAPI().getInContextPriceListKeys();
        // A null from PriceCheckAPI becomes an empty list; passed to buildQuery, that list leaves
        // the product query unnarrowed.
        return (keys == null) ? new ArrayList(0) : keys;
    }

    /**
     * The product query narrowed to products that have a price line in one of the price lists;
     * unless includeIneffective is set, a price line that applies today.
     */
    public static IDsQuery buildQuery(IDsQuery productQuery, List priceListKeys, boolean includeIneffective)
    {
        if (priceListKeys == null || priceListKeys.size() == 0)
        {
            // With no price lists, the query comes back unchanged, so every product matches rather
            // than none.
            return productQuery;
        }
        IDsQuery lines = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys);
        if (!includeIneffective)
        {
            // "Applies today" is checked against the current instant: a line counts when its
            // StartDate is at or before now or missing, and its EndDate is at or after now or
            // missing.
            Timestamp now = new Timestamp(System.currentTimeMillis());
            IDsQuery start = QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE, now);
            start = QueryHelper.addWhereClause(start, DsQueryOperators.OR, "StartDate", DsQueryOperators.EQUALS, null);
            IDsQuery end = QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE, now);
            end = QueryHelper.addWhereClause(end, DsQueryOperators.OR, "EndDate", DsQueryOperators.EQUALS, null);
            lines = QueryHelper.joinWhereClauses(lines, DsQueryOperators.AND, start);
            lines = QueryHelper.joinWhereClauses(lines, DsQueryOperators.AND, end);
        }
        // Links each product's ProductID to the SKU of the PriceLine rows that meet the clauses,
        // then ANDs that onto the caller's query.
        IDsQuery priced = QueryHelper.newSubQuery("ProductID", "PriceLine", "SKU", lines);
        return QueryHelper.joinWhereClauses(productQuery, DsQueryOperators.AND, priced);
    }

    /**
     * The products followed by the children of the aggregated ones among them, each product once.
     */
    public static List addAggregatedProductChildren(List products) throws ICCException
    {
        if (products == null)
        {
            // Null in gives null out; an empty list gives an empty copy.
            return null;
        }
        // The copy keeps the inputs in order and unchanged, and seeding ids with every input ID
        // keeps a child already among the inputs from being added again.
        List result = new ArrayList(products);
        Set ids = new HashSet();
        for (int i = 0; i < products.size(); i++)
        {
            ids.add(((IBizProduct) products.get(i)).getProductID());
        }
        for (int i = 0; i < products.size(); i++)
        {
            IBizProduct p = (IBizProduct) products.get(i);
            if (IBizProduct.AGGREGATED.equals(p.getComponentType()))
            {
                List children = p.getChildProducts();
                for (int c = 0; children != null && c < children.size(); c++)
                {
                    IBizProduct child = (IBizProduct) children.get(c);
                    // Set.add is false for an ID already seen, so a child shared by two aggregates
                    // is added once. Only the inputs are scanned, so aggregated children are not
                    // expanded further: [A(B, C), C] gives [A, C, B].
                    if (ids.add(child.getProductID()))
                    {
                        result.add(child);
                    }
                }
            }
        }
        return result;
    }
}
