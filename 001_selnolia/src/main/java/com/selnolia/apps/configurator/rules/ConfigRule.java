package com.selnolia.apps.configurator.rules;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.bean.MessageBean;
import com.selnolia.apps.configurator.main.ConfigState;
import com.selnolia.apps.configurator.model.ModelExpansion;

import java.util.Iterator;

/**
 * Base of the rule classes that ModelMaker generates from a model's rules. A generated rule
 * supplies its condition and actions; it fires when its condition equals its trigger.
 */
public abstract class ConfigRule extends OldConfigRule {

    /**
     * A condition below a "for each" boolean operator.
     */
    protected interface Condition {
        boolean test() throws Exception;
    }

    /**
     * True to fire when the condition holds, false to fire when it does not.
     */
    protected abstract boolean getTrigger();

    protected abstract boolean condition() throws Exception;

    protected abstract void actions() throws Exception;

    public String getClassification() {
        return "";
    }

    public long getPriority() {
        return 50L;
    }

    public boolean fire() throws Exception {
        boolean cond = condition();
        if (m_state.getLog() != null) {
            m_state.log("  RULE " + getRuleName() + " condition " + cond + (cond == getTrigger() ? ", firing" : ""));
        }
        if (cond != getTrigger()) {
            return false;
        }
        actions();
        return true;
    }

    /**
     * Tests the condition for each state entry of the search property bound to the bind name
     * (everywhere: for each model item holding the property). all: every binding must pass
     * (true when there is none); else one must. When the bind name is already bound, or nothing
     * holds the property everywhere, the condition is tested once.
     */
    protected boolean forEach(String search, String bind, boolean everywhere, boolean all, Condition c) throws Exception {
        Iterator it = everywhere ? foreverywhere(search, bind) : foreach(search, bind);
        if (it == null) {
            return c.test();
        }
        boolean ret = all;
        try {
            while (it.hasNext()) {
                it.next();
                boolean v = c.test();
                if (all && !v) {
                    ret = false;
                    break;
                }
                if (!all && v) {
                    ret = true;
                    break;
                }
            }
        } finally {
            ((ForEachIterator) it).release();
        }
        return ret;
    }

    /**
     * The number value of a property: a name without '.' is looked up on the current item
     * first, then anywhere in the state; 0 when there is none.
     */
    protected double num(String name) {
        IItemBean current = (IItemBean) m_state.getCurrentObject();
        IStateEntry se = null;
        boolean local = name.indexOf('.') < 0 && current != null;
        if (local) {
            se = m_state.getStateEntry(current.getFullName(), name);
        }
        if (se == null) {
            se = m_state.getStateEntry(name);
        }
        if (se == null && local) {
            IProperty p = current.getProperties().get(name);
            return p == null ? 0.0 : p.doubleValue();
        }
        return se == null ? 0.0 : se.doubleValue();
    }

    /**
     * The number value of a rule function for the argument; 0 when it gives none.
     */
    protected double fn(String function, String argument) {
        IValue v = callFunction(function, argument);
        return v == null ? 0.0 : v.doubleValue();
    }

    /**
     * Picks the item (as in ModelExpansion) with the quantity, rounded down; 0 unpicks it.
     */
    protected void expand(double qty, String item) throws SelnoliaException {
        if (m_state.getLog() != null) {
            m_state.log("          expansion picking '" + item + "' qty=" + qty);
        }
        new ModelExpansion(0.0, 0.0, qty, item).performExpansion((ConfigState) m_state, (int) Math.floor(qty), item);
    }

    /**
     * Raises a message (0 suggestion, 1 warning, 2 error) on the current item; ${...} in the
     * text is expanded.
     */
    protected void message(int type, String text) throws SelnoliaException {
        IModelBean model = ((ConfigState) m_state).getModel();
        IItemBean current = (IItemBean) m_state.getCurrentObject();
        String expanded = expandString(text);
        IItemBean parent = current.getId() == 0 ? null : model.getParentObject(current.getId());
        model.setMessage(new MessageBean(current, parent, type, expanded));
        if (m_state.getLog() != null) {
            m_state.log("          message [" + type + "] " + expanded);
        }
    }

    protected void assign(String propName, String itemPath, double value, String formula, boolean isDate) {
        performAssignment(propName, itemPath, value, formula, isDate);
    }

    protected void assign(String propName, String itemPath, String value) {
        performAssignment(propName, itemPath, value);
    }

    protected void stop() {
        if (m_state.getLog() != null) {
            m_state.log("          stop firing");
        }
        m_state.setStopFiring(true);
    }
}
