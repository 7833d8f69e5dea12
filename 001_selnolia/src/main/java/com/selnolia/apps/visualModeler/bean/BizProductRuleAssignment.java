/*
 * Wraps one product-rule-assignment bean and resolves its rule-set key to the rule set through
 * OMWrapper.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizProductRuleAssignment;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccProductRuleAssignment;
import com.selnolia.bean.simple.ProductRuleAssignmentBean;

/**
 * Business wrapper around one ProductRuleAssignmentBean: a rule set assigned to a product.
 */
public class BizProductRuleAssignment extends BizCmgtElement implements IBizProductRuleAssignment {

    /**
     * Stays null until setProductRuleAssignment is called, so that call must come before
     * getRuleSet.
     */
    private ProductRuleAssignmentBean m_assignmentBean = null;

    public BizProductRuleAssignment() throws ICCException {
    }

    public void setProductRuleAssignment(IAccProductRuleAssignment bean) {
        m_assignmentBean = (ProductRuleAssignmentBean)bean;
    }

    /**
     * The assigned rule set.
     */
    public IBizProdRuleSet getRuleSet() throws ICCException {
        // Looks up the set afresh on every call; nothing is cached.
        return (IBizProdRuleSet)OMWrapper.getObject(IBizProdRuleSet.class, m_assignmentBean.getRuleSetKey());
    }
}
