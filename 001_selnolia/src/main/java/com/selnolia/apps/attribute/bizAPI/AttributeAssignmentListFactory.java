/*
 * Builds attribute assignment lists in three ways: from stored value rows, from the entity rows of
 * an attribute page plus one attribute, or from entity keys plus one or more attributes. The
 * methods that take an attribute key load that attribute's stored values for all the entities with
 * one query (loadValues). They then make one assignment per entity, and its value stays null where
 * nothing is stored. rows() turns a data list into plain rows, and toLongs makes keys Long so they
 * match the keys of the value map. The list type follows the entity type, USER or ORG.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataLightWeightAttributePartnerValue;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValue;
import com.selnolia.bean.simple.IDataLightWeightAttributeUserValueList;
import com.selnolia.bean.simple.IDataPartnerAttribute;
import com.selnolia.bean.simple.IDataUserContactAttribute;
import com.selnolia.bean.simple.LightWeightAttributePartnerValueListBean;
import com.selnolia.bean.simple.LightWeightAttributeUserValueListBean;
import com.selnolia.dataservices.DataListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Makes lists of attribute assignments: empty ones of an entity type, lists of the stored values
 * of entities, and lists wrapping data lists (value rows, or the partner/user rows of the
 * attribute assignment pages).
 */
public class AttributeAssignmentListFactory
{
    private static final AttributeAssignmentListFactory s_instance = new AttributeAssignmentListFactory();

    protected AttributeAssignmentListFactory()
    {
    }

    public static AttributeAssignmentListFactory getInstance()
    {
        return s_instance;
    }

    /** An empty list of the entity type (IAttributeAssignmentAPI.USER or ORG). */
    public IAttributeAssignmentList createAssignmentList(Long type) throws ICCException
    {
        if (IAttributeAssignmentAPI.USER.equals(type)) {
            return new UserAttributeAssignmentList();
        }
        if (IAttributeAssignmentAPI.ORG.equals(type)) {
            return new PartnerAttributeAssignmentList();
        }
        throw new ICCException("Unknown attribute assignment type " + type);
    }

    /**
     * The assignments of a list of value rows (LightWeightAttributeUserValue or
     * LightWeightAttributePartnerValue beans).
     */
    public IAttributeAssignmentList getAssignmentList(IDataList aValueList) throws ICCException
    {
        List rows = rows(aValueList);
        // The starting list type follows the data list's own type; any list that is not a user
        // value list starts as a partner list.
        AttributeAssignmentList result = (aValueList instanceof IDataLightWeightAttributeUserValueList)
            ? (AttributeAssignmentList) new UserAttributeAssignmentList() : new PartnerAttributeAssignmentList();
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Object row = it.next();
            if (row instanceof IDataLightWeightAttributeUserValue) {
                // A user row in a partner list replaces the result with a new user list, and
                // assignments already added are not carried over. Partner rows are added to
                // whatever list is current.
                if (!(result instanceof UserAttributeAssignmentList)) {
                    result = new UserAttributeAssignmentList();
                }
                result.add(new UserAttributeAssignment((IDataLightWeightAttributeUserValue) row));
            } else if (row instanceof IDataLightWeightAttributePartnerValue) {
                result.add(new PartnerAttributeAssignment((IDataLightWeightAttributePartnerValue) row));
            }
        }
        return result;
    }

    /**
     * The assignments of one attribute for the rows of an attribute assignment page: partner rows
     * (PartnerAttribute) or user rows (UserContactAttribute), each with its stored value.
     */
    public IAttributeAssignmentList getAssignmentList(IDataList aEntityRows, Long attributeKey) throws ICCException
    {
        List rows = rows(aEntityRows);
        List keys = new ArrayList();
        // A single user contact row makes the whole page a user page; with no user rows, including
        // an empty page, ORG is used.
        boolean users = false;
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Object row = it.next();
            if (row instanceof IDataUserContactAttribute) {
                users = true;
                keys.add(((IDataUserContactAttribute) row).getUserKey());
            } else if (row instanceof IDataPartnerAttribute) {
                keys.add(((IDataPartnerAttribute) row).getPartnerKey());
            }
        }
        Long type = users ? IAttributeAssignmentAPI.USER : IAttributeAssignmentAPI.ORG;
        // One query fetches the stored values for every row. A row without a stored value gets
        // null from the map.
        Map values = loadValues(attributeKey, keys, type);
        AttributeAssignmentList result = (AttributeAssignmentList) createAssignmentList(type);
        for (Iterator it = rows.iterator(); it.hasNext();) {
            Object row = it.next();
            if (row instanceof IDataUserContactAttribute) {
                IDataUserContactAttribute u = (IDataUserContactAttribute) row;
                UserAttributeAssignment a = new UserAttributeAssignment();
                a.setAttributeKey(attributeKey);
                a.setEntityKey(u.getUserKey());
                a.setValue((String) values.get(u.getUserKey()));
                a.setUserContactBean(u);
                result.add(a);
            } else if (row instanceof IDataPartnerAttribute) {
                IDataPartnerAttribute p = (IDataPartnerAttribute) row;
                PartnerAttributeAssignment a = new PartnerAttributeAssignment();
                a.setAttributeKey(attributeKey);
                a.setEntityKey(p.getPartnerKey());
                a.setValue((String) values.get(p.getPartnerKey()));
                a.setPartnerBean(p);
                result.add(a);
            }
        }
        return result;
    }

    /** The assignments of one attribute for the entities given, with their stored values. */
    public IAttributeAssignmentList getAssignmentList(List entityKeys, Long attributeKey, Long type) throws ICCException
    {
        // Keys are made Long first so that they equal the map's keys. Null keys are skipped and
        // give no assignment.
        List keys = toLongs(entityKeys);
        Map values = loadValues(attributeKey, keys, type);
        // An unknown type fails here, before any assignment is made.
        IAttributeAssignmentList result = createAssignmentList(type);
        AttributeAssignmentFactory fac = AttributeAssignmentFactory.getInstance();
        for (Iterator it = keys.iterator(); it.hasNext();) {
            Long key = (Long) it.next();
            IAttributeAssignment a = fac.createAssignment(type);
            a.setAttributeKey(attributeKey);
            a.setEntityKey(key);
            a.setValue((String) values.get(key));
            result.add(a);
        }
        return result;
    }

    /**
     * The assignments of the attributes for the entities given, with their stored values (entity
     * by entity, attributes in the order given).
     */
    public IAttributeAssignmentList loadAttributeAssignmentList(List attributeKeys, List entityKeys, Long type) throws ICCException
    {
        List keys = toLongs(entityKeys);
        IAttributeAssignmentList result = createAssignmentList(type);
        // Without attribute keys, an empty list of the type is returned; the type has already been
        // checked by the line above.
        if (attributeKeys == null) {
            return result;
        }
        AttributeAssignmentFactory fac = AttributeAssignmentFactory.getInstance();
        for (Iterator ait = attributeKeys.iterator(); ait.hasNext();) {
            Long attributeKey = (Long) ait.next();
            // One query runs per attribute, and the list is grouped attribute by attribute. For
            // example, 3 attributes and 10 entities give 3 queries and 30 assignments.
            Map values = loadValues(attributeKey, keys, type);
            for (Iterator it = keys.iterator(); it.hasNext();) {
                Long key = (Long) it.next();
                IAttributeAssignment a = fac.createAssignment(type);
                a.setAttributeKey(attributeKey);
                a.setEntityKey(key);
                a.setValue((String) values.get(key));
                result.add(a);
            }
        }
        return result;
    }

    /** Stored values of one attribute by entity key. */
    protected Map loadValues(Long attributeKey, List entityKeys, Long type) throws ICCException
    {
        Map result = new HashMap();
        // With no attribute or no entity keys, no query runs and the map is empty.
        if (attributeKey == null || entityKeys == null || entityKeys.isEmpty()) {
            return result;
        }
        boolean users = IAttributeAssignmentAPI.USER.equals(type);
        IDsQuery q = QueryHelper.newWhereClause("AttributeKey", DsQueryOperators.EQUALS, attributeKey);
        // The entity condition is given a copy of the whole key list, so the query does not share
        // the caller's list.
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, users ? "UserKey" : "PartnerKey", DsQueryOperators.EQUALS, new ArrayList(entityKeys));
        IDataList list = (IDataList) OMWrapper.getObject(users ? (Class) LightWeightAttributeUserValueListBean.class
            : LightWeightAttributePartnerValueListBean.class);
        DataContext dc = new DataContext();
        // Access checks are off, so stored values are read whatever the current user may see.
        dc.disableAccessCheck();
        dc.setMaxResults(-1);
        try {
            list.restore(dc, q);
        } catch (NoDataFoundException e) {
            return result;
        }
        for (Iterator it = rows(list).iterator(); it.hasNext();) {
            Object row = it.next();
            // Each row is wrapped in an assignment to read its entity key and value the way the
            // assignment classes do. If an entity has several rows, the last one read wins in the
            // map.
            AttributeAssignment a = users ? (AttributeAssignment) new UserAttributeAssignment((IDataLightWeightAttributeUserValue) row)
                : new PartnerAttributeAssignment((IDataLightWeightAttributePartnerValue) row);
            result.put(a.getEntityKey(), a.getValue());
        }
        return result;
    }

    /** The rows of a data list. */
    protected static List rows(IDataList aList)
    {
        List result = new ArrayList();
        // Only a DataListBean gives rows. Any other list, or null, gives an empty list, and a null
        // iterator counts as empty.
        if (aList instanceof DataListBean) {
            for (Iterator it = ((DataListBean) aList).getIterator(); it != null && it.hasNext();) {
                result.add(it.next());
            }
        }
        return result;
    }

    private static List toLongs(List aKeys)
    {
        List result = new ArrayList();
        if (aKeys != null) {
            for (Iterator it = aKeys.iterator(); it.hasNext();) {
                Object k = it.next();
                if (k != null) {
                    // UserAttributeAssignment.toLong converts each key, for partner keys as well
                    // as user keys.
                    result.add(UserAttributeAssignment.toLong(k));
                }
            }
        }
        return result;
    }
}
