package com.selnolia.api.appservices.productService.helper;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProductMgrACLBean;
import com.selnolia.dcm.authentication.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the product manager pages: the user's permissions on products and categories, the
 * access lists (ACLs) new items get, and product lists by category or query.
 */
public class PmMvcHelper
{
    private static final Logger log = LogManager.getLogger(PmMvcHelper.class);

    /** Preference holding the key of the enterprise ACL, which grants the enterprise full access. */
    public static final String ENTERPRISE_ACL_PREFERENCE = "ProductMgr.EnterpriseACLKey";
    /** Preference holding the ACL key new products get, per role: ProductMgr.DefaultACLKey.&lt;role&gt;. */
    public static final String DEFAULT_ACL_PREFERENCE = "ProductMgr.DefaultACLKey";

    private static final Long DEFAULT_ENTERPRISE_ACL_KEY = new Long(1);

    /** The user's permission bits on the product (1 read, 2 write, 4 insert, 8 delete), -1 for none. */
    public static Integer definePermit(User user, IBizProduct product)
    {
        return new Integer(product.permissions(user));
    }

    public static Integer definePermit(User user, IBizProductCategory category)
    {
        return new Integer(category.permissions(user));
    }

    /** "true" when the user may only read the product, else "false". */
    public static String isReadOnly(User user, IBizProduct product)
    {
        return String.valueOf(product.readOnly(user));
    }

    public static String isReadOnly(User user, IBizProductCategory category)
    {
        return String.valueOf(category.readOnly(user));
    }

    public static Long getEnterpriseACLKey()
    {
        String key = LegacyPreferences.getString(ENTERPRISE_ACL_PREFERENCE);
        if (key == null || key.trim().length() == 0)
        {
            return DEFAULT_ENTERPRISE_ACL_KEY;
        }
        return new Long(key.trim());
    }

    /**
     * The ACL of items the user creates: the one configured for the user's first role, else the
     * enterprise ACL.
     */
    public static Long getDefaultACLKeyForUserRole(User user)
    {
        if (user != null)
        {
            java.util.Enumeration roles = user.getRoleNameEnumeration();
            while (roles != null && roles.hasMoreElements())
            {
                String key = LegacyPreferences.getString(DEFAULT_ACL_PREFERENCE + "." + roles.nextElement());
                if (key != null && key.trim().length() > 0)
                {
                    return new Long(key.trim());
                }
            }
        }
        return getEnterpriseACLKey();
    }

    /**
     * Removes the ACL an item had to itself (any ACL but the enterprise one) once the item is
     * gone.
     */
    public static void deleteConnectingACLifAny(ProductMgrACLBean acl) throws DataServicesException
    {
        if (acl == null || acl.getAccessKey() == null || acl.getAccessKey().equals(getEnterpriseACLKey()))
        {
            return;
        }
        acl.eraseWoRestore();
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        acl.persist(dc);
    }

    /** The products assigned to any of the categories (keys). */
    public static void restoreProdsByParentCategoryKey(IBizProductList list, List categoryKeys, DataContext dc)
        throws ICCException
    {
        if (categoryKeys == null || categoryKeys.size() == 0)
        {
            list.setProducts(new ArrayList());
            return;
        }
        IDsQuery q = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, new ArrayList(categoryKeys));
        q = QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", q);
        list.restore(dc, q);
    }

    public static void restoreProdsByQuery(IBizProductList list, IDsQuery query) throws ICCException
    {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        list.restore(dc, query);
    }
}
