/*
 * Loads product categories by parent category and hands them out as BizProductCategoryBean
 * objects. The base list restores data beans with a where clause, and wrap turns each one into a
 * business bean. The three-argument restore keeps only the children that have counted products in
 * a display set for the given price lists.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataProductCategory;

import java.util.List;

/**
 * Product categories, as BizProductCategoryBean elements.
 */
public class BizProductCategoryListBean extends ProdServListBean implements IBizProductCategoryList
{
    public BizProductCategoryListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.ProductCategoryListBean");
    }

    /**
     * Called for each loaded data bean. The element type that getProductCategories returns comes
     * from this method.
     */
    protected Object wrap(Object dataBean)
    {
        return new BizProductCategoryBean((IDataProductCategory) dataBean);
    }

    public List getProductCategories()
    {
        return getItems();
    }

    public void setProductCategories(List categories)
    {
        setItems(categories);
    }

    public void restoreByParentCategoryKey(Long parentCategoryKey) throws ICCException
    {
        restore(getDataContext(), QueryHelper.newWhereClause("ParentCategoryKey", DsQueryOperators.EQUALS, parentCategoryKey));
    }

    /**
     * The children of a category that have products for one of the price lists, by the category
     * counts (CategoryDisplayInfo) of the display set. Without a display set, all children.
     */
    public void restoreByParentCategoryKey(Long parentCategoryKey, Long displaySetKey, List priceListKeys)
        throws ICCException
    {
        // If any filter input is missing, the method falls back to the plain parent lookup. A null
        // display set, or a null or empty price list list, therefore yields every child rather
        // than none.
        if (displaySetKey == null || priceListKeys == null || priceListKeys.size() == 0)
        {
            restoreByParentCategoryKey(parentCategoryKey);
            return;
        }
        // Builds the CategoryDisplayInfo filter from three parts: the display set, a PriceListKey
        // match against the whole key list, and ProductCount above zero. A category that has 0
        // products for every listed price list is left out.
        IDsQuery info = QueryHelper.newWhereClause("DisplaySetKey", DsQueryOperators.EQUALS, displaySetKey);
        info = QueryHelper.joinWhereClauses(info, DsQueryOperators.AND, QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKeys));
        info = QueryHelper.addWhereClause(info, DsQueryOperators.AND, "ProductCount", DsQueryOperators.GT, new Long(0));
        // Keeps the children of the parent whose ProductCategoryKey matches the CategoryKey of a
        // CategoryDisplayInfo row that passes the filter.
        IDsQuery q = QueryHelper.newWhereClause("ParentCategoryKey", DsQueryOperators.EQUALS, parentCategoryKey);
        q = QueryHelper.joinWhereClauses(q, DsQueryOperators.AND,
                                         QueryHelper.newSubQuery("ProductCategoryKey", "CategoryDisplayInfo", "CategoryKey", info));
        restore(getDataContext(), q);
    }
}
