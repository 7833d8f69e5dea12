/*
 * Wraps one product-rule-item bean and passes each getter and setter straight through to it. load,
 * create, update and remove read or store that bean through a new DataContext on each call. The
 * bean is either a fresh one from OMWrapper, one restored by key in load, or one handed in by a
 * caller such as BizProdRuleSet.getValues. The enabled flag is the only field the wrapper
 * converts, between a boolean and the stored letter.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizProdRuleItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccProductRuleItem;
import com.selnolia.bean.simple.ProductRuleItemBean;

import java.sql.Timestamp;

/**
 * Business wrapper around one ProductRuleItemBean: a rule of a product rule set, with its
 * priority, sequence number, dates and whether it is enabled ("Y" or "N").
 */
public class BizProdRuleItem extends BizCmgtElement implements IBizProdRuleItem {

    /**
     * Every instance starts with a fresh bean from OMWrapper; the bean-taking constructor then
     * replaces it.
     */
    private ProductRuleItemBean m_itemBean = (ProductRuleItemBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleItemBean");

    public BizProdRuleItem() throws ICCException {
    }

    public BizProdRuleItem(Long id) throws ICCException {
        load(id);
    }

    /**
     * The bean must be a ProductRuleItemBean, else the cast throws ClassCastException.
     */
    public BizProdRuleItem(IAccProductRuleItem bean) throws ICCException {
        m_itemBean = (ProductRuleItemBean)bean;
    }

    /**
     * Returns 0 after restoring the row of key id, or -1 for a key of 0 or below without touching
     * the bean; id must not be null, since the comparison unboxes it.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_itemBean.setProductRuleItemKey(id);
            try {
                m_itemBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            return 0;
        }
        return -1;
    }

    /**
     * create and update make the same persist call.
     */
    public int create() throws ICCException {
        m_itemBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_itemBean.persist(new DataContext());
        return 0;
    }

    public int remove() throws ICCException {
        // Erases and persists the row, then swaps in a fresh bean so the wrapper stops holding the
        // deleted row's values.
        m_itemBean.erase();
        m_itemBean.persist(new DataContext());
        m_itemBean = (ProductRuleItemBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductRuleItemBean");
        return 0;
    }

    public int getElementType() { return 16; }

    public Long getId() { return m_itemBean.getProductRuleItemKey(); }
    public Long getRuleId() { return m_itemBean.getRuleId(); }
    public Long getPriority() { return m_itemBean.getPriority(); }
    public Long getSequenceNumber() { return m_itemBean.getSequenceNumber(); }
    public Timestamp getRuleItemStartDate() { return m_itemBean.getRuleItemStartDate(); }
    public Timestamp getRuleItemEndDate() { return m_itemBean.getRuleItemEndDate(); }
    public Long getCreatedBy() { return m_itemBean.getCreatedBy(); }

    /**
     * Only "N" in either case reads as disabled: "Y", "y", null or any other stored value all
     * return true.
     */
    public boolean getIsEnabled() {
        return !"N".equalsIgnoreCase(m_itemBean.getIsEnabled());
    }

    public void setIsEnabled(boolean enabled) throws ICCException {
        m_itemBean.setIsEnabled(enabled ? "Y" : "N");
    }

    public void setRuleId(Long ruleId) throws ICCException { m_itemBean.setRuleId(ruleId); }
    public void setRuleSetId(Long ruleSetId) throws ICCException { m_itemBean.setRuleSetId(ruleSetId); }
    public void setPriority(Long priority) throws ICCException { m_itemBean.setPriority(priority); }
    public void setSequenceNumber(Long seq) throws ICCException { m_itemBean.setSequenceNumber(seq); }
    public void setRuleItemStartDate(Timestamp date) throws ICCException { m_itemBean.setRuleItemStartDate(date); }
    public void setRuleItemEndDate(Timestamp date) throws ICCException { m_itemBean.setRuleItemEndDate(date); }
    public void setCreatedBy(Long userKey) throws ICCException { m_itemBean.setCreatedBy(userKey); }
    public void setCreationDate(Timestamp date) throws ICCException { m_itemBean.setCreateDate(date); }
    public void setUpdatedBy(Long userKey) throws ICCException { m_itemBean.setUpdatedBy(userKey); }
    public void setUpdateDate(Timestamp date) throws ICCException { m_itemBean.setUpdateDate(date); }
}
