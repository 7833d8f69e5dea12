/*
 * Leaf item bean that stores one user-entered value (UEV) in its inherited property list, under a
 * key chosen by the "UI: UEV TYPE" property. getUEVType turns that type string into a code (0
 * string, 1 numeric, 2 list, 3 integer, 6 date), and getUEVSelection and setUEVSelection switch on
 * the code to read or write the matching "UI: UEV ... VALUE" property. Both of those methods also
 * honour the "UI: UEV SUPPRESS INITIALIZATION" flag. Allowed values come from "UI: UEV ALLOWED
 * VALUES", which holds a list object for type 2 and a comma-separated string otherwise; the two
 * getAllowedUEVValues overloads expand the string form.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IOptionItemBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.apps.configurator.model.ConfigProperty;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A OptionItemBean is a leaf node of the product model that should be selected at the option class
 * node.
 *
 */
public class OptionItemBean extends AbstractItemBean implements IOptionItemBean {
    /**
     * The class logger object.
     */
    private static final Logger log = LogManager.getLogger(OptionItemBean.class);

    private String uevSelection = null;

    /* CONSTANTS */
    public static final String UEV_ALLOWED_VALUES = "UI: UEV ALLOWED VALUES";
    /**
     * Key read by getUEVType; its value decides which typed value property the getter and setter
     * use.
     */
    public static final String UEV_TYPE = "UI: UEV TYPE";

    /**
     * Creates a new <code>OptionItemBean</code> instance.
     */
    public OptionItemBean() {
        super();
    }

    @Override
    public String toString() {
        return "option item";
    }

    @Override
    public String toXML() {
        return "<item />";
    }

    @Override
    public int getType() {
        return 2;
    }

    /**
     * The method retrieves the UEV from an item where the UEV(User Entered Value) field for the
     * option items is applicable,otherwise it returns empty string=""
     */
    @Override
    public String getUEVSelection() {
        // Starting from the empty string means a type code with no case here (2 for list, or
        // anything else) returns "". Suppressed types with no stored value also return "".
        String ret = "";
        int uevType = this.getUEVType();
        IProperty prop = null;
        String suppressInitStr = null;
        boolean suppressInit = false;

        // Any exception from the lookup leaves suppressInitStr null, so a missing or mistyped flag
        // just means no suppression.
        try {
            suppressInitStr = this.getStringProperty("UI: UEV SUPPRESS INITIALIZATION");
        } catch (Exception e) {
            // not exist, do nothing, just keep going
        }

        // Only "yes" or "true", in any case, turn suppression on.
        if (suppressInitStr != null) {
            if (suppressInitStr.equalsIgnoreCase("yes")
                    || suppressInitStr.equalsIgnoreCase("true")) {
                suppressInit = true;
            }
        }

        switch (uevType) {

        case 0: // string

            prop = m_propList.get("UI: UEV STRING VALUE");

            if (prop != null) {
                // The stored value is cast to String; for the string type a missing property gives
                // "" whether or not suppression is on.
                ret = (String) prop.getValue();
            } else {
                ret = "";
            }

            break;

        case 1: // numeric

            prop = m_propList.get("UI: UEV NUMERIC VALUE");

            if (prop != null) {
                // The numeric value is held as a Double, which setUEVSelection also stores, so a
                // stored 5 comes back as "5.0". Without a stored value the result is "0.0" unless
                // suppression is on, in which case it stays "".
                Double r = (Double) prop.getValue();
                ret = r.toString();
            } else if (!suppressInit) {
                ret = "0.0";
            }

            break;

        case 3: // integer

            prop = m_propList.get("UI: UEV INTEGER VALUE");

            if (prop != null) {

                // The integer property may hold a Double; the int cast truncates toward zero, so
                // 7.9 gives "7" and -2.5 gives "-2".
                if (prop.getValue() instanceof Double) {
                    Double d = (Double) prop.getValue();
                    Integer r = new Integer((int) d.doubleValue());
                    ret = r.toString();
                } else {
                    Integer r = (Integer) prop.getValue();
                    ret = r.toString();
                }
            } else if (!suppressInit) {
                ret = "0";
            }

            break;

        case 6: // date

            prop = m_propList.get("UI: UEV DATE VALUE");

            if (prop != null) {

                Object valObject = prop.getValue();

                // setUEVSelection stores dates as a Long of epoch milliseconds, so the result is
                // that number as digits, not a formatted date.
                if (valObject instanceof Long) {
                    Long l = (Long) valObject;
                    ret = l.toString();
                } else if (valObject != null) {
                    ret = valObject.toString();
                } else {
                    ret = "";
                }
            } else if (!suppressInit) {
                ret = "";
            }

            break;
        }

        return ret;
    }

    /**
     * Method sets the UEV value
     *
     */
    @Override
    public IProperty setUEVSelection(String uevSelection) {
        // The method writes the parsed input under the type's key and returns the property just
        // written, or null when nothing was stored. The list type (2) and unknown codes store
        // nothing.
        int uevType = this.getUEVType();
        IProperty ret = null;
        boolean haveValue = true;
        String suppressInitStr = null;
        boolean suppressInit = false;

        try {
            suppressInitStr = this.getStringProperty("UI: UEV SUPPRESS INITIALIZATION");
        } catch (Exception e) {
            // not exist, do nothing, just keep going
        }

        if (suppressInitStr != null) {
            if (suppressInitStr.equalsIgnoreCase("yes")
                    || suppressInitStr.equalsIgnoreCase("true")) {
                suppressInit = true;
            }
        }

        // if product suppress the initialized value, then empty input should not be saved
        if (suppressInit && (uevSelection == null || uevSelection.trim().length() == 0)) {
            // With suppression on, null or blank input returns before anything is written, so any
            // value stored earlier stays in place.
            return null;
        }

        // haveValue becomes false for null, blank or "none" in any letter case. It decides only
        // whether a newly created property is marked transient at the end.
        if (uevSelection == null) {
            haveValue = false;
        } else if (uevSelection.trim().length() == 0) {
            haveValue = false;
        } else if (uevSelection.trim().equalsIgnoreCase("none")) {
            haveValue = false;
        } else if (uevSelection.trim().equals("None")) {
            haveValue = false;
        }

        switch (uevType) {

        case 0: // string

            String value = null;

            if (uevSelection == null) {
                value = "";
            } else {
                value = uevSelection;
            }

            // An existing property forces haveValue true, so only a property first created from
            // placeholder input becomes transient. For example, "none" stored under a new string
            // key is kept as the text "none" but marked transient.
            if (m_propList.exist("UI: UEV STRING VALUE")) {
                haveValue = true; // override what we found
            }

            m_propList.set("UI: UEV STRING VALUE", value);
            ret = m_propList.get("UI: UEV STRING VALUE");

            break;

        case 1: // numeric

            Double numValue = null;

            try {
                // Null or unparsable input stores 0.0; "abc" becomes 0.0, while "2.5" stays 2.5.
                numValue = new Double(uevSelection);
            } catch (Exception e) {
                numValue = new Double(0);
            }

            if (m_propList.exist("UI: UEV NUMERIC VALUE")) {
                haveValue = true;
            }

            m_propList.set("UI: UEV NUMERIC VALUE", numValue);
            // Save the Property Object in the Collection
            ret = m_propList.get("UI: UEV NUMERIC VALUE");

            break;

        case 3: // integer

            Integer intValue = null;

            try {
                // Decimal text fails Integer parsing, so "3.5" stores 0, as do null and "abc".
                intValue = new Integer(uevSelection);
            } catch (Exception e) {
                intValue = new Integer(0);
            }

            if (m_propList.exist("UI: UEV INTEGER VALUE")) {
                haveValue = true; // override what we found
            }

            m_propList.set("UI: UEV INTEGER VALUE", intValue);
            ret = m_propList.get("UI: UEV INTEGER VALUE");

            break;

        case 6: // date

            Long dateValue = null;
            // Uppercase Y and D are lowered because in SimpleDateFormat they mean week year and
            // day of year, not calendar year and day of month.
            String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
            datePattern = datePattern.replaceAll("Y", "y");
            datePattern = datePattern.replaceAll("D", "d");

            SimpleDateFormat df = new SimpleDateFormat(datePattern);

            try {
                // Input is first parsed as a locale date. On a parse failure or null input it is
                // read as epoch milliseconds instead, and if that also fails dateValue stays null.
                Date dt = df.parse(uevSelection);
                dateValue = new Long(dt.getTime());
            } catch (ParseException | NullPointerException e) {

                try {
                    dateValue = new Long(uevSelection);
                } catch (NumberFormatException ex) {
                    dateValue = null;
                }
            }

            if (m_propList.exist("UI: UEV DATE VALUE")) {
                haveValue = true;
            }

            // Only a parsed date is written. Otherwise ret stays null, the old value is left as
            // is, and no transient marking happens.
            if (dateValue != null) {
                m_propList.setDate("UI: UEV DATE VALUE", dateValue);
                // Save the Property Object in the Collection
                ret = m_propList.get("UI: UEV DATE VALUE");
            }

            break;
        }

        /* If the new property was not found, then it should be transient */
        if (!haveValue) {

            if (ret != null) {
                // The cast relies on the property list holding ConfigProperty instances.
                ConfigProperty p = (ConfigProperty) ret;

                // side effect:  cause full name to be generated.
                this.getFullName();
                // The full name is produced before the property is flagged transient; the call's
                // result is not used.
                p.setTransient();
            }
        }
        return ret;
    }

    /**
     * Gets the UEV Prefix Indicator
     *
     * @return String prefix
     */
    public String getUEVPrefix() {
        String prefix;

        // A missing prefix and a non-string property both give a single space, so callers always
        // receive non-null text.
        try {
            prefix = m_propList.getString("UI: UEV PREFIX");

            if (prefix == null) {
                prefix = " ";
            }

            return prefix;
        } catch (BadTypeException e) {
            return " ";
        }
    }

    /**
     * Gets the UEV postfix Indicator
     *
     * @return String postfix
     */
    public String getUEVPostfix() {
        String postfix;

        // Same rule as the prefix: missing or mistyped gives a single space.
        try {
            postfix = m_propList.getString("UI: UEV POSTFIX");

            if (postfix == null) {
                postfix = " ";
            }

            return postfix;
        } catch (BadTypeException e) {
            return " ";
        }
    }

    /**
     * Gets the UEV type
     *
     * @return 0 for string, 1 for numeric, 3 for integer, 2 for list and 6 for date
     */
    @Override
    public int getUEVType() {

        // Matching ignores case, and only these five words produce distinct codes. Null, any other
        // word and any exception all fall back to 0, the string type.
        try {
            String type = m_propList.getString(UEV_TYPE);

            if (null == type) {
                return 0;
            }

            if (type.equalsIgnoreCase("string")) {
                return 0;
            }

            if (type.equalsIgnoreCase("numeric")) {
                return 1;
            }

            if (type.equalsIgnoreCase("integer")) {
                return 3;
            }

            if (type.equalsIgnoreCase("list")) {
                return 2;
            }

            if (type.equalsIgnoreCase("date")) {
                return 6;
            }

            return 0;
        } catch (BadTypeException preEx) {
            log.warn("BadTypeException: getUEVType() " + preEx.toString());

            return 0;
        } catch (Exception e) {
            log.warn("BadTypeException: getUEVType() " + e.toString());

            return 0;
        }
    }

    /**
     * Checks if the allowed values has some values
     *
     * @return Returns true if there is some allowed value otherwise returns false
     */
    @Override
    public boolean hasAllowedUEVValues() {
        IProperty prop = m_propList.get(UEV_ALLOWED_VALUES);
        int type = this.getUEVType();
        Object v = null;

        if (null == prop) {
            return false;
        } else {

            // For string, numeric and integer types the answer is true only when the stored
            // value's text is non-empty. The date type never reaches a true result, even when the
            // property exists.
            if ((type == 3)
                    || (type == 1)
                    || (type == 0)) {

                if ((v = prop.getValue()) != null) {

                    String value = v.toString();

                    if (value.isEmpty()) {
                        return false;
                    } else {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {

                if (type == 2) {
                    // The cast assumes a list-typed item stores an IListType; any other object
                    // raises an exception that is not caught here.
                    List listElements = ((IListType) prop.getValue()).getValues();

                    if (listElements.isEmpty()) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gets the allowed values for the user entered value
     *
     * @return Returns the allowed values, or null if there are none
     */
    @Override
    public ArrayList getAllowedUEVValues() {
        try {
            // If the property is missing, prop is null and the dereference below throws; the catch
            // logs the error and returns null. The date type also returns null.
            IProperty prop = m_propList.get(UEV_ALLOWED_VALUES);
            String propValue = null;
            int type = this.getUEVType();

            // For the list type, the IListType's own values are returned as an ArrayList without
            // parsing.
            if (type == 2) {
                ArrayList listElements = (ArrayList) ((IListType) prop.getValue()).getValues();

                return listElements;
            }

            if ((type == 3)
                    || (type == 1)) {
                propValue = (String) prop.getValue();
                return getAllowedUEVValues(propValue, type);
            } else if (type == 0) {

                // From the Object get the String representation
                propValue = (String) prop.getValue();

                // String type has str1,str2, str3 representation
                return getAllowedUEVValues(propValue);
            }

            return null;
        } catch (Exception preEx) {
            log.error(" Exception in getting ALLOWED User Entered Values " + preEx.toString());

            return null;
        }
    }

    /**
     * This method gets ALLOWED User entered values
     *
     * @return Returns allowed values
     */
    public ArrayList getAllowedUEVValues(String propValue) {
        // The string is split on commas and each token is trimmed. StringTokenizer skips empty
        // tokens, so "a, b,,c" gives [a, b, c], while null input gives null.
        ArrayList vals = null;
        String values = propValue;
        String temp;

        try {

            if (values != null) {
                vals = new ArrayList();

                StringTokenizer tokenizer = new StringTokenizer(values, ",");

                while (tokenizer.hasMoreTokens()) {
                    temp = tokenizer.nextToken().trim();
                    vals.add(temp);
                }
            }
        } catch (Exception e) {
            log.error(" Exception in getting STRING ALLOWED values " + e.toString());
        }

        return vals;
    }

    /**
     * This method gets ALLOWED User entered values
     *
     * @return Returns allowed values
     */
    public ArrayList getAllowedUEVValues(String propValue, int type) {
        ArrayList vals = null;
        String values = propValue;
        int from;
        int to;
        double fromD;
        double toD;

        try {

            if (values != null) {
                // The string length is only an initial capacity, not a limit on how many values
                // the range expansion adds.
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
                        // A leading minus marks a negative number, so the range dash is searched
                        // from index 1. "-3" is a single value, and "-3--1" splits at index 2 into
                        // "-3" and "-1".
                        index = token.indexOf("-", 1);
                    } else {
                        index = token.indexOf("-");
                    }

                    if (index > 0) /* single minus sign found */
                     {
                        String left = token.substring(0, index).trim();
                        String right = token.substring(index + 1).trim();

                        // Manage an Integer Allowed Value
                        if (type == 3) {
                            // Integer ranges only ascend: "2-4" adds "2", "3", "4", while "5-2"
                            // adds nothing.
                            from = Integer.parseInt(left);
                            to = Integer.parseInt(right);

                            /* Add the range of integer values */
                            for (int i = from; i <= to; i++) {
                                vals.add(new Integer(i).toString());
                            }
                        }
                        // Manage a Numeric Allowed Value
                        else if (type == 1) {
                            fromD = Double.parseDouble(left);
                            toD = Double.parseDouble(right);

                            // The lower bound is always added and then stepped by 1 while below
                            // the upper bound, so "1-3" gives "1.0", "2.0", "3.0" and "4-2" gives
                            // just "4.0".
                            vals.add(new Double(fromD).toString());

                            while (toD > fromD) {
                                fromD = fromD + (double) 1;
                                vals.add(new String(new Double(fromD).toString()));
                            }
                        }
                    } else {

                        if (type == 3) {
                            // Single values are normalized through parsing: "07" becomes "7" for
                            // integers and "2" becomes "2.0" for numerics. Any other type code
                            // adds nothing, which leaves an empty list.
                            int v = Integer.parseInt(token); // grab just the current value and add
                                // it
                            vals.add(new Integer(v).toString());
                        } else if (type == 1) {
                            vals.add(new Double(token).toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A bad token ends the loop. Values added before it are still returned, and the error
            // is logged.
            log.error(" Error in retrieving Allowed values " + e.toString());
        }

        return vals;
    }

    @Override
    public Object clone() {
        OptionItemBean clone = new OptionItemBean();
        // An option item has no children, so copying the members through cloneMembers is the whole
        // clone.
        cloneMembers(clone);

        return clone;
    }

    @Override
    public void reset() {
        super.reset();
    }
}
