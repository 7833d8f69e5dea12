/*
 * Builds the page that attaches, edits and removes property values on one item, and defines new
 * properties. execute reads the entity id and loads the item into curItem. It then applies at most
 * one save action, chosen by the op and fromPage parameters. After that it reloads the in-scope
 * properties, the unattached properties, the item's property values and its lists into fields,
 * optionally dropping names prefixed "CONFIG:" or "UI:". The collected lists and the chosen sort
 * key go into request attributes before callJSP renders them, and the save runs before these reads
 * so the page shows the state after the change.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.pricingMgr.IPriceTypeHelper;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttachPropertiesController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(AttachPropertiesController.class);

    /**
     * Item loaded by setItem from the entityId parameter; the list loaders skip their work while
     * it is null, and the save actions read its version and item keys.
     */
    private IBizItem curItem = null;
    /**
     * Becomes true only when the uiProp parameter equals "on" in any case; it then makes the
     * loaders drop properties whose names start with "CONFIG:" or "UI:".
     */
    boolean hideUIProps = false;
    /**
     * Result lists filled by the set methods and copied by execute into request attributes of the
     * same names; each stays null when no item was loaded.
     */
    private ArrayList unattachedProperties = null;
    private ArrayList lists = null;
    private ArrayList propertyValues = null;
    private ArrayList propertiesInScope = null;
    /**
     * Root model group cached by getRootModelGroup; price type properties are looked up and
     * created under it.
     */
    IBizModelGroup m_rootModelGroup = null;

    public AttachPropertiesController()
    {
    }

    public void execute() throws ControllerException, ICCException, IOException
    {
        String entityType = request.getParameter("entityType");
        String op = null;
        String hideUIProperties = null;
        String cmd = null;

        // Fails with ICCException before any other work when entityId is missing or not a number.
        Long entityId = getEntityId();

        setItem(entityType, entityId);
        op = request.getParameter("op");
        hideUIProperties = request.getParameter("uiProp");
        cmd = request.getParameter("cmd");
        // A missing uiProp parameter counts as off, so UI and CONFIG properties are shown by
        // default.
        if (hideUIProperties == null)
        {
            hideUIProperties = "off";
        }

        request.getParameter("abc");

        // Any save runs before the lists are read, so the rendered page reflects the change.
        if (op != null)
        {
            doSave(entityType, entityId, op);
        }
        if (hideUIProperties.equalsIgnoreCase("on"))
        {
            hideUIProps = true;
        }
        // setPropertiesInScope runs first because it creates any missing price type properties
        // before any list is read.
        setPropertiesInScope(hideUIProps);
        setPropertyValues(hideUIProps);
        setUnattachedProperties(hideUIProps);
        setLists();
        // Only "pnamerev", in any case, selects CompareByNameRev and echoes "pnamerev" as sortBy;
        // anything else, including no sortType, uses CompareByName and reports "pname".
        if (request.getParameter("sortType")
                != null && request.getParameter("sortType").equalsIgnoreCase("pnamerev"))
        {
            Collections.sort(propertyValues, new CompareByNameRev());
            request.setAttribute("sortBy", new String("pnamerev"));
        }
        else
        {
            request.setAttribute("sortBy", new String("pname"));
            Collections.sort(propertyValues, new CompareByName());
        }


        request.setAttribute("propertiesInScope", propertiesInScope);
        request.setAttribute("unattachedProperties", unattachedProperties);
        request.setAttribute("propertyValues", propertyValues);
        request.setAttribute("lists", lists);
        request.setAttribute("uiPropVal", hideUIProperties);
        request.setAttribute("cmd", cmd);
        callJSP();
    }

    /**
     * Parses the entityId parameter. A non-numeric value, and also a missing one because new
     * Long(null) throws NumberFormatException, is rethrown wrapped in ICCException.
     */
    private Long getEntityId() throws ICCException
    {
        String entityId = null;
        entityId = request.getParameter("entityId");

        try
        {
            return new Long(entityId);
        }
        catch (NumberFormatException e)
        {
            throw new ICCException(e);
        }
    }


    /**
     * Fetches the lists in the item's scope; lists stays null when no item is loaded.
     */
    private void setLists() throws ICCException
    {
        if (curItem != null)
        {
            lists = curItem.getListsInScope();
        }
    }

    /**
     * Collects the properties in the item's scope after ensuring the price type properties exist
     * in the root model group, then filters UI and CONFIG names when requested.
     */
    private void setPropertiesInScope(boolean hideUIProperties) throws ICCException
    {
        if (curItem != null)
        {
            // make sure the price type properties exist before reading the scope
            checkPriceTypeProperties();

            propertiesInScope = curItem.getPropertiesInScope(false);
            if (hideUIProperties)
            {
                propertiesInScope = getPropertiesWithoutUI(propertiesInScope);
            }
        }
    }

    /**
     * Reads the item's unattached properties with the same false argument used for the scope list,
     * and applies the same UI and CONFIG filter.
     */
    private void setUnattachedProperties(boolean hideUIProperties) throws ICCException
    {
        if (curItem != null)
        {
            unattachedProperties = curItem.getUnattachedProperties(false);
            if (hideUIProperties)
            {
                unattachedProperties = getPropertiesWithoutUI(unattachedProperties);
            }
        }
    }

    /**
     * Before reading the item's values, seeds _description, _sku, _startdate and _enddate from the
     * item's own bean when no value exists for them, so these four item fields are listed and
     * edited like other values; checkSpecialProps copies edits back the other way.
     */
    private void setPropertyValues(boolean hideUIProperties) throws ICCException
    {
        if (curItem != null)
        {
            if (curItem.getPropValue("_description") == null)
            {
                curItem.setItemDescription(curItem.getItemBean().getItemDescription());
            }
            if (curItem.getPropValue("_sku") == null)
            {
                curItem.setSKU(curItem.getItemBean().getSKU());
            }
            if (curItem.getPropValue("_startdate") == null)
            {
                curItem.setStartDate(curItem.getItemBean().getStartDate());
            }
            if (curItem.getPropValue("_enddate") == null)
            {
                curItem.setEndDate(curItem.getItemBean().getEndDate());
            }

            propertyValues = curItem.getPropVals(false);
            if (hideUIProperties)
            {
                propertyValues = getPropValuesWithoutUI(propertyValues);
            }
        }
    }

    /**
     * Loads the item with the given id through the object manager into curItem.
     */
    private void setItem(String entityType, Long entityId) throws ICCException
    {
        if (validateEntityType(entityType))
        {
            curItem = (IBizItem) OMWrapper.getObject(IBizItem.class, entityId);
        }
    }

    /**
     * Dispatches one save action. Without a fromPage parameter, op "0" attaches a value, "1"
     * removes one and "2" saves edits, each compared exactly. With fromPage equal to
     * "newProperties", a new property is defined under the location given by locationId instead.
     */
    private void doSave(String entityType, Long parentId, String op) throws ICCException
    {
        String fromPage = request.getParameter("fromPage");

        if (fromPage == null)
        {

            if (op.equals("0"))
            {
                createNewPropertyValues(parentId);
            }

            if (op.equals("1"))
            {
                removeExistingPropertyValues();
            }

            if (op.equals("2"))
            {
                editExistingPropertyValues(parentId);
            }

            if (op.equals("3"))
            {
            }
        }
        if ((fromPage != null) && fromPage.equals("newProperties"))
        {
            String locationId = request.getParameter("locationId");
            defineNewProperty(new Long(locationId));
        }
    }

    /**
     * Attaches a value for the property named by propId to the current item. The value comes from
     * getPropertyValue, and a leading "=" marks a formula for types 0, 1 and 3 and is stripped;
     * for example, "=price*2" on a type 1 property is stored as "price*2". The formula flag is
     * written afterwards to the stored value record.
     */
    private void createNewPropertyValues(Long parentId) throws ICCException
    {
        String propId = request.getParameter("propId");
        if ((propId != null) && (propId.length() > 0))
        {
            Long curPropId = null;
            Long propertyType = null;
            IBizPropValue pv = null;
            IBizProperty p = null;
            String val = null;


            try
            {
                // A non-numeric propId aborts with ICCException before anything is created.
                curPropId = Long.valueOf(propId);
            }
            catch (NumberFormatException e)
            {
                throw new ICCException(e);
            }

            val = getPropertyValue(curPropId);
            boolean isFormula = val.trim().startsWith("=");
            p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, curPropId);
            propertyType = p.getType();

            // List properties (type 2) never count as formulas, so their value keeps any leading
            // "=".
            if (isFormula && (propertyType.longValue() == 0L ||
                    propertyType.longValue() == 1L ||
                    propertyType.longValue() == 3L))
            {
                val = val.substring(1);
            }

            // Obtains the value object for this property on the current item version, passing the
            // prepared value and the property's localizable flag.
            pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class, curPropId,
                    curItem.getVersionId(), curItem.getId(), val, p.getLocalizable());

            {
                // The formula flag is not passed to the value object above, so the row is loaded
                // as a bean by property key and item key, given IsFormula "Y" or "N", and
                // persisted in a fresh DataContext.
                PropertyValueBean bean = (PropertyValueBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueBean");
                IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, pv.getPropertyId());
                query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ItemKey", DsQueryOperators.EQUALS, pv.getItemKey());
                bean.restore(new DataContext(), query);

                propertyType = pv.getPropertyDefinition().getType();
                if (isFormula && (propertyType.longValue() == 0L ||
                        propertyType.longValue() == 1L ||
                        propertyType.longValue() == 3L))
                {
                    bean.setIsFormula("Y");
                }
                else
                {
                    bean.setIsFormula("N");
                }
                DataContext dc = new DataContext();
                bean.persist(dc);
            }
        }
    }

    /**
     * Returns true when a property with this name already exists under parentId. A PropertyBean is
     * primed with the name and parent key and restored with no explicit query, and a non-null
     * property key afterwards counts as a match. Object manager and data service failures are
     * swallowed, so a failed lookup reads as not defined.
     */
    private boolean isPropertyDefined(String propertyName, Long parentId)
    {
        boolean result = false;

        PropertyBean bean = null;
        try
        {
            bean = (PropertyBean) OMWrapper.getObject(PropertyBean.class);
            bean.setName(propertyName);
            bean.setParentKey(parentId);
            bean.restore(new DataContext(), null);
        }
        catch (ObjMgrException e)
        {
        }
        catch (DataServicesException e)
        {
        }
        if (bean != null)
        {
            if (bean.getPropertyKey() != null)
            {
                // property already exists.
                result = true;
            }
        }

        return result;
    }

    /**
     * Creates a new property from the newProperty form fields under locationId. When
     * DefineOrAttach is "DefineAttach" in any case, it also attaches the property's value to the
     * current item. A name already defined at the same location is skipped with only a debug log.
     */
    private void defineNewProperty(Long locationId) throws ICCException
    {
        String propertyName = null;
        String propertyType = null;
        String propertyValue = null;
        String localize = null;
        IBizProperty p = null;

        propertyName = request.getParameter("newPropertyName");
        try
        {
            // A decoding failure is ignored and leaves the raw parameter value as the name.
            propertyName = URLDecoder.decode(propertyName, "UTF-8");
        }
        catch (Exception e)
        {
        }

        // skip if a property with this name is already defined at this location
        if ( isPropertyDefined(propertyName, locationId) )
        {
            log.debug("property " + propertyName + " already defined.");
            return;
        }

        propertyType = request.getParameter("newPropertyType");
        // Types "0" and "1" read the text field, "2" the list field, and any other type the date
        // field.
        if (propertyType.equals("0") || propertyType.equals("1"))
        {
            propertyValue = request.getParameter("newTextValue");
        }
        else
        {
            if (propertyType.equals("2"))
            {
                propertyValue = request.getParameter("newListValue");
            }
            else
            {
                propertyValue = request.getParameter("newDateValue");

                // Date values not starting with "=" are converted to a millisecond count; values
                // starting with "=" are kept as typed.
                if (!propertyValue.startsWith("="))
                {
                    String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                    Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
                    // SimpleDateFormat reads Y as week year and D as day of year, so the locale
                    // pattern is lowered to calendar year and day of month; for example,
                    // "DD.MM.YYYY" becomes "dd.MM.yyyy".
                    datePattern = datePattern.replaceAll("Y", "y");
                    datePattern = datePattern.replaceAll("D", "d");
                    SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);
                    try
                    {
                        Date dt = df.parse(propertyValue);
                        Calendar c = Calendar.getInstance(currLocale);
                        c.setTime(dt);
                        // Fixing hour 12 with zero minutes, seconds and milliseconds gives every
                        // entry for the same day one stored value; a parsed midnight becomes noon
                        // of that day, and its epoch milliseconds are stored as a string.
                        c.set(Calendar.HOUR, 12);
                        c.set(Calendar.MINUTE, 0);
                        c.set(Calendar.SECOND, 0);
                        c.set(Calendar.MILLISECOND, 0);
                        propertyValue = Long.toString(c.getTimeInMillis());
                    }
                    catch (ParseException e)
                    {
                        // An unparsable date leaves a null value; the property is still created
                        // with that default, and attachNewProperty turns null into an empty
                        // string.
                        propertyValue = null;
                    }
                }
            }
        }

        p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
        p.setName(propertyName);
        // The type string is parsed to a Long here, so a non-numeric newPropertyType throws
        // NumberFormatException.
        p.setType(new Long(propertyType));
        p.setParentId(locationId);
        localize = request.getParameter("nplfcb");

        // Any non-empty nplfcb parameter marks the property localizable, and the default then goes
        // through the localized setter instead of the plain one.
        if (localize == null || localize.equals(""))
        {
            // no localization.
            p.setLocalizable(new Boolean(false));
            p.setDefaultValue(propertyValue);
        }
        else
        {
            if (localize != null)
            {
                p.setLocalizable(new Boolean(true));
                p.setLocalizedDefaultValue(propertyValue);
            }
        }

        p.create();
        // The key of the created property is read back from its bean so the attach step can
        // reference it.
        IRdProperty rdProp = p.getPropertyBean();
        Long propKey = rdProp.getPropertyKey();

        String defineAttach = request.getParameter("DefineOrAttach");

        if ((defineAttach.equalsIgnoreCase("DefineAttach")))
        {

            attachNewProperty(propKey, propertyType, propertyValue, localize);
        }

        localize = null;
    }


    /**
     * Attaches a value for a freshly created property to the current item version, making the same
     * localizable choice as the property definition. A null value becomes an empty string, and no
     * formula flag is set here.
     */
    private void attachNewProperty(Long propKey, String propertyType,
                                   String propertyValue, String localize)
            throws ICCException
    {

        IBizPropValue pv = null;

        pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);

        if (propertyValue == null)
        {
            propertyValue = "";
        }

        if (localize == null || localize.equals(""))
        {
            // no localization.

            pv.setLocalizable(new Boolean(false));

            pv.setValue(propertyValue);
        }
        else
        {
            if (localize != null)
            {

                pv.setLocalizable(new Boolean(true));
                pv.setLocalizedValue(propertyValue);
            }
        }

        pv.setVersionKey(curItem.getVersionId());
        pv.setItemKey(curItem.getItemId());
        pv.setPropertyKey(propKey);
        pv.create();

        localize = null;
    }


    /**
     * Saves every value listed in editSequence, which is parsed into Long value ids. Each id's new
     * value is read from a parameter named by its type plus the id; for value id 42 these are
     * "text42", "list42" or "date42". Each value is updated in turn, then mirrored into the item's
     * own fields when it is one of the four special properties.
     */
    private void editExistingPropertyValues(Long parentId) throws ICCException
    {
        new DataContext();

        String editSequence = request.getParameter("editSequence");
        ArrayList al = FormattingUtilities.cvtToLongArrayList(editSequence);
        int size = al.size();

        Long propValueId = null;
        String propertyValue = null;
        Long propertyType = null;
        IBizPropValue pv = null;
        IBizProperty p = null;

        for (int i = 0; i < size; i++)
        {
            propValueId = (Long) al.get(i);
            pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class,
                    propValueId);
            p = (IBizProperty) OMWrapper.getObject(IBizProperty.class,
                    pv.getPropertyId());
            propertyType = pv.getPropertyDefinition().getType();
            // Types 0 and 1 share the text field, type 2 uses the list field, and any other type
            // uses the date field.
            if (propertyType.longValue() == 0L ||
                    propertyType.longValue() == 1L)
            {
                propertyValue = request.getParameter("text" +
                        propValueId.toString());
            }
            else
            {
                if (propertyType.longValue() == 2L)
                {
                    propertyValue =
                            request.getParameter("list" + propValueId.toString());
                }
                else
                {
                    propertyValue =
                            request.getParameter("date" + propValueId.toString());

                    // Same date normalization as in defineNewProperty; a parse failure gives null,
                    // which becomes an empty string below.
                    if (!propertyValue.startsWith("="))
                    {
                        String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
                        Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
                        datePattern = datePattern.replaceAll("Y", "y");
                        datePattern = datePattern.replaceAll("D", "d");
                        SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);
                        try
                        {
                            Date dt = df.parse(propertyValue);
                            Calendar c = Calendar.getInstance(currLocale);
                            c.setTime(dt);
                            c.set(Calendar.HOUR, 12);
                            c.set(Calendar.MINUTE, 0);
                            c.set(Calendar.SECOND, 0);
                            c.set(Calendar.MILLISECOND, 0);
                            propertyValue = Long.toString(c.getTimeInMillis());
                        }
                        catch (ParseException e)
                        {
                            propertyValue = null;
                        }
                    }
                }
            }

            if (propertyValue == null)
            {
                propertyValue = "";
            }
            // An empty type 0 value is saved as "0", matching the default getPropertyValue gives
            // new attachments.
            if (propertyType.longValue() == 0L &&
                    (propertyValue == null || propertyValue.equals("")))
            {
                propertyValue = "0";
            }

            // Formula detection matches createNewPropertyValues, but here the flag is set directly
            // on the value object before update.
            boolean isFormula = propertyValue.trim().startsWith("=");
            if (isFormula && (propertyType.longValue() == 0L ||
                    propertyType.longValue() == 1L ||
                    propertyType.longValue() == 3L))
            {
                propertyValue = propertyValue.substring(1);
                pv.setIsFormula("Y");
            }
            else
            {
                pv.setIsFormula("N");
            }

            // The property definition, not the value, decides whether the localized or the plain
            // value setter is used.
            if (p.getLocalizable())
            {
                pv.setLocalizedValue(propertyValue);
            }
            else
            {
                pv.setValue(propertyValue);
            }
            pv.update();

            // now there should be a check for _description, _sku, _startdate and _enddate
            checkSpecialProps(pv);
        }
    }

    /**
     * Copies a saved value for _description, _sku, _startdate or _enddate into the matching field
     * of the item's ItemsBean and persists it; other names, or no loaded item, do nothing. Dates
     * are held as millisecond strings, so "86400000" becomes a Timestamp of that epoch time. A
     * non-numeric date raises NumberFormatException, which is only logged, the same as a persist
     * failure.
     */
    private void checkSpecialProps(IBizPropValue pv)
    {
        String propname = pv.getPropertyName();

        if ((propname.equals("_description") || propname.equals("_sku") ||
                propname.equals("_startdate") ||
                propname.equals("_enddate")) && curItem != null)
        {
            try
            {
                if (propname.equals("_description"))
                {
                    ((ItemsBean) curItem.getItemBean()).setItemDescription(
                            pv.getVal());
                }
                else if (propname.equals("_sku"))
                {
                    ((ItemsBean) curItem.getItemBean()).setSKU(
                            pv.getVal());
                }
                else if (propname.equals("_startdate"))
                {
                    // must convert.
                    Long lTime = new Long(pv.getVal());
                    long time = lTime.longValue();
                    ((ItemsBean) curItem.getItemBean()).setStartDate(new Timestamp(
                            time));
                }
                else if (propname.equals("_enddate"))
                {
                    // must convert.
                    Long lTime = new Long(pv.getVal());
                    long time = lTime.longValue();
                    ((ItemsBean) curItem.getItemBean()).setEndDate(new Timestamp(
                            time));
                }

                ((ItemsBean) curItem.getItemBean()).persist(
                        new DataContext());
            }
            catch (DataServicesException ex)
            {
                log.error(
                        "Could not update matching item data field for property " +
                                propname + "  item " + curItem.getItemName());
            }
            catch (NumberFormatException ex)
            {
                log.error(
                        "Could not update matching item data field for property " +
                                propname + "  item " + curItem.getItemName());
            }
        }
    }


    /**
     * Deletes the value whose id is in propValId. An empty or missing id does nothing, and a
     * non-numeric one throws NumberFormatException from new Long.
     */
    private void removeExistingPropertyValues() throws ICCException
    {

        String propValId = request.getParameter("propValId");

        if ((propValId != null) && (propValId.length() > 0))
        {

            Long propValueId = null;
            IBizPropValue pv = null;

            propValueId = new Long(propValId);

            pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class,
                    propValueId);
            pv.delete();
        }
    }

    private boolean validateEntityType(String entityType)
    {
        // todo validation
        return true;
    }

    /**
     * Reads the value typed for an unattached property from the form field chosen by its type:
     * text for 0 and 1, list for 2, date for 3. A missing field gives "", and type 0 defaults to
     * "0". A type 3 value not starting with "=" is parsed with the locale pattern and returned as
     * epoch milliseconds at noon, or as "" if it does not parse.
     */
    private String getPropertyValue(Long curPropId) throws ICCException
    {
        String val = null;
        IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, curPropId);
        int curPropType = p.getType().intValue();
        switch (curPropType)
        {
            case 0:
                val = "UnattachedPropertyTextValue";
                break;
            case 1:
                val = "UnattachedPropertyTextValue";
                break;
            case 2:
                val = "UnattachedPropertyListValues";
                break;
            case 3:
                val = "UnattachedPropertyDateValue";
                break;
        }

        String value = request.getParameter(val);

        if (value == null)
        {
            value = "";
        }

        if (curPropType == 0 && (value == null || value.equals("")))
        {
            value = "0";
        }

        if (curPropType == 3 && !value.startsWith("="))
        {
            Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
            String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();
            datePattern = datePattern.replaceAll("Y", "y");
            datePattern = datePattern.replaceAll("D", "d");
            SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);
            try
            {
                Date dt = df.parse(value);
                Calendar c = Calendar.getInstance(SelnoliaI18N.getSelnoliaLocale());
                c.setTime(dt);
                c.set(Calendar.HOUR, 12);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                value = Long.toString(c.getTimeInMillis());
            }
            catch (ParseException e)
            {
                value = "";
            }
        }

        return value;
    }


    /**
     * Returns a new list, in the original order, holding only properties whose names start with
     * neither "CONFIG:" nor "UI:"; the input list is left unchanged.
     */
    private ArrayList getPropertiesWithoutUI(ArrayList properties) throws ICCException
    {
        IBizProperty p = null;
        ArrayList propertiesWithoutUIList = new ArrayList();
        int size = properties.size();

        for (int i = 0; i < size; i++)
        {
            p = (IBizProperty) properties.get(i);
            String name = p.getName();
            if (!name.startsWith("CONFIG:") &&
                    !name.startsWith("UI:"))
            {
                propertiesWithoutUIList.add(p);
            }
        }

        return propertiesWithoutUIList;
    }

    /**
     * Same filter for property values, but it walks from the end, so the kept values come out in
     * reverse order; execute sorts the list afterwards, so the displayed order does not depend on
     * this.
     */
    private ArrayList getPropValuesWithoutUI(ArrayList propValues)
            throws ICCException
    {
        IBizPropValue pv = null;
        ArrayList propValuesWithoutUIList = new ArrayList();
        int size = propValues.size();

        for (int i = size - 1; i >= 0; i--)
        {
            pv = (IBizPropValue) propValues.get(i);
            String name = pv.getPropertyName();
            if (!name.startsWith("CONFIG:") &&
                    !name.startsWith("UI:"))
            {
                propValuesWithoutUIList.add(pv);
            }
        }

        return propValuesWithoutUIList;
    }

    /**
     * Makes sure each property name reported by the price type helper exists in the root model
     * group as a non-localized type 0 property with an empty default. Failures are logged with a
     * stack trace and not rethrown, so the page still renders. An ICCException stops the creation
     * of the remaining names.
     */
    private void checkPriceTypeProperties()
    {
        IPriceTypeHelper priceTypeHelper = null;
        try
        {
            priceTypeHelper = (IPriceTypeHelper) OMWrapper.getObject(IPriceTypeHelper.class);
            ArrayList propNames = priceTypeHelper.getPriceTypePropertyNames();
            for (int i = 0; i < propNames.size(); i++)
            {
                createProperty((String) propNames.get(i), false, 0, "");
            }
        }
        catch (ObjMgrException ex)
        {
            log.error("Error getting IPriceTypeHelper interface");
            ex.printStackTrace();
        }
        catch (ICCException ex1)
        {
            log.error("Error creating price type property");
            ex1.printStackTrace();
        }
    }

    /**
     * Overload that creates the property without a default value.
     */
    private void createProperty(String name, boolean bLocalized,
                                int type) throws ICCException
    {
        createProperty(name, bLocalized, type, null);
    }

    /**
     * Looks the property up in the root model group by name and by the type text at index type of
     * VMConstants.PROPERTY_TYPE_TEXT, and creates it there only when it is not found. A null
     * defaultValue sets no default; otherwise bLocalized chooses the localized or the plain
     * default setter.
     */
    private void createProperty(String name, boolean bLocalized,
                                int type, String defaultValue) throws ICCException
    {
        IBizModelGroup root = getRootModelGroup();
        IBizProperty uiProp = null;
        uiProp = (IBizProperty) root.findProperty(
                name,
                VMConstants.PROPERTY_TYPE_TEXT[type]);
        if (uiProp == null)
        {
            uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(bLocalized));
            if (defaultValue != null)
            {
                if (!bLocalized)
                {
                    uiProp.setDefaultValue(defaultValue);
                }
                else
                {
                    uiProp.setLocalizedDefaultValue(defaultValue);
                }
            }
            uiProp.create();
        }
    }

    /**
     * Fetches the root model group once per controller instance. A fresh model group object is
     * used only to ask for the root, and the result is cached in m_rootModelGroup.
     */
    private IBizModelGroup getRootModelGroup() throws ICCException
    {
        if (m_rootModelGroup == null)
        {
            m_rootModelGroup = (IBizModelGroup)
                    OMWrapper.getObject(IBizModelGroup.class);
            m_rootModelGroup = (IBizModelGroup)
                    m_rootModelGroup.getRootModelGroup();
        }
        return m_rootModelGroup;
    }
}
