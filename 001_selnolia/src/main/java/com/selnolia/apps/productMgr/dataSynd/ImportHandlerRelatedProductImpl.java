/*
 * Turns the related-item children of a product element into RelatedItem records and applies them
 * to the product through the IBizProduct related-item calls. Parsing resolves category names to
 * keys and gives each element type a default relation when none is set. The items are then grouped
 * by item type and relation, since each assign, unassign and sort-order call works on one such
 * kind at a time. A full action first compares each of four fixed kinds against the product's
 * present items and unassigns the ones not named; then every group is assigned and its sort orders
 * are set. Deletion groups the given items the same way and unassigns each group.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.reference.apps.productMgr.ProductRelatedItemsConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The related items of an imported product: &lt;RelatedProductID RelationID="1" SortOrder="2"&gt;P9&lt;/RelatedProductID&gt;
 * (a related product; without RelationID an accessory) and &lt;CategoryName RelationID="4"
 * SortOrder="1"&gt;Hardware/Disks&lt;/CategoryName&gt; (a related category).
 */
public class ImportHandlerRelatedProductImpl extends ImportHandlerAdapter
{
    /**
     * Package prefix of the object manager names; joined with an interface name to look up the
     * implementation in getProduct.
     */
    private static final String API = "com.selnolia.api.appservices.productService.";

    /** One related item. */
    public static class RelatedItem
    {
        private String mID;
        private Long mItemType;
        private Long mRelationId;
        private Long mSortOrder;

        public RelatedItem(String aID, Long aItemType, Long aRelationId, Long aSortOrder)
        {
            mID = aID;
            mItemType = aItemType;
            mRelationId = aRelationId;
            mSortOrder = aSortOrder;
        }

        /** The product ID, or the category key as text. */
        public String getID()
        {
            return mID;
        }

        public Long getItemType()
        {
            return mItemType;
        }

        public Long getRelationId()
        {
            return mRelationId;
        }

        public Long getSortOrder()
        {
            return mSortOrder;
        }

        /**
         * Grouping key that joins item type and relation with a slash, so an item of type 1 under
         * relation 4 gets "1/4"; handleRelatedProductRelationUpdate builds the same string for its
         * fixed kinds, so the two formats must stay identical.
         */
        String group()
        {
            return mItemType + "/" + mRelationId;
        }
    }

    /** The related items (RelatedItem objects) of the element. */
    public List parseRelatedProductSelnoliaElement(Element aElement) throws Exception
    {
        List result = new ArrayList();
        NameResolutionServiceManager ns = NameResolutionServiceManager.getInstance();
        // Walks only direct children; text and other non-element nodes are skipped, and elements
        // with other names fall through both branches below and are ignored.
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            Element e = (Element) child;
            String value = getTextValue(e);
            // An element with no text value adds no item.
            if (value == null) {
                continue;
            }
            // When toLong gives null, the relation falls back to the default for the element type
            // and the item carries no sort order.
            Long relationId = DataSyndUtil.toLong(e.getAttribute("RelationID"));
            Long sortOrder = DataSyndUtil.toLong(e.getAttribute("SortOrder"));
            if ("RelatedProductID".equals(e.getNodeName())) {
                result.add(new RelatedItem(value, ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE,
                    relationId == null ? ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES : relationId, sortOrder));
            } else if ("CategoryName".equals(e.getNodeName())) {
                // Category names are resolved to keys; an unknown name aborts the whole parse, so
                // nothing of this element is applied.
                Long key = (Long) ns.getKeyFromName("CategoryName", value);
                if (key == null) {
                    throw new Exception("Unknown related category: " + value);
                }
                // The key is stored as text so it compares equal to the category IDs that
                // getRelatedIDs builds with String.valueOf.
                result.add(new RelatedItem(key.toString(), ProductRelatedItemsConstants.CATEGORY_ASSIGN_TYPE,
                    relationId == null ? ProductRelatedItemsConstants.PRODUCT_RELATION_ID_RELATED_CATEGORIES : relationId, sortOrder));
            }
        }
        return result;
    }

    /**
     * Adds the related items of the element (full actions also remove the items of the same kinds
     * of relation that the element does not name) and sets their sort orders.
     */
    public void handleRelatedProductRelationUpdate(String aProductID, Element aElement) throws Exception
    {
        String action = aElement.getAttribute("Action");
        // Only these two actions prune; any other action only adds items and sets their orders.
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        // Parsing runs before the product is restored, so an unknown category fails even when the
        // product is missing.
        Map groups = group(parseRelatedProductSelnoliaElement(aElement));
        IBizProduct pb = getProduct(aProductID);
        if (full) {
            // Only these four kinds are pruned; a group under any other relation is still assigned
            // below, but its older items stay.
            Long[][] kinds = {
                { ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES },
                { ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ALTERNATE },
                { ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, ProductRelatedItemsConstants.PRODUCT_RELATION_ID_COMPETITIVE },
                { ProductRelatedItemsConstants.CATEGORY_ASSIGN_TYPE, ProductRelatedItemsConstants.PRODUCT_RELATION_ID_RELATED_CATEGORIES },
            };
            for (int i = 0; i < kinds.length; i++) {
                // For a kind the element does not name, groups.get gives null, ids turns that into
                // an empty list, and every present item of that kind is removed.
                List wanted = ids((List) groups.get(kinds[i][0] + "/" + kinds[i][1]));
                List remove = new ArrayList();
                // IDs compare as strings: product IDs directly and category keys as text, matching
                // the IDs made by the parser.
                for (Iterator it = getRelatedIDs(pb, kinds[i][0], kinds[i][1]).iterator(); it.hasNext();) {
                    Object id = it.next();
                    if (!wanted.contains(id)) {
                        remove.add(id);
                    }
                }
                if (!remove.isEmpty()) {
                    pb.unassignRelatedItems(remove, kinds[i][0], kinds[i][1]);
                }
            }
        }
        for (Iterator it = groups.values().iterator(); it.hasNext();) {
            List items = (List) it.next();
            // Each group list holds at least one item, because group only creates a list when it
            // adds to it; the first item supplies the kind for the calls.
            RelatedItem first = (RelatedItem) items.get(0);
            // All IDs of the group are passed, including those already assigned; repeated IDs are
            // dropped by ids.
            pb.assignRelatedItems(ids(items), first.getItemType(), first.getRelationId());
            Map order = new HashMap();
            for (Iterator iit = items.iterator(); iit.hasNext();) {
                RelatedItem ri = (RelatedItem) iit.next();
                if (ri.getSortOrder() != null) {
                    // Sort orders go over as text, keyed by ID; if one ID appears twice with
                    // orders, the later one wins, so P9 with 2 and then 5 sends 5.
                    order.put(ri.getID(), ri.getSortOrder().toString());
                }
            }
            // A group without any sort order makes no sort-order call.
            if (!order.isEmpty()) {
                pb.updateRelatedItemsSortOrder(order, first.getItemType(), first.getRelationId());
            }
        }
    }

    /** Removes the related items given. */
    public void deleteRelatedProduct(String aProductID, List aRelatedItems) throws Exception
    {
        // With nothing to remove it returns before the product is looked up, so a missing product
        // is not reported here.
        if (aRelatedItems == null || aRelatedItems.isEmpty()) {
            return;
        }
        IBizProduct pb = getProduct(aProductID);
        // Each kind needs its own unassign call, so the items are grouped by item type and
        // relation first.
        for (Iterator it = group(aRelatedItems).values().iterator(); it.hasNext();) {
            List items = (List) it.next();
            RelatedItem first = (RelatedItem) items.get(0);
            pb.unassignRelatedItems(ids(items), first.getItemType(), first.getRelationId());
        }
    }

    /**
     * Gets a new product object from the object manager and loads it by ID; a product that cannot
     * be restored raises an exception instead of returning an empty object.
     */
    protected IBizProduct getProduct(String aProductID) throws Exception
    {
        IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName(API + "IBizProduct");
        pb.setProductID(aProductID);
        if (!pb.restoreAndReturnBoolean()) {
            throw new Exception("Product " + aProductID + " does not exist");
        }
        return pb;
    }

    /** The IDs of the product's related items of one kind. */
    protected List getRelatedIDs(IBizProduct aProduct, Long aItemType, Long aRelationId) throws Exception
    {
        List result = new ArrayList();
        List items;
        try {
            items = aProduct.getRelatedItems(aItemType, aRelationId);
        } catch (Exception e) {
            throw e;
        }
        // Only products and categories give IDs; any other object in the list is skipped.
        for (Iterator it = items.iterator(); it.hasNext();) {
            Object o = it.next();
            if (o instanceof IBizProduct) {
                result.add(((IBizProduct) o).getProductID());
            } else if (o instanceof IBizProductCategory) {
                result.add(String.valueOf(((IBizProductCategory) o).getProductCategoryKey()));
            }
        }
        return result;
    }

    private static Map group(List aItems)
    {
        // LinkedHashMap keeps the groups in the order their first items appear, so the assign
        // calls follow document order.
        Map groups = new LinkedHashMap();
        for (Iterator it = aItems.iterator(); it.hasNext();) {
            RelatedItem ri = (RelatedItem) it.next();
            List l = (List) groups.get(ri.group());
            if (l == null) {
                l = new ArrayList();
                groups.put(ri.group(), l);
            }
            l.add(ri);
        }
        return groups;
    }

    private static List ids(List aItems)
    {
        List result = new ArrayList();
        if (aItems != null) {
            for (Iterator it = aItems.iterator(); it.hasNext();) {
                String id = ((RelatedItem) it.next()).getID();
                // Drops repeated IDs but keeps first-seen order, so P9, P3, P9 gives P9, P3.
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
        }
        return result;
    }
}
