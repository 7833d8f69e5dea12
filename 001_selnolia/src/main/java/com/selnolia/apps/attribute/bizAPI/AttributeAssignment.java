package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The value of one attribute for one entity (a user or a partner). The value is text; for numeric
 * attributes it is also kept as a number. save() writes it (an empty value removes the stored
 * one), validate() checks it against the attribute's type and allowed values.
 */
public abstract class AttributeAssignment implements IAttributeAssignment, Serializable
{
    private static final Logger log = LogManager.getLogger(AttributeAssignment.class);

    protected Long m_attributeKey;
    protected Object m_entityKey;
    protected String m_value;

    public Long getAttributeKey()
    {
        return m_attributeKey;
    }

    public void setAttributeKey(Long attributeKey)
    {
        m_attributeKey = attributeKey;
    }

    public Object getEntityKey()
    {
        return m_entityKey;
    }

    public void setEntityKey(Object entityKey)
    {
        m_entityKey = entityKey;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    /** The value as a number, or null when it is empty or not a number. */
    public Double getNumericValue()
    {
        if (m_value == null || m_value.trim().length() == 0) {
            return null;
        }
        try {
            return new Double(m_value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The entity type of IAttributeAssignmentAPI (USER, ORG). */
    public abstract Long getEntityType();

    /** The attribute assigned, or null when there is no such attribute. */
    public IAttribute getAttribute() throws ICCException
    {
        if (m_attributeKey == null) {
            return null;
        }
        IAttributeAssignmentAPI api = (IAttributeAssignmentAPI) OMWrapper.getObject(IAttributeAssignmentAPI.class);
        return api.getAttribute(m_attributeKey);
    }

    /**
     * Checks the value; an error message is added to the list for an invalid one.
     * @param allowNull an empty value is valid
     * @return true when the value is valid
     */
    public boolean validate(boolean allowNull, List errors) throws ICCException
    {
        IAttribute attribute = getAttribute();
        String name = attributeName(attribute);
        if (attribute == null || attribute.getDataBean() == null) {
            errors.add("Attribute " + m_attributeKey + " does not exist");
            return false;
        }
        String v = (m_value == null) ? null : m_value.trim();
        if (v == null || v.length() == 0) {
            if (!allowNull) {
                errors.add(name + ": a value is required" + entitySuffix());
                return false;
            }
            return true;
        }
        boolean valid;
        if (attribute instanceof Attribute) {
            valid = ((Attribute) attribute).isValueValid(v);
        } else if (attribute.isNumericType()) {
            Double d = getNumericValue();
            valid = d != null && attribute.isValidNumericValue(d);
        } else {
            valid = true;
        }
        if (!valid) {
            StringBuffer sb = new StringBuffer(name).append(": \"").append(v).append("\" is not a valid value");
            if (attribute.isNumericType() && attribute.getNumericRangeDisplay() != null) {
                sb.append(" (").append(attribute.getNumericRangeDisplay()).append(")");
            }
            errors.add(sb.append(entitySuffix()).toString());
        }
        return valid;
    }

    /** Writes the value; an empty value removes the stored one. */
    public void save() throws ICCException
    {
        if (m_attributeKey == null || m_entityKey == null) {
            throw new ICCException("Attribute assignment without attribute or entity");
        }
        IData bean = findValueBean();
        String v = (m_value == null) ? null : m_value.trim();
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        if (v == null || v.length() == 0) {
            if (bean != null) {
                bean.eraseWoRestore();
                bean.persist(dc);
            }
            return;
        }
        Long user = currentUserKey();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        boolean isNew = (bean == null);
        if (isNew) {
            bean = newValueBean(user, now);
        }
        IAttribute attribute = getAttribute();
        String path = null;
        try {
            path = attribute == null ? null : attribute.getPath();
        } catch (Exception e) {
            log.debug("No path of attribute " + m_attributeKey + ": " + e);
        }
        Double numeric = (attribute != null && attribute.isNumericType()) ? getNumericValue() : null;
        setValues(bean, path, v, numeric, (numeric == null) ? v : null, user, now);
        bean.persist(dc);
    }

    /** Removes the stored value, if any. */
    public void delete() throws ICCException
    {
        IData bean = findValueBean();
        if (bean != null) {
            DataContext dc = new DataContext();
            dc.disableAccessCheck();
            bean.eraseWoRestore();
            bean.persist(dc);
        }
    }

    /** The stored value row of this entity and attribute, or null. */
    protected abstract IData findValueBean() throws ICCException;

    /** A new value row of this entity and attribute (keys generated). */
    protected abstract IData newValueBean(Long userKey, Timestamp now) throws ICCException;

    /** Sets the values of a value row. */
    protected abstract void setValues(IData bean, String attributePath, String value, Double numericValue, String stringValue,
                                      Long userKey, Timestamp now) throws ICCException;

    /** Restores the first row of the bean meeting the query; null when there is none. */
    protected static IData restoreFirst(IData bean, com.selnolia.api.dataservices.IDsQuery query) throws ICCException
    {
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        dc.setMaxResults(1);
        try {
            bean.restore(dc, query);
            return bean;
        } catch (NoDataFoundException e) {
            return null;
        }
    }

    protected static Long currentUserKey()
    {
        try {
            User u = User.getCurrentUser();
            return u == null ? null : u.getUserKey();
        } catch (Throwable t) {
            return null;
        }
    }

    private String attributeName(IAttribute attribute)
    {
        try {
            if (attribute != null) {
                return attribute.getPath();
            }
        } catch (Exception e) {
            // fall through
        }
        return "Attribute " + m_attributeKey;
    }

    private String entitySuffix()
    {
        return m_entityKey == null ? "" : " [" + m_entityKey + "]";
    }

    public String toString()
    {
        return getClass().getName() + "[" + m_attributeKey + ", " + m_entityKey + ", " + m_value + "]";
    }
}
