/*
 * Caches the product category tree for each locale string, with null and "" sharing the "" entry.
 * The constructor reads the category rows at once through ProductCategoryListBean, and add files
 * each row by key and under its parent's child list. Skeleton lookups that miss read one row and
 * file it the same way. Full IBizProductCategory objects are restored one at a time and kept once
 * found. Descendant queries walk the child lists down; path queries walk parent keys up through
 * skeleton lookups.
 */
package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductCategory;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.bean.simple.ProductCategoryListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The product category tree as stored, per locale (null is the default locale): the skeleton of
 * every category (key, parent, name) is read at once, the full category on first use. freeCache
 * drops everything after categories change.
 */
public class ProductCategoryCache
{
    /**
     * Map key used for a null locale; both null and "" leave the data context's locale unset, so
     * sharing one instance gives the same data.
     */
    private static final String DEFAULT_LOCALE = "";
    /**
     * Locale key to cache; every access synchronizes on this map.
     */
    private static final Map s_instances = new HashMap();

    private final String m_locale;
    /**
     * Category key to the row as read, either a list item or a single bean.
     */
    private final Map m_skeletons = new HashMap();
    /**
     * Parent key to the keys of its children, in the order they were added, each at most once.
     */
    private final Map m_children = new HashMap();
    /**
     * Only categories that restored are stored, so a missing key is looked up again on every call.
     */
    private final Map m_categories = new HashMap();

    private ProductCategoryCache(String locale) throws ProductServiceException
    {
        m_locale = locale;
        // Loading in the constructor means a read failure makes getInstance throw and nothing is
        // put in the map.
        load();
    }

    public static ProductCategoryCache getInstance(String locale) throws ProductServiceException
    {
        String key = (locale == null) ? DEFAULT_LOCALE : locale;
        // Building inside the lock gives concurrent callers for one locale a single instance, but
        // a slow load also blocks requests for other locales.
        synchronized (s_instances)
        {
            ProductCategoryCache c = (ProductCategoryCache) s_instances.get(key);
            if (c == null)
            {
                c = new ProductCategoryCache(locale);
                s_instances.put(key, c);
            }
            return c;
        }
    }

    public static void freeCache()
    {
        synchronized (s_instances)
        {
            // Only drops the map's references; callers already holding an instance keep its old
            // data.
            s_instances.clear();
        }
    }

    private DataContext newDataContext()
    {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        dc.disableAccessCheck();
        // The locale is split at its first underscore: "en_US" becomes language "en", country
        // "US". "en" or "_US" (underscore at index 0) sets no locale.
        if (m_locale != null && m_locale.indexOf('_') > 0)
        {
            dc.setLocale(new java.util.Locale(m_locale.substring(0, m_locale.indexOf('_')),
                                              m_locale.substring(m_locale.indexOf('_') + 1)));
        }
        return dc;
    }

    private synchronized void load() throws ProductServiceException
    {
        try
        {
            ProductCategoryListBean list = (ProductCategoryListBean)
                OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductCategoryListBean");
            list.restore(newDataContext(), null);
            for (Iterator it = list.getProductCategoryIterator(); it.hasNext();)
            {
                add((IRdProductCategory) it.next());
            }
        }
        catch (ICCException e)
        {
            throw new ProductServiceException("Cannot read the product categories", e);
        }
    }

    private void add(IRdProductCategory pc)
    {
        Long key = pc.getProductCategoryKey();
        m_skeletons.put(key, pc);
        Long parent = pc.getParentCategoryKey();
        // A null parent or a category naming itself as parent gets no child entry; top-level rows
        // are filed under their parent key, such as -1.
        if (parent != null && !parent.equals(key))
        {
            List kids = (List) m_children.get(parent);
            if (kids == null)
            {
                kids = new ArrayList();
                m_children.put(parent, kids);
            }
            // Keeps each child once if the same row is added twice.
            if (!kids.contains(key))
            {
                kids.add(key);
            }
        }
    }

    /** Key, parent and name of the category, read from the store when not yet held; null if none. */
    public synchronized IRdProductCategory getProductCategorySkeleton(Long key) throws ProductServiceException
    {
        IRdProductCategory pc = (IRdProductCategory) m_skeletons.get(key);
        if (pc == null)
        {
            try
            {
                IDataProductCategory bean = (IDataProductCategory)
                    OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductCategoryBean");
                // The row read here is filed through add, so later path lookups for this key hit
                // the cache.
                bean.restore(newDataContext(), QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, key));
                add(bean);
                pc = bean;
            }
            catch (com.selnolia.api.dataservices.NoDataFoundException e)
            {
                return null;
            }
            catch (ICCException e)
            {
                throw new ProductServiceException("Cannot read product category " + key, e);
            }
        }
        return pc;
    }

    /** The full category, restored on first use; null if there is none. */
    public synchronized IBizProductCategory getProductCategory(Long key) throws ProductServiceException
    {
        IBizProductCategory pc = (IBizProductCategory) m_categories.get(key);
        if (pc == null)
        {
            try
            {
                pc = (IBizProductCategory) OMWrapper.getObjectByName(IBizProductCategory.class.getName());
                pc.setProductCategoryKey(key);
                if (!pc.restoreAndReturnBoolean())
                {
                    return null;
                }
                m_categories.put(key, pc);
            }
            catch (ICCException e)
            {
                throw new ProductServiceException("Cannot read product category " + key, e);
            }
        }
        return pc;
    }

    /** The category and all categories under it. */
    public synchronized List getAllDescendentKeysInTree(Long rootKey) throws ProductServiceException
    {
        List result = new ArrayList();
        collect(rootKey, result, 0);
        return result;
    }

    private void collect(Long key, List result, int depth)
    {
        // Depth past 100 stops the walk, so at most 101 levels are collected; the contains check
        // stops a parent loop such as A→B→A after A, B.
        if (depth > 100 || result.contains(key))
        {
            return;
        }
        // Pre-order: each key comes before its children. The root key is always in the result,
        // even if no category has it.
        result.add(key);
        List kids = (List) m_children.get(key);
        for (int i = 0; kids != null && i < kids.size(); i++)
        {
            collect((Long) kids.get(i), result, depth + 1);
        }
    }

    /**
     * The keys from the top category down to the given one; the root (-1) is not part of the path
     * of other categories, and is its own path.
     */
    public synchronized List getAllKeysInPath(Long key) throws ProductServiceException
    {
        List result = new ArrayList();
        // A negative key such as -1 is returned alone without any lookup; a null key gives an
        // empty list.
        if (key != null && key.longValue() < 0)
        {
            result.add(key);
            return result;
        }
        Long current = key;
        // Trace: 12 with parent 5, 5 with parent -1 gives [12], then [5, 12], then stops at -1. A
        // repeated key ends the loop instead of spinning.
        while (current != null && current.longValue() >= 0 && !result.contains(current))
        {
            result.add(0, current);
            IRdProductCategory pc = getProductCategorySkeleton(current);
            if (pc == null)
            {
                // Unlike getProductCategorySkeleton, a missing category anywhere in the chain
                // fails the whole call.
                throw new ProductServiceException("Cannot find product category: " + current);
            }
            current = pc.getParentCategoryKey();
        }
        return result;
    }
}
