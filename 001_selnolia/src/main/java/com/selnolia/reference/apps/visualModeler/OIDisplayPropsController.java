/*
 * Reads and saves one model item's display settings, stored as named "UI: ..." and "CONFIG: ..."
 * property values. On op=save, execute writes the submitted form fields through handleProp. It
 * then always reloads every value into request attributes and forwards with callJSP.
 * getUIPropertyId finds each property by name and type under the root model group, creating it on
 * first use. getPropValRec finds the value record for an item and property. Values typed with a
 * leading "=" are stored without it and flagged as formulas, and the flag puts the "=" back on
 * display.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FileNameUtil;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabList;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * <p>Title: OIDisplayPropsController
 * <p>Description: Controller to modify item display properties
 *
 */
public class OIDisplayPropsController extends ForwardController {
	private static final Logger log = LogManager.getLogger(OIDisplayPropsController.class);

    /**
     * Request attribute names that setDisplayProps fills for the view. The view must use these
     * exact strings, including their mixed case.
     */
    public final static String VM_PARENT_ID             = "VMParentId";
    public final static String UI_DISABLED              = "disabledItem";
    public final static String UI_PRICE                 = "Price";
    public final static String UI_LEADTIME              = "LeadTime";
    public final static String UI_IGNOREINQUOTE         = "IgnoreInQuote";
    public final static String UI_DEFAULTSELECTION          = "DefaultSelection";
    public final static String UI_UEV_TYPE              = "UEVType";
    public final static String UI_UEV_PREFIX            = "UEVPrefix";
    public final static String UI_UEV_POSTFIX           = "UevPostfix";
    public final static String UI_UEV_ALLOWEDVALUES     = "UEVAllowedValues";
    public final static String UI_CONTROL               = "Control";
    public final static String UI_ITEMIMAGE             = "Image";
    public final static String UI_DISPLAYRESULTS        = "Additional Description";
    public final static String UI_UEV_STRING            = "String";
    public final static String UI_UEV_NUMERIC           = "Numeric";
    public final static String UI_UEV_INTEGER           = "Integer";
    public final static String UI_UEV_DATE              = "Date";
    public final static String UI_UEV_NONSELECTION      = "nonselection";
    public final static String UI_UEV_ASSIGNMENTPROP    = "assignmentprop";
    public final static String PROP_ERR                 = "properror";

    //submodel properties
    public final static String CONFIG_SUBMODELNAME              = "configsubmodelname";
    /**
     * Attribute names for the submodel settings. The submodel name is shown decoded, although
     * handleProp stores it encoded.
     */
    public final static String CONFIG_SUBMODELRETURN            = "config_submodelreturn";
    public final static String CONFIG_VALIDATESUBMODEL          = "config_validatesubmodel";

    public final static String UI_HELP_TEXT             = "HelpMeDecideText";
    public final static String UI_SUMMARY_SECTION       = "summarySection";
    public final static String UI_SECTION_LIST          = "sectionList";
    public final static String UI_RECOMMEND            = "recommendItem";

    /**
     * Root model group cached by getRootModelGroup on first use. Every property lookup and every
     * empty-parentId fallback in this controller instance shares it, and nothing resets it.
     */
    private IBizModelGroup                 m_rootModelGroup;

    /**
     * Creates a new OIDisplayPropsController object.
     */
    public OIDisplayPropsController() {
    }

    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        boolean exec_flg = false;
        String op = request.getParameter("op");

        // Starts every request with "properror" as "false", the same string as PROP_ERR.
        request.setAttribute("properror","false");

        if (op != null) {

            if (op.equals("save")) {
                    saveDisplayProps();
            }
            else if (op.equals("reset")) {
                resetDisplayProps();
            }
        }

        // Runs on every request, after any save.
        setDisplayProps();

        callJSP();
    } // end of execute

    /**
     * Loads every display setting of one item into request attributes. The item id comes from
     * parentId, else entityId, and an empty value means the root group's id. A non-numeric id
     * becomes an ICCException. getUIPropValue returns "" when no record exists, so most attributes
     * are empty strings rather than null.
     */
    private void setDisplayProps() throws ControllerException, ICCException, IOException {

        //parentId: use the itemId
        String parentId = request.getParameter("parentId");
        if ( parentId==null )
            parentId = request.getParameter("entityId");

        if (parentId.length() == 0) {
            IBizModelGroup root = getRootModelGroup();
            parentId = root.getId().toString();
        }
        request.setAttribute(VM_PARENT_ID, parentId);

        Long itemId;
        try {
            itemId = new Long(parentId);
        } catch (NumberFormatException e) {
            throw new ICCException("parentId NumberFormatException");
        }

        String strValue = null;
        // CONTROL
        IBizItem theItem = (IBizItem) OMWrapper.getObject(IBizItem.class, itemId);
        if (theItem != null) {
            // CONTROL is read from the item's parent id, not from the item itself. With no item
            // found it is set to "".
            strValue = getUIPropValue(getUIPropertyId("UI: CONTROL", false, 1), theItem.getParentId());
            request.setAttribute(UI_CONTROL, strValue);
        } else
            request.setAttribute(UI_CONTROL, new String(""));

        // DISABLED ITEM
        strValue = getUIPropValue(getUIPropertyId("UI: ITEM DISABLED", false, 1), itemId);
        request.setAttribute(UI_DISABLED, strValue);

        // PRICE
        strValue = getUIPropValue(getUIPropertyId("UI: PRICE", false, 0), itemId);
        request.setAttribute(UI_PRICE, strValue);

        // LEAD TIME
        strValue = getUIPropValue(getUIPropertyId("UI: LEAD TIME", false, 0), itemId);
        request.setAttribute(UI_LEADTIME, strValue);

        // IGNORE
        strValue = getUIPropValue(getUIPropertyId("UI: IGNORE IN QUOTE", false, 1), itemId);
        request.setAttribute(UI_IGNOREINQUOTE, strValue);

        //Default Selection
        strValue = getUIPropValue(getUIPropertyId("UI: DEFAULT SELECTION", false, 1), itemId);
        request.setAttribute(UI_DEFAULTSELECTION, strValue);

        // UEV NONE VALUE SUPPRESSION
        strValue = getUIPropValue(
            getUIPropertyId("UI: SUPPRESS UEV NONE VALUE", false, 1),
            itemId);
        request.setAttribute(UI_UEV_NONSELECTION, strValue);

        // UEV TYPE
        strValue = getUIPropValue(getUIPropertyId("UI: UEV TYPE", false, 1), itemId);
        // With no stored UEV type, the first entry of VMConstants.UI_UEV_TYPE_TEXT is used.
        if (strValue == null || strValue.length() == 0)
            strValue = VMConstants.UI_UEV_TYPE_TEXT[0];
        request.setAttribute(UI_UEV_TYPE, strValue);

        // Exactly one of the four value attributes gets the stored value and the other three get
        // "". If the type matches none of the four names, none of them is set.
        if (strValue.equalsIgnoreCase("string")) {
            Long propId = getUIPropertyId("UI: UEV STRING VALUE", false, 1);
            IBizPropValue pv = getPropValRec(propId, itemId);
            strValue = getUIPropValue(propId, itemId);
            String isFormula = "N";
            if (pv != null) {
                isFormula = pv.getIsFormula();
            }
            // A "Y" formula flag means the text was stored without its "=". Prefixing restores
            // what the user typed: stored "a+b" with flag Y is shown as "=a+b".
            if (isFormula.equalsIgnoreCase("Y")) {
                strValue = "=" + strValue;
            }

            request.setAttribute(UI_UEV_STRING, strValue);
            request.setAttribute(UI_UEV_INTEGER, new String(""));
            request.setAttribute(UI_UEV_NUMERIC, new String(""));
            request.setAttribute(UI_UEV_DATE, new String(""));
        } else if (strValue.equalsIgnoreCase("numeric")) {
            Long propId = getUIPropertyId("UI: UEV NUMERIC VALUE", false, 0);
            IBizPropValue pv = getPropValRec(propId, itemId);
            strValue = getUIPropValue(propId, itemId);
            String isFormula = "N";
            if (pv != null) {
                isFormula = pv.getIsFormula();
            }
            if (isFormula.equalsIgnoreCase("Y")) {
                strValue = "=" + strValue;
            }

            request.setAttribute(UI_UEV_STRING, new String(""));
            request.setAttribute(UI_UEV_INTEGER, new String(""));
            request.setAttribute(UI_UEV_DATE, new String(""));
            request.setAttribute(UI_UEV_NUMERIC, strValue);
        } else if (strValue.equalsIgnoreCase("integer")) {
            Long propId = getUIPropertyId("UI: UEV INTEGER VALUE", false, 0);
            IBizPropValue pv = getPropValRec(propId, itemId);
            strValue = getUIPropValue(propId, itemId);
            String isFormula = "N";
            if (pv != null) {
                isFormula = pv.getIsFormula();
            }
            if (isFormula.equalsIgnoreCase("Y")) {
                strValue = "=" + strValue;
            }

            request.setAttribute(UI_UEV_STRING, new String(""));
            request.setAttribute(UI_UEV_INTEGER, strValue);
            request.setAttribute(UI_UEV_NUMERIC, new String(""));
            request.setAttribute(UI_UEV_DATE, new String(""));
        } else if (strValue.equalsIgnoreCase("date")) {
            // Type code 3 makes getUIPropertyId look this property up as a "date" property.
            Long propId = getUIPropertyId("UI: UEV DATE VALUE", false, 3);
            IBizPropValue pv = getPropValRec(propId, itemId);
            strValue = getUIPropValue(propId, itemId);
            String isFormula = "N";
            if (pv != null) {
                isFormula = pv.getIsFormula();
            }
            // A plain date is stored as epoch milliseconds in a string. It is shown with the
            // locale's four-digit-year pattern. Y and D are lowered because in SimpleDateFormat
            // they mean week year and day of year: "MM/DD/YYYY" becomes "MM/dd/yyyy". A stored
            // value that is not a number is shown unchanged, and an empty one as "".
            if (isFormula.equalsIgnoreCase("N")) {
                if (strValue != null && strValue.length() > 0) {
                    try {
                        String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                        datePattern = datePattern.replaceAll("Y", "y");
                        datePattern = datePattern.replaceAll("D", "d");

                        SimpleDateFormat df = new SimpleDateFormat(datePattern);
                        long time = Long.parseLong(strValue);
                        Date dt = new Date(time);
                        strValue = df.format(dt);
                    }
                    catch (NumberFormatException e) {}
                } else
                    strValue = "";
            } else {
                // formula
                strValue = "=" + strValue;
            }

            request.setAttribute(UI_UEV_STRING, new String(""));
            request.setAttribute(UI_UEV_INTEGER, new String(""));
            request.setAttribute(UI_UEV_NUMERIC, new String(""));
            request.setAttribute(UI_UEV_DATE, strValue);
        }

        // UEV ALLOWED VALUES
        strValue = getUIPropValue(
            getUIPropertyId("UI: UEV ALLOWED VALUES", false, 1),
            itemId);
        request.setAttribute(UI_UEV_ALLOWEDVALUES, strValue);

        // UEV ASSIGMENT PROPERTY
        strValue = getUIPropValue(
            getUIPropertyId("UI: UEV ASSIGNMENT PROPERTY", false, 1),
            itemId);
        request.setAttribute(UI_UEV_ASSIGNMENTPROP, strValue);

        // Image name
        strValue = getUIPropValue(
            getUIPropertyId("UI: ITEM IMAGE NAME", true, 1),
            itemId);
        request.setAttribute(UI_ITEMIMAGE, strValue);

        // recommend property
        strValue = getUIPropValue(getUIPropertyId("UI: RECOMMEND", false, 1), itemId);
        request.setAttribute(UI_RECOMMEND, strValue);

        // Result in tabs
        ArrayList sections = (theItem != null) ? getSummarySections(theItem) : new ArrayList();
        request.setAttribute(UI_SECTION_LIST, sections);

        // This is the item's own selected summary section, as opposed to the list of choices
        // above.
        strValue = getUIPropValue(
            getUIPropertyId("UI: SUMMARY SECTIONS", true, 1),
            itemId);
        request.setAttribute(UI_SUMMARY_SECTION, strValue);

        // Help Me Decide
        strValue = getHelpMeDecideString(itemId);
        request.setAttribute(UI_HELP_TEXT, strValue);

        // UEV prefix
        strValue = getUIPropValue(
            getUIPropertyId("UI: UEV PREFIX", true, 1),
            itemId);
        request.setAttribute(UI_UEV_PREFIX, strValue);

        // UEV postfix
        strValue = getUIPropValue(
            getUIPropertyId("UI: UEV POSTFIX", true, 1),
            itemId);
        request.setAttribute(UI_UEV_POSTFIX, strValue);

        // submodel related properties
        strValue = getUIPropValue(getUIPropertyId("CONFIG: SUBMODEL NAME", true, 1),
                                  itemId);
        // handleProp stores each path segment encoded. Decoding undoes that. If decoding throws
        // NumberFormatException, the raw stored text is shown.
        String strDecodedValue = null;
        try {
                strDecodedValue = FileNameUtil.decodeFileName(strValue);
        }
        catch (NumberFormatException ex) {
                strDecodedValue = strValue;
        }
        request.setAttribute(CONFIG_SUBMODELNAME, strDecodedValue);

        strValue = getUIPropValue(getUIPropertyId("CONFIG: SUBMODEL RETURN", true, 1),
                                  itemId);
        request.setAttribute(CONFIG_SUBMODELRETURN, strValue);

        strValue = getUIPropValue(getUIPropertyId("CONFIG: VALIDATE SUBMODEL", true, 1),
                                  itemId);
        request.setAttribute(CONFIG_VALIDATESUBMODEL, strValue);


    }
    
    /**
     * Stores help text in 240-character chunks under "UI: HELP TEXT0", "UI: HELP TEXT1", and so
     * on. All six slots are cleared first, so a shorter new text leaves no stale chunks from an
     * older, longer one. Errors while clearing are ignored. Null or empty input leaves all six
     * cleared.
     */
    private void setHelpMeDecideString (Long itemId, String strValue) {
        String emptyText = "";
        try {
            setUIPropValue(getUIPropertyId("UI: HELP TEXT0", true, 1), itemId, emptyText);
            setUIPropValue(getUIPropertyId("UI: HELP TEXT1", true, 1), itemId, emptyText);
            setUIPropValue(getUIPropertyId("UI: HELP TEXT2", true, 1), itemId, emptyText);
            setUIPropValue(getUIPropertyId("UI: HELP TEXT3", true, 1), itemId, emptyText);
            setUIPropValue(getUIPropertyId("UI: HELP TEXT4", true, 1), itemId, emptyText);
            setUIPropValue(getUIPropertyId("UI: HELP TEXT5", true, 1), itemId, emptyText);
        }
        catch (ICCException e) {
        }

        if (strValue == null || strValue.length() == 0)
            return;

        // Rounds up so a partial last chunk gets a slot. For 500 characters this gives
        // ceil(500/240) = 3 chunks: 0-240, 240-480 and 480-500 go into TEXT0 to TEXT2.
        // getHelpMeDecideString reads only TEXT0 to TEXT5, so at most 1440 characters are read
        // back.
        int numChunks = (int) Math.ceil((double) strValue.length() / 240.0);

        int start = 0;
        for (int i = 0; i < numChunks; i++) {
            String propName = "UI: HELP TEXT" + i;
            // Clamps the last chunk to the end of the string so substring stays in range.
            int end =   start + 240 > strValue.length() ? strValue.length() :
                                start + 240;
            String subValue = strValue.substring(start, end);
            start = start + 240;
            try {
                setUIPropValue(getUIPropertyId(propName, true, 1), itemId,
                                       subValue);
            }
            catch (ICCException ex) {
                // A failed chunk is logged and the rest are still written.
                log.error(ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * Joins TEXT0 to TEXT5 in index order. A missing slot adds nothing, because getUIPropValue
     * gives "", and a slot that fails is skipped.
     */
    private String getHelpMeDecideString (Long itemId) {
        String result = new String();
        for (int i=0; i < 6; i++) {
            String propName = "UI: HELP TEXT" + i;
            String strValue = null;
            try {
                strValue = getUIPropValue(getUIPropertyId(propName, true, 1), itemId);
                if (strValue != null)
                    result += strValue;
            }
            catch (ICCException e) {
            }
        }
        return result;
    }

    /**
     * Builds the list of section names offered for an item. The first source is the root model
     * item's localized "UI: SUMMARY SECTIONS" value split on ";". "A;B" gives [A, B], and empty
     * pieces are dropped, so "A;;B" gives the same. When that value is empty, the root item's tab
     * names are used in tab-list order. An ICCException returns whatever was collected so far.
     */
    private ArrayList getSummarySections(IBizItem curItem) {
        ArrayList result = new ArrayList();
        IBizItem rootItem = null;

        try {
            rootItem = (IBizItem) curItem.getRootModelItem();
            IBizPropValue summaryProp = (IBizPropValue) rootItem.getPropValue("UI: SUMMARY SECTIONS");
            String value = null;
            if (summaryProp != null) {
                value = summaryProp.getLocalizedValue();
            }
            if (value != null && value.length() > 0) {
                java.util.StringTokenizer st = new java.util.StringTokenizer(value, ";");
                while (st.hasMoreTokens()) {
                    result.add(st.nextToken());
                }
            } else {
                // from tab list
                IBizModelTabList tabList = (IBizModelTabList) OMWrapper.getObject(IBizModelTabList.class,
                    rootItem.getItemId());
                if (tabList != null) {
                    ArrayList tabs = tabList.getModelTabList();
                    for (int i = 0; i < tabs.size(); i++) {
                        IBizModelTab aTab = (IBizModelTab) tabs.get(i);
                        result.add(aTab.getTabName());
                    }
                }
            }
        }
        catch (ICCException e) {
        }
        return result;
    }

    /**
     * Saves one form field into one property value. Non-empty text is stored. Empty or missing
     * text deletes the record when removeValue is true, and otherwise stores def. Callers that
     * pass removeValue false must pass a non-null def, because setUIPropValue calls startsWith on
     * it.
     */
    private void handleProp(String parmName, String propName, boolean removeValue,
                            boolean isLocalized, int dataType, Long itemId,
                            String def) throws ICCException {

        String strValue = request.getParameter(parmName);

        // Encodes each "/"-separated segment and joins them again with "/". For example "a/b"
        // becomes encode(a) + "/" + encode(b). StringTokenizer skips empty segments, so leading,
        // trailing or doubled slashes are dropped, and the final substring removes the trailing
        // "/".
        if (parmName.equalsIgnoreCase("config_submodelname") &&
                strValue != null && strValue != ""){
            String  tmp = strValue;
            StringTokenizer st = new StringTokenizer( tmp,"/" );
            strValue = "";
            if( st.hasMoreTokens())
            {
                while( st.hasMoreTokens())
                {
                    strValue = strValue + FileNameUtil.encodeFileName(st.nextToken())
                      + "/";
                }
                strValue= strValue.substring( 0 ,strValue.length() -1);
            }
        }

        // Turns a date typed in the locale pattern into an epoch-millisecond string, the form
        // setDisplayProps formats back. Formulas starting with "=" are left as typed. Text that
        // does not parse becomes null and is then handled like an empty field.
        if (parmName.equalsIgnoreCase("t_date") && strValue != null &&
            strValue != "" && !strValue.startsWith("=")) {
            String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
            datePattern = datePattern.replaceAll("Y", "y");
            datePattern = datePattern.replaceAll("D", "d");
            SimpleDateFormat df = new SimpleDateFormat(datePattern);
            try {
                Date dt = df.parse(strValue);
                strValue = Long.toString(dt.getTime());
            } catch (ParseException e) {
                strValue = null;
            }
        }

        // Looked up, or created, even when the value is about to be removed.
        Long propertyId = getUIPropertyId(propName, isLocalized, dataType);

        if (strValue != null && strValue.length() != 0) {

                setUIPropValue(propertyId, itemId, strValue);
           }
        else if (removeValue)
            removeUIPropValue(propertyId, itemId, strValue);
        else
            setUIPropValue(propertyId, itemId, def);
    } // end handleProp()

    /**
     * Checks the submitted UEV assignment property name against the properties in the item's
     * scope. It returns true when the name is blank, or when a property matches it
     * case-insensitively with the type code mapped from uev_type: string is 1, numeric and integer
     * are 0, date is 3. Any exception, such as a missing parameter, is logged and also gives true.
     * It returns false only for a non-blank name with no match.
     */
    public boolean checkAssignedProperty() throws ICCException {

        String parentId = request.getParameter("parentId");
        if ( parentId==null )
            parentId = request.getParameter("entityId");

        if (parentId.length() == 0) {
            IBizModelGroup root = getRootModelGroup();
            parentId = root.getId().toString();
        }

        Long itemId;
        try {
            itemId = new Long(parentId);
        } catch (NumberFormatException e) {
            throw new ICCException("parentId NumberFormatException");
        }

        String aprop = null;
        boolean prop_flg = false;

        try {

            aprop = request.getParameter("uev_assignmentprop");
            aprop = aprop.trim();

            if (!aprop.equals("") && aprop != null) {

                //get the type
               String value_typ = request.getParameter("uev_type");

               IBizItem item = null;
               item = (IBizItem) OMWrapper.getObject(IBizItem.class, itemId);

               Long typ = null;
               // An unrecognised uev_type leaves typ null, so no property can match.
               if (value_typ.equals("string"))
                   typ = new Long("1");
               else if (value_typ.equals("numeric") || value_typ.equals("integer"))
                   typ = new Long("0");
               else if (value_typ.equals("date"))
                   typ = new Long("3");

               //check if it's duplicate
               ArrayList props = item.getPropertiesInScope();
               for (Iterator i = props.iterator(); i.hasNext(); ) {

                   IBizProperty p = (IBizProperty) i.next();
                   if (p.getName().equalsIgnoreCase(aprop) && p.getType().equals(typ)) {

                       prop_flg = true;

                       break;
                   }

               }

           }else{
               prop_flg = true;
           }

        } catch (Exception e) {log.error("Error validating uev assignment property " + aprop);
            e.printStackTrace();
            prop_flg = true;
        }
        return prop_flg;
    }

    /**
     * Writes every submitted display setting for the item resolved from parentId or entityId, as
     * setDisplayProps resolves it. The checkbox-style fields default to "no" when absent. The
     * other fields remove their record when empty.
     */
    private void saveDisplayProps() throws ICCException {
        String parentId = request.getParameter("parentId");
        if ( parentId==null )
            parentId = request.getParameter("entityId");

        if (parentId.length() == 0) {
            IBizModelGroup root = getRootModelGroup();
            parentId = root.getId().toString();
        }

        Long itemId;
        try {
            itemId = new Long(parentId);
        } catch (NumberFormatException e) {
            throw new ICCException("parentId NumberFormatException");
        }

        // Read before the saves so the matching typed value can be chosen at the end. The UEV type
        // itself is saved by the handleProp call below.
        String value_typ = request.getParameter("uev_type");

        // DISABLED
        handleProp("disabledItem", "UI: ITEM DISABLED", false, false, 1, itemId,
                   "no");

        // PRICE
        handleProp("price", "UI: PRICE", true, false, 0, itemId, null);

        // LEAD TIME
        handleProp("leadtime", "UI: LEAD TIME", true, false, 0, itemId, null);

        // IGNORE
        handleProp("ignore", "UI: IGNORE IN QUOTE", false, false, 1, itemId, "no");

        // RECOMMEND
        handleProp("recommend", "UI: RECOMMEND", false, false, 1, itemId, "no");

        //Default Selection
        handleProp("default_selection", "UI: DEFAULT SELECTION", false, false, 1, itemId, "no");

        // UEV NONSELECTION
        handleProp("uev_nonselection", "UI: SUPPRESS UEV NONE VALUE", false, false, 1, itemId,
                   "no");

        // UEV TYPE
        handleProp("uev_type", "UI: UEV TYPE", true, false, 1, itemId, null);

        // UEV ALLOWED VALUES
        handleProp("uev_allowedvalues", "UI: UEV ALLOWED VALUES", true, false, 1,
                   itemId, null);

        // UEV ASSIGMENT PROPERTY
        handleProp("uev_assignmentprop", "UI: UEV ASSIGNMENT PROPERTY", true, false, 1, itemId, null);

        // Image name
        handleProp("item_image", "UI: ITEM IMAGE NAME", true, true, 1, itemId, null);

        // UEV STRING
        handleProp("t_string", "UI: UEV STRING VALUE", true, true, 1, itemId, null);

        // UEV prefix
        handleProp("uev_prefix", "UI: UEV PREFIX", true, true, 1, itemId, null);

        //UEV postfix
        handleProp("uev_postfix", "UI: UEV POSTFIX", true, true, 1, itemId, null);

        // Help Me Decide
        String strValue = request.getParameter("help_me_decide");
        // Help text goes through the chunking writer instead of handleProp.
        setHelpMeDecideString(itemId, strValue);

        // Result in tabs
        handleProp("summary_section", "UI: SUMMARY SECTIONS", true, true, 1, itemId, null);

        // handleProp encodes the name's path segments before storing them.
        handleProp("config_submodelname", "CONFIG: SUBMODEL NAME", true, true, 1, itemId, null);
        handleProp("config_submodelreturn", "CONFIG: SUBMODEL RETURN", true, true, 1, itemId, null);
        handleProp("config_validatesubmodel", "CONFIG: VALIDATE SUBMODEL", true, true, 1, itemId, null);


        // Only the value field for the selected type is saved. Values stored for the other
        // numeric, integer and date types are left as they were. The string value is saved above
        // whatever the type.
        if (value_typ.equals("numeric")) {

            handleProp("t_numeric", "UI: UEV NUMERIC VALUE", true, false, 0, itemId, null);

        } else if (value_typ.equals("integer")) {

            handleProp("t_integer", "UI: UEV INTEGER VALUE", true, false, 0, itemId, null);

        } else if (value_typ.equals("date")) {

            handleProp("t_date", "UI: UEV DATE VALUE", true, false, 3, itemId, null);

        }

    } // end of saveDisplayProps()

    private void resetDisplayProps() {
    } // end of resetDisplayProps()

    /**
     * Returns the id of the root group's property with this name. Type code 0 is looked up as
     * "number", 1 as "string" and 3 as "date". When no such property exists it is created under
     * the root with that type and localizable flag. bLocalized only takes effect on creation,
     * since an existing property keeps its flag. Any other code skips the lookup and always
     * creates.
     */
    private Long getUIPropertyId(String name, boolean bLocalized,
                                 int type) throws ICCException {
        IBizModelGroup root = getRootModelGroup();
        IBizProperty uiProp = null;

        switch (type) {
        case 0:
            uiProp = (IBizProperty) root.findProperty(name, "number");
            break;
        case 1:
            uiProp = (IBizProperty) root.findProperty(name, "string");
            break;
        case 3:
            uiProp = (IBizProperty) root.findProperty(name, "date");
            break;
        default:
            break;
        }

        if (uiProp == null) {
            uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(bLocalized));
            uiProp.create();
        }
        return uiProp.getId();
    } // end of getUIPropertyId()

    /**
     * Does nothing when the item has no record for this property. The value argument is not read.
     */
    private void removeUIPropValue(Long propId, Long itemId,
                                   String value) throws ICCException {
        IBizPropValue pv = getPropValRec(propId, itemId);

        if (pv != null) {

            pv.remove();
        }
    } // end of removeUIPropValue()

    /**
     * Writes a value to the item's record for this property, building a new record when none
     * exists. A new record is keyed by item, the item's version and the property. It takes its
     * localizable flag from the property. value must be non-null.
     */
    private void setUIPropValue(Long propId, Long itemId,
                                String value) throws ICCException {
        IBizPropValue pv = getPropValRec(propId, itemId);

        IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class,
                                                            propId);
        Boolean localize = p.getLocalizable();

        if (pv == null) {
            IBizItem i = (IBizItem) OMWrapper.getObject(IBizItem.class, itemId);

            pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
            pv.setItemKey(itemId);
            pv.setVersionKey(i.getVersionId());
            pv.setPropertyKey(propId);
            pv.setLocalizable(localize);
        }

        // A leading "=" marks a formula. "=x*2" is stored as "x*2" with flag "Y", and anything
        // else gets "N".
        if (value.startsWith("=")) {
            value = value.substring(1);
            pv.setIsFormula("Y");
        } else
            pv.setIsFormula("N");

        // The property's flag, not the record's, decides which field gets the text.
        if (localize) {
            pv.setLocalizedValue(value);
        } else {
            pv.setValue(value);
        }

        // Called for both new and existing records.
        pv.update();
    } // end of setUIPropValue()

    /**
     * Uses the record's own localizable flag to pick which field to read. It returns "" when there
     * is no record or the field is null.
     */
    private String getUIPropValue(Long propId,
                                  Long itemId) throws ICCException {
        String result = null;
        IBizPropValue pv = getPropValRec(propId, itemId);

        if (pv != null) {

            if (pv.getLocalizable()) {
                result = pv.getLocalizedValue();
            } else {
                result = pv.getValue();
            }
        }

        if (result == null) {
            result = "";
        }

        return result;
    } // end of getUIPropValue()

    private IBizPropValue getPropValRec(Long propId,
                                        Long itemId) throws ICCException {
        // A new, empty instance serves only to run the lookup. Callers treat a null result as "no
        // value stored".
        IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);

        pv = (IBizPropValue) pv.findPropValue(itemId, propId);
        return pv;
    } // end of getPropValRec()

    private IBizModelGroup getRootModelGroup() throws ICCException {
        // Fetched once, then reused for the life of this controller instance.
        if (m_rootModelGroup == null) {
            m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
            m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
        }

        return m_rootModelGroup;
    }

} // end of class
