/*
 * Binds one user key and one attribute key to a light-weight user value row. Lookup, creation and
 * value writing follow the same steps as the partner variant, on the UserKey column. It also holds
 * toLong, the key conversion that both variants use when building a new row.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValue;
import com.selnolia.bean.simple.IDataUserContactAttribute;
import com.selnolia.bean.simple.LightWeightAttributeUserValueBean;

import java.sql.Timestamp;

/**
 * The value of an attribute for a user: a LightWeightAttributeUserValue row (UserKey,
 * AttributeKey). The user row shown with it in lists is kept as the user contact bean.
 */
public class UserAttributeAssignment extends AttributeAssignment
{
    /**
     * Held only for display beside the value; nothing in this class reads it.
     */
    private IDataUserContactAttribute m_userContactBean;

    public UserAttributeAssignment()
    {
    }

    /** The assignment of a value row (possibly not stored yet). */
    public UserAttributeAssignment(IDataLightWeightAttributeUserValue aBean)
    {
        m_entityKey = aBean.getUserKey();
        m_attributeKey = aBean.getAttributeKey();
        m_value = aBean.getValue();
        // Same fallback as for partners: Value, then StringValue, then NumericValue's text. For
        // example, null, "red" and 3.0 give "red".
        if (m_value == null) {
            m_value = (aBean.getStringValue() != null) ? aBean.getStringValue()
                : (aBean.getNumericValue() == null ? null : aBean.getNumericValue().toString());
        }
    }

    public Long getEntityType()
    {
        return IAttributeAssignmentAPI.USER;
    }

    public void setUserContactBean(IDataUserContactAttribute aBean)
    {
        m_userContactBean = aBean;
    }

    public IDataUserContactAttribute getUserContactBean()
    {
        return m_userContactBean;
    }

    protected IData findValueBean() throws ICCException
    {
        // The match is on both UserKey and AttributeKey, so at most the first matching row is
        // returned.
        IDsQuery q = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, m_entityKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "AttributeKey", DsQueryOperators.EQUALS, m_attributeKey);
        return restoreFirst((IData) OMWrapper.getObject(LightWeightAttributeUserValueBean.class), q);
    }

    protected IData newValueBean(Long userKey, Timestamp now) throws ICCException
    {
        IDataLightWeightAttributeUserValue b = (IDataLightWeightAttributeUserValue) OMWrapper.getObject(LightWeightAttributeUserValueBean.class);
        b.generateKeys();
        // The entity key may arrive as text; it is converted here before it is stored in the row's
        // key column.
        b.setUserKey(toLong(m_entityKey));
        b.setAttributeKey(m_attributeKey);
        b.setCreatedBy(userKey);
        b.setCreateDate(now);
        return b;
    }

    protected void setValues(IData bean, String attributePath, String value, Double numericValue, String stringValue, Long userKey,
                             Timestamp now) throws ICCException
    {
        IDataLightWeightAttributeUserValue b = (IDataLightWeightAttributeUserValue) bean;
        // A null path keeps the current path, while the three value columns are overwritten even
        // with null.
        if (attributePath != null) {
            b.setAttributePath(attributePath);
        }
        b.setValue(value);
        b.setNumericValue(numericValue);
        b.setStringValue(stringValue);
        b.setUpdatedBy(userKey);
        b.setUpdateDate(now);
    }

    /**
     * Null and Long values are returned unchanged. Anything else goes through toString and trim
     * and is parsed, so " 17 " gives 17. Text that is not a whole number throws an unchecked
     * NumberFormatException.
     */
    static Long toLong(Object key)
    {
        if (key == null || key instanceof Long) {
            return (Long) key;
        }
        return new Long(key.toString().trim());
    }
}
