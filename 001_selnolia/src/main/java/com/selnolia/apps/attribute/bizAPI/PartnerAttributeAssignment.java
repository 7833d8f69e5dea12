/*
 * Binds one partner key and one attribute key to a light-weight partner value row. The protected
 * hooks work on that row: one looks it up by both keys, one creates it with its keys and creation
 * stamp, and one writes the values with the update stamp. The constructor reads an existing or new
 * row back into the assignment's fields.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataLightWeightAttributePartnerValue;
import com.selnolia.bean.simple.IDataPartnerAttribute;
import com.selnolia.bean.simple.LightWeightAttributePartnerValueBean;

import java.sql.Timestamp;

/**
 * The value of an attribute for a partner (organization): a LightWeightAttributePartnerValue row
 * (PartnerKey, AttributeKey). The partner row shown with it in lists is kept as the partner bean.
 */
public class PartnerAttributeAssignment extends AttributeAssignment
{
    /**
     * Held only for display beside the value; nothing in this class reads it.
     */
    private IDataPartnerAttribute m_partnerBean;

    public PartnerAttributeAssignment()
    {
    }

    /** The assignment of a value row (possibly not stored yet). */
    public PartnerAttributeAssignment(IDataLightWeightAttributePartnerValue aBean)
    {
        m_entityKey = aBean.getPartnerKey();
        m_attributeKey = aBean.getAttributeKey();
        m_value = aBean.getValue();
        // Value wins; if it is null, StringValue is used; if both are null, NumericValue's text is
        // used. For example, null, null and 12.5 give "12.5", and all three null leave the value
        // null.
        if (m_value == null) {
            m_value = (aBean.getStringValue() != null) ? aBean.getStringValue()
                : (aBean.getNumericValue() == null ? null : aBean.getNumericValue().toString());
        }
    }

    public Long getEntityType()
    {
        return IAttributeAssignmentAPI.ORG;
    }

    public void setPartnerBean(IDataPartnerAttribute aBean)
    {
        m_partnerBean = aBean;
    }

    public IDataPartnerAttribute getPartnerBean()
    {
        return m_partnerBean;
    }

    protected IData findValueBean() throws ICCException
    {
        // The entity key is used in the query as it is, while newValueBean converts it with
        // toLong.
        IDsQuery q = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, m_entityKey);
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "AttributeKey", DsQueryOperators.EQUALS, m_attributeKey);
        return restoreFirst((IData) OMWrapper.getObject(LightWeightAttributePartnerValueBean.class), q);
    }

    protected IData newValueBean(Long userKey, Timestamp now) throws ICCException
    {
        IDataLightWeightAttributePartnerValue b = (IDataLightWeightAttributePartnerValue) OMWrapper.getObject(
            LightWeightAttributePartnerValueBean.class);
        // Keys are generated before the partner and attribute keys are set, so the new row has its
        // own key from the start.
        b.generateKeys();
        // Takes a Long or any key whose trimmed text parses as one, for example " 42 " becomes 42.
        b.setPartnerKey(UserAttributeAssignment.toLong(m_entityKey));
        b.setAttributeKey(m_attributeKey);
        // The creation stamp is set only when the row is made; setValues sets the update stamp on
        // every write.
        b.setCreatedBy(userKey);
        b.setCreateDate(now);
        return b;
    }

    protected void setValues(IData bean, String attributePath, String value, Double numericValue, String stringValue, Long userKey,
                             Timestamp now) throws ICCException
    {
        IDataLightWeightAttributePartnerValue b = (IDataLightWeightAttributePartnerValue) bean;
        // A null path leaves the stored path untouched, while value, numeric value and string
        // value are always written, so passing null clears them.
        if (attributePath != null) {
            b.setAttributePath(attributePath);
        }
        b.setValue(value);
        b.setNumericValue(numericValue);
        b.setStringValue(stringValue);
        b.setUpdatedBy(userKey);
        b.setUpdateDate(now);
    }
}
