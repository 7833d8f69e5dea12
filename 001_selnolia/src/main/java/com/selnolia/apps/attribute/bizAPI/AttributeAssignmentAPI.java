package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.bean.simple.AttributeProfileBean;
import com.selnolia.bean.simple.AttributeProfileListBean;
import com.selnolia.bean.simple.IDataAttribDefn;
import com.selnolia.bean.simple.IDataAttributeProfile;
import com.selnolia.bean.simple.IDataAttributeProfileList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Entry point for attribute assignments and profile attributes. Most work is handed to factories
 * and data beans.
 */
public class AttributeAssignmentAPI implements IAttributeAssignmentAPI {
  private static final Logger log = LogManager.getLogger(AttributeAssignmentAPI.class);

  /* Abstract Assignment Methods  -------------- */
  /*
     Methods to deal with Assignments in general
   */

  /**
   * This function will delete the attribute assignment provided the key of the entity to which
   * the attribute is assigned and the attribute key of the attribute to be deleted are provided.
   * @param attributeKey   -- attribute key of the attribute assignment that is to be deleted
   * @param entityKey      -- key of the entity for which the attribute assignment will be deleted.
   * @param type           -- The type of attribute association
   */
  @Override
  public void deleteAttributeAssignment(Long attributeKey, Object entityKey,
                                        Long type) throws ICCException {
    // The concrete assignment class comes from the factory for this type. Only the two keys are
    // set before delete; nothing is restored first.
    IAttributeAssignment assignment =
        AttributeAssignmentFactory.getInstance().createAssignment(type);
    assignment.setAttributeKey(attributeKey);
    assignment.setEntityKey(entityKey);
    assignment.delete();
  }

  @Override
  public List saveAttributeAssignments(IDataList assignmentListBean, boolean allowNull) throws
      ICCException {
    // A null list gives null, not an empty list.
    if (assignmentListBean == null) {
      return null;
    }
    IAttributeAssignmentList assignmentList =
        AttributeAssignmentListFactory.getInstance().getAssignmentList(
        assignmentListBean);
    // Must be set before save() so the null rule applies to this run. The same holds before
    // validate() below.
    assignmentList.setAllowNull(allowNull);
    return assignmentList.save();
  }

  @Override
  public List validateAttributeAssignments(IDataList assignmentListBean, boolean allowNull) throws
      ICCException {
    if (assignmentListBean == null) {
      return null;
    }
    IAttributeAssignmentList assignmentList =
        AttributeAssignmentListFactory.getInstance().getAssignmentList(
        assignmentListBean);
    assignmentList.setAllowNull(allowNull);
    return assignmentList.validate();
  }
  /*  end abstract assignment methods  -------------------------- */

  @Override
  public void deleteProfileAttribute(Long attrProfileId) throws ICCException {
    DataContext dc = new DataContext();
    IDataAttributeProfile attrProfile = null;
    try {
      attrProfile = (IDataAttributeProfile)OMWrapper.getObject(
          AttributeProfileBean.class);
      attrProfile.setAttributeProfileKey(attrProfileId);
      // Deletes by key alone without loading the row first, so only the key needs to be set.
      attrProfile.eraseWoRestore();
      attrProfile.persist(dc);
    }
    catch (Exception e) {
      throw new ICCException(e);
    }
  }

  /* Loads profile attribute records.
   */
  @Override
  public IDataAttributeProfileList loadProfileAttributes(Long type) throws ICCException {
    // Uses the current user's locale and does not limit to self-maintainable attributes.
    return loadProfileAttributes(type, User.getCurrentUser().getLocaleName(), false);
  }

  /**
   * Loads profile attribute records for a certain storefront, of a certain profile type and of locale
   * ORDER BY sequence_number.
   * @param type Profile type.
   * @param userLocale Preferred locale of user.
   * @param selfRegister if true, only user self maintainable attributes are loaded.
   */
  @Override
  public IDataAttributeProfileList loadProfileAttributes(Long type,
      String userLocale, boolean selfRegister) throws ICCException {
    // Every condition is joined onto the storefront clause, so rows must match storefront, profile
    // type and locale, plus SelfMaintFlag when self-registering. TRUE is inherited, not declared
    // here.
    Long storefrontKey = StorefrontContext.getStorefrontContext().
        getCurrentStorefrontKey();
    //add to the query object to include the storefront key
    IDsQuery query = QueryHelper.newWhereClause("StorefrontKey",
                                                DsQueryOperators.EQUALS,
                                                storefrontKey);
    // only for certain profile type
    IDsQuery typeQuery = QueryHelper.newWhereClause("ProfileType",
        DsQueryOperators.EQUALS, type);
    query = QueryHelper.joinWhereClauses(query,
                                         DsQueryOperators.AND,
                                         typeQuery);
    // only for requested locale
    IDsQuery localeQuery = QueryHelper.newWhereClause("Locale",
        DsQueryOperators.EQUALS, userLocale);
    query = QueryHelper.joinWhereClauses(query,
                                         DsQueryOperators.AND,
                                         localeQuery);
    if (selfRegister) {
      // only for self maintainable attributes
      IDsQuery maintQuery = QueryHelper.newWhereClause("SelfMaintFlag",
          DsQueryOperators.EQUALS, TRUE);
      query = QueryHelper.joinWhereClauses(query,
                                           DsQueryOperators.AND,
                                           maintQuery);
    }

    DataContext dc = new DataContext();
    dc.setMaxResults(-1); //get all the records
    // to order records by sequence number
    IDataAttributeProfileList list = (IDataAttributeProfileList)OMWrapper.
        getObject(
        AttributeProfileListBean.class);
    // The sort is set before restore so the query returns rows in sequence order.
    list.addSort("SequenceNumber", true);
    list.restore(dc, query);
    return list;
  }

  /**
   * Given a list of comma separated attribute key, add corresponding attributes to the profile list.
   */
  @Override
  public void addProfileAttributes(String attributeIDs, Long type) throws ICCException {
    // Runs before any try block, so bad input is not wrapped in ICCException. "1, 2" fails on " 2"
    // with NumberFormatException, an empty string fails the same way, and null throws
    // NullPointerException.
    String[] id = attributeIDs.split(",");
    List IDs = new ArrayList(id.length);
    for(int i=0; i<id.length; i++) {
        IDs.add(new Long(id[i]));
    }
    addProfileAttributes(IDs, type);
  }

  /**
   * Given a list of attribute key, add corresponding attributes to the profile list.
   */
  public void addProfileAttributes(List attributeIDs, Long type) throws
      ICCException {
    try {
      // Only profiles in the current user's locale and storefront count as existing, so an
      // attribute present under another locale is added again.
      IDataAttributeProfileList list = loadProfileAttributes(type);
      ListIterator it = list.getIterator();
      Set existingValueSet = new HashSet();
      // Starting at 0 means an empty profile numbers new entries from 1. With existing sequence
      // numbers 1, 2 and 5, two new attributes get 6 and 7.
      Long maxSeqNum = new Long(0);
      while (it.hasNext()) {
        IDataAttributeProfile existingValue = (IDataAttributeProfile) it.
            next();
        existingValueSet.add(existingValue.getAttributeKey());
        if (maxSeqNum.compareTo(existingValue.getSequenceNumber()) < 0)
          maxSeqNum = existingValue.getSequenceNumber();
      }
      DataContext dc = new DataContext();
      for (int i = 0; i < attributeIDs.size(); i++) {
    	  Long attrKey = (Long) attributeIDs.get(i);
        // Attributes already in the profile are skipped and keep their sequence number.
        if (!existingValueSet.contains(attrKey)) {
          maxSeqNum = new Long(maxSeqNum.longValue() + 1);
          IDataAttributeProfile newValue = (IDataAttributeProfile)OMWrapper.
              getObject(AttributeProfileBean.class);
          newValue.setProfAttributeKey(attrKey);
          newValue.setProfileType(type);
          newValue.setSequenceNumber(maxSeqNum);
          // Entries added here are always self-maintainable, so they also appear in self-register
          // loads.
          newValue.setSelfMaintFlag(TRUE);
          newValue.persist(dc);
        }
      }
    }
    catch (Exception e) {
      // Any failure, including a ClassCastException from a non-Long element, is wrapped as
      // ICCException. Entries persisted before the failure are not undone here.
      throw new ICCException(e);
    }
  }

  /* Attribute Methods  --------------------------------------
   */

  /* Return full path for specified Attribute Key
   */
  @Override
  public String getAttributeFullPath(Long attributeKey) throws ICCException {
    IAttribute attribute = getAttribute(attributeKey);
    // An unknown attribute gives an empty string, while getAttributeKey gives null for an unknown
    // path.
    if (attribute == null)
      return "";
    return attribute.getPath();
  }

  @Override
  public Long getAttributeKey(String fullPath) throws ICCException {
    AttribDefnBean attribDefBean = Attribute.getAttributeDefnBeanFromPath(
        fullPath);
    if (attribDefBean == null)
      return null;
    return attribDefBean.getAttributeKey();
  }

  public IDataAttribDefn getAttributeDefBean(Long attributeKey) throws
      ICCException {
    IDsQuery query = QueryHelper.newWhereClause("AttributeKey",
                                                DsQueryOperators.EQUALS,
                                                attributeKey);

    DataContext dc = new DataContext();
    IDataAttribDefn bean =
        (IDataAttribDefn) OMWrapper.
        getObjectByName("com.selnolia.bean.simple.AttribDefnBean");

    bean.restore(dc, query);
    return bean;
  }

  @Override
  public IAttribute getAttribute(Long attributeKey) throws ICCException {
    // A null key fails with IllegalArgumentException, not ICCException.
    if (attributeKey == null) {
      throw new IllegalArgumentException("attributeKey cannot be null");
    }
    IDataAttribDefn attrDefBean = getAttributeDefBean(attributeKey);
    if (attrDefBean == null) {
      return null;
    }
    return (IAttribute) OMWrapper.getObject(Attribute.class, attrDefBean);
  }

}
