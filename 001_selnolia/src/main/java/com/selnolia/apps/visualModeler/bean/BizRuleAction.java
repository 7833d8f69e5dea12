/*
 * Wraps one rule-action bean and, for expansion actions, the ordered list of its action-item
 * wrappers. The item list is a cache. getActionItems fills it from the database on first use,
 * unless the model's bulk load has already filled it through setRuleActionItemBean or
 * setActionItems. load, setRuleActionBean and remove clear it. remove and clone work through that
 * list, removing each item before the action is deleted and copying each item after the copied
 * action is stored. toXML writes one element per action type and leaves the items of an expansion
 * to BizRuleActionItem.toXML.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizRuleAction;
import com.selnolia.api.apps.visualModeler.IBizRuleActionItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccRuleAction;
import com.selnolia.bean.simple.IAccRuleActionItem;
import com.selnolia.bean.simple.RuleActionBean;
import com.selnolia.bean.simple.RuleActionItemBean;
import com.selnolia.bean.simple.RuleActionItemListBean;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one RuleActionBean. Action type 0 shows a message (its text is kept per
 * locale), type 1 expands items (the action items) when its formula's value is in their range,
 * type 2 assigns a formula's value to a property of an item.
 */
public class BizRuleAction extends BizCmgtElement implements IBizRuleAction {

    private static final Logger log = LogManager.getLogger(BizRuleAction.class);

    private RuleActionBean m_actionBean = (RuleActionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionBean");

    /**
     * Items of an expansion action in sequence order; loaded on first access or set by the model's
     * bulk load.
     */
    private ArrayList m_actionItems = null;

    /**
     * Locale set by setLocaleName and reapplied by every later load, so reloading keeps the same
     * language's row.
     */
    private String m_locale = null;

    public BizRuleAction() throws ICCException {
    }

    public BizRuleAction(Long id) throws ICCException {
        load(id);
    }

    /**
     * Loads the action's row of the locale set by setLocaleName, else of the current locale.
     */
    public int load(Long id) throws ICCException {
        // A key of 0 or below returns -1 and leaves the bean and item cache as they were; a null
        // id throws on unboxing.
        if (id > 0) {
            m_actionBean.setRuleActionKey(id);
            try {
                if (m_locale != null) {
                    m_actionBean.setLocale(m_locale);
                }
                m_actionBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            // Cleared so the next getActionItems reads the items of the action just loaded, not of
            // the previous one.
            m_actionItems = null;
            return 0;
        }
        return -1;
    }

    public int create() throws ICCException {
        m_actionBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_actionBean.persist(new DataContext());
        return 0;
    }

    /**
     * Removes the action items first, then the action.
     */
    public int remove() throws ICCException {
        // Items are removed before the action; getActionItems loads them first if they are not
        // cached. Each entry must be a BizRuleActionItem for the cast.
        ArrayList items = getActionItems();
        for (int i = 0; i < items.size(); i++) {
            ((BizRuleActionItem)items.get(i)).remove();
        }
        m_actionBean.erase();
        m_actionBean.persist(new DataContext());
        // A fresh bean and an empty cache leave the wrapper holding none of the removed action's
        // state.
        m_actionBean = (RuleActionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionBean");
        m_actionItems = null;
        return 0;
    }

    public void generateKeys() throws ICCException {
        m_actionBean.generateKeys();
    }

    public int getElementType() { return 11; }

    public Long getId() { return m_actionBean.getRuleActionKey(); }
    public Long getRuleKey() { return m_actionBean.getRuleKey(); }

    /**
     * The rule the action belongs to; the model's sorted action list groups actions by it.
     */
    public Long getParentKey() { return m_actionBean.getRuleKey(); }

    public Long getActionType() { return m_actionBean.getActionType(); }
    public Long getActionMessageType() { return m_actionBean.getActionMessageType(); }
    public String getMessage() { return m_actionBean.getMessage(); }
    public String getActionFormula() { return m_actionBean.getActionFormula(); }
    public String getPropName() { return m_actionBean.getPropName(); }
    public String getPropValue() { return m_actionBean.getPropValue(); }
    public String getAssignmentItem() { return m_actionBean.getAssignmentItem(); }
    public Long getSequenceNumber() { return m_actionBean.getSequenceNumber(); }

    public void setRuleKey(Long key) throws ICCException { m_actionBean.setRuleKey(key); }
    public void setActionType(Long type) throws ICCException { m_actionBean.setActionType(type); }
    public void setActionMessageType(Long type) throws ICCException { m_actionBean.setActionMessageType(type); }
    public void setMessage(String message) throws ICCException { m_actionBean.setMessage(message); }
    public void setActionFormula(String formula) throws ICCException { m_actionBean.setActionFormula(formula); }
    public void setPropName(String name) throws ICCException { m_actionBean.setPropName(name); }
    public void setPropValue(String value) throws ICCException { m_actionBean.setPropValue(value); }
    public void setAssignmentItem(String item) throws ICCException { m_actionBean.setAssignmentItem(item); }
    public void setSequenceNumber(Long seq) throws ICCException { m_actionBean.setSequenceNumber(seq); }

    /**
     * Sets the locale on the current bean now and keeps it for later loads.
     */
    public void setLocaleName(String locale) throws ICCException {
        m_locale = locale;
        m_actionBean.setLocale(locale);
    }

    /**
     * Clears the item cache because cached items belong to the previous bean's action.
     */
    public void setRuleActionBean(IAccRuleAction bean) {
        m_actionBean = (RuleActionBean)bean;
        m_actionItems = null;
    }

    /**
     * Wraps an item bean the model loaded in bulk and adds it to this action's items.
     */
    public void setRuleActionItemBean(IAccRuleActionItem bean) throws ICCException {
        BizRuleActionItem item = new BizRuleActionItem();
        item.setRuleActionItemBean(bean);
        // Once this list exists, getActionItems returns it without querying, so it holds only the
        // items added here, in the order added.
        if (m_actionItems == null) m_actionItems = new ArrayList();
        m_actionItems.add(item);
    }

    /**
     * The given list becomes the cache as is; passing null makes the next getActionItems query
     * again.
     */
    public void setActionItems(ArrayList items) {
        m_actionItems = items;
    }

    public ArrayList getActionItems() throws ICCException {
        // A cached list, even an empty one, is returned without a query.
        if (m_actionItems != null) return m_actionItems;
        m_actionItems = new ArrayList();
        // An unsaved action caches an empty list; items stored later are seen only after load or
        // setRuleActionBean clears the cache.
        if (getId() == null) return m_actionItems;
        RuleActionItemListBean items = (RuleActionItemListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.RuleActionItemListBean");
        items.addSort("SequenceNumber", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        items.restore(dc, QueryHelper.newWhereClause("ActionKey", DsQueryOperators.EQUALS, getId()));
        ListIterator li = items.getIterator();
        while (li.hasNext()) {
            RuleActionItemBean bean = (RuleActionItemBean)li.next();
            // Item wrappers come from OMWrapper and are cast to BizRuleActionItem to receive the
            // bean, so that must be the type OMWrapper returns.
            IBizRuleActionItem item = (IBizRuleActionItem)OMWrapper.getObject(IBizRuleActionItem.class);
            ((BizRuleActionItem)item).setRuleActionItemBean(bean);
            m_actionItems.add(item);
        }
        return m_actionItems;
    }

    /**
     * Copies this action and its items under the rule ruleKey.
     */
    public IBizRuleAction clone(Long ruleKey) throws ICCException {
        // Only the message text of the locale currently loaded is copied.
        IBizRuleAction clone = (IBizRuleAction)OMWrapper.getObject(IBizRuleAction.class);
        clone.setRuleKey(ruleKey);
        clone.setActionType(getActionType());
        clone.setActionMessageType(getActionMessageType());
        clone.setMessage(getMessage());
        clone.setActionFormula(getActionFormula());
        clone.setPropName(getPropName());
        clone.setPropValue(getPropValue());
        clone.setAssignmentItem(getAssignmentItem());
        clone.setSequenceNumber(getSequenceNumber());
        // The copy is created before its items so that clone.getId() can give them their
        // ActionKey.
        clone.create();
        ArrayList items = getActionItems();
        for (int i = 0; i < items.size(); i++) {
            ((BizRuleActionItem)items.get(i)).clone(clone.getId());
        }
        return clone;
    }

    /**
     * Writes the action in the configurator's model format: messageaction, expansionaction with
     * its actionitem elements, or assignmentaction.
     */
    public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        // A null type becomes -1 and falls to the default branch, which logs a warning and appends
        // nothing.
        int type = getActionType() == null ? -1 : getActionType().intValue();
        // Action elements sit one level deeper than aIndent, and their action items one level
        // deeper again.
        String indent = indent(aIndent + 1);
        switch (type) {
        case 0:
            outBuffer.append("\n").append(indent).append("<messageaction type=\"")
                .append(getActionMessageType() == null ? 0 : getActionMessageType().intValue()).append("\"");
            outBuffer.append(" message=\"").append(escapeXML(getMessage(), true)).append("\"/>");
            break;
        // Example: type 1 with two items appends the opening expansionaction tag, two actionitem
        // elements at aIndent + 2 and the closing tag, each on a new line.
        case 1:
            outBuffer.append("\n").append(indent).append("<expansionaction formula=\"")
                .append(escapeXML(getActionFormula(), true)).append("\">");
            ArrayList items = getActionItems();
            for (int i = 0; i < items.size(); i++) {
                ((BizRuleActionItem)items.get(i)).toXML(outBuffer, aIndent + 2);
            }
            outBuffer.append("\n").append(indent).append("</expansionaction>");
            break;
        case 2:
            outBuffer.append("\n").append(indent).append("<assignmentaction propname=\"")
                .append(escapeXML(getPropName(), true)).append("\"");
            outBuffer.append(" item=\"").append(escapeXML(getAssignmentItem(), true)).append("\"");
            // The property value is written as the assignment's formula attribute.
            outBuffer.append(" formula=\"").append(escapeXML(getPropValue(), true)).append("\"/>");
            break;
        default:
            log.warn("Rule action " + getId() + " has unknown type " + type + ", not written");
        }
    }

    /**
     * Repeats INDENT_STRING aIndent times; 0 or a negative count gives an empty string.
     */
    private String indent(int aIndent) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < aIndent; i++) sb.append(INDENT_STRING);
        return sb.toString();
    }
}
