package com.selnolia.reference.appservices.search.filter;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.filter.RefineFilterSet;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;

/**
 * Refines a catalog search by category: the sub-categories of the current category (the root
 * without one) that hold products of the hits, with the number of those products. The category
 * paths come from the stored index field of the products' categories ("1/5/9, 1/7": keys from the
 * top, one path per category of the product).
 * <p>Each refine filter is a Map: filterType (the search field, AssignedPC), filter (the category's
 * key path followed by "*", the query of the products in it and below, "1/5*"), filterDispName
 * (its name), count.
 */
public class CategoryRefineFilterSet implements RefineFilterSet
{
    public static final String SEARCH_FIELD = "AssignedPC";

    private String m_fieldKey;
    private Long m_currentCategory;
    private int m_limit;

    /**
     * @param aFieldKey the index field of the category paths
     * @param aCurrentCategory the category refined within; null for the root
     * @param aLimit the most hits read
     */
    public CategoryRefineFilterSet(String aFieldKey, Long aCurrentCategory, int aLimit)
    {
        m_fieldKey = aFieldKey;
        m_currentCategory = aCurrentCategory;
        m_limit = aLimit;
    }

    public String getID()
    {
        return SEARCH_FIELD;
    }

    public List getRefineFilters(List sourceFilters, SearchResult result, Integer refineLimit, Boolean onlyResolved)
        throws SearchException
    {
        Map counts = new LinkedHashMap();
        int n = (result == null) ? 0 : Math.min(result.getHitSize(), m_limit);
        try {
            for (int i = 0; i < n; i++) {
                Document d = result.getDoc(i);
                String paths = d.get(m_fieldKey);
                if (paths == null) {
                    continue;
                }
                List children = new ArrayList();
                StringTokenizer st = new StringTokenizer(paths, ",");
                while (st.hasMoreTokens()) {
                    String child = childOf(st.nextToken().trim());
                    if (child != null && !children.contains(child)) {
                        children.add(child);
                    }
                }
                for (Iterator it = children.iterator(); it.hasNext();) {
                    String c = (String) it.next();
                    Integer old = (Integer) counts.get(c);
                    counts.put(c, new Integer(old == null ? 1 : old.intValue() + 1));
                }
            }
        } catch (Exception e) {
            throw new SearchException(e);
        }
        List filters = new ArrayList();
        for (Iterator it = counts.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (refineLimit != null && filters.size() >= refineLimit.intValue()) {
                break;
            }
            String path = (String) e.getKey();
            String key = path.substring(path.lastIndexOf('/') + 1);
            String name = getCategoryName(key);
            if (name == null && Boolean.TRUE.equals(onlyResolved)) {
                continue;
            }
            Map f = new HashMap();
            f.put("filterType", SEARCH_FIELD);
            f.put("filter", path + "*");
            f.put("filterDispName", name == null ? key : name);
            f.put("count", e.getValue());
            filters.add(f);
        }
        return filters;
    }

    /**
     * The path of the category below the current one on a path ("1/5" of "1/5/9" in category 1), or
     * the first key at the root.
     */
    private String childOf(String aPath)
    {
        String[] keys = aPath.split("/");
        if (m_currentCategory == null) {
            return keys.length > 0 && keys[0].length() > 0 ? keys[0] : null;
        }
        String cur = m_currentCategory.toString();
        for (int i = 0; i < keys.length - 1; i++) {
            if (keys[i].equals(cur)) {
                return String.join("/", java.util.Arrays.copyOf(keys, i + 2));
            }
        }
        return null;
    }

    private static String getCategoryName(String aKey)
    {
        try {
            IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(
                "com.selnolia.api.appservices.productService.IBizProductCategory");
            pc.setProductCategoryKey(new Long(aKey));
            return pc.restoreAndReturnBoolean() ? pc.getName() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
