/*
 * Works out which product categories the current partner's entitlement lets it see, and filters
 * the top categories by that. getEntitledProductCategories walks every entitlement item of the
 * current context. It expands each category item to its descendant keys from the category cache
 * and subtracts the excluded keys from the included ones. getEntitledTopLevelPCRefineFilters loads
 * the first level of categories and keeps those found in that set.
 */
package com.selnolia.reference.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.appservices.productService.helper.ProductEntitlementHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdProductEntitlementItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What the current partner's product entitlement allows of the category tree.
 */
public class ProductServiceHelper
{
    /**
     * Parent key passed to restoreByParentCategoryKey to load the first level of categories.
     */
    private static final Long ROOT_CATEGORY_KEY = new Long(-1);

    /**
     * The keys of the categories the current partner may see: the categories its entitlement
     * includes and those under them, less the excluded ones and those under them. Null when the
     * entitlement does not limit categories.
     */
    public static Set getEntitledProductCategories() throws SelnoliaException
    {
        IProductEntitlementContext context = ProductEntitlementHelper.getProductEntitlementContext();
        Map items = ProductEntitlement.getProductEntitlementItems(context);
        Set included = new HashSet();
        Set excluded = new HashSet();
        boolean categoryItems = false;
        for (Iterator suppliers = items.values().iterator(); suppliers.hasNext();)
        {
            List list = (List) suppliers.next();
            for (int i = 0; i < list.size(); i++)
            {
                IRdProductEntitlementItem item = (IRdProductEntitlementItem) list.get(i);
                // Items of other source types are skipped and do not count as limiting categories.
                if (!ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT_CATEGORY.equals(item.getSourceType()))
                {
                    continue;
                }
                categoryItems = true;
                List keys = ProductCategoryCache.getInstance(null)
                    .getAllDescendentKeysInTree(new Long(item.getProductEntitlementItemSourceKey()));
                // Any flag other than the inclusion value counts as an exclusion.
                if (ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION.equals(item.getInclusionFlag()))
                {
                    included.addAll(keys);
                }
                else
                {
                    excluded.addAll(keys);
                }
            }
        }
        // Null, meaning no category limit, differs from an empty set, meaning every included key
        // was also excluded or nothing was included.
        if (!categoryItems)
        {
            return null;
        }
        // Exclusion wins whatever the order of the items: included {10, 11, 12} and excluded {11}
        // leave {10, 12}.
        included.removeAll(excluded);
        return included;
    }

    /**
     * The top categories (IBizProductCategory) the current partner may see, in sequence order:
     * the first level of the category refine filter.
     */
    public static List getEntitledTopLevelPCRefineFilters() throws SelnoliaException
    {
        // A new list object is fetched on each call; nothing is cached here.
        IBizProductCategoryList list = (IBizProductCategoryList)
            OMWrapper.getObjectByName(IBizProductCategoryList.class.getName());
        list.restoreByParentCategoryKey(ROOT_CATEGORY_KEY);
        // Sorting before filtering keeps the result in sequence order.
        list.sort(IComparableBean.SORT_BY_SEQUENCE_ID);
        Set entitled = getEntitledProductCategories();
        List result = new ArrayList();
        for (Iterator it = list.getProductCategories().iterator(); it.hasNext();)
        {
            IBizProductCategory pc = (IBizProductCategory) it.next();
            // With no limit (null) every top category is kept; with an empty set none is.
            if (entitled == null || entitled.contains(pc.getProductCategoryKey()))
            {
                result.add(pc);
            }
        }
        return result;
    }
}
