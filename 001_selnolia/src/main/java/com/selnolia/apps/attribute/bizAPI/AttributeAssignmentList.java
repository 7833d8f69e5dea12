package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.exception.ICCException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Attribute assignments of one entity type, validated and saved together. validate() and save()
 * return the error messages (empty when all values are valid); save() writes nothing when a
 * value is invalid.
 */
public abstract class AttributeAssignmentList implements IAttributeAssignmentList, Serializable
{
    private List m_assignments = new ArrayList();
    private boolean m_allowNull = true;

    public void add(IAttributeAssignment assignment)
    {
        m_assignments.add(assignment);
    }

    public ListIterator getIterator()
    {
        return m_assignments.listIterator();
    }

    public int size()
    {
        return m_assignments.size();
    }

    public void setAllowNull(boolean allowNull)
    {
        m_allowNull = allowNull;
    }

    public boolean getAllowNull()
    {
        return m_allowNull;
    }

    /** The entity type of IAttributeAssignmentAPI (USER, ORG). */
    public abstract Long getEntityType();

    public List validate() throws ICCException
    {
        List errors = new ArrayList();
        for (int i = 0; i < m_assignments.size(); i++) {
            Object a = m_assignments.get(i);
            if (a instanceof AttributeAssignment) {
                ((AttributeAssignment) a).validate(m_allowNull, errors);
            }
        }
        return errors;
    }

    public List save() throws ICCException
    {
        List errors = validate();
        if (errors.isEmpty()) {
            for (int i = 0; i < m_assignments.size(); i++) {
                Object a = m_assignments.get(i);
                if (a instanceof AttributeAssignment) {
                    ((AttributeAssignment) a).save();
                }
            }
        }
        return errors;
    }

    /** Saves the values for one entity (the entity key of every assignment is set first). */
    public void save(Object entityKey) throws ICCException
    {
        for (int i = 0; i < m_assignments.size(); i++) {
            IAttributeAssignment a = (IAttributeAssignment) m_assignments.get(i);
            a.setEntityKey(entityKey);
            if (a instanceof AttributeAssignment) {
                ((AttributeAssignment) a).save();
            }
        }
    }
}
