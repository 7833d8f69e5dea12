package com.selnolia.api.apps.attribute;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.IDataAttributeProfileList;

import java.util.List;

/**
 * Attribute values assigned to partners and users, and the attribute profiles (which attributes
 * a partner or user type is asked for). AttributeAssignmentAPI is the implementation.
 */
public interface IAttributeAssignmentAPI
{
    /** Assignment (entity) types: attribute values of users and of partners (organizations). */
    public static final Long USER = new Long(1);
    public static final Long ORG = new Long(2);

    /** Profile types: the attributes asked of users and of partners. */
    public static final Long USER_PROFILE_ATTR = new Long(1);
    public static final Long ORG_PROFILE_ATTR = new Long(2);

    /** Flag values (such as SelfMaintFlag). */
    public static final Long TRUE = new Long(1);
    public static final Long FALSE = new Long(0);

    /** AttributeType of numeric and of text attributes (AttribDefn). */
    public static final Long TYPE_NUMERIC = new Long(7);
    public static final Long TYPE_STRING = new Long(9);

    IAttribute getAttribute(Long attributeKey) throws ICCException;

    String getAttributeFullPath(Long attributeKey) throws ICCException;

    Long getAttributeKey(String fullPath) throws ICCException;

    List saveAttributeAssignments(IDataList assignmentListBean, boolean allowNull) throws ICCException;

    List validateAttributeAssignments(IDataList assignmentListBean, boolean allowNull) throws ICCException;

    void deleteAttributeAssignment(Long attributeKey, Object entityKey, Long type) throws ICCException;

    IDataAttributeProfileList loadProfileAttributes(Long type) throws ICCException;

    IDataAttributeProfileList loadProfileAttributes(Long type, String userLocale, boolean selfRegister) throws ICCException;

    void addProfileAttributes(String attributeIDs, Long type) throws ICCException;

    void addProfileAttributes(List attributeIDs, Long type) throws ICCException;

    void deleteProfileAttribute(Long attrProfileId) throws ICCException;
}
