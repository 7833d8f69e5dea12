/*
 * Wraps one product-rule-set bean, reads and writes it by key through load, create and update, and
 * adds queries that span the set: its rule items and the config rules not yet among them.
 * getValues reads the item rows whose RuleSetId is the set's key, sorted by sequence number, and
 * wraps each as a BizProdRuleItem; getUnattachedRules builds on that result. remove deletes in
 * dependency order: rule items and product assignments go before the set itself. Each query and
 * store uses its own DataContext, except remove, which shares one across its three deletions.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizProdRuleItem;
import com.selnolia.api.apps.visualModeler.IBizProdRuleSet;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.IAccProductRuleSet;
import com.selnolia.bean.simple.IRdProductRuleSet;
import com.selnolia.bean.simple.ProductRuleAssignmentListBean;
import com.selnolia.bean.simple.ProductRuleItemBean;
import com.selnolia.bean.simple.ProductRuleItemListBean;
import com.selnolia.bean.simple.ProductRuleSetBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one ProductRuleSetBean: a named, dated list of rules (the rule items)
 * that products are assigned to.
 */
public class BizProdRuleSet extends BizCmgtElement implements IBizProdRuleSet {

    private static final Logger log = LogManager.getLogger(BizProdRuleSet.class);

    /**
     * Replaced by the bean-taking constructor and by setRuleSet; the default constructor keeps
     * this fresh bean.
     */
    private ProductRuleSetBean m_ruleSetBean = (ProductRuleSetBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleSetBean");

    public BizProdRuleSet() throws ICCException {
    }

    public BizProdRuleSet(Long id) throws ICCException {
        load(id);
    }

    public BizProdRuleSet(IAccProductRuleSet bean) throws ICCException {
        setRuleSet(bean);
    }

    /**
     * Returns 0 after restoring the row of key id, or -1 for a key of 0 or below; a null id throws
     * on unboxing.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_ruleSetBean.setProductRuleSetKey(id);
            try {
                m_ruleSetBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            return 0;
        }
        return -1;
    }

    /**
     * create and update make the same persist call on the set bean alone; rule items are stored
     * through their own wrappers.
     */
    public int create() throws ICCException {
        m_ruleSetBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_ruleSetBean.persist(new DataContext());
        return 0;
    }

    /**
     * Removes the rule items and the assignments of the set to products, then the set.
     */
    public int remove() throws ICCException {
        // One DataContext carries the restores and persists of all three deletions.
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        ProductRuleItemListBean items = (ProductRuleItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleItemListBean");
        // Both queries key off getId(), which reads the set bean, so they must run before that
        // bean is erased and replaced at the end.
        items.restore(dc, QueryHelper.newWhereClause("RuleSetId", DsQueryOperators.EQUALS, getId()));
        // erase on the list bean followed by persist deletes the rows it restored.
        items.erase();
        items.persist(dc);
        ProductRuleAssignmentListBean assignments = (ProductRuleAssignmentListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleAssignmentListBean");
        assignments.restore(dc, QueryHelper.newWhereClause("RuleSetKey", DsQueryOperators.EQUALS, getId()));
        assignments.erase();
        assignments.persist(dc);
        m_ruleSetBean.erase();
        m_ruleSetBean.persist(dc);
        // A fresh bean replaces the erased one, so getId() and the other getters no longer return
        // the removed set's values.
        m_ruleSetBean = (ProductRuleSetBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleSetBean");
        return 0;
    }

    public void generateKeys() throws ICCException {
        m_ruleSetBean.generateKeys();
    }

    public int getElementType() { return 15; }

    public Long getId() { return m_ruleSetBean.getProductRuleSetKey(); }
    public Long getProductRuleSetKey() { return m_ruleSetBean.getProductRuleSetKey(); }
    public String getRuleSetName() { return m_ruleSetBean.getRuleSetName(); }
    public String getRuleSetDescription() { return m_ruleSetBean.getRuleSetDescription(); }
    public Timestamp getRuleSetStartDate() { return m_ruleSetBean.getRuleSetStartDate(); }
    public Timestamp getRuleSetEndDate() { return m_ruleSetBean.getRuleSetEndDate(); }
    public Long getCreatedBy() { return m_ruleSetBean.getCreatedBy(); }

    public void setRuleSetName(String name) throws ICCException { m_ruleSetBean.setRuleSetName(name); }
    public void setRuleSetDescription(String description) throws ICCException { m_ruleSetBean.setRuleSetDescription(description); }
    public void setRuleSetStartDate(Timestamp date) throws ICCException { m_ruleSetBean.setRuleSetStartDate(date); }
    public void setRuleSetEndDate(Timestamp date) throws ICCException { m_ruleSetBean.setRuleSetEndDate(date); }
    public void setCreatedBy(Long userKey) throws ICCException { m_ruleSetBean.setCreatedBy(userKey); }
    public void setCreationDate(Timestamp date) throws ICCException { m_ruleSetBean.setCreateDate(date); }
    public void setUpdatedBy(Long userKey) throws ICCException { m_ruleSetBean.setUpdatedBy(userKey); }
    public void setUpdateDate(Timestamp date) throws ICCException { m_ruleSetBean.setUpdateDate(date); }

    public IRdProductRuleSet getRuleSet() {
        return m_ruleSetBean;
    }

    /**
     * The bean must be a ProductRuleSetBean, else the cast throws ClassCastException; the wrapper
     * holds that same object.
     */
    public void setRuleSet(IAccProductRuleSet bean) {
        m_ruleSetBean = (ProductRuleSetBean)bean;
    }

    /**
     * The rule items (IBizProdRuleItem) of the set in sequence order.
     */
    public ArrayList getValues() throws ICCException {
        ArrayList result = new ArrayList();
        // An unsaved set has no key, so an empty list is returned without a query; every other
        // call queries again, as nothing is cached.
        if (getId() == null) return result;
        ProductRuleItemListBean items = (ProductRuleItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleItemListBean");
        items.addSort("SequenceNumber", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        items.restore(dc, QueryHelper.newWhereClause("RuleSetId", DsQueryOperators.EQUALS, getId()));
        ListIterator li = items.getIterator();
        while (li.hasNext()) {
            // Wraps the restored bean directly rather than reloading each item by key.
            result.add(new BizProdRuleItem((ProductRuleItemBean)li.next()));
        }
        return result;
    }

    /**
     * The rules (IBizRule) not yet in the set, by name.
     */
    public ArrayList getUnattachedRules() throws ICCException {
        // Example: if the items point at rules 5 and 9 and the config rules are A (5), B (7) and C
        // (9), only B is returned.
        HashSet attached = new HashSet();
        // For an unsaved set getValues is empty, so every rule read below is returned.
        ArrayList items = getValues();
        for (int i = 0; i < items.size(); i++) {
            attached.add(((IBizProdRuleItem)items.get(i)).getRuleId());
        }
        ConfigRuleListBean rules = (ConfigRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
        rules.addSort("Name", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // Unlike getValues, this restore passes no where clause; the result is sorted by name.
        rules.restore(dc, null);
        ArrayList result = new ArrayList();
        ListIterator li = rules.getIterator();
        while (li.hasNext()) {
            ConfigRuleBean bean = (ConfigRuleBean)li.next();
            // Matching uses Long equality between the item's rule id and the rule's ConfigRuleKey.
            if (attached.contains(bean.getConfigRuleKey())) continue;
            // Each rule wrapper comes from OMWrapper and is given the restored bean instead of
            // being loaded by key.
            IBizRule rule = (IBizRule)OMWrapper.getObject(IBizRule.class);
            rule.setConfigRuleBean(bean);
            result.add(rule);
        }
        return result;
    }
}
