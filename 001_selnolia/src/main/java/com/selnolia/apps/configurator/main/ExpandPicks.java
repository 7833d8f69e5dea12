/*
 * Walks a configuration model to add picks that rules leave out and to collect validation
 * messages. An option class is handled only when the walker's creation time falls between its
 * start and end dates. If such a class is selected but has no selected children, it picks every
 * child when its control behavior contains "expand". Otherwise, if the class is required, it picks
 * its one child that is not type-2 constrained. When a state is present, each pick is copied into
 * the rule state property by property and marks the state as changed. Quantities of selected
 * items, and user-entered values of entry items, are checked against min, max and step properties
 * or allowed values. Messages build up in a list that doWalk clears, and applyMessages must be
 * called after the walk to move them onto the model.
 */
package com.selnolia.apps.configurator.main;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.apps.configurator.IPresItemBean;
import com.selnolia.api.apps.configurator.OptionClassControls;
import com.selnolia.api.apps.configurator.WalkModel;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IPropertyList;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.bean.MessageBean;
import com.selnolia.apps.configurator.bean.OptionClassBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  A model walker which adds picks for selected option classes that have
 *  no selected children (expanding "expand" controls, or picking the single
 *  selectable item of a required class) and collects validation error
 *  messages for required classes, quantities and user-entered values.
 */
public class ExpandPicks extends WalkModel {

    /**
     * Receives the info-level notes and the error logged when validateUEV stops early.
     */
    private static final Logger log = LogManager.getLogger(ExpandPicks.class);

    private long m_time = 0;
    private IModelBean m_model = null;
    private Locale m_locale = null;
    private ResourceBundle m_resources = null;
    /**
     * Default texts appended to required-class and required-item messages; the constructor
     * overwrites them from the locale bundle when the keys can be read.
     */
    private String m_substitutionText = " is a required option class";
    private String m_oiSubstitutionText = " is a required item";
    private IState m_state = null;
    /**
     * Set by addItemToState and reset at the start of each doWalk, so getHasStateChanged reports
     * only the most recent walk.
     */
    private boolean m_stateChanged = false;
    /**
     * Raw list of MessageBean objects, filled by the callbacks during a walk and read by
     * applyMessages.
     */
    private ArrayList m_errors = new ArrayList();
    /**
     * Taken once at construction, so every walk by the same instance tests effectivity dates
     * against that same instant.
     */
    private long m_currTime = System.currentTimeMillis();

    public ExpandPicks(IModelBean model, IState state) {
        super(model);
        String fetch = null;
        m_model = model;
        try {
            // Assigned before the session and bundle lookups, so the state is kept even if those
            // lookups throw into the empty catch.
            m_state = state;
            m_locale = SelnoliaAppEnv.getCurrentSession().getPresentationLocale();
            m_resources =  ResourceBundle.getBundle("com.selnolia.apps.configurator.main.ConfigResources", m_locale);
            // ResourceBundle.getString throws on a missing key rather than returning null, so a
            // missing requiredoc key also skips the requiredoi lookup and both defaults stay.
            if ((fetch = m_resources.getString("requiredoc")) != null) {
                m_substitutionText = fetch;
            }
            if ((fetch = m_resources.getString("requiredoi")) != null) {
                m_oiSubstitutionText = fetch;
            }
        } catch (Exception e) { }
    }

    public int doWalk() throws SelnoliaException {
        // Both are reset so that a second walk on the same instance does not keep the change flag
        // or messages from the first.
        m_stateChanged = false;
        m_errors.clear();
        return super.doWalk();
    }

    public boolean getHasStateChanged() {
        return m_stateChanged;
    }

    /**
     * Adds every property of the item to the rule state under the item's full name, with the ratio
     * truncated to an int as the amount; e.g. a ratio of 2.7 is added as 2. Does nothing when the
     * walker has no state.
     */
    protected void addItemToState(IItemBean item) {
        if (m_state != null) {
            IItemBean aNode = item;
            String currentPath = aNode.getFullName();
            IPropertyList props = aNode.getProperties();
            Set keys = props.keySet();
            Iterator i = keys.iterator();
            double amount = aNode.getRatio();
            int qty = (int) amount;
            if (m_state.getLog() != null) {
                m_state.log("    picking item qty=" + qty + " of " + currentPath);
            }
            while (i.hasNext()) {
                IProperty prop = props.get((String) i.next());
                m_state.add(currentPath, prop, (int) amount);
            }
            // Set even if the item has no properties, because the pick itself already changed the
            // model.
            m_stateChanged = true;
        }
    }

    /**
     * Classes outside their effectivity window are skipped entirely, with no picks and no message.
     * A start date of zero or less counts as open, as does an end date of zero or less. Always
     * returns 0.
     */
    public int onOptionClass(IOptionClassBean oc) {
        IItemBean selectableChild = null;
        IItemBean oi;
        int i;
        oc.getFullName();
        ArrayList children = oc.getChildren();
        String behavior = OptionClassControls.getControlBehavior(oc.getControlName());
        if (((oc.getStartDate()<=0) ||(oc.getStartDate()<m_currTime) ) && 
            ((oc.getEndDate() <=0) || (oc.getEndDate()>m_currTime))) {
            // Behavior is matched as a substring, so any control behavior containing "expand"
            // qualifies. Every child is picked with quantity 1, whatever its constraints.
            if ((oc.getIsSelected()) && (children.size()>0) && (oc.getSelectedChildren()==0) && (behavior!=null) && (behavior.indexOf("expand")>=0)) {   
                // if this option class is selected, and it has children, and no children are selected
                for (i=0; i<children.size(); i++) {
                    selectableChild = (IItemBean) children.get(i);
                    try {
                        // A failed setPick is only printed, and the child is then not added to
                        // the state.
                        m_model.setPick(selectableChild.getFullName(), 1, m_state);
                        addItemToState(selectableChild);
                    } catch (SelnoliaException ce) { ce.printStackTrace(); }
                }
            } else if (oc.getIsSelected() && oc.getIsRequired() && (oc.getSelectedChildren() ==0)) {   
                // special case -- if this option class is not satisfied but has exactly one selectable option item
                // (not error-constrained), add that item to the configuration.
                selectableChild = null;
                // A type-2 constrained child is skipped, and every other child is counted, with
                // the first one remembered. For example, three children of which two are type-2
                // constrained give a count of 1, so the remaining child is picked. Two
                // unconstrained children give a count of 2, and nothing is picked.
                int selectableChildCount = 0;
                boolean isErrorConstrained = false;
                for (i=0; i<children.size(); i++) {
                    oi = (IItemBean) children.get(i);
                    if (oi.getIsConstrained() && (oi.getConstraintType() == 2)) {
                        if (oi.getConstraintType() == 2) {
                            isErrorConstrained = true;
                        }
                    } else {
                        if (++selectableChildCount == 1) {
                            selectableChild = oi;
                        }
                    }
                }
                if (selectableChildCount == 1) {
                    try {
                        m_model.setPick(selectableChild.getFullName(), 1, m_state);
                        // Only this branch flags its pick with setIsRulePick; picks made by the
                        // expand branch are not flagged.
                        selectableChild.setIsRulePick(true);
                        addItemToState(selectableChild);
                    } catch (SelnoliaException ce) { ce.printStackTrace(); }
                }
            }
            
            // next, if this option class is still not satisfied, record an error message for it.
            
            if (oc.getIsSelected() && oc.getIsViewable()) {
                // Tested after the picks above, so a class that a single pick has just satisfied
                // yields no message. getItemSelected requires the class and each ancestor below
                // the model to be viewable and selected.
                if (getItemSelected(oc) && oc.getIsRequired() && (oc.getSelectedChildren() ==0)) {
                    MessageBean msg = new MessageBean(oc, oc, 2, oc.getDescription() + " " + m_substitutionText);
                    // Class-level messages are hidden from the configurator view, while the
                    // item-level messages below set this to true.
                    msg.setShowInConfigurator(false);
                    m_errors.add(msg);
                }
            }
        }
    	return 0;
    }    

	public int onItemEntry(IItemBean item) throws SelnoliaException {
		OptionClassBean oc = null;

        // Only items of type 2 whose current parent is an option class of type 1 have their
        // quantity checked.
        if (item.getType() == 2) {
             if (((oc = (OptionClassBean) getParent()) != null) && (oc.getType() == 1)) {
                 IOptionItemBean oib = (IOptionItemBean) item;
                if (oib.getIsSelected() && (oc != null) && (oc.getType() == 1)) {
                    // The cast assumes that any non-null state given to the constructor is a
                    // ConfigState; a null state skips the check below.
                    ConfigState configState = (ConfigState) m_state;
                    IOptionClassBean parentOc = oc;
                    Double minVal = oib.getNumericProperty("UI: MIN QUANTITY");
                    Double maxVal = oib.getNumericProperty("UI: MAX QUANTITY");
                    Double stepVal = oib.getNumericProperty("UI: QUANTITY STEP");
                    Locale locale = SelnoliaAppEnv.getCurrentSession().getPresentationLocale();
                    ResourceBundle resources = ResourceBundle.getBundle("com.selnolia.apps.configurator.main.ConfigResources", locale);
                    String fetch = null;
                    String fullName = oib.getFullName();
                    MessageBean msg = null;
                    // A state entry named with the item's full name plus "._qtyErrorApplied" turns
                    // off the quantity check for this item.
                    if ((fullName != null) && (configState != null) && !configState.exists(fullName + "._qtyErrorApplied")) { 
                        int qty = oib.getQuantity();
                        if ((fetch = resources.getString("badquantity"))==null) {
                            fetch = "Bad qty entry";
                        }
                        // Bounds and step are truncated with intValue. For example, with min 2,
                        // max 10 and step 4: 1 is below the range and 12 is above it. 6 passes
                        // because (6-2)%4 is 0, and 8 fails because (8-2)%4 is 2. A step of 1 or
                        // less is not tested.
                        if (minVal != null && maxVal != null) {
                            // first a range test
                            if (qty < minVal.intValue()) {                                                                    
                                msg = new MessageBean(parentOc, parentOc, 2, oib.getExpandedDescription(m_state) + ": " + fetch  + " " + qty + " < ["+minVal.intValue()+" - "+maxVal.intValue()+ "]");
                            } else if (qty > maxVal.intValue()) {
                                msg = new MessageBean(parentOc, parentOc, 2, oib.getExpandedDescription(m_state) + ": " + fetch + " " + qty + " > ["+minVal.intValue()+" - "+maxVal.intValue()+ "]");
                            } else if (stepVal != null && stepVal.intValue() > 1) {
                                if ((qty - minVal.intValue()) % stepVal.intValue() != 0) {
                                  msg = new MessageBean(parentOc, parentOc, 2, oib.getExpandedDescription(m_state) + ": " + fetch + " " + qty + " != ["+minVal.intValue()+" - "+maxVal.intValue()+ " / " +stepVal.intValue()+"]");
                                }
                            }
                        } else {
                            // range missing -- check the allowed values list
                            if (parentOc.getHasAllowedValues()) {
                                ArrayList vals = parentOc.getAllowedValues();                                                                    
                                Integer v;
                                boolean found = false;
                                // look for the quantity among the allowed values
                                for (int i=0 ; i<vals.size() && !found ; i++) {
                                   v = (Integer) vals.get(i); 
                                   if (qty == v.intValue()) {
                                     found = true;
                                   }
                                }
                         
                                if (!found) {
                                   msg = new MessageBean(parentOc, parentOc, 2, oib.getExpandedDescription(m_state) + ": " + fetch + " " + qty);
                                }
                            }
                        }
                        if (msg != null) {
                            // Quantity messages are attached to the parent class but shown in the
                            // configurator.
                            msg.setShowInConfigurator(true);                                                                
                            m_errors.add(msg);
                        }
                    }
                }
            }
        }

		return 0;	
	}
    
	public int onOptionItem(IOptionItemBean oib) throws SelnoliaException {
        // The cast assumes the walker's current parent is an option class whenever an option item
        // is visited.
        OptionClassBean oc = (OptionClassBean) getParent();
        // A class with no control behavior is not treated as an entry class.
        String behavior = OptionClassControls.getControlBehavior(oc.getControlName());
        if ((behavior != null) && (behavior.indexOf("entry")>=0)) {
            // this is an entry option item
            validateUEV(oib);
            if (oc.getIsRequired()) {    // only if required
                // The presence check applies only when the item and its ancestors are viewable and
                // selected.
                if (getItemSelected(oib)) {
                    String selection = oib.getUEVSelection();
                    // A required entry item whose text is null, blank or whitespace only is
                    // reported as missing.
                    if ((selection == null) || (selection.trim().length() == 0)) {
                        MessageBean msg = new MessageBean(oib, oc, 2, oib.getDescription() + " " + m_oiSubstitutionText);
                        msg.setShowInConfigurator(true);
                        m_errors.add(msg);
                    }
                }
            }
        }

        return 0;

	}
    
    /**
     * Copies every collected message onto the model and marks the model as having errors for each
     * one; an empty list leaves the model untouched. It must run after doWalk, which clears the
     * list first.
     */
    public void applyMessages() {
        MessageBean msg;
        for (int i=0; i<m_errors.size(); i++) {
            msg = (MessageBean) m_errors.get(i);
            m_model.setMessage(msg);
            m_model.setHasErrors(true);
        }
    }

    
    /**
     * Returns true only if the starting item and each parent, up to but not including a node of
     * type 0, are viewable and selected. The loop stops at the first node that fails, or when the
     * parent lookup throws or returns null; in those cases the result of the last checked node
     * stands. For example, if the item is selected but its class is not, the result is false once
     * the class is checked.
     */
    private boolean getItemSelected(IPresItemBean anItem) {
    	
        Object node = anItem;
        boolean ret=true;
        
        Object start = node;

        // walk up the parents until the model is reached or a node is not viewable and selected
        do {           
            ret = ((IPresItemBean) node).getIsViewable() && ((IPresItemBean) node).getIsSelected();
            try {
            	node = m_model.getParentObject(((IPresItemBean) node).getId());
			} catch (SelnoliaException ce) {
			node = null;
			}

       } while ((ret) && (node != null) && (((IPresItemBean) node).getType() != 0));
     
        return ret; 
          
    }
    
    /**
     * Checks the entered text as an integer for UEV type 3 and as a decimal for type 1, against
     * the item's min, max and step properties; other types are not checked. Messages are attached
     * to the parent class.
     */
    private void validateUEV(IOptionItemBean oi) {
        IOptionClassBean ocb = (IOptionClassBean)getParent(); 
        try {  
            if (oi.getUEVType() == 3) {
                Double minVal = oi.getNumericProperty("UI: UEV MIN VALUE");
                Double maxVal = oi.getNumericProperty("UI: UEV MAX VALUE");
                Double stepVal = oi.getNumericProperty("UI: UEV VALUE STEP");
                String curValue = oi.getUEVSelection();
                String suppressNone = oi.getStringProperty("UI: SUPPRESS UEV NONE VALUE");
                // A null or empty entry is not validated, so an empty required entry is reported
                // only by the presence check in onOptionItem.
                if ((curValue != null) && (curValue.length() > 0)) {
                    // Text that is not an integer is reported as a bad value.
                    int testVal;
                    try {
                        testVal = Integer.parseInt(curValue);
                    } catch (NumberFormatException nfe) {
                        MessageBean badMsg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": Bad value entry " + curValue);
                        badMsg.setShowInConfigurator(true);
                        m_errors.add(badMsg);
                        return;
                    }
                    ConfigState configState = (ConfigState) m_state;
                    Locale locale = SelnoliaAppEnv.getCurrentSession().getPresentationLocale();
                    ResourceBundle configResources = ResourceBundle.getBundle("com.selnolia.apps.configurator.main.ConfigResources", locale);
                    MessageBean msg = null;
                    // The same "._qtyErrorApplied" state entry used for quantities also turns off
                    // this value check.
                    if ((configState != null) && !configState.exists(oi.getFullName() + "._qtyErrorApplied")) {

                        String fetch = null;
                        if ((fetch = configResources.getString("badvalue")) == null) {
                            fetch = "Bad value entry";
                        }
                        if (minVal != null && maxVal != null) {
                            if (testVal < minVal.intValue()) {                    
                                // A zero below the minimum is not an error. When the suppress
                                // property is "yes", it is replaced by the minimum, so a minimum
                                // of 5 turns 0 into "5"; otherwise the 0 stays.
                                if (testVal == 0) {
                                    if ((suppressNone != null) && (suppressNone.equalsIgnoreCase("yes"))) {
                                        oi.setUEVSelection(Integer.toString(minVal.intValue()));
                                    }                            
                                } else {
                                    msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " + fetch + " " + testVal + " < ["+minVal.intValue()+" - "+maxVal.intValue()+ "]");
                                }
                            } else if (testVal > maxVal.intValue()) {
                                msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " +fetch + " " + testVal + " > ["+minVal.intValue()+" - "+maxVal.intValue()+ "]");
                            } else if (stepVal != null && stepVal.intValue() > 1) {
                                // For example, with min 10 and step 5, 20 passes because (20-10)%5
                                // is 0, and 22 fails because the remainder is 2.
                                if ((testVal - minVal.intValue()) % stepVal.intValue() != 0) {
                                    msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " + fetch + " " + testVal + " != ["+minVal.intValue()+" - "+maxVal.intValue()+ " / " +stepVal.intValue()+"]");
                                }
                            }
                        }
                        if (msg != null) {
                            msg.setShowInConfigurator(true);                                                                
                            m_errors.add(msg);
                        }
                    }
                }
            } else if (oi.getUEVType() == 1) {
                Double minVal = oi.getNumericProperty("UI: UEV MIN VALUE");
                Double maxVal = oi.getNumericProperty("UI: UEV MAX VALUE");
                Double stepVal = oi.getNumericProperty("UI: UEV VALUE STEP");
                String curValue = oi.getUEVSelection();
                String suppressNone = oi.getStringProperty("UI: SUPRESS UEV NONE VALUE");
                if ((curValue != null) && (curValue.length() > 0)) {
                    double testVal = Double.parseDouble(curValue);
                    ConfigState configState = (ConfigState) m_state;
                    Locale locale = SelnoliaAppEnv.getCurrentSession().getPresentationLocale();
                    ResourceBundle configResources = ResourceBundle.getBundle("com.selnolia.apps.configurator.main.ConfigResources", locale);
                    MessageBean msg = null;
                    if ((configState != null) && !configState.exists(oi.getFullName() + "._qtyErrorApplied")) {	
                                                    
                        String fetch = null;
                        if ((fetch = configResources.getString("badvalue")) == null) {
                            fetch = "Bad value entry";
                        }
                        if (minVal != null && maxVal != null) {
                            if (testVal < minVal) {                    
                                if (testVal == 0) {
                                    if ((suppressNone != null) && (suppressNone.equalsIgnoreCase("yes"))) {
                                        // Double.toString writes the minimum in decimal form, so a
                                        // minimum of 5 becomes "5.0".
                                        oi.setUEVSelection(minVal.toString());
                                    } 
                                } else {
                                    msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " + fetch + " " + testVal + " < ["+minVal.doubleValue()+" - " + maxVal.doubleValue() + "]");
                                }
                            } else if (testVal > maxVal) {
                                msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " + fetch + " " + testVal + " > ["+minVal.doubleValue()+" - " + maxVal.doubleValue() +"]");
                            } else if (stepVal != null && stepVal > 1) {
                                // The remainder is rounded half-up to four decimals to absorb
                                // floating-point error, and a rounded remainder of zero or equal
                                // to the step passes. For example, with min 0.5 and step 1.5, a
                                // value of 3.5 gives 3.0%1.5 = 0 and passes, while 2.5 gives
                                // 2.0%1.5 = 0.5 and fails.
                                double result = (testVal - minVal) % stepVal;
                                BigDecimal bdValue = new BigDecimal(result).setScale(4, BigDecimal.ROUND_HALF_UP);
                                double rounded = bdValue.doubleValue();
                                if ((rounded > 0)  && (rounded != stepVal.doubleValue())) {
                                    msg = new MessageBean(ocb, ocb, 2, oi.getExpandedDescription(m_state) + ": " + fetch + " " + testVal + " != ["+minVal.doubleValue()+" - "+maxVal.doubleValue()+" / " +stepVal.doubleValue()+"]");
                                }
                            }
                         }
                         if (msg != null) {        
                            msg.setShowInConfigurator(true);                                                                
                            m_errors.add(msg);
                         }
                    }
                }
            }
        } catch (BadTypeException bte) {
            // A BadTypeException from any property read ends validation of this item without
            // adding a message.
            log.info("UI: UEV ASSIGNMENT PROPERTY is the wrong type, it should be string");
        } catch (SelnoliaException ce) {
            // A failed model lookup also ends validation of this item without a message.
            log.info("Unable to retrieve an object from the model");
        } catch (java.lang.NullPointerException npe) {
            log.error("NullPointerException", npe);
        }
    }
	
}
