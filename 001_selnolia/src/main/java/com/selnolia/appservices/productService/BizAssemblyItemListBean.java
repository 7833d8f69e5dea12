/*
 * Wraps the data-layer assembly item list of one parent product and refines that list in place.
 * Rows are restored by parent SKU name, and each becomes a BizAssemblyItemBean through wrap.
 * Callers may then drop out-of-date items, flag unshowable components, replace SKU names with top
 * superseding product IDs, and sort. Every step works on the same list from getItems, so running
 * findSupersedingProductIDs before checkShowable makes the showable check look up the replacing
 * product.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizAssemblyItemList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataAssemblyItem;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The assembly items of one parent product.
 */
public class BizAssemblyItemListBean extends ProdServListBean implements IBizAssemblyItemList
{
    public BizAssemblyItemListBean() throws ICCException
    {
        super("com.selnolia.bean.simple.AssemblyItemListBean");
    }

    protected Object wrap(Object dataBean)
    {
        return new BizAssemblyItemBean((IDataAssemblyItem) dataBean);
    }

    public List getAssemblyItems()
    {
        return getItems();
    }

    public void restoreByParentSKUName(String parentSKUName) throws ICCException
    {
        // Filters on ParentSKUName equal to the given name and restores with this list's own data
        // context.
        restore(getDataContext(), QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, parentSKUName));
    }

    /** Drops the items outside their start and end dates. */
    public void checkEffectivity() throws ICCException
    {
        for (Iterator it = getItems().iterator(); it.hasNext();)
        {
            if (!((BizAssemblyItemBean) it.next()).isEffective().booleanValue())
            {
                // Removing through the iterator lets the loop drop elements of the list it is
                // walking without a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /** Marks the items whose component product cannot be shown in the catalog. */
    public void checkShowable() throws ICCException
    {
        for (Iterator it = getItems().iterator(); it.hasNext();)
        {
            BizAssemblyItemBean item = (BizAssemblyItemBean) it.next();
            if (!item.isTextItem())
            {
                BizProductBean product = new BizProductBean();
                product.setProductID(item.getSKUName());
                // Text items are skipped and keep their flag. Because && short-circuits, a SKU
                // with no product gives false without calling isShowable. Each non-text item costs
                // one product restore.
                item.setShowable(product.restoreAndReturnBoolean() && product.isShowable());
            }
        }
    }

    /** Gives each superseded component the product that supersedes it last. */
    public void findSupersedingProductIDs() throws ICCException
    {
        for (Iterator it = getItems().iterator(); it.hasNext();)
        {
            BizAssemblyItemBean item = (BizAssemblyItemBean) it.next();
            if (!item.isTextItem())
            {
                BizProductBean product = new BizProductBean();
                product.setProductID(item.getSKUName());
                if (product.restoreAndReturnBoolean())
                {
                    com.selnolia.api.appservices.productService.IBizProduct top = product.getTopSupersedingProduct();
                    // Example: an item with SKU A whose top superseding product is C becomes SKU
                    // C. If the top product is A itself, or null, or A cannot be restored, the SKU
                    // stays as it was.
                    if (top != null && !top.getProductID().equals(item.getSKUName()))
                    {
                        item.setSKUName(top.getProductID());
                    }
                }
            }
        }
    }

    /** By item number. */
    public void sort()
    {
        // Uses the elements' own compareTo, so every item must be a Comparable
        // BizAssemblyItemBean.
        Collections.sort(getItems());
    }

    public int getAssemblyItemCount()
    {
        return getItems().size();
    }
}
