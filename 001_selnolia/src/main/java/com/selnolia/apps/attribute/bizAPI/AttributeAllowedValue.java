/*
 * Wraps an attribute allowed-value bean for the attribute-hierarchy API: it saves the bean with
 * the current user recorded as updater, deletes it, and decides whether it is still referenced.
 * isInUse combines hasAssignments, which checks the partner and user value lists, and
 * usedInSegments, which checks segment lines. Each check builds the same AttributeKey AND
 * StringValue query and restores a list with storefront filtering off, the access check off and no
 * result cap. persist and delete do nothing when no bean was given, and they wrap data errors in
 * AttributeHierarchyAPIException.
 */
package com.selnolia.apps.attribute.bizAPI;

import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttributeAllowedValue;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AttribAllowedValuesBean;
import com.selnolia.bean.simple.IAccAttribAllowedValues;
import com.selnolia.bean.simple.LightWeightAttributePartnerValueListBean;
import com.selnolia.bean.simple.LightWeightAttributeUserValueListBean;
import com.selnolia.bean.simple.SegmentLineAttributeListBean;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.util.StorefrontConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AttributeAllowedValue implements IAttributeAllowedValue {
  private static final Logger log = LogManager.getLogger(AttributeAllowedValue.class);
  /**
   * Null when built with the no-arg constructor. In that case persist and delete do nothing and
   * hasAssignments returns false.
   */
  private AttribAllowedValuesBean allowedValueBean = null;

  public AttributeAllowedValue() {
  }

  public AttributeAllowedValue(AttribAllowedValuesBean bean) {
    allowedValueBean = bean;
  }

  @Override
  public IAccAttribAllowedValues getDataBean() {
    return allowedValueBean;
  }

  @Override
  public void persist() throws AttributeHierarchyAPIException {
    if (allowedValueBean != null) {
      DataContext dc = new DataContext();
      // This lookup sits outside the try, so anything it throws is not turned into an
      // AttributeHierarchyAPIException.
      Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
      try {
        allowedValueBean.setUpdatedBy(userKey);
        allowedValueBean.persist(dc);
      }
      catch (DataServicesException ex) {
        // Only DataServicesException is wrapped. Unchecked exceptions from setUpdatedBy or persist
        // pass through unchanged.
        throw new AttributeHierarchyAPIException(ex);
      }
    }

  }

  /**
   * Deletion is allowed only when isInUse is false. That can take up to three queries (partner,
   * user, segment), and it stops at the first one that finds a row or fails on data access.
   */
  public boolean okToDelete() {
    if (isInUse()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean isInUse() {
    // A DataServicesException in either check counts as in use. A data failure therefore blocks
    // deletion instead of letting it through.
    if (hasAssignments() ||
        usedInSegments()) {
      return true;
    }
    return false;
  }

  /**
   * True if any partner value row or user value row matches both this value's attribute key and
   * string value. Partner rows are checked first, and a hit returns without querying user rows. On
   * an ObjMgrException (logged), that list counts as having no rows and the next check runs. A
   * DataServicesException is logged and makes this return true.
   */
  public boolean hasAssignments() {
    if (allowedValueBean != null) {
      /*
             check LightWeightAttributePartnerValueList
             */
      LightWeightAttributePartnerValueListBean partnerList = null;
      try {
        partnerList = (LightWeightAttributePartnerValueListBean) OMWrapper.getObject(
            LightWeightAttributePartnerValueListBean.class);
        IDsQuery query = QueryHelper.newWhereClause(
            "AttributeKey",
            DsQueryOperators.EQUALS,
            allowedValueBean.getAttributeKey());
        query = QueryHelper.addWhereClause(query,
                                       DsQueryOperators.AND,
                                       "StringValue",
                                       DsQueryOperators.EQUALS,
                                       allowedValueBean.getStringValue());
        DataContext dc = new DataContext();
        // Storefront filtering and the access check are turned off, so matching rows in any
        // storefront count, not only those the current context would show.
        dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
        dc.disableAccessCheck();
        // -1 lifts the row cap. Only whether getCount is above zero is used, so any single match
        // is enough.
        dc.setMaxResults( -1); // all records
        partnerList.restore(dc, query);
        if (partnerList != null &&
            partnerList.getCount() > 0) {
          return true;
        }
      }
      catch (ObjMgrException ex) {
        log.error(ex);
      }
      catch (DataServicesException e) {
        log.error(e);
        return true;
      }
      // Reached when the partner query found no rows or the partner list could not be created.
      LightWeightAttributeUserValueListBean userList = null;
      try {
        userList = (LightWeightAttributeUserValueListBean) OMWrapper.getObject(
            LightWeightAttributeUserValueListBean.class);
        IDsQuery query = QueryHelper.newWhereClause(
            "AttributeKey",
            DsQueryOperators.EQUALS,
            allowedValueBean.getAttributeKey());
        query = QueryHelper.addWhereClause(query,
                                       DsQueryOperators.AND,
                                       "StringValue",
                                       DsQueryOperators.EQUALS,
                                       allowedValueBean.getStringValue());
        DataContext dc = new DataContext();
        dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
        dc.disableAccessCheck();
        dc.setMaxResults( -1); // all records
        userList.restore(dc, query);
        if (userList != null &&
            userList.getCount() > 0) {
          return true;
        }
      }
      catch (ObjMgrException ex) {
        log.error(ex);
      }
      catch (DataServicesException e) {
        log.error(e);
        // A data-access failure on the user list is treated like a match, the same as for the
        // partner list.
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same attribute key and string value match against segment lines. As in
   * hasAssignments, the access check is off here. An ObjMgrException makes this return false;
   * a DataServicesException is logged and makes this return true.
   */
  public boolean usedInSegments() {
    /*
         check SegmentLineList
     */
    SegmentLineAttributeListBean segmentList = null;
    try {
      segmentList = (SegmentLineAttributeListBean) OMWrapper.getObject(
          SegmentLineAttributeListBean.class);
      IDsQuery query = QueryHelper.newWhereClause(
          "AttributeKey",
          DsQueryOperators.EQUALS,
          allowedValueBean.getAttributeKey());
      query = QueryHelper.addWhereClause(query,
                                     DsQueryOperators.AND,
                                     "StringValue",
                                     DsQueryOperators.EQUALS,
                                     allowedValueBean.getStringValue());
      DataContext dc = new DataContext();
      dc.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
      dc.disableAccessCheck();
      // With no cap on results, getCount covers every segment line carrying this attribute key and
      // string value.
      dc.setMaxResults( -1); // all records
      segmentList.restore(dc, query);
      if (segmentList != null &&
          segmentList.getCount() > 0) {
        return true;
      }
    }
    catch (ObjMgrException ex) {
      log.error(ex);
    }
    catch (DataServicesException e) {
      log.error(e);
      // This makes isInUse true, so okToDelete returns false when segment lines cannot be read.
      return true;
    }
    return false;
  }

  @Override
  public void delete() throws AttributeHierarchyAPIException {
    if (allowedValueBean != null) {
      try {
        // The DataContext is made before erase, but only persist uses it. Unlike persist(), this
        // method does not set updatedBy.
        DataContext dc = new DataContext();
        allowedValueBean.erase();
        // erase() followed by persist(dc) is the pair that carries out the deletion. Only a
        // DataServicesException from either call is wrapped.
        allowedValueBean.persist(dc);
      }
      catch (DataServicesException ex) {
        throw new AttributeHierarchyAPIException(ex);
      }
    }
  }

}
