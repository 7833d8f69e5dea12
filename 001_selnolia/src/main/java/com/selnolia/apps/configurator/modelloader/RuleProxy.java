package com.selnolia.apps.configurator.modelloader;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.rulesEngine.IRule;
import com.selnolia.api.appservices.rulesEngine.IState;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stands for one rule attached to one model item. The model is parsed before its rules are
 * compiled, so the proxy is made first and connected to the compiled rule (index in the model's
 * rule container) afterwards. While firing, the item it is attached to is the state's current
 * object. It carries the attachment's date window, firing phases and priority.
 */
public class RuleProxy implements IRule, Cloneable {

    private static final Logger log = LogManager.getLogger(RuleProxy.class);

    private String m_className;
    private String m_ruleName;
    private int m_ruleIndex;
    private String m_firingPhase = "";
    private String m_classification = "";
    private long m_priority = 50L;
    private long m_startDate = 0L;
    private long m_endDate = 0L;

    private IRule m_rule = null;
    private String m_errorString = null;
    private IItemBean m_currentItem = null;
    private IItemBean m_parentItem = null;
    private boolean m_hasFired = false;
    private IState m_state = null;
    private HashMap m_functionHandlers = null;

    /**
     * @param className the generated class, outer class name + "$r" + index
     * @param ruleName the rule's name in the model
     * @param ruleIndex the rule's index in the model's rule container
     */
    public RuleProxy(String className, String ruleName, int ruleIndex) {
        m_className = className;
        m_ruleName = ruleName;
        m_ruleIndex = ruleIndex;
    }

    public void setAttributes(String firingPhase, String classification, long priority, long startDate, long endDate) {
        m_firingPhase = firingPhase == null ? "" : firingPhase;
        m_classification = classification == null ? "" : classification;
        m_priority = priority;
        m_startDate = startDate;
        m_endDate = endDate;
    }

    /**
     * Connects the compiled rule; null leaves the proxy unable to fire.
     */
    public void connect(IRule rule) {
        m_rule = rule;
    }

    public IRule getRule() {
        return m_rule;
    }

    public String getClassName() {
        return m_className;
    }

    public int getRuleIndex() {
        return m_ruleIndex;
    }

    public String getRuleName() {
        return m_ruleName;
    }

    public String getFiringPhase() {
        return m_firingPhase;
    }

    public String getClassification() {
        return m_classification;
    }

    public long getPriority() {
        return m_priority;
    }

    public long getStartDate() {
        return m_startDate;
    }

    public long getEndDate() {
        return m_endDate;
    }

    /**
     * The compiler's output for the model's rules, kept to report why a rule cannot fire.
     */
    public void setErrorString(String error) {
        m_errorString = error;
    }

    public String getErrorString() {
        return m_errorString;
    }

    public IItemBean getCurrentItem() {
        return m_currentItem;
    }

    public void setCurrentItem(IItemBean item) {
        m_currentItem = item;
    }

    public IItemBean getParentItem() {
        return m_parentItem;
    }

    public void setParentItem(IItemBean item) {
        m_parentItem = item;
    }

    public boolean getHasFired() {
        return m_hasFired;
    }

    public void setHasFired(boolean hasFired) {
        m_hasFired = hasFired;
    }

    public IState getState() {
        return m_state;
    }

    public void setState(IState state) {
        m_state = state;
    }

    public void setFunctionHandlers(HashMap handlers) {
        m_functionHandlers = handlers;
    }

    /**
     * Fires the compiled rule with the attached item as the current object, which is restored
     * afterwards. A proxy without a compiled rule logs why and does not fire.
     */
    public boolean fire() throws Exception {
        if (m_rule == null) {
            String msg = "rule '" + m_ruleName + "' (" + m_className + ") is not loaded"
                + (m_errorString == null ? "" : ": " + m_errorString);
            log.warn(msg);
            if (m_state != null) {
                m_state.log("  " + msg);
            }
            return false;
        }
        Object previous = m_state.getCurrentObject();
        m_state.setCurrentObject(m_currentItem);
        try {
            m_rule.setState(m_state);
            m_rule.setFunctionHandlers(m_functionHandlers);
            m_rule.setHasFired(false);
            boolean ret = m_rule.fire();
            m_rule.setHasFired(ret);
            return ret;
        } finally {
            m_state.setCurrentObject(previous);
        }
    }

    /**
     * A proxy with the same attributes and its own copy of the compiled rule; the state is not
     * copied.
     */
    public Object clone() {
        RuleProxy ret = new RuleProxy(m_className, m_ruleName, m_ruleIndex);
        ret.setAttributes(m_firingPhase, m_classification, m_priority, m_startDate, m_endDate);
        ret.m_rule = m_rule == null ? null : (IRule) m_rule.clone();
        ret.m_errorString = m_errorString;
        ret.m_currentItem = m_currentItem;
        ret.m_parentItem = m_parentItem;
        return ret;
    }

    public String toString() {
        return m_ruleName + " (" + m_className + ")";
    }
}
