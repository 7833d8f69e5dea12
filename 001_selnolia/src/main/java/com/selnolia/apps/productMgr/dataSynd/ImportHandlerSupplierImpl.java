/*
 * Resolves the ProductSupplier children of a product element to partner keys and applies them to
 * the product through IBizProduct's supplier calls. Insert and both incremental actions only
 * assign the given partners. Both full actions first unassign the present suppliers not in the
 * list and then assign the list. Present suppliers are read from an IBizProductSupplierList
 * restored by product, and each call restores its own product object by ID. Deletion checks every
 * key against the present suppliers before removing any.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductSupplier;
import com.selnolia.api.appservices.productService.IBizProductSupplierList;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.objmgr.OMWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The suppliers of an imported product: its &lt;ProductSupplier&gt;partner name&lt;/ProductSupplier&gt;
 * elements (the partners must exist).
 */
public class ImportHandlerSupplierImpl extends ImportHandlerAdapter
{
    /**
     * Package prefix of the object manager names, joined with an interface name for each lookup.
     */
    private static final String API = "com.selnolia.api.appservices.productService.";

    /** The partner keys (Long) of the ProductSupplier children. */
    public List parseSupplierSelnoliaElement(Element aElement) throws Exception
    {
        List result = new ArrayList();
        NameResolutionServiceManager ns = NameResolutionServiceManager.getInstance();
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only direct ProductSupplier children count.
            if (!(child instanceof Element) || !"ProductSupplier".equals(child.getNodeName())) {
                continue;
            }
            String name = getTextValue(child);
            if (name == null) {
                continue;
            }
            // Names resolve to partner keys; an unknown partner aborts the parse.
            Long key = (Long) ns.getKeyFromName("PartnerName", name);
            if (key == null) {
                throw new Exception("Unknown supplier: " + name);
            }
            // Repeated names give one key, in first-seen order.
            if (!result.contains(key)) {
                result.add(key);
            }
        }
        return result;
    }

    public void insertSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        // Assigns every given key with the current user recorded; keys already assigned are passed
        // too.
        getProduct(aProductID).assignSuppliers(aPartnerKeys, DataSyndUtil.getCurrentUserKey());
    }

    /** The product has exactly the suppliers given. */
    public void fullUpdateSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        List old = getSupplierKeys(aProductID);
        List remove = new ArrayList();
        for (Iterator it = old.iterator(); it.hasNext();) {
            Object key = it.next();
            // Keys compare by equals, so present and given keys must be the same type; present 1,
            // 2, 3 with given 2, 4 removes 1 and 3, then assigns 2 and 4.
            if (!aPartnerKeys.contains(key)) {
                remove.add(key);
            }
        }
        IBizProduct pb = getProduct(aProductID);
        // The unassign call is skipped when every present supplier stays.
        if (!remove.isEmpty()) {
            pb.unassignSuppliers(remove);
        }
        pb.assignSuppliers(aPartnerKeys, DataSyndUtil.getCurrentUserKey());
    }

    public void incUpdateSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        // An incremental update never removes suppliers, so it is the same as insert.
        insertSupplier(aProductID, aPartnerKeys);
    }

    public void fullUpdateOrInsertSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        // Behaves exactly like a full update.
        fullUpdateSupplier(aProductID, aPartnerKeys);
    }

    public void incUpdateOrInsertSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        // Behaves exactly like insert.
        insertSupplier(aProductID, aPartnerKeys);
    }

    public void deleteSupplier(String aProductID, List aPartnerKeys) throws Exception
    {
        // The list must not be null; an empty one returns before any lookup.
        if (aPartnerKeys.isEmpty()) {
            return;
        }
        List old = getSupplierKeys(aProductID);
        for (Iterator it = aPartnerKeys.iterator(); it.hasNext();) {
            Object key = it.next();
            // Every key is checked before anything is removed, so one unassigned key leaves all
            // suppliers in place.
            if (!old.contains(key)) {
                throw new Exception("Supplier " + key + " is not assigned to product " + aProductID);
            }
        }
        getProduct(aProductID).unassignSuppliers(aPartnerKeys);
    }

    protected IBizProduct getProduct(String aProductID) throws Exception
    {
        IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName(API + "IBizProduct");
        pb.setProductID(aProductID);
        if (!pb.restoreAndReturnBoolean()) {
            throw new Exception("Product " + aProductID + " does not exist");
        }
        return pb;
    }

    protected List getSupplierKeys(String aProductID) throws Exception
    {
        // Loads the product's supplier rows, with null passed as the second argument.
        IBizProductSupplierList psl = (IBizProductSupplierList) OMWrapper.getObjectByName(API + "IBizProductSupplierList");
        psl.restoreByProduct(aProductID, null);
        List result = new ArrayList();
        for (Iterator it = psl.getProductSuppliers().iterator(); it.hasNext();) {
            // Only the partner keys are kept, for comparison with the keys from parsing.
            result.add(((IBizProductSupplier) it.next()).getPartnerKey());
        }
        return result;
    }
}
