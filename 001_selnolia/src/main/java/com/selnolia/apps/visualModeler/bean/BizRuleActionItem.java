/*
 * Wraps one rule-action-item bean: the item an expansion action picks, with its result range,
 * quantity, quantity formula and sequence number. load, create, update and remove read or store
 * the bean through a new DataContext on each call. clone stores a copy under another action, and
 * toXML writes the item as one actionitem element. BizRuleAction holds the list of these wrappers
 * and calls remove, clone and toXML on each.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccRuleActionItem;
import com.selnolia.bean.simple.RuleActionItemBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one RuleActionItemBean: an item an expansion action picks, with the
 * range of the action's formula value it applies to and the formula of its quantity.
 */
public class BizRuleActionItem extends BizCmgtElement implements IBizRuleActionItem {

    private static final Logger log = LogManager.getLogger(BizRuleActionItem.class);

    /**
     * Each instance starts with a fresh bean from OMWrapper; setRuleActionItemBean replaces it
     * with a bean the caller restored.
     */
    private RuleActionItemBean m_itemBean = (RuleActionItemBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionItemBean");

    public BizRuleActionItem() throws ICCException {
    }

    public BizRuleActionItem(Long id) throws ICCException {
        load(id);
    }

    /**
     * Returns 0 after restoring the row of key id, or -1 for a key of 0 or below; a null id throws
     * on unboxing.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_itemBean.setRuleActionItemKey(id);
            try {
                m_itemBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            return 0;
        }
        return -1;
    }

    public int create() throws ICCException {
        m_itemBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_itemBean.persist(new DataContext());
        return 0;
    }

    public int remove() throws ICCException {
        // Erases and persists the row, then swaps in a fresh bean so later getters no longer
        // return the deleted row's values.
        m_itemBean.erase();
        m_itemBean.persist(new DataContext());
        m_itemBean = (RuleActionItemBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionItemBean");
        return 0;
    }

    public int getElementType() { return 12; }

    public Long getId() { return m_itemBean.getRuleActionItemKey(); }

    /**
     * The action the item belongs to; the model's sorted item list groups items by it.
     */
    public Long getParentId() { return m_itemBean.getActionKey(); }

    public String getItem() { return m_itemBean.getItem(); }
    public Long getResultMin() { return m_itemBean.getResultMin(); }
    public Long getResultMax() { return m_itemBean.getResultMax(); }
    public Long getQuantity() { return m_itemBean.getQuantity(); }
    public String getQuantityFormula() { return m_itemBean.getQuantityFormula(); }
    public Long getSequenceNumber() { return m_itemBean.getSequenceNumber(); }

    public void setActionKey(Long key) throws ICCException { m_itemBean.setActionKey(key); }
    public void setItem(String item) throws ICCException { m_itemBean.setItem(item); }
    public void setResultMin(Long min) throws ICCException { m_itemBean.setResultMin(min); }
    public void setResultMax(Long max) throws ICCException { m_itemBean.setResultMax(max); }
    public void setQuantity(Long qty) throws ICCException { m_itemBean.setQuantity(qty); }
    public void setQuantityFormula(String formula) throws ICCException { m_itemBean.setQuantityFormula(formula); }
    public void setSequenceNumber(Long seq) throws ICCException { m_itemBean.setSequenceNumber(seq); }

    /**
     * The bean must be a RuleActionItemBean, else the cast throws ClassCastException.
     */
    public void setRuleActionItemBean(IAccRuleActionItem bean) {
        m_itemBean = (RuleActionItemBean)bean;
    }

    /**
     * Copies this item under the action actionKey.
     */
    public BizRuleActionItem clone(Long actionKey) throws ICCException {
        // Built with new rather than through OMWrapper, and stored by create before it is
        // returned, so the caller gets a saved copy.
        BizRuleActionItem clone = new BizRuleActionItem();
        clone.setActionKey(actionKey);
        clone.setItem(getItem());
        clone.setResultMin(getResultMin());
        clone.setResultMax(getResultMax());
        clone.setQuantity(getQuantity());
        clone.setQuantityFormula(getQuantityFormula());
        clone.setSequenceNumber(getSequenceNumber());
        clone.create();
        return clone;
    }

    /**
     * Writes the item as an actionitem element of an expansionaction. An unset bound is left out,
     * which leaves that side of the range open.
     */
    public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        outBuffer.append("\n");
        // Indents by aIndent copies of INDENT_STRING; BizRuleAction passes its own indent plus 2.
        for (int i = 0; i < aIndent; i++) outBuffer.append(INDENT_STRING);
        outBuffer.append("<actionitem");
        // Example: min 1, max unset, quantity formula 2 and item X give <actionitem min="1"
        // qty="2" item="X"/>.
        if (getResultMin() != null) outBuffer.append(" min=\"").append(getResultMin()).append("\"");
        if (getResultMax() != null) outBuffer.append(" max=\"").append(getResultMax()).append("\"");
        // Only the quantity formula is written; the fixed quantity from getQuantity is not part of
        // the element.
        outBuffer.append(" qty=\"").append(escapeXML(getQuantityFormula(), true)).append("\"");
        outBuffer.append(" item=\"").append(escapeXML(getItem(), true)).append("\"/>");
    }
}
