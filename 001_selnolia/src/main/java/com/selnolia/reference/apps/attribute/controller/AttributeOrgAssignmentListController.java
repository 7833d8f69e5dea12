/*
 * Specializes the attribute assignment list controller for partner organizations. It supplies the
 * session key, query key, sort field, list bean class name and the ORG entity type that the
 * inherited flow relies on. save rebuilds assignments from the partner attribute list held in the
 * session, pairing each partner with its posted assignmentValue_<partnerKey> field, and saves them
 * together with nulls disallowed. createQuery limits the listed partners to those that carry the
 * attribute, belong to the current storefront and are assigned to the current user, either
 * directly or through their root partner. deleteAssignment removes one partner's value and drops
 * the cached session list.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentFactory;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentListFactory;
import com.selnolia.apps.attribute.bizAPI.PartnerAttributeAssignment;
import com.selnolia.bean.simple.IDataPartnerAttribute;
import com.selnolia.bean.simple.IDataPartnerAttributeList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeOrgAssignmentListController extends
        AttributeAssignmentListController {
    private static final Logger log = LogManager
            .getLogger(AttributeOrgAssignmentListController.class);

    /**
     * Expects the list stored under getListKey() to be in the session already. The form posts one
     * field per partner, so partner 42 is read from assignmentValue_42, and a missing field gives
     * a null value.
     */
    protected IAttributeAssignmentList save() throws ICCException {
        IDataPartnerAttributeList list = (IDataPartnerAttributeList) session
                .getAttribute(getListKey());
        ListIterator it = list.getIterator();
        IAttributeAssignmentList assignmentList = AttributeAssignmentListFactory
                .getInstance().createAssignmentList(getTargetEntityType());
        AttributeAssignmentFactory assignmentFac = AttributeAssignmentFactory
                .getInstance();
        while (it.hasNext()) {
            IDataPartnerAttribute pa = (IDataPartnerAttribute) it.next();
            Long partnerKey = pa.getPartnerKey();
            String value = request.getParameter("assignmentValue_" + partnerKey);
            // The cast relies on the factory returning a PartnerAttributeAssignment for ORG.
            // setPartnerBean keeps the session row attached to the new assignment.
            PartnerAttributeAssignment newValue = (PartnerAttributeAssignment) assignmentFac
                    .createAssignment(getTargetEntityType());
            newValue.setAttributeKey(attributeKey);
            newValue.setEntityKey(partnerKey);
            newValue.setValue(value);
            newValue.setPartnerBean(pa);
            assignmentList.add(newValue);
        }
        // The allow-null setting is applied before save, so it governs this save call. The error
        // list that save returns is exposed to the page as ERROR_MESSAGES, and the list is
        // returned whether or not it holds errors.
        assignmentList.setAllowNull(false);
        List errors = assignmentList.save();
        request.setAttribute("ERROR_MESSAGES", errors);
        return assignmentList;
    }

    protected void deleteAssignment() throws ICCException {
        // deletePartnerID must be a numeric string, otherwise new Long throws
        // NumberFormatException before anything is deleted.
        Long partnerKey = new Long(request.getParameter("deletePartnerID"));
        getAttributeAssignmentAPI().deleteAttributeAssignment(attributeKey,
                partnerKey, getTargetEntityType());
        // Drops the whole cached list, not only the deleted row, so the session no longer holds
        // the partner just deleted.
        session.removeAttribute(getListKey());
    }

    protected String getListKey() {
        return "AttributePartnerAssignmentListKey";
    }

    /**
     * Builds the filter as: PartnerKey among the partners holding a value for attrKey, AND the
     * storefront query, AND (user assigned to PartnerKey OR to RootPartnerKey).
     */
    protected IDsQuery createQuery(Long attrKey) throws ICCException {
        IDsQuery query = QueryHelper.newWhereClause("AttributeKey",
                DsQueryOperators.EQUALS, attrKey);
        // Matches PartnerKey against the PartnerKey values of LightWeightAttributePartnerValue
        // rows whose AttributeKey equals attrKey.
        IDsQuery query2 = QueryHelper.newSubQuery("PartnerKey",
                "LightWeightAttributePartnerValue", "PartnerKey", query);
        IStorefrontAPI iStorefrontAPI = (IStorefrontAPI) OMWrapper
                .getObject(IStorefrontAPI.class);
        // Scopes the result to the storefront that StorefrontContext reports as current.
        IDsQuery storefrontQuery = iStorefrontAPI.getQueryForStorefront(
                StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), 
                10);
        IPartnerAssignments iPartnerAssignments = (IPartnerAssignments) OMWrapper
                .getObject(IPartnerAssignments.class);
        IDsQuery assignmentsQuery = iPartnerAssignments
                .getUserXPartnerAssignmentsSubQuery("PartnerKey", User.getCurrentUser());
        IDsQuery assignmentsRootQuery = iPartnerAssignments
                .getUserXPartnerAssignmentsSubQuery("RootPartnerKey", User.getCurrentUser());
        // partner or its root partner assigned to the current user
        assignmentsQuery = QueryHelper.joinWhereClauses(assignmentsQuery,
                DsQueryOperators.OR, assignmentsRootQuery);
        // The OR pair is built first and then ANDed in as one operand, so a partner must pass the
        // attribute and storefront filters and at least one of the two assignment checks.
        query2 = QueryHelper.joinWhereClauses(query2, DsQueryOperators.AND,
                storefrontQuery);
        query2 = QueryHelper.joinWhereClauses(query2, DsQueryOperators.AND,
                assignmentsQuery);
        return query2;
    }

    protected String getListQueryKey() {
        return "AttributePartnerAssignmentListQuery";
    }

    protected String getDefaultSortField() {
        return "PartnerName";
    }

    /**
     * Fully qualified name of the bean class used for the partner list, returned as a string.
     */
    protected String getAssignmentListClassName() {
        // 2do - remove hardcoding
        return "com.selnolia.bean.simple.PartnerAttributeListBean";
    }

    /**
     * ORG is also the type passed to both factories and to the delete call in this class.
     */
    protected Long getTargetEntityType() {
        return IAttributeAssignmentAPI.ORG;
    }
}
