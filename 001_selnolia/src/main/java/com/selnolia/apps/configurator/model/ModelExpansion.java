/*
 * Carries one expansion from a rule (item path, quantity, min and max) and applies it to a
 * ConfigState when the rule engine calls perform. perform logs the step and hands the whole-number
 * quantity and path to performExpansion. That method resolves the path, checks entitlement and the
 * date window, settles a conflict with an existing pick in a single-select parent, then picks the
 * item through the model and updates the state's property pool. Quantity zero unselects the item
 * and drops its and its descendants' properties; a positive quantity marks a rule pick and adds or
 * refreshes properties.
 */
package com.selnolia.apps.configurator.model;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.rulesEngine.IAction;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.apps.configurator.main.ConfigState;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelExpansion implements IAction {
    private static final Logger log = LogManager.getLogger(ModelExpansion.class);
    /**
     * m_time is the creation instant in milliseconds; performExpansion compares it with each
     * item's start and end dates, so validity is judged at the moment this expansion was built,
     * not when it runs.
     */
    private Date m_date = new Date();
    private long m_time;
    protected double m_min;
    protected double m_max;
    protected String m_quantity;
    /**
     * Whole-number quantity that perform passes on; m_quantity is the text form, used in log
     * messages and returned by getQuantity.
     */
    protected int m_qty;
    protected String m_item;

    public ModelExpansion(double min, double max, String qtyFormula, String item) {
        m_time = m_date.getTime();
        m_min = 0.0D;
        m_max = 0.0D;
        m_quantity = null;
        m_qty = 0;
        m_item = null;
        m_min = min;
        m_max = max;
        m_quantity = qtyFormula;
        m_item = item;
    }

    public ModelExpansion(double min, double max, double qty, String item) {
        m_time = m_date.getTime();
        m_min = 0.0D;
        m_max = 0.0D;
        m_quantity = null;
        m_qty = 0;
        m_item = null;
        m_min = min;
        m_max = max;
        // The fraction is dropped: qty 2.7 gives m_qty 2 while m_quantity keeps "2.7". Negative
        // values round down, so -0.5 becomes -1.
        m_qty = (int)Math.floor(qty);
        m_quantity = "" + qty;
        m_item = item;
    }
    public void printData(){}

    public String getItem() {
        return m_item;
    }

    public double getMinValue() {
        return m_min;
    }

    public double getMaxValue() {
        return m_max;
    }

    public String getQuantity() {
        return m_quantity;
    }

    /**
     * Picks the resolved item with qty unless it is already the selected child of a single-select
     * parent at the same quantity. A null from the model is reported through the state log rather
     * than thrown. Relative paths dereference the current object, so they need one to be set.
     */
    public void performExpansion(ConfigState state, int qty, String itemName) throws SelnoliaException {
        IItemBean item = null;
        IItemBean currentObject = (IItemBean)state.getCurrentObject();
        boolean skipAssignment = false;
        // "*." is relative to the model root, "." to the current object
        if (itemName.startsWith("*.")) {
            // With model name M, "*.a.b" becomes "M.a.b"; with current object "M.c", ".x" becomes
            // "M.c.x".
            item = state.getModel().getObject(state.getModel().getName() + "." + itemName.substring(2));
        } else if (itemName.startsWith(".")) {
            if (itemName.equals(".")) {
                item = currentObject;
            } else {
                item = state.getModel().getObject(currentObject.getFullName() + itemName);
            }
        } else {
            item = state.getModel().getObject(itemName);
        }

        // The item must exist, be entitled and fall in its validity window, where a date of zero
        // or less leaves that bound open. Start 0 and end 5000 accept m_time 4000 but reject 6000.
        if (item != null && item.getEntitlement() && (item.getStartDate() <= 0L || m_time >= item.getStartDate()) && (item.getEndDate() <= 0L || m_time <= item.getEndDate())) {
            IItemBean parentItem = state.getModel().getParentObject(item.getId());
            // Parent type 1 is handled as an option class, since it is cast to OptionClassBean.
            if (parentItem != null && parentItem.getType() == 1) {
                OptionClassBean ocb = (OptionClassBean)parentItem;
                // Only a single-select class that already has a selection needs conflict handling;
                // other parents go straight to the pick.
                if (ocb.getIsSingleSelect() && ocb.getSelectedChildren() > 0) {
                    IItemBean child = ocb.getSelectedChild();
                    if (child != null && child.getId() != item.getId()) {
                        // a different child is selected: drop it and its properties
                        ArrayList properties = state.getProperties();
                        String oiPath = child.getFullName();

                        // Walks backward so each removal from the state's list does not shift
                        // indexes still to visit; only entries at exactly the old child's path are
                        // removed.
                        for(int i = properties.size() - 1; i >= 0; --i) {
                            IStateEntry se = (IStateEntry)properties.get(i);
                            if (se.getPath().equals(oiPath)) {
                                properties.remove(i);
                            }
                        }

                        child.setIsPickRemoved(true);
                        child.setQuantity(0);
                        // A child that a rule picked is replaced quietly; only a user's own pick
                        // marks the class overridden and is logged.
                        if (!child.getIsRulePick()) {
                            ocb.setIsOverridden(true);
                            if (state.getLog() != null) {
                                state.log("          overriding users selection of '" + child.getFullName() + "' with item '" + m_item + "'");
                            }
                        }
                    } else if (child != null && child.getId() == item.getId()) {
                        // Same item at the same quantity leaves nothing to change, so the pick and
                        // property updates are skipped.
                        if (qty == child.getQuantity()) {
                            skipAssignment = true;
                        } else {
                            ocb.setIsOverridden(true);
                            if (state.getLog() != null) {
                                state.log("          overriding users selection of item '" + m_item + "' with a different qty");
                            }
                        }
                    }
                }
            }

            if (!skipAssignment) {
                // Repeats the same path resolution as the lookup, but through setPick, whose
                // returned bean replaces item.
                if (itemName.startsWith("*.")) {
                    item = state.getModel().setPick(state.getModel().getName() + "." + itemName.substring(2), qty, state);
                } else if (itemName.startsWith(".")) {
                    if (itemName.equals(".")) {
                        item = state.getModel().setPick(currentObject.getFullName(), qty, state);
                    } else {
                        item = state.getModel().setPick(currentObject.getFullName() + itemName, qty, state);
                    }
                } else {
                    item = state.getModel().setPick(itemName, qty, state);
                }

                if (item != null) {
                    IPropertyList props = item.getProperties();
                    Set keys = props.keySet();
                    Iterator i = keys.iterator();
                    IProperty val = null;
                    double amount = 0.0D;
                    if (qty == 0) {
                        // unselected: remove the item's and its descendants' properties from the pool
                        ArrayList properties = new ArrayList(state.getProperties());

                        for(int index = properties.size() - 1; properties != null && properties.size() > 0 && index >= 0; --index) {
                            IStateEntry se = (IStateEntry)properties.get(index);
                            String path = item.getFullName();
                            // Matches the item and everything below it: for path M.a, entries at
                            // M.a and M.a.b match, while M.ab does not because of the appended
                            // dot.
                            if (se.getPath().equals(path) || se.getPath().startsWith(path + ".")) {
                                // Pool keys are the entry path plus "." plus the property name,
                                // such as M.a.price.
                                String fullPropName = se.getPath() + "." + se.getName();
                                if (state.getLog() != null) {
                                    state.log("          removing '" + fullPropName + "' from pool");
                                }

                                state.remove(fullPropName);
                            }
                        }

                        if (state.getLog() != null) {
                            state.log("          item '" + m_item + "' -> '" + item.getFullName() + "' unselected");
                        }
                    } else {
                        item.setIsRulePick(true);
                        // Amount is ratio times quantity, truncated to int when added: ratio 1.5
                        // with qty 3 gives 4.5, stored as 4.
                        amount = item.getRatio() * (double)qty;

                        while(i.hasNext()) {
                            IProperty prop = props.get((String)i.next());
                            IStateEntry se = null;
                            // An existing entry keeps its amount and only has its property swapped
                            // when the reference differs; a new entry gets the computed amount.
                            if ((se = state.getStateEntry(item.getFullName(), prop.getName())) != null) {
                                if (se.getProperty() != prop) {
                                    se.setProperty(prop);
                                }
                            } else {
                                state.add(item.getFullName(), prop, (int)amount);
                            }
                        }

                        if (state.getLog() != null) {
                            state.log("          item '" + m_item + "' -> '" + item.getFullName() + "' selected");
                        }
                    }
                } else if (state.getLog() != null) {
                    state.log("          couldn't find '" + m_item + "'");
                }
            }

        } else {
            if (state.getLog() != null) {
                state.log("          couldn't find '" + m_item + "'");
            }

        }
    }

    @Override
    public void perform(IState cState) {
        // Any exception, including a failed cast of a non-ConfigState, is caught and logged, so
        // perform never throws.
        try {
            ConfigState state = (ConfigState)cState;
            log.debug("PICK: " + m_min + " " + m_max + " " + m_quantity + " " + m_item);
            if (cState.getLog() != null) {
                cState.log("          expansion picking '" + m_item + "' qty=" + m_quantity);
            }
            // The min and max values play no part in the pick; they are only logged here.
            performExpansion((ConfigState) cState, m_qty, m_item);
        } catch (Exception e) {
            log.error("expansion of item '" + m_item + "' failed", e);
        }

    }

    public boolean getIsError() {
        return false;
    }

}
