/*
 * Turns the documents of a search into one row per category assigned to them, counting how many
 * documents carry each category key path. It reads the AssignedPC field of each document, splits
 * each value on ", " and tallies each path. It then looks each category up in the locale's
 * ProductCategoryCache by the last path segment and sorts the rows by category name. The requested
 * page comes back through the inherited getPage, and paths whose category the cache does not
 * return are dropped.
 */
package com.selnolia.reference.appservices.productService.controller;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;

/**
 * Groups the products found by the categories they are assigned to. Each element of the result is
 * a Map with "catKeyPath" (the category's key path, for a search within it), "category" (the
 * IBizProductCategory) and "count" (Long, the products found in it), ordered by category name.
 */
public class CategoryListBuilder extends SearchResultBuilder
{
    public List process(List docs, int pageNum, SessionContext cntx) throws ICCException
    {
        indexSet = cntx.getIndexSet();
        // The total recorded is the number of documents, not the number of category rows that will
        // be paged.
        setTotalAfterStopCount(docs.size());
        setCurPageNum(pageNum);
        SearchFieldConfiguration pcField = indexSet.getSearchFieldConfiguration("AssignedPC");
        // A LinkedHashMap keeps the paths in first-seen order, which the name sort below then
        // replaces.
        Map counts = new LinkedHashMap();
        for (int i = 0; i < docs.size(); i++)
        {
            Document doc = (Document) docs.get(i);
            String[] values = doc.getValues(pcField.getKey());
            for (int v = 0; values != null && v < values.length; v++)
            {
                // One stored value can hold several paths; "/1/4, /1/7" counts once for /1/4 and
                // once for /1/7, and a path listed twice in one document counts twice.
                String[] paths = values[v].split(", ");
                for (int p = 0; p < paths.length; p++)
                {
                    String path = paths[p].trim();
                    if (path.length() > 0)
                    {
                        Long c = (Long) counts.get(path);
                        counts.put(path, new Long((c == null) ? 1 : c.longValue() + 1));
                    }
                }
            }
        }
        List result = new ArrayList();
        ProductCategoryCache cache = ProductCategoryCache.getInstance(getLocale());
        for (java.util.Iterator it = counts.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            String path = (String) e.getKey();
            // The category key is the text after the last '/', so "/1/4/17" gives 17; a
            // non-numeric tail makes the Long constructor throw NumberFormatException.
            Long key = new Long(path.substring(path.lastIndexOf('/') + 1));
            IBizProductCategory category = cache.getProductCategory(key);
            if (category != null)
            {
                Map row = new HashMap();
                row.put("catKeyPath", path);
                row.put("category", category);
                row.put("count", e.getValue());
                result.add(row);
            }
        }
        // Copied into a final local so that the anonymous comparator can read it; descending order
        // just negates the locale-aware comparison.
        final boolean ascending = isSortAscending();
        Collections.sort(result, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                String n1 = ((IBizProductCategory) ((Map) o1).get("category")).getName();
                String n2 = ((IBizProductCategory) ((Map) o2).get("category")).getName();
                int r = I18NUtil.compare(n1, n2);
                return ascending ? r : -r;
            }
        });
        return getPage(result, pageNum, getPageSize());
    }
}
