/*
 * Specializes the attribute assignment list controller for users, supplying the session and query
 * keys, the UserLogin default sort, the list bean class name and the USER entity type. save turns
 * the user contact attribute list held in the session into one assignment per user, using the
 * posted assignmentValue_<userKey> field, and saves them with nulls disallowed. createQuery
 * filters only on the attribute, with no storefront or user-assignment restriction.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentFactory;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentListFactory;
import com.selnolia.apps.attribute.bizAPI.UserAttributeAssignment;
import com.selnolia.bean.simple.IDataUserContactAttribute;
import com.selnolia.bean.simple.IDataUserContactAttributeList;

import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeUserAssignmentListController extends
        AttributeAssignmentListController {
    private static final Logger log = LogManager
            .getLogger(AttributeUserAssignmentListController.class);

    /**
     * Needs the list cached under getListKey(). For example, user 15 is read from
     * assignmentValue_15, and a missing field sets a null value.
     */
    protected IAttributeAssignmentList save() throws ICCException {
        IDataUserContactAttributeList list = (IDataUserContactAttributeList) session
                .getAttribute(getListKey());
        ListIterator it = list.getIterator();
        IAttributeAssignmentList assignmentList = AttributeAssignmentListFactory
                .getInstance().createAssignmentList(getTargetEntityType());
        AttributeAssignmentFactory assignmentFac = AttributeAssignmentFactory
                .getInstance();
        while (it.hasNext()) {
            IDataUserContactAttribute uc = (IDataUserContactAttribute) it.next();
            Long userKey = uc.getUserKey();
            String value = request.getParameter("assignmentValue_" + userKey);
            // The cast relies on the factory returning a UserAttributeAssignment for USER.
            // setUserContactBean keeps the session row with the assignment.
            UserAttributeAssignment newValue = (UserAttributeAssignment) assignmentFac
                    .createAssignment(getTargetEntityType());
            newValue.setAttributeKey(attributeKey);
            newValue.setEntityKey(userKey);
            newValue.setValue(value);
            newValue.setUserContactBean(uc);
            assignmentList.add(newValue);
        }
        // The allow-null setting is applied before save. The error list from save is put on the
        // request as ERROR_MESSAGES, and the list is returned either way.
        assignmentList.setAllowNull(false);
        List errors = assignmentList.save();
        request.setAttribute("ERROR_MESSAGES", errors);
        return assignmentList;
    }

    protected void deleteAssignment() throws ICCException {
        // deleteUserID must be numeric, otherwise NumberFormatException is thrown. After the
        // delete, the whole cached list is dropped from the session.
        Long userKey = new Long(request.getParameter("deleteUserID"));
        getAttributeAssignmentAPI().deleteAttributeAssignment(attributeKey,
                userKey, getTargetEntityType());
        session.removeAttribute(getListKey());
    }

    protected IDsQuery createQuery(Long attrId) throws ICCException {
        IDsQuery query = QueryHelper.newWhereClause("AttributeKey",
                DsQueryOperators.EQUALS, attrId);
        // Matches UserKey against the UserKey values of LightWeightAttributeUserValue rows whose
        // AttributeKey equals attrId.
        IDsQuery query2 = QueryHelper.newSubQuery("UserKey",
                "LightWeightAttributeUserValue", "UserKey", query);
        return query2;
    }

    protected String getListKey() {
        return "AttributeUserAssignmentListKey";
    }

    protected String getListQueryKey() {
        return "AttributeUserAssignmentListQuery";
    }

    protected String getDefaultSortField() {
        return "UserLogin";
    }

    protected String getAssignmentListClassName() {
        // 2do - get rid of hardcoding
        return "com.selnolia.bean.simple.UserContactAttributeListBean";
    }

    /**
     * USER drives both factories and the delete call in this class.
     */
    protected Long getTargetEntityType() {
        return IAttributeAssignmentAPI.USER;
    }
}
