/*
 * Turns the AssignedRuleSet children of a product element into unsaved ProductRuleAssignmentBean
 * objects, numbered by position in document order. These are applied against the product's present
 * assignments, which are keyed by rule set key. A new rule set is stored, a present one is stored
 * again only when its position changed, and a full action first removes the assignments the
 * element does not name. Rule sets are looked up by name, and an unknown name aborts the parse.
 * Deletion removes the present assignment of each given rule set.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.bean.simple.ProductRuleAssignmentBean;
import com.selnolia.bean.simple.ProductRuleSetBean;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rule sets (visual modeler) assigned to an imported product:
 * &lt;AssignedRuleSet&gt;rule set name&lt;/AssignedRuleSet&gt;, in order (Position 0, 1 ...). The rule sets
 * must exist.
 */
public class ImportHandlerRuleSetAssignImpl extends ImportHandlerAdapter
{
    /** New (unsaved) ProductRuleAssignmentBean objects of the AssignedRuleSet children. */
    public Vector parseAssignedRuleSetSelnoliaElement(Element aElement, String aProductID) throws Exception
    {
        Vector result = new Vector();
        // Counts only named rule sets, so children A, an empty one, then B get positions 0 and 1.
        long position = 0;
        for (Node child = aElement.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element) || !"AssignedRuleSet".equals(child.getNodeName())) {
                continue;
            }
            String name = getTextValue(child);
            if (name == null) {
                continue;
            }
            // Rule sets are found by RuleSetName; none are created here.
            ProductRuleSetBean rs = (ProductRuleSetBean) DataSyndUtil.restoreBy(ProductRuleSetBean.class, "RuleSetName", name);
            if (rs == null) {
                throw new Exception("Unknown rule set " + name);
            }
            // The bean is only filled in here; storing it is left to the update.
            ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean) DataSyndUtil.newBean(ProductRuleAssignmentBean.class);
            pra.setProductId(aProductID);
            pra.setRuleSetKey(rs.getProductRuleSetKey());
            pra.setPosition(new Long(position++));
            pra.setCreatedBy(DataSyndUtil.getCurrentUserKey());
            pra.setCreateDate(DataSyndUtil.now());
            result.add(pra);
        }
        return result;
    }

    /**
     * Assigns the rule sets of the element (new ones are added, present ones get their new
     * position); full actions also remove the assignments the element does not name.
     * @param aOldAssignments the present assignments by rule set key
     */
    public void handleAssignedRuleSetRelationUpdate(String aProductID, Element aElement, HashMap aOldAssignments) throws Exception
    {
        String action = aElement.getAttribute("Action");
        boolean full = "FullUpdate".equals(action) || "FullUpdateOrInsert".equals(action);
        Vector assignments = parseAssignedRuleSetSelnoliaElement(aElement, aProductID);
        // Works on a copy so the removals below leave the caller's map unchanged.
        HashMap old = aOldAssignments == null ? new HashMap() : new HashMap(aOldAssignments);
        // The rule set keys the element names, used for the full-action check.
        HashMap wanted = new HashMap();
        for (Iterator it = assignments.iterator(); it.hasNext();) {
            ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean) it.next();
            wanted.put(pra.getRuleSetKey(), pra);
        }
        if (full) {
            for (Iterator it = old.values().iterator(); it.hasNext();) {
                ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean) it.next();
                if (!wanted.containsKey(pra.getRuleSetKey())) {
                    DataSyndUtil.remove(pra, getTransaction());
                    // Removing through the values iterator also drops the entry from the copied
                    // map, so the copy holds only the assignments that remain.
                    it.remove();
                }
            }
        }
        for (Iterator it = assignments.iterator(); it.hasNext();) {
            ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean) it.next();
            // aOldAssignments must be keyed by values equal to getRuleSetKey, or every rule set
            // looks new and is stored again.
            ProductRuleAssignmentBean present = (ProductRuleAssignmentBean) old.get(pra.getRuleSetKey());
            if (present == null) {
                DataSyndUtil.store(pra, getTransaction());
            } else if (pra.getPosition() != null && !pra.getPosition().equals(present.getPosition())) {
                present.setPosition(pra.getPosition());
                present.setUpdatedBy(DataSyndUtil.getCurrentUserKey());
                present.setUpdateDate(DataSyndUtil.now());
                DataSyndUtil.store(present, getTransaction());
            }
        }
    }

    /** Removes the assignments of the rule sets given. */
    public void deleteAssignedRuleSets(Vector aAssignments, HashMap aOldAssignments) throws Exception
    {
        for (Iterator it = aAssignments.iterator(); it.hasNext();) {
            ProductRuleAssignmentBean pra = (ProductRuleAssignmentBean) it.next();
            // Without a map of present assignments, every rule set is reported as not assigned.
            ProductRuleAssignmentBean present = aOldAssignments == null ? null
                : (ProductRuleAssignmentBean) aOldAssignments.get(pra.getRuleSetKey());
            if (present == null) {
                // A rule set that is not assigned aborts the call; the earlier ones are already
                // removed in the transaction.
                throw new Exception("Rule set " + pra.getRuleSetKey() + " is not assigned to product " + pra.getProductId());
            }
            DataSyndUtil.remove(present, getTransaction());
        }
    }
}
