/*
 * Keeps a product's assembly items in step with an import element; each item is identified by its
 * parent product ID and item number. handleAssemblyRelationUpdate loads the existing items into a
 * map and numbers unnumbered children after the highest existing number. It creates or updates an
 * item for each Assembly child, stores localized texts through updateLocalizedFields, and on full
 * actions removes the items the element left out. parseAssemblyItemNumberSelnoliaElement and
 * deleteAssembly together remove the listed items. Part IDs are mapped through the owning
 * ProductImportHandler.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.util.ProdMgrUtils;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.AssemblyItemBean;
import com.selnolia.bean.simple.AssemblyItemListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The assembly (parts list) of an imported product: its &lt;Assembly&gt; elements with ProductID (the
 * part, mapped like the product's own ID; none for a text item), localized Name and Description,
 * ItemNumber (the key of the item within the product; the next free number when missing),
 * Quantity, StartDate, EndDate, Coordinates, Shape and PartNumber.
 */
public class ImportHandlerAssemblyImpl extends ImportHandlerAdapter
{
    /**
     * Owning product handler, used only to map an incoming part ProductID to the internal product
     * ID.
     */
    private ProductImportHandler mOwner;

    public ImportHandlerAssemblyImpl(ProductImportHandler aOwner)
    {
        mOwner = aOwner;
    }

    /** The item numbers (Long) of the Assembly children of the element. */
    public Vector parseAssemblyItemNumberSelnoliaElement(Element aElement) throws Exception
    {
        Vector result = new Vector();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "Assembly".equals(child.getNodeName())) {
                // Unlike the update path, a missing ItemNumber is an error here, and it stops the
                // whole parse.
                Long n = DataSyndUtil.toLong(getElementValue((Element) child, "ItemNumber"));
                if (n == null) {
                    throw new Exception("Assembly item without ItemNumber");
                }
                result.add(n);
            }
        }
        return result;
    }

    /** Removes the items given from the product's assembly. */
    public void deleteAssembly(String aProductID, Vector aItemNumbers) throws Exception
    {
        // Items are removed in the order given; if one is missing, the exception stops the loop
        // after earlier items have already been passed to remove.
        for (Iterator it = aItemNumbers.iterator(); it.hasNext();) {
            Long n = (Long) it.next();
            AssemblyItemBean item = (AssemblyItemBean) DataSyndUtil.restoreBy(AssemblyItemBean.class, "ParentSKUName", aProductID,
                "ItemNumber", n);
            if (item == null) {
                throw new Exception("Assembly item " + n + " of " + aProductID + " does not exist");
            }
            DataSyndUtil.remove(item, getTransaction());
        }
    }

    /**
     * Adds or changes the items of the element (by item number); full actions also remove the
     * items the element does not name.
     */
    public void handleAssemblyRelationUpdate(String aProductID, Element aElement) throws Exception
    {
        String action = aElement.getAttribute("Action");
        // Only FullUpdate and FullUpdateOrInsert count as full; any other or missing Action
        // changes only what the element carries and keeps unnamed items.
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        Map old = getItems(aProductID);
        // next starts above the highest existing number: items 1, 2 and 5 give 6, and a product
        // with no items starts at 1.
        long next = 1;
        for (Iterator it = old.keySet().iterator(); it.hasNext();) {
            Long n = (Long) it.next();
            if (n != null && n.longValue() >= next) {
                next = n.longValue() + 1;
            }
        }
        List seen = new ArrayList();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element) || !"Assembly".equals(child.getNodeName())) {
                continue;
            }
            Element e = (Element) child;
            Long number = DataSyndUtil.toLong(getElementValue(e, "ItemNumber"));
            if (number == null) {
                // Each unnumbered child takes next and then increments it, so two unnumbered
                // children after items 1 to 3 become 4 and 5.
                number = new Long(next++);
            }
            // seen records every number handled, so the full-action sweep at the end keeps these
            // items.
            seen.add(number);
            AssemblyItemBean item = (AssemblyItemBean) old.get(number);
            // A number not in the product's current items makes a new bean with parent, number and
            // creation stamps.
            if (item == null) {
                item = (AssemblyItemBean) DataSyndUtil.newBean(AssemblyItemBean.class);
                item.setParentSKUName(aProductID);
                item.setItemNumber(number);
                item.setCreatedBy(DataSyndUtil.getCurrentUserKey());
                item.setCreateDate(DataSyndUtil.now());
            }
            String sku = getElementValue(e, "ProductID");
            // On a full action an absent field is set to null; otherwise an absent field keeps its
            // stored value. Quantity, dates, Coordinates, Shape and PartNumber below follow the
            // same rule.
            if (full || sku != null) {
                item.setSKUName(sku == null ? null : mOwner.getInternalProductID(sku));
            }
            // Name and Description here are the default language's values; they are only ever set,
            // never cleared, even on full actions.
            String defLocale = getDefaultLanguage();
            String name = getLocaleValue(e, "Name", defLocale);
            if (name != null) {
                item.setName(name);
            }
            String desc = getLocaleValue(e, "Description", defLocale);
            if (desc != null) {
                item.setDescription(desc);
            }
            String s = getElementValue(e, "Quantity");
            if (full || s != null) {
                item.setQuantity(DataSyndUtil.toLong(s));
            }
            s = getElementValue(e, "StartDate");
            if (full || s != null) {
                // parseTS gets true for StartDate and false for EndDate.
                item.setStartDate(s == null ? null : ProdMgrUtils.parseTS(true, s));
            }
            s = getElementValue(e, "EndDate");
            if (full || s != null) {
                item.setEndDate(s == null ? null : ProdMgrUtils.parseTS(false, s));
            }
            s = getElementValue(e, "Coordinates");
            if (full || s != null) {
                item.setCoordinates(s);
            }
            s = getElementValue(e, "Shape");
            if (full || s != null) {
                item.setShape(s);
            }
            s = getElementValue(e, "PartNumber");
            if (full || s != null) {
                item.setPartNumber(s);
            }
            item.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
            item.setUpdateDate(DataSyndUtil.now());
            DataSyndUtil.store(item, getTransaction());
            // Runs after the store and passes the key array {parent ID, item number} that
            // updateForLocale expects as aObj.
            updateLocalizedFields(e, new Object[] { aProductID, number });
        }
        if (full) {
            // Only items that existed before this call can be removed; items created in it are not
            // in old.
            for (Iterator it = old.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (!seen.contains(entry.getKey())) {
                    DataSyndUtil.remove((AssemblyItemBean) entry.getValue(), getTransaction());
                }
            }
        }
    }

    /** Stores the Name and Description of one locale of an item (aObj: parent ID, item number). */
    public void updateForLocale(Element aElement, Object aObj, String aLocale) throws Exception
    {
        Object[] key = (Object[]) aObj;
        String name = getLocaleValue(aElement, "Name", aLocale);
        String desc = getLocaleValue(aElement, "Description", aLocale);
        // Nothing is written for this locale when both texts are absent.
        if (name == null && desc == null) {
            return;
        }
        IDsQuery q = QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, key[0]);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ItemNumber", DsQueryOperators.EQUALS, key[1]);
        AssemblyItemBean item = (AssemblyItemBean) DataSyndUtil.newBean(AssemblyItemBean.class);
        DataContext dc = new DataContext();
        // The locale is set on the data context that both restore and persist below receive.
        dc.setLocale(SelnoliaI18N.makeLocale(aLocale));
        dc.setMaxResults(1);
        try {
            item.restore(dc, q);
        } catch (NoDataFoundException e) {
            // An item not found for this key is skipped without an error.
            return;
        }
        if (name != null) {
            item.setName(name);
        }
        if (desc != null) {
            item.setDescription(desc);
        }
        // Saved through the data context directly, not through DataSyndUtil.store with
        // getTransaction.
        item.persist(dc);
    }

    /** The product's items by item number. */
    protected Map getItems(String aProductID) throws Exception
    {
        Map result = new HashMap();
        AssemblyItemListBean list = (AssemblyItemListBean) DataSyndUtil.newBean(AssemblyItemListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        try {
            // A product with no items raises NoDataFoundException here, which becomes an empty
            // map.
            list.restore(dc, QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, aProductID));
        } catch (NoDataFoundException e) {
            return result;
        }
        for (Iterator it = list.getIterator(); it.hasNext();) {
            AssemblyItemBean item = (AssemblyItemBean) it.next();
            // Keyed by the Long item number, the same type handleAssemblyRelationUpdate looks up
            // with.
            result.put(item.getItemNumber(), item);
        }
        return result;
    }
}
