/*
 * Static operations behind the product attribute page. They create attribute properties under the
 * root model group, define properties on a category, and attach, edit and remove a product's
 * values. A product's categories are found by walking up from its direct categories. Definitions
 * and values are read as whole lists with no row limit, and property lists are re-read sorted by
 * Name. The page's maps are passed in and updated in place, while every write goes to the database
 * at once in its own data context instead of through a transaction.
 */
package com.selnolia.appservices.productService.util;

import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.bean.simple.IRdProdAttAssign;
import com.selnolia.bean.simple.IRdProdAttDefn;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttAssignListBean;
import com.selnolia.bean.simple.ProdAttDefnBean;
import com.selnolia.bean.simple.ProdAttDefnListBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Product attributes of the product manager. An attribute is a property of the visual modeler's
 * root model group (number, string, list or date). A category defines the attributes its products
 * can have (ProdAttDefn: category, property); a product gets values for them (ProdAttAssign:
 * product, definition, property, value; a localizable attribute keeps its value per locale in
 * AttAssignLocalValue).
 * <p>The maps the product attribute page keeps: defined attributes (TreeMap property name -&gt;
 * IRdProperty, the attributes the product's categories and their parents define), assigned
 * attributes (property name -&gt; ProdAttAssignBean), property types (property name -&gt; Long
 * type), the names in scope (sorted) and the unattached attributes (IDataPropertyList).
 */
public class ProductAttributeHelper
{
    private static final Logger log = LogManager.getLogger(ProductAttributeHelper.class);

    /** Property types (index of VMConstants.PROPERTY_TYPE_TEXT). */
    public static final Long TYPE_NUMBER = new Long(0);
    public static final Long TYPE_STRING = new Long(1);
    public static final Long TYPE_LIST = new Long(2);
    public static final Long TYPE_DATE = new Long(3);

    /**
     * Index i of this array is type i, so it must keep the same order as the TYPE_ constants
     * above.
     */
    private static final String[] TYPE_NAMES = { "number", "string", "list", "date" };
    /**
     * The key where the parent walk in getProductCategories stops; this root key itself is never
     * returned.
     */
    private static final Long ROOT_CATEGORY_KEY = new Long(-1);

    private ProductAttributeHelper()
    {
    }

    // ---------------------------------------------------------------- properties

    /** The root model group, owner of the attribute properties. */
    public static IBizModelGroup getRootModelGroup() throws ICCException
    {
        // The IBizModelGroup from the object manager is used only to reach the root, and the root
        // is fetched again on every call.
        IBizModelGroup mg = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
        return (IBizModelGroup) mg.getRootModelGroup();
    }

    /** The id of the root model group. */
    public static Long getRootID() throws ICCException
    {
        return getRootModelGroup().getId();
    }

    /** The value lists (IPresConfigList) of the root model group, for list attributes. */
    public static ArrayList getRootLists() throws ICCException
    {
        ArrayList lists = getRootModelGroup().getLists();
        // Never returns null, so callers can iterate without checking.
        return (lists == null) ? new ArrayList() : lists;
    }

    /**
     * Makes a property under the model group rootID: type (a number 0-3 or number, string, text,
     * list, date), default value the list name, text or date given for the type, localizable when
     * local is given.
     * @return the new property's key
     */
    public static Long createNewProperties(Long rootID, String propName, String listPropVal, String textPropVal, String datePropVal,
                                           String propType, String local) throws ICCException
    {
        // Refuses a blank name before anything is created.
        if (propName == null || propName.trim().length() == 0) {
            throw new ICCException("The attribute needs a name");
        }
        Long type = parseType(propType);
        String value;
        if (TYPE_LIST.equals(type)) {
            value = listPropVal;
        } else if (TYPE_DATE.equals(type)) {
            value = datePropVal;
        } else {
            value = textPropVal;
        }
        // Any non-empty value except "false" (in any case) makes the property localizable; "on",
        // "true" and "0" all count.
        boolean localizable = local != null && local.length() > 0 && !"false".equalsIgnoreCase(local);
        IBizProperty prop = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
        prop.setName(propName.trim());
        // A null rootID falls back to the root model group's id.
        prop.setParentId(rootID == null ? getRootID() : rootID);
        prop.setType(type);
        prop.setPropertyType(type);
        prop.setLocalizable(Boolean.valueOf(localizable));
        // A blank default is not stored. Otherwise the trimmed value goes to the localized default
        // or the plain default, depending on the flag.
        if (value != null && value.trim().length() > 0) {
            if (localizable) {
                prop.setLocalizedDefaultValue(value.trim());
            } else {
                prop.setDefaultValue(value.trim());
            }
        }
        // create comes first. Updating the cache afterwards is best effort: a failure there is
        // logged at debug level and the new key is still returned.
        prop.create();
        try {
            getRootModelGroup().addPropertyToCache(prop);
        } catch (Exception e) {
            log.debug("Property cache not updated: " + e);
        }
        return prop.getId();
    }

    private static Long parseType(String aType)
    {
        // Types resolve in this order: blank gives string, and "text" gives string. A name from
        // TYPE_NAMES gives its index, so "DATE" gives 3 after lowercasing. Any number is returned
        // as is, so "2" gives list and "7" gives 7. Anything else gives string.
        if (aType == null || aType.trim().length() == 0) {
            return TYPE_STRING;
        }
        String t = aType.trim().toLowerCase();
        if (t.equals("text")) {
            return TYPE_STRING;
        }
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(t)) {
                return new Long(i);
            }
        }
        try {
            return new Long(t);
        } catch (NumberFormatException e) {
            return TYPE_STRING;
        }
    }

    // ---------------------------------------------------------------- definitions

    /** The properties a category defines as attributes of its products. */
    public static IDataPropertyList getAttributeDefinitionList(String prodCat) throws ICCException
    {
        List keys = new ArrayList();
        // A blank or non-numeric category gives no keys, and so an empty property list rather than
        // an exception.
        Long catKey = toLong(prodCat);
        if (catKey != null) {
            for (Iterator it = getDefinitions(catKey).iterator(); it.hasNext();) {
                keys.add(((IRdProdAttDefn) it.next()).getAttDefnPropKey());
            }
        }
        return getProperties(keys);
    }

    /** Defines the properties (comma-separated keys) as attributes of the category. */
    public static void addAttributeDefinition(String prodCat, String propString) throws ICCException
    {
        Long catKey = toLong(prodCat);
        if (catKey == null) {
            throw new ICCException("No product category to define attributes of");
        }
        // Keys the category already defines are skipped and grow as new ones are added, so calling
        // twice with the same string adds nothing the second time.
        List present = new ArrayList();
        for (Iterator it = getDefinitions(catKey).iterator(); it.hasNext();) {
            present.add(((IRdProdAttDefn) it.next()).getAttDefnPropKey());
        }
        // One context, user and timestamp serve the whole batch. Each persist writes at once, so a
        // failure partway leaves the earlier definitions stored.
        DataContext dc = new DataContext();
        Long user = currentUserKey();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (Iterator it = toLongs(propString).iterator(); it.hasNext();) {
            Long propKey = (Long) it.next();
            if (present.contains(propKey)) {
                continue;
            }
            ProdAttDefnBean d = (ProdAttDefnBean) OMWrapper.getObject(ProdAttDefnBean.class);
            d.generateKeys();
            d.setAttDefnCatId(catKey);
            d.setAttDefnPropKey(propKey);
            d.setCreatedBy(user);
            d.setCreateDate(now);
            d.setUpdatedBy(user);
            d.setUpdateDate(now);
            d.persist(dc);
            present.add(propKey);
        }
    }

    /**
     * Removes the properties (comma-separated keys) from the attributes of the category, with the
     * values the products have for them.
     */
    public static void removeAttributeDefinition(String prodCat, String propString) throws ICCException
    {
        Long catKey = toLong(prodCat);
        if (catKey == null) {
            // An unknown category does nothing, whereas addAttributeDefinition throws in that
            // case.
            return;
        }
        List remove = toLongs(propString);
        DataContext dc = new DataContext();
        for (Iterator it = getDefinitions(catKey).iterator(); it.hasNext();) {
            ProdAttDefnBean d = (ProdAttDefnBean) it.next();
            if (!remove.contains(d.getAttDefnPropKey())) {
                continue;
            }
            // Product values are found by definition id, so only values tied to this category's
            // definition are erased.
            ProdAttAssignListBean assigns = (ProdAttAssignListBean) OMWrapper.getObject(ProdAttAssignListBean.class);
            DataContext adc = new DataContext();
            adc.setMaxResults(-1);
            // NoDataFoundException means no product has a value for this definition; the
            // definition itself is still erased below.
            try {
                assigns.restore(adc, QueryHelper.newWhereClause("AttAssignAttId", DsQueryOperators.EQUALS, d.getAttDefnId()));
                for (Iterator ait = assigns.getIterator(); ait.hasNext();) {
                    ProdAttAssignBean a = (ProdAttAssignBean) ait.next();
                    a.eraseWoRestore();
                    a.persist(dc);
                }
            } catch (NoDataFoundException e) {
                // none
            }
            // The definition is erased only after its values, so a failure while erasing values
            // leaves the definition in place.
            d.eraseWoRestore();
            d.persist(dc);
        }
    }

    // ---------------------------------------------------------------- product values

    /** The keys (Long) of the categories of the product and of their parents, nearest first. */
    public static ArrayList getProductCategories(String productID) throws ICCException
    {
        ArrayList result = new ArrayList();
        IBizProduct pb = (IBizProduct) OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
        pb.setProductID(productID);
        // A product that cannot be restored gives an empty list.
        if (!pb.restoreAndReturnBoolean()) {
            return result;
        }
        List direct = pb.getProductCategoryKeys();
        if (direct == null) {
            return result;
        }
        for (Iterator it = direct.iterator(); it.hasNext();) {
            Long key = (Long) it.next();
            // guard caps each walk at 100 steps. The contains check also stops the walk at a key
            // already collected, which ends a cycle or a parent shared with an earlier chain.
            int guard = 0;
            // Example: direct keys [5, 7], with parents 5 to 3 to -1 and 7 to 3, give [5, 3, 7];
            // the walk from 7 stops at 3 because 3 is already collected.
            while (key != null && !ROOT_CATEGORY_KEY.equals(key) && !result.contains(key) && guard++ < 100) {
                result.add(key);
                IBizProductCategory pc = (IBizProductCategory) OMWrapper.getObjectByName(
                    "com.selnolia.api.appservices.productService.IBizProductCategory");
                pc.setProductCategoryKey(key);
                // A category that cannot be restored ends its chain there.
                key = pc.restoreAndReturnBoolean() ? pc.getParentCategoryKey() : null;
            }
        }
        return result;
    }

    /**
     * The attributes the product's categories (and their parents) define: property name -&gt;
     * IRdProperty; the types go to propTypeMap.
     */
    public static TreeMap createAttDefinedMap(String productID, HashMap propTypeMap) throws ICCException
    {
        TreeMap result = new TreeMap();
        List propKeys = new ArrayList();
        for (Iterator it = getProductCategories(productID).iterator(); it.hasNext();) {
            for (Iterator dit = getDefinitions((Long) it.next()).iterator(); dit.hasNext();) {
                Long k = ((IRdProdAttDefn) dit.next()).getAttDefnPropKey();
                // Skips a property defined on several of the product's categories, so it is
                // fetched once.
                if (!propKeys.contains(k)) {
                    propKeys.add(k);
                }
            }
        }
        IDataPropertyList props = getProperties(propKeys);
        for (Iterator it = props.getIterator(); it.hasNext();) {
            IRdProperty p = (IRdProperty) it.next();
            // The map is keyed by name, so of two properties with the same name only one is kept.
            result.put(p.getName(), p);
            // propTypeMap is optional; passing null skips the type bookkeeping.
            if (propTypeMap != null) {
                propTypeMap.put(p.getName(), p.getPropertyType());
            }
        }
        return result;
    }

    /**
     * The values the product has: property name -&gt; ProdAttAssignBean, by name; the types of
     * their properties go to propTypeMap.
     */
    public static TreeMap createAttAssignMap(String productID, HashMap propTypeMap) throws ICCException
    {
        TreeMap result = new TreeMap();
        ProdAttAssignListBean list = (ProdAttAssignListBean) OMWrapper.getObject(ProdAttAssignListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        try {
            list.restore(dc, QueryHelper.newWhereClause("AttAssignProdId", DsQueryOperators.EQUALS, productID));
        } catch (NoDataFoundException e) {
            // With no values, the map is empty and propTypeMap is left untouched.
            return result;
        }
        List assigns = new ArrayList();
        List propKeys = new ArrayList();
        for (Iterator it = list.getIterator(); it.hasNext();) {
            ProdAttAssignBean a = (ProdAttAssignBean) it.next();
            assigns.add(a);
            propKeys.add(a.getAttAssignPropId());
        }
        // Indexes the properties by key so each value can find its property name in a single pass.
        Map props = new HashMap();
        for (Iterator it = getProperties(propKeys).getIterator(); it.hasNext();) {
            IRdProperty p = (IRdProperty) it.next();
            props.put(p.getPropertyKey(), p);
        }
        for (Iterator it = assigns.iterator(); it.hasNext();) {
            ProdAttAssignBean a = (ProdAttAssignBean) it.next();
            IRdProperty p = (IRdProperty) props.get(a.getAttAssignPropId());
            // A value whose property is not found is left out of the map.
            if (p == null) {
                continue;
            }
            // If two values share a property, the one read last wins.
            result.put(p.getName(), a);
            if (propTypeMap != null) {
                propTypeMap.put(p.getName(), p.getPropertyType());
            }
        }
        return result;
    }

    /** The names (sorted) of the attributes the product can have: those defined for it. */
    public static ArrayList inScopeList(ArrayList prodCatList, LinkedHashMap assignedAttributes, TreeMap definedAttributes)
    {
        ArrayList result = new ArrayList();
        if (definedAttributes != null) {
            result.addAll(definedAttributes.keySet());
        }
        // Sorts by String natural order, the same order the TreeMap's keys already have.
        Collections.sort(result);
        return result;
    }

    /** The attributes in scope that the product has no value for. */
    public static IDataPropertyList getUnattachedAttributes(TreeMap definedAttributes, LinkedHashMap assignedAttributes,
                                                            ArrayList inScopeList) throws ICCException
    {
        List keys = new ArrayList();
        if (definedAttributes != null) {
            for (Iterator it = definedAttributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // A null inScopeList puts every defined attribute in scope.
                boolean inScope = inScopeList == null || inScopeList.contains(e.getKey());
                boolean assigned = assignedAttributes != null && assignedAttributes.containsKey(e.getKey());
                if (inScope && !assigned) {
                    keys.add(((IRdProperty) e.getValue()).getPropertyKey());
                }
            }
        }
        // getProperties re-reads these properties and sorts them by Name.
        return getProperties(keys);
    }

    /**
     * Gives the product a value for the attribute (property name), stored at once.
     * @return the unattached attributes without it
     */
    public static IDataPropertyList attachAttribute(String attachPropName, String attachPropValue, String productID,
                                                    IDataPropertyList propertyList, TreeMap definedAttributes,
                                                    LinkedHashMap assignedAttributes, HashMap propTypeMap) throws ICCException
    {
        // With nothing to attach, the given list is returned unchanged.
        if (attachPropName == null || definedAttributes == null) {
            return propertyList;
        }
        IRdProperty prop = (IRdProperty) definedAttributes.get(attachPropName);
        // Only attributes defined on the product's categories can be attached.
        if (prop == null) {
            throw new ICCException("Attribute " + attachPropName + " is not defined for product " + productID);
        }
        // Ties the value to the nearest category that defines the property. This throws when none
        // does, before any row is written.
        Long defnId = findDefinitionId(productID, prop.getPropertyKey());
        ProdAttAssignBean a = (ProdAttAssignBean) OMWrapper.getObject(ProdAttAssignBean.class);
        User user = User.getCurrentUser();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        a.setAttAssignProdId(productID);
        a.setAttAssignAttId(defnId);
        a.setAttAssignPropId(prop.getPropertyKey());
        boolean localizable = Boolean.TRUE.equals(prop.getLocalizable());
        a.setLocalizable(Boolean.valueOf(localizable));
        if (localizable) {
            a.setAttAssignLocalValue(attachPropValue);
        } else {
            a.setAttAssignValue(attachPropValue);
        }
        // Without a current user, the owner, access key, creator and updater fields stay unset;
        // the dates are set either way.
        if (user != null) {
            a.setOwnedBy(user.getUserKey());
            a.setAccessKey(PmMvcHelper.getDefaultACLKeyForUserRole(user));
            a.setCreatedBy(user.getUserKey());
            a.setUpdatedBy(user.getUserKey());
        }
        a.setCreateDate(now);
        a.setUpdateDate(now);
        a.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
        // Written at once, before the page maps are updated, so a failed write leaves both maps as
        // they were.
        a.persist(new DataContext());
        if (assignedAttributes != null) {
            assignedAttributes.put(attachPropName, a);
        }
        if (propTypeMap != null) {
            propTypeMap.put(attachPropName, prop.getPropertyType());
        }
        // The returned list is re-read from the database without this property; propertyList
        // itself is not edited.
        return withoutProperty(propertyList, prop.getPropertyKey());
    }

    /**
     * Removes the product's value of the attribute (property name).
     * @return the unattached attributes with it again, when it is in scope
     */
    public static IDataPropertyList removeAttribute(String removePropName, TreeMap definedAttributes,
                                                    LinkedHashMap assignedAttributes, IDataPropertyList propertyList,
                                                    HashMap propTypeMap, ArrayList inScopeList) throws ICCException
    {
        if (removePropName == null || assignedAttributes == null) {
            return propertyList;
        }
        // The value leaves the map before its row is erased, so the map forgets it even if the
        // erase then fails.
        ProdAttAssignBean a = (ProdAttAssignBean) assignedAttributes.remove(removePropName);
        if (a != null) {
            a.eraseWoRestore();
            a.persist(new DataContext());
        }
        IRdProperty prop = (definedAttributes == null) ? null : (IRdProperty) definedAttributes.get(removePropName);
        // The property returns to the unattached list only if it is still defined for the product
        // and in scope; otherwise the list comes back unchanged.
        if (prop == null || (inScopeList != null && !inScopeList.contains(removePropName))) {
            return propertyList;
        }
        List keys = new ArrayList();
        if (propertyList != null) {
            for (Iterator it = propertyList.getIterator(); it.hasNext();) {
                keys.add(((IRdProperty) it.next()).getPropertyKey());
            }
        }
        // Avoids a duplicate key; the list is re-read sorted by Name.
        if (!keys.contains(prop.getPropertyKey())) {
            keys.add(prop.getPropertyKey());
        }
        return getProperties(keys);
    }

    /**
     * Stores new values of attached attributes. editPropName holds "name=value" pairs separated
     * by ';' (both URL-encoded); a pair for an attribute the product has no value for is ignored.
     */
    public static void editAttachedAttributes(String editPropName, LinkedHashMap assignedAttributes, HashMap propTypeMap)
        throws ICCException
    {
        if (editPropName == null || assignedAttributes == null) {
            return;
        }
        DataContext dc = new DataContext();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        Long user = currentUserKey();
        StringTokenizer st = new StringTokenizer(editPropName, ";");
        while (st.hasMoreTokens()) {
            String pair = st.nextToken();
            int eq = pair.indexOf('=');
            // Skips a pair with no '=' or an empty name; an empty value after '=' is stored as an
            // empty string.
            if (eq <= 0) {
                continue;
            }
            // Decoding comes after splitting, so an encoded '=' (%3D) or ';' (%3B) inside a name
            // or value survives.
            String name = decode(pair.substring(0, eq));
            String value = decode(pair.substring(eq + 1));
            ProdAttAssignBean a = (ProdAttAssignBean) assignedAttributes.get(name);
            if (a == null) {
                continue;
            }
            if (Boolean.TRUE.equals(a.getLocalizable())) {
                a.setAttAssignLocalValue(value);
            } else {
                a.setAttAssignValue(value);
            }
            a.setUpdatedBy(user);
            a.setUpdateDate(now);
            a.updateWoRestore();
            // Each pair is written at once, so a failure stops the loop with the earlier pairs
            // already stored.
            a.persist(dc);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The definitions of a category. */
    private static List getDefinitions(Long catKey) throws ICCException
    {
        List result = new ArrayList();
        ProdAttDefnListBean list = (ProdAttDefnListBean) OMWrapper.getObject(ProdAttDefnListBean.class);
        DataContext dc = new DataContext();
        // -1 makes the restore read every row, as in the other restores in this class.
        dc.setMaxResults(-1);
        try {
            // A category without definitions raises NoDataFoundException, which becomes an empty
            // list here.
            list.restore(dc, QueryHelper.newWhereClause("AttDefnCatId", DsQueryOperators.EQUALS, catKey));
        } catch (NoDataFoundException e) {
            return result;
        }
        for (Iterator it = list.getIterator(); it.hasNext();) {
            result.add(it.next());
        }
        return result;
    }

    /** The id of the definition of the property on the product's nearest category. */
    private static Long findDefinitionId(String productID, Long propKey) throws ICCException
    {
        // Categories are checked nearest first, so a property defined on both a category and its
        // parent maps to the nearer category's definition.
        for (Iterator it = getProductCategories(productID).iterator(); it.hasNext();) {
            for (Iterator dit = getDefinitions((Long) it.next()).iterator(); dit.hasNext();) {
                IRdProdAttDefn d = (IRdProdAttDefn) dit.next();
                if (propKey.equals(d.getAttDefnPropKey())) {
                    return d.getAttDefnId();
                }
            }
        }
        throw new ICCException("No category of product " + productID + " defines property " + propKey);
    }

    /** The properties of the keys, by name (an empty list for none). */
    private static IDataPropertyList getProperties(List keys) throws ICCException
    {
        // The list bean is created even when there are no keys, so "none" is an empty, unrestored
        // list rather than null.
        PropertyListBean list = (PropertyListBean) OMWrapper.getObject(PropertyListBean.class);
        if (keys == null || keys.isEmpty()) {
            return list;
        }
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        list.addSort("Name", true);
        try {
            // If no rows match, the list stays empty instead of the call throwing.
            list.restore(dc, QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, new ArrayList(keys)));
        } catch (NoDataFoundException e) {
            // none
        }
        return list;
    }

    private static IDataPropertyList withoutProperty(IDataPropertyList aList, Long aPropKey) throws ICCException
    {
        List keys = new ArrayList();
        if (aList != null) {
            for (Iterator it = aList.getIterator(); it.hasNext();) {
                Long k = ((IRdProperty) it.next()).getPropertyKey();
                // Keeps every key except aPropKey, and the result is re-read and sorted by Name.
                if (!k.equals(aPropKey)) {
                    keys.add(k);
                }
            }
        }
        return getProperties(keys);
    }

    private static Long toLong(String s)
    {
        // Blank or non-numeric text gives null rather than an exception: " 12 " gives 12 and "abc"
        // gives null.
        if (s == null || s.trim().length() == 0) {
            return null;
        }
        try {
            return new Long(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List toLongs(String s)
    {
        List result = new ArrayList();
        if (s != null) {
            // Splits on commas and spaces and drops bad and repeated keys: "3, 5,,x 3" gives [3,
            // 5].
            StringTokenizer st = new StringTokenizer(s, ", ");
            while (st.hasMoreTokens()) {
                Long k = toLong(st.nextToken());
                if (k != null && !result.contains(k)) {
                    result.add(k);
                }
            }
        }
        return result;
    }

    private static String decode(String s)
    {
        try {
            // Any failure, such as a malformed % escape, returns the raw text.
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static Long currentUserKey()
    {
        User u = User.getCurrentUser();
        // Null when there is no current user; callers then store null creator and updater keys.
        return u == null ? null : u.getUserKey();
    }
}
