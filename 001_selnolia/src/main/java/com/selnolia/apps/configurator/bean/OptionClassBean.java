package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IItemContainerBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.apps.configurator.OptionClassControls;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A OptionClassBean represents a group of option items, also known as an option group. An option
 * class is constructed as a container holding a list of items.
 *
 */
public class OptionClassBean extends AbstractItemBean implements IOptionClassBean {

    /**
     * The class logger object.
     */
    private static final Logger log = LogManager.getLogger(OptionClassBean.class);

    /**
     * This is the container object that maintains the children of this class
     */
    private ItemContainerImplementation container = new ItemContainerImplementation();

    @Override
    public String toString() {
        return "option class";
    }

    @Override
    public String toXML() {
        return ("<class/>");
    }

    /**
     * Gets the type attribute of the OptionClassBean object
     *
     * @return The type value
     */
    @Override
    public int getType() {
        // Type code 1 marks an option class; OptionItemBean reports 2 for an item.
        return 1;
    }

    /**
     * Gets the children attribute of the OptionClassBean object
     *
     * @return The children value
     */
    @Override
    public ArrayList getChildren() {
        // Every child operation delegates to the single container created with this bean, so
        // children live in that container, not in the property list.
        return container.getChildren();
    }

    @Override
    public void addChild(IItemBean aChild) {
        container.addChild(aChild);
    }

    public void addChildAt(int position, IItemBean aChild) {
        container.addChildAt(position, aChild);
    }

    public boolean removeChild(IItemBean aChild) {
        return container.removeChild(aChild);
    }

    public IItemBean removeChild(int position) {
        return container.removeChild(position);
    }

    /**
     * Sets the children attribute of the <code>IOptionClassBean</code> object
     *
     * @param children
     *           The new children value
     */
    public void setChildren(IItemContainerBean children) {
        container.setChildren(children);
    }

    /**
     * Gets the child attribute of the OptionClassBean object
     *
     * @param n
     *           Description of Parameter
     * @return The child value
     */
    public IItemBean getChild(String n) {
        return container.getChild(n);
    }

    /**
     * Gets the iterator attribute of the OptionClassBean object
     *
     * @return The iterator value
     */
    public Iterator getIterator() {
        return container.getIterator();
    }

    /**
     * Gets the selectedChild attribute of the <code>IOptionClassBean</code> object
     *
     * @return The selectedChild value
     */
    public IItemBean getSelectedChild() {
        return container.getSelectedChild();
    }

    /**
     * Gets the selectedChildren attribute of the <code>IOptionClassBean</code> object
     *
     * @return The selectedChildren value
     */
    @Override
    public int getSelectedChildren() {
        // Counts only direct children whose selected flag is set; an empty class gives 0.
        int count = 0;
        Iterator i = getIterator();
        IItemBean item;

        while (i.hasNext()) {
            item = (IItemBean) i.next();

            if (item.getIsSelected()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Gets the singleSelect attribute of the OptionClassBean object
     *
     * @return The singleSelect value
     */
    @Override
    public boolean getIsSingleSelect() {
        // A missing cached control map counts as not single-select and logs an error, while a
        // control absent from the map counts as single-select.
        HashMap controlMap = OptionClassControls.getControlPageMap();
        String type = null;

        if (controlMap == null) {
            log.error("Unable to access the cached control map");
            return false;
        }

        // the default is true when the control is not in the map
        if ((type = (String) controlMap.get(getControlName())) != null) {
            return type.equalsIgnoreCase("true");
        }

        return true;
    }

    /**
     * Gets whether or not this option class has been rendered.
     *
     * @return The rendered value
     */

    public boolean getIsRendered() {
        try {
            // A missing "_rendered" property or a non-integer value reads as false. Any positive
            // integer reads as true, and zero or a negative reads as false.
            if (!m_propList.exist("_rendered")) {
                return false; /* default is false */
            }

            int val = m_propList.getInt("_rendered");

            if (val <= 0) // 0 == false
            {
                return false;
            } else {
                return true; // 1 == true
            }
        } catch (BadTypeException e) {
            return false;
        }
    }

    /**
     * Sets whether or not this option class has been rendered.
     *
     * @param isRendered
     *           a boolean value
     */
    @Override
    public void setIsRendered(boolean isRendered) {
        if (isRendered) {
            // Stored as 1 or 0 rather than a boolean so that getIsRendered can read it back with
            // getInt.
            m_propList.set("_rendered", 1);
        } else {
            m_propList.set("_rendered", 0);
        }
    }

    /**
     * Gets the controlName attribute of the OptionClassBean object
     *
     * @return The controlName value
     */
    @Override
    public String getControlName() {
        IProperty controlProperty;

        /**
         * The 'control' property names the jsp control to use.
         */
        controlProperty = m_propList.get("UI: CONTROL");

        // Only a property of type 0 is read, and its value is cast to String. The "controls/"
        // prefix check is case-sensitive; a bare name becomes a lower-cased path, so "RADIO"
        // yields "controls/radio.jsp".
        if ((controlProperty != null) && (controlProperty.getType() == 0)) {
            String value = (String) controlProperty.getValue();

            if (value.startsWith("controls/")) {
                return value;
            } else {
                return "controls/" + value.toLowerCase() + ".jsp";
            }
        }

        /**
         * If no 'control' property is set, use the data in the "UI: OPTION CLASS SELECT" property
         * to choose between a radio button control or a checkbox control. The radio button control
         * results is returned as the default.
         */
        controlProperty = m_propList.get("UI: OPTION CLASS SELECT");

        if ((controlProperty != null) && (controlProperty.getType() == 0)) {
            String value = (String) controlProperty.getValue();

            // Only the exact upper-case "MULTIPLE" selects checkboxes; any other text, and a
            // missing property, gives radio buttons.
            if (value.equals("MULTIPLE")) {
                return "controls/checkbox.jsp";
            } else {
                return "controls/radio.jsp";
            }
        }

        return "controls/radio.jsp";
    }

    /**
     * Gets the controlType attribute of the OptionClassBean object
     *
     * @return The controlType value
     */
    @Override
    public int getControlType() {
        // Codes shared with setControlType: 0 checkbox, 1 radio, 2 combobox, 3 listbox, 4
        // multi-select listbox, 5 all picked, 6 user-entered values.
        IProperty controlProperty;
        /**
         * The 'control' property names the jsp control to use.
         */

        controlProperty = m_propList.get("UI: CONTROL");

        if ((controlProperty != null) && (controlProperty.getType() == 0)) {
            String value = (String) controlProperty.getValue();
            String behavior = null;

            /* check if we know the behavior */
            if ((behavior = OptionClassControls.getControlBehavior(value)) != null) {
                // The substring tests run in a fixed order, so a behavior containing both "expand"
                // and "single" gives 5. A known behavior with none of the four words gives 1.
                if (behavior.indexOf("expand") >= 0) {
                    return 5;
                } else if (behavior.indexOf("entry") >= 0) {
                    return 6;
                } else if (behavior.indexOf("single") >= 0) {
                    return 1;
                } else if (behavior.indexOf("multiple") >= 0) {
                    return 0;
                } else {
                    return 1;
                }

            } else {

                // These comparisons are case-sensitive and match only bare names. A value such as
                // "controls/combobox.jsp" that the behavior lookup does not know matches none of
                // them and gives 1.
                if (value.equals("COMBOBOX")) {
                    return 2;
                }

                if (value.equals("LISTBOX")) {
                    return 3;
                }

                if (value.equals("MULTISELLISTBOX")) {
                    return 4;
                }

                if (value.equals("RADIO")) {
                    return 1;
                }

                if (value.equals("CHECKBOX")) {
                    return 0;
                }

                if (value.equals("ALLPICKED")) {
                    return 5;
                }

                if (value.equals("USERENTEREDVALUES")) {
                    return 6;
                }
            }

            /* Fall through to default of radio button. */
            return 1;
        }

        /**
         * If no 'control' property is set, use the data in the "UI: OPTION CLASS SELECT" property
         * to choose between a radio button control or a checkbox control. The radio button control
         * results is returned as the default.
         */
        controlProperty = m_propList.get("UI: OPTION CLASS SELECT");

        if ((controlProperty != null) && (controlProperty.getType() == 0)) {
            String value = (String) controlProperty.getValue();

            if (value.equals("MULTIPLE")) {
                return 0;
            } else {
                return 1;
            }
        }

        return 1;
    }

    public void setControlType(int value) {
        // The full path is stored so that getControlName returns it unchanged because it starts
        // with "controls/". Any code outside 0 to 6 stores the combobox path, the same as 2.
        if (value == 2) {
            m_propList.set("UI: CONTROL", "controls/combobox.jsp");
        } else if (value == 3) {
            m_propList.set("UI: CONTROL", "controls/listbox.jsp");
        } else if (value == 4) {
            m_propList.set("UI: CONTROL", "controls/multisellistbox.jsp");
        } else if (value == 1) {
            m_propList.set("UI: CONTROL", "controls/radio.jsp");
        } else if (value == 0) {
            m_propList.set("UI: CONTROL", "controls/checkbox.jsp");
        } else if (value == 5) {
            m_propList.set("UI: CONTROL", "controls/allpicked.jsp");
        } else if (value == 6) {
            m_propList.set("UI: CONTROL", "controls/userenteredvalues.jsp");
        } else {
            m_propList.set("UI: CONTROL", "controls/combobox.jsp");
        }
    }

    public boolean getIsOverridden() {
        try {
            // If there is no "_pickOverride" property, just return false, and it will be added in
            // setIsOverridden( true )
            if (!m_propList.exist("_pickOverride")) {
                return false;
            }

            // The same integer encoding as "_rendered": a positive value is true, and zero, a
            // negative value or a non-integer value is false.
            int val = m_propList.getInt("_pickOverride");

            if (val <= 0) // 0 == false
            {
                return false;
            } else {
                return true; // 1 == true
            }
        } catch (BadTypeException e) {
            return false;
        }
    }

    @Override
    public void setIsOverridden(boolean isOverridden) {
        if (isOverridden) {
            m_propList.set("_pickOverride", 1);
        } else {
            m_propList.set("_pickOverride", 0);
        }
    }

    /**
     * Gets the constantGuidingText attribute of the OptionClassBean object
     *
     * @return The constantGuidingText value
     */
    public String getConstantGuidingText() {
        try {
            // A value that is not a string gives null instead of an exception; the guiding-text,
            // help and icon getters all behave this way.
            return m_propList.getString("UI: CONSTANT GUIDING TEXT");
        } catch (BadTypeException e) {
            return null;
        }
    }

    /**
     * Gets the postpickGuidingText attribute of the OptionClassBean object
     *
     * @return The postpickGuidingText value
     */
    public String getPostpickGuidingText() {
        try {
            return m_propList.getString("UI: POST PICK GUIDING TEXT");
        } catch (BadTypeException e) {
            return null;
        }
    }

    /**
     * Gets the prepickGuidingText attribute of the OptionClassBean object
     *
     * @return The prepickGuidingText value
     */
    public String getPrepickGuidingText() {
        try {
            return m_propList.getString("UI: PRE PICK GUIDING TEXT");
        } catch (BadTypeException e) {
            return null;
        }
    }

    public String getHelpURL() {
        try {
            return m_propList.getString("UI: HELP URL");
        } catch (BadTypeException e) {
            return null;
        }
    }

    /**
     * Gets the iconGraphic attribute of the OptionClassBean object
     *
     * @return The iconGraphic value
     */
    @Override
    public String getIconGraphic() {
        try {
            return m_propList.getString("UI: ICON GRAPHIC");
        } catch (BadTypeException e) {
            return null;
        }
    }

    public boolean getHasQuantityBox() {
        IProperty viewProperty;
        viewProperty = m_propList.get("UI: OPTION CLASS VIEW");

        if ((viewProperty != null) && (viewProperty.getType() == 0)) {
            String value = (String) viewProperty.getValue();

            // Only a type-0 view property equal to exactly "POPUP-QTY" turns the quantity box on.
            if (value.equals("POPUP-QTY")) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ArrayList getAllowedValues() {
        ArrayList vals = null;
        String values = null;
        int from;
        int to;

        // Parses a comma list of integers and integer ranges. For example, "1-3, 7, 3--1" gives
        // [1, 2, 3, 7, 3, 2, 1, 0, -1]. A range may run in either direction, and duplicates are
        // kept.
        try {
            values = m_propList.getString("UI: POPUP-QTY ALLOWED VALUES");

            if (values != null) {
                vals = new ArrayList(values.length());

                StringTokenizer tokenizer = new StringTokenizer(values, ",");

                while (tokenizer.hasMoreTokens()) {
                    String token = tokenizer.nextToken().trim();
                    int index; // location of a minus sign, if it exists.

                    /**
                     * Since negative numbers may be used, we need to start searching 1 character
                     * into the string.
                     */
                    if (token.startsWith("-")) {
                        // A leading minus is a sign, not a separator, so "-2--1" splits after
                        // index 2 into -2 and -1.
                        index = token.indexOf("-", 1);
                    } else {
                        index = token.indexOf("-");
                    }

                    if (index > 0) /* single minus sign found */
                     {
                        String left = token.substring(0, index).trim();
                        String right = token.substring(index + 1).trim();
                        // A malformed token such as "5-" or "x" throws here. The catch below logs
                        // it and returns the values gathered so far, not null.
                        from = Integer.parseInt(left);
                        to = Integer.parseInt(right);

                        /* Add the range of integer values */

                        // start and ascending or descending from that point
                        if (from < to) {

                            for (int i = from; i <= to; i++) {
                                vals.add(new Integer(i));
                            }
                        } else {

                            for (int i = from; i >= to; i--) {
                                vals.add(new Integer(i));
                            }
                        }
                    } else {
                        int v = Integer.parseInt(token); // grab just the current value and add it
                        vals.add(new Integer(v));
                    }
                }
            }
        } catch (BadTypeException preEx) {
        } catch (Exception e) {
            log.error(" Error in retrieving Allowed values " + e.toString());
        }

        return vals;
    }

    @Override
    public boolean getHasAllowedValues() {
        // This parses the property again on each call. An empty property string gives an empty but
        // non-null list, so the answer is true.
        if (getAllowedValues() == null) {
            return false;
        } else {
            return true;
        }
    }

    public int getPricingStyle() {
        IProperty pricingProperty;
        pricingProperty = m_propList.get("UI: PRICING STYLE");

        // Returns -1 when the property is missing, is not type 0, or holds anything other than the
        // exact upper-case NONE, ABSOLUTE or DELTA.
        if ((pricingProperty != null)
                && (pricingProperty.getType() == 0)) {
            String value = (String) pricingProperty.getValue();

            if (value.equals("NONE")) {
                return 0;
            }

            if (value.equals("ABSOLUTE")) {
                return 1;
            }

            if (value.equals("DELTA")) {
                return 2;
            }
        }

        return -1;
    }

    public boolean getShowLeadtime() {
        try {
            int v = m_propList.getInt("UI: SHOW LEAD TIME");

            // Any positive integer shows the lead time, and a non-integer value hides it.
            return (v > 0);
        } catch (BadTypeException e) {
            return false;
        }
    }

    /**
     * User selection of this option class prevents other component option classes from being picked
     * that are constrained from being picked be this option class.
     *
     */
    public void setPreventConstrainedSelection(boolean v) {
        if (v) {
            // Written as "yes" or "no", which getPreventConstrainedSelection reads without regard
            // to case.
            m_propList.set("UI: PREVENT SELECTION", "yes");
        } else {
            m_propList.set("UI: PREVENT SELECTION", "no");
        }
    }

    /**
     * User selection of this option class prevents other component option classes from being picked
     * that are constrained from being picked be this option class.
     *
     * @return false if this option class is required; otherwise true if the prevent selection
     *         property is "yes" or "true".
     */

    public boolean getPreventConstrainedSelection() {
        IProperty viewProperty;
        boolean isReq = getIsRequired();

        // A required class never prevents constrained selection, whatever the property holds.
        if (!isReq) {
            viewProperty = m_propList.get("UI: PREVENT SELECTION");

            if ((viewProperty != null) && (viewProperty.getType() == 0)) {
                String value = (String) viewProperty.getValue();

                if ((value.compareToIgnoreCase("yes") == 0)
                        || (value.compareToIgnoreCase("true") == 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns either true or false for whether or not this optionclass is required (at least one
     * item must be selected)
     *
     */
    @Override
    public boolean getIsRequired() {
        try {
            String v = m_propList.getString("UI: REQUIRED");

            if (v == null) {
                return false; // default is false
            }

            // "TRUE" or "YES" in any case counts as required; any other text counts as not
            // required.
            return (v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("YES"));
        } catch (BadTypeException e) {
            return false;
        }
    }

    /**
     * Returns whether the "none" choice is suppressed, based on the required property.
     *
     */

    public boolean getNoneSuppressionState() {
        boolean ret = false;

        try {
            // This reads the same property with the same rule as getIsRequired, so the two must be
            // changed together.
            String v = m_propList.getString("UI: REQUIRED");

            if (v != null) {
                ret = v.equalsIgnoreCase("TRUE") || v.equalsIgnoreCase("YES");
            }
        } catch (BadTypeException e) {
        }

        return ret;
    }

    public boolean getRequired() {
        // Always false, whatever "UI: REQUIRED" holds; getIsRequired is the method that reads that
        // property.
        return false;
    }

    @Override
    public Object clone() {
        OptionClassBean clone = new OptionClassBean();
        Iterator itemsIterator;
        IItemBean nextItem;
        // Base members are copied first. Then each child is cloned and added in iteration order,
        // so the copy does not share child beans with this class.
        cloneMembers(clone);

        /* clone all items under this option class */
        itemsIterator = getIterator();

        while (itemsIterator.hasNext()) {

            synchronized (itemsIterator) {
                nextItem = (IItemBean) itemsIterator.next();
                clone.addChild((IItemBean) nextItem.clone());
            }
        }

        return clone;
    }

    @Override
    public void reset() {
        // The base state is reset before the children. Transient children are skipped and keep
        // their current state.
        super.reset();

        ArrayList childList = getChildren();

        /* Count down intentionally */
        for (int i = childList.size() - 1; i >= 0; i--) {
            IItemBean childItem = (IItemBean) (childList.get(i));

            if (!childItem.getIsTransient()) {
                childItem.reset();
            }
        }
    }
}
