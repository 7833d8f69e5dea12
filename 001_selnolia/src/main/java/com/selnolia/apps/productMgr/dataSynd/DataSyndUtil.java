package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dcm.authentication.User;

import java.sql.Timestamp;

/**
 * Data helpers of the catalog import and export handlers.
 */
public class DataSyndUtil
{
    private DataSyndUtil()
    {
    }

    /** A new data bean of that class (through the object manager). */
    public static Object newBean(Class aBeanClass) throws Exception
    {
        return OMWrapper.getObject(aBeanClass);
    }

    /** The first row meeting the query in a bean of that class, or null. */
    public static IData restoreFirst(Class aBeanClass, IDsQuery aQuery) throws Exception
    {
        IData bean = (IData) newBean(aBeanClass);
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        dc.setMaxResults(1);
        try {
            bean.restore(dc, aQuery);
        } catch (NoDataFoundException e) {
            return null;
        }
        return bean;
    }

    /** The first row whose field equals the value, or null (null value: null). */
    public static IData restoreBy(Class aBeanClass, String aField, Object aValue) throws Exception
    {
        if (aValue == null) {
            return null;
        }
        return restoreFirst(aBeanClass, QueryHelper.newWhereClause(aField, DsQueryOperators.EQUALS, aValue));
    }

    /** The first row whose two fields equal the values, or null. */
    public static IData restoreBy(Class aBeanClass, String aField1, Object aValue1, String aField2, Object aValue2) throws Exception
    {
        if (aValue1 == null || aValue2 == null) {
            return null;
        }
        IDsQuery q = QueryHelper.newWhereClause(aField1, DsQueryOperators.EQUALS, aValue1);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, aField2, DsQueryOperators.EQUALS, aValue2);
        return restoreFirst(aBeanClass, q);
    }

    /** Stores a bean: enlisted in the transaction when there is one, else at once. */
    public static void store(IData aBean, ITransaction aTransaction) throws DataServicesException
    {
        if (aTransaction != null) {
            aTransaction.enlist(aBean);
        } else {
            DataContext dc = new DataContext();
            dc.disableAccessCheck();
            aBean.persist(dc);
        }
    }

    /** Removes a restored bean. */
    public static void remove(IData aBean, ITransaction aTransaction) throws DataServicesException
    {
        aBean.delete();
        store(aBean, aTransaction);
    }

    /** The login of a user key, or null. */
    public static String getUserLogin(Long aUserKey)
    {
        if (aUserKey == null) {
            return null;
        }
        try {
            UserBean u = (UserBean) restoreBy(UserBean.class, "UserKey", aUserKey);
            return u == null ? null : u.getUserLogin();
        } catch (Exception e) {
            return null;
        }
    }

    /** The key of the user the import runs as, or null. */
    public static Long getCurrentUserKey()
    {
        try {
            User user = User.getCurrentUser();
            return user == null ? null : user.getUserKey();
        } catch (Throwable t) {
            return null;
        }
    }

    public static Timestamp now()
    {
        return new Timestamp(System.currentTimeMillis());
    }

    /** A Long of the text; null for null or blank text. */
    public static Long toLong(String aText)
    {
        if (aText == null || aText.trim().length() == 0) {
            return null;
        }
        return new Long(aText.trim());
    }

    /** A Long of an object's text; null for null. */
    public static String toText(Object aValue)
    {
        return aValue == null ? null : aValue.toString();
    }
}
