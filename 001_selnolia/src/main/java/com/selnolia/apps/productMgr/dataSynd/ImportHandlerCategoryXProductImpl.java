/*
 * Maps the Path children of a product element to category keys and keeps the product's category
 * assignment records in step with them. parsePath resolves each path through the name resolution
 * service into CategoryAssignment values. Each entry point loads the product's current assignments
 * once with getAssignments, keyed by category. It passes that map down so addAssignments can tell
 * new categories from ones already held. withInsertionPoint supplies the import context's
 * insertion point for a product that neither names nor holds a category, and every newly inserted
 * assignment is followed by inheritFeatures.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.IBizProductCategoryXProductList;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The categories of an imported product: its &lt;Path SequenceID="n"&gt;Hardware/Disks&lt;/Path&gt;
 * elements (full category names, which must exist). A product assigned to a category inherits the
 * category's features. A product that is in no category and names none is put in the import set's
 * insertion point category, when it has one.
 */
public class ImportHandlerCategoryXProductImpl extends ImportHandlerAdapter
{
    /**
     * Prefix joined to the interface name passed to OMWrapper.getObjectByName in each lookup
     * below.
     */
    private static final String API = "com.selnolia.api.appservices.productService.";

    /** One category of a product. */
    public static class CategoryAssignment
    {
        private Long mCategoryKey;
        /**
         * May be null, either from parsePath or for the insertion point assignment; addAssignments
         * then leaves an existing record's sequence unchanged.
         */
        private Long mSequenceId;

        public CategoryAssignment(Long aCategoryKey, Long aSequenceId)
        {
            mCategoryKey = aCategoryKey;
            mSequenceId = aSequenceId;
        }

        public Long getCategoryKey()
        {
            return mCategoryKey;
        }

        public Long getSequenceId()
        {
            return mSequenceId;
        }
    }

    /** The categories named by the Path children of the element (CategoryAssignment objects). */
    public Vector parsePath(Element aElement) throws Exception
    {
        Vector result = new Vector();
        NameResolutionServiceManager ns = NameResolutionServiceManager.getInstance();
        // Only direct Path child elements count; a Path with no text is skipped, while a name that
        // resolves to no key aborts the whole parse with an exception.
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element) || !"Path".equals(child.getNodeName())) {
                continue;
            }
            String path = getTextValue(child);
            if (path == null) {
                continue;
            }
            Long key = (Long) ns.getKeyFromName("CategoryName", path);
            if (key == null) {
                throw new Exception("Unknown category path: " + path);
            }
            // An absent SequenceID attribute reaches DataSyndUtil.toLong as an empty string, since
            // DOM getAttribute returns "" rather than null.
            Long seq = DataSyndUtil.toLong(((Element) child).getAttribute("SequenceID"));
            result.add(new CategoryAssignment(key, seq));
        }
        return result;
    }

    public void insertProduct(String aProductID, Vector aCategories) throws Exception
    {
        // Held categories are never removed here; addAssignments only inserts the missing ones and
        // refreshes the sequence of the others.
        Map old = getAssignments(aProductID);
        addAssignments(aProductID, withInsertionPoint(aCategories, old), old);
    }

    /** The product is in exactly the categories given. */
    public void fullUpdateProduct(String aProductID, Vector aCategories, Element aElement) throws Exception
    {
        Map old = getAssignments(aProductID);
        // Computed before any deletion, so a product that already holds categories gets no
        // insertion point; an empty category list for such a product removes all its assignments.
        Vector wanted = withInsertionPoint(aCategories, old);
        Map keep = new HashMap();
        for (Iterator it = wanted.iterator(); it.hasNext();) {
            CategoryAssignment ca = (CategoryAssignment) it.next();
            keep.put(ca.getCategoryKey(), ca);
        }
        // Deleted records are also dropped from the map through the iterator, so addAssignments
        // does not mistake a deleted assignment for a held one.
        for (Iterator it = old.values().iterator(); it.hasNext();) {
            IBizProductCategoryXProduct pcxp = (IBizProductCategoryXProduct) it.next();
            if (!keep.containsKey(pcxp.getProductCategoryKey())) {
                pcxp.delete();
                it.remove();
            }
        }
        addAssignments(aProductID, wanted, old);
    }

    /** The categories given are added (or get their new sequence). */
    public void incUpdateProduct(String aProductID, Vector aCategories, Element aElement) throws Exception
    {
        Map old = getAssignments(aProductID);
        addAssignments(aProductID, withInsertionPoint(aCategories, old), old);
    }

    public void fullUpdateOrInsertProduct(String aProductID, Vector aCategories, Element aElement) throws Exception
    {
        fullUpdateProduct(aProductID, aCategories, aElement);
    }

    public void incUpdateOrInsertProduct(String aProductID, Vector aCategories, Element aElement) throws Exception
    {
        incUpdateProduct(aProductID, aCategories, aElement);
    }

    /** Removes the product from the categories given. */
    public void deleteProduct(String aProductID, Vector aCategories) throws Exception
    {
        Map old = getAssignments(aProductID);
        // Categories are handled in order, so those before an unassigned one are already deleted
        // when the exception is thrown.
        for (Iterator it = aCategories.iterator(); it.hasNext();) {
            CategoryAssignment ca = (CategoryAssignment) it.next();
            IBizProductCategoryXProduct pcxp = (IBizProductCategoryXProduct) old.get(ca.getCategoryKey());
            if (pcxp == null) {
                throw new Exception("Product " + aProductID + " is not in category " + ca.getCategoryKey());
            }
            pcxp.delete();
        }
    }

    /** The present assignments of a product by category key. */
    protected Map getAssignments(String aProductID) throws Exception
    {
        IBizProductCategoryXProductList list = (IBizProductCategoryXProductList) OMWrapper.getObjectByName(
            API + "IBizProductCategoryXProductList");
        list.restoreByProductID(aProductID);
        Map result = new HashMap();
        List l = list.getProductCategoryXProducts();
        for (int i = 0; i < l.size(); i++) {
            IBizProductCategoryXProduct p = (IBizProductCategoryXProduct) l.get(i);
            result.put(p.getProductCategoryKey(), p);
        }
        return result;
    }

    /** The categories given, or the insertion point for a product in no category. */
    protected Vector withInsertionPoint(Vector aCategories, Map aOld)
    {
        // Example: no categories given and none held, with insertion point 12 in the context,
        // yields one assignment to 12 with no sequence; a missing context, null point or negative
        // point yields an empty list.
        if ((aCategories == null || aCategories.isEmpty()) && aOld.isEmpty()) {
            Long ip = getImportContext() == null ? null : getImportContext().getInsertionPoint();
            Vector v = new Vector();
            if (ip != null && ip.longValue() >= 0) {
                v.add(new CategoryAssignment(ip, null));
            }
            return v;
        }
        // A null list only reaches here when the product already holds categories, and becomes an
        // empty list so callers can iterate it.
        return aCategories == null ? new Vector() : aCategories;
    }

    protected void addAssignments(String aProductID, Vector aCategories, Map aOld) throws Exception
    {
        for (Iterator it = aCategories.iterator(); it.hasNext();) {
            CategoryAssignment ca = (CategoryAssignment) it.next();
            IBizProductCategoryXProduct pcxp = (IBizProductCategoryXProduct) aOld.get(ca.getCategoryKey());
            if (pcxp != null) {
                // Only a non-null sequence that differs from the stored one causes an update.
                if (ca.getSequenceId() != null && !ca.getSequenceId().equals(pcxp.getSequenceId())) {
                    pcxp.setSequenceId(ca.getSequenceId());
                    pcxp.update(getTransaction());
                }
                continue;
            }
            pcxp = (IBizProductCategoryXProduct) OMWrapper.getObjectByName(API + "IBizProductCategoryXProduct");
            pcxp.setProductID(aProductID);
            pcxp.setProductCategoryKey(ca.getCategoryKey());
            pcxp.setSequenceId(ca.getSequenceId());
            pcxp.insert(getTransaction());
            // Recording the new record makes a repeated category later in the same list take the
            // update path instead of inserting a second record.
            aOld.put(ca.getCategoryKey(), pcxp);
            inheritFeatures(aProductID, ca.getCategoryKey());
        }
    }

    /** Gives the product the features of the category (as inherited). */
    protected void inheritFeatures(String aProductID, Long aCategoryKey) throws Exception
    {
        IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(API + "IBizProductCategory");
        pc.setProductCategoryKey(aCategoryKey);
        // Stops without error when the category cannot be restored or has no feature keys; the
        // features are assigned only if the product also restores.
        if (!pc.restoreAndReturnBoolean()) {
            return;
        }
        List keys = pc.getFeatureKeys();
        if (keys == null || keys.isEmpty()) {
            return;
        }
        IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName(API + "IBizProduct");
        pb.setProductID(aProductID);
        if (pb.restoreAndReturnBoolean()) {
            pb.assignFeature(8L, keys);
        }
    }
}
