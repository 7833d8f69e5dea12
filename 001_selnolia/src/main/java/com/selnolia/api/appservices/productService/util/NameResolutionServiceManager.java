/*
 * Resolves names from catalog files to keys, and keys back to full names, through a lazily made
 * singleton with no fields. Every lookup goes through restore, which reads at most one row of a
 * named data bean with access checks off and turns not-found into null. Category names are paths:
 * getCategoryKey walks down from key -1 one segment at a time, and getCategoryPath walks up the
 * parent keys and joins the names with "/". Both public methods log and return null for unknown
 * types or any exception instead of throwing.
 */
package com.selnolia.api.appservices.productService.util;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataExternalProductMap;
import com.selnolia.bean.simple.IDataLightWeightPartner;
import com.selnolia.bean.simple.IDataModel;
import com.selnolia.bean.simple.IDataProductCategory;
import com.selnolia.bean.simple.IDataUser;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the names that catalog files use into keys and back, per kind of name:
 * <ul>
 * <li>CategoryName: the names of a category and its parents from the top, joined by "/"
 * (e.g. "Hardware/Disks"), and the category key;</li>
 * <li>PartnerName: a partner's name and key;</li>
 * <li>UserName: a user's login and key;</li>
 * <li>ModelPathName: a configurator model's name and key;</li>
 * <li>ExternalProductName: "authority/external ID" and our product ID (ExternalProductMap rows).</li>
 * </ul>
 * Names that do not resolve give null.
 */
public class NameResolutionServiceManager
{
    private static final Logger log = LogManager.getLogger(NameResolutionServiceManager.class);

    /**
     * Parent key of the top-level categories; the downward walk starts here.
     */
    private static final Long ROOT_CATEGORY_KEY = new Long(-1);

    private static NameResolutionServiceManager s_instance = null;

    private NameResolutionServiceManager()
    {
    }

    /**
     * Synchronized so concurrent first calls build a single instance.
     */
    public static synchronized NameResolutionServiceManager getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new NameResolutionServiceManager();
        }
        return s_instance;
    }

    public Object getKeyFromName(String nameType, String name)
    {
        // Blank names return before any query. User, model and partner names are trimmed; external
        // product names are not.
        if (name == null || name.trim().length() == 0)
        {
            return null;
        }
        try
        {
            if ("CategoryName".equals(nameType))
            {
                return getCategoryKey(name);
            }
            if ("UserName".equals(nameType))
            {
                // Rows are capped at one, so duplicate logins, model names or partner names
                // resolve to whichever row the store returns first.
                IDataUser u = (IDataUser) restore("com.selnolia.bean.simple.UserBean",
                                                  QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, name.trim()));
                return (u == null) ? null : u.getUserKey();
            }
            if ("ModelPathName".equals(nameType))
            {
                IDataModel m = (IDataModel) restore("com.selnolia.bean.simple.ModelBean",
                                                    QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS, name.trim()));
                return (m == null) ? null : m.getModelKey();
            }
            if ("PartnerName".equals(nameType))
            {
                IDataLightWeightPartner p = (IDataLightWeightPartner) restore("com.selnolia.bean.simple.LightWeightPartnerBean",
                                                                            QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS, name.trim()));
                return (p == null) ? null : p.getPartnerKey();
            }
            if ("ExternalProductName".equals(nameType))
            {
                // Split at the first "/": "ACME/X/1" gives authority "ACME" and external ID "X/1";
                // a name without "/" gives null.
                int sep = name.indexOf(NameResolutionServiceUtility.PATH_SEPARATOR);
                if (sep < 0)
                {
                    return null;
                }
                IDsQuery q = QueryHelper.newWhereClause("SKUAuthority", DsQueryOperators.EQUALS, name.substring(0, sep));
                q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ExternalProductID", DsQueryOperators.EQUALS, name.substring(sep + 1));
                IDataExternalProductMap e = (IDataExternalProductMap) restore("com.selnolia.bean.simple.ExternalProductMapBean", q);
                return (e == null) ? null : e.getProductID();
            }
            // Reached only for an unmatched type, since every branch returns.
            log.warn("unknown name type " + nameType);
        }
        catch (Exception e)
        {
            // Any failure, including a class cast or a number format error, becomes null, with the
            // cause only in the log.
            log.error("cannot resolve " + nameType + " " + name, e);
        }
        return null;
    }

    public String getFullNameFromKey(String nameType, Object key)
    {
        if (key == null)
        {
            return null;
        }
        try
        {
            if ("CategoryName".equals(nameType))
            {
                // The key must be a Long; any other type throws ClassCastException, which is
                // logged and gives null. The key-to-name side has no ExternalProductName branch,
                // so that type ends in the warning below.
                return getCategoryPath((Long) key);
            }
            if ("PartnerName".equals(nameType))
            {
                IDataLightWeightPartner p = (IDataLightWeightPartner) restore("com.selnolia.bean.simple.LightWeightPartnerBean",
                                                                            QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, key));
                return (p == null) ? null : p.getPartnerName();
            }
            if ("UserName".equals(nameType))
            {
                IDataUser u = (IDataUser) restore("com.selnolia.bean.simple.UserBean",
                                                  QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, key));
                return (u == null) ? null : u.getUserLogin();
            }
            if ("ModelPathName".equals(nameType))
            {
                IDataModel m = (IDataModel) restore("com.selnolia.bean.simple.ModelBean",
                                                    QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, key));
                return (m == null) ? null : m.getName();
            }
            log.warn("unknown name type " + nameType);
        }
        catch (Exception e)
        {
            log.error("cannot name " + nameType + " " + key, e);
        }
        return null;
    }

    private Long getCategoryKey(String path) throws Exception
    {
        // Empty segments are skipped, so "/Hardware//Disks" resolves like "Hardware/Disks".
        String[] names = path.split(NameResolutionServiceUtility.PATH_SEPARATOR);
        Long parent = ROOT_CATEGORY_KEY;
        for (int i = 0; i < names.length; i++)
        {
            if (names[i].trim().length() == 0)
            {
                continue;
            }
            // Each level matches the parent key and the exact trimmed name; the one-row cap picks
            // the first of any same-named siblings.
            IDsQuery q = QueryHelper.newWhereClause("ParentCategoryKey", DsQueryOperators.EQUALS, parent);
            q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS, names[i].trim());
            IDataProductCategory pc = (IDataProductCategory) restore("com.selnolia.bean.simple.ProductCategoryBean", q);
            if (pc == null)
            {
                return null;
            }
            parent = pc.getProductCategoryKey();
        }
        // A path with no non-empty segment, such as "/", leaves the parent at -1 and gives null
        // rather than the root key.
        return parent.equals(ROOT_CATEGORY_KEY) ? null : parent;
    }

    private String getCategoryPath(Long key) throws Exception
    {
        List names = new ArrayList();
        Long current = key;
        int guard = 0;
        // Stops at a null or negative parent, or after 100 levels, so a parent loop returns a
        // 100-name path instead of running forever. A negative key skips the loop and gives "".
        while (current != null && current.longValue() >= 0 && guard++ < 100)
        {
            IDataProductCategory pc = (IDataProductCategory) restore("com.selnolia.bean.simple.ProductCategoryBean",
                                                                     QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, current));
            if (pc == null)
            {
                return null;
            }
            // Names go in front, so the path reads from the top: 12 "Disks" under 5 "Hardware"
            // under -1 gives "Hardware/Disks".
            names.add(0, pc.getName());
            current = pc.getParentCategoryKey();
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.size(); i++)
        {
            sb.append((i == 0) ? "" : NameResolutionServiceUtility.PATH_SEPARATOR).append(names.get(i));
        }
        return sb.toString();
    }

    /** The first row of the data object that meets the query, or null. */
    private Object restore(String beanName, IDsQuery q) throws Exception
    {
        com.selnolia.api.dataservices.IData bean = (com.selnolia.api.dataservices.IData) OMWrapper.getObjectByName(beanName);
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        // Only the first matching row is read.
        dc.setMaxResults(1);
        try
        {
            bean.restore(dc, q);
            return bean;
        }
        catch (NoDataFoundException e)
        {
            // Only not-found becomes null; other data errors reach the public method's catch.
            return null;
        }
    }
}
