package com.selnolia.apps.orderMgmt.oil.bizAPI;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IRouteStatusConstants;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.commerce.query.ICommerceQueryDateField;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.commerce.query.ICommerceQuerySortField;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The factory of order inquiry lists (list type 100) and the base of the factories of the list
 * kinds built on them. A list being changed is kept in the session under "ShoppingCartKey" plus
 * its key (as the list's serializable form) until it is saved; getInquiryList gives that copy
 * before reading the database. Lists are created through the object map from getListClass().
 */
public class OrderInquiryListFactory implements IOrderInquiryListFactory {

  private static final Logger log = LogManager.getLogger(OrderInquiryListFactory.class);

  /** Session attribute of a list being changed: this prefix plus the list key. */
  public static final String SESSION_KEY_PREFIX = "ShoppingCartKey";

  /** The class of the lists this factory makes. */
  protected Class getListClass() {
    return OrderInquiryList.class;
  }

  public IInquiryList getInquiryList(Long listKey, boolean fillWithPrices) throws InquiryListAPIException {
    Object stored = SelnoliaAppEnv.getCurrentSession().getAttribute(SESSION_KEY_PREFIX + listKey);
    if (stored instanceof SerializableOrderInquiryList) {
      try {
        IInquiryList list = (IInquiryList) OMWrapper.getObject(getListClass(),
            sessionCopyArgument((SerializableOrderInquiryList) stored));
        if (fillWithPrices) {
          ((OrderInquiryList) list).fillCartWithPrices();
        }
        return list;
      } catch (InquiryListAPIException e) {
        throw e;
      } catch (ICCException e) {
        throw new InquiryListAPIException(e);
      }
    }
    return getInquiryListFromDB(listKey, fillWithPrices);
  }

  /**
   * The serializable form when the list class is built from it, else the list bean it holds.
   */
  protected Object sessionCopyArgument(SerializableOrderInquiryList stored) {
    Constructor[] ctors = getListClass().getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      Class[] params = ctors[i].getParameterTypes();
      if (params.length == 1 && params[0].isInstance(stored)) {
        return stored;
      }
    }
    return stored.getOrderInquiryListBean();
  }

  public IInquiryList getInquiryListFromDB(Long listKey, boolean fillWithPrices) throws InquiryListAPIException {
    return newList(new Object[] {listKey, Boolean.valueOf(fillWithPrices)});
  }

  public IOrderInquiryList getOrderInquiryList(Long listKey, boolean fillWithPrices) throws InquiryListAPIException {
    return (IOrderInquiryList) getInquiryList(listKey, fillWithPrices);
  }

  public IInquiryList createNewInquiryList(String name) throws InquiryListAPIException {
    return newList(new Object[] {name});
  }

  public IInquiryList createNewInquiryList(String name, Long currencyCode, Long customerTypeCode)
      throws InquiryListAPIException {
    return newList(new Object[] {name, currencyCode, customerTypeCode});
  }

  public IInquiryList createNewInquiryListTransient(String name, Long currencyCode, Long customerTypeCode,
      Long createdBy, Long ownedBy) throws InquiryListAPIException {
    return newList(new Object[] {name, currencyCode, customerTypeCode, createdBy, ownedBy, Boolean.FALSE});
  }

  /**
   * A list of getListClass() built by the constructor that takes these arguments.
   */
  protected IInquiryList newList(Object[] args) throws InquiryListAPIException {
    try {
      return (IInquiryList) OMWrapper.getObject(getListClass(), args);
    } catch (ICCException e) {
      Exception cause = e.getChainedException();
      if (cause instanceof InquiryListAPIException) {
        throw (InquiryListAPIException) cause;
      }
      throw new InquiryListAPIException(e);
    }
  }

  /** Keeps a list in transient mode in the session until it is fully saved. */
  public void storeTransientInquiryList(OrderInquiryList list) throws InquiryListAPIException {
    SelnoliaAppEnv.getCurrentSession().setAttribute(SESSION_KEY_PREFIX + list.getKey(),
        new SerializableOrderInquiryList(list));
  }

  public void removeTransientInquiryList(OrderInquiryList list) throws InquiryListAPIException {
    SelnoliaAppEnv.getCurrentSession().removeAttribute(SESSION_KEY_PREFIX + list.getKey());
  }

  public ICommerceQuery getNewCommerceQuery(IDataList listBean) throws CommerceException {
    try {
      return (ICommerceQuery) OMWrapper.getObject(ICommerceQuery.class, listBean);
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * Restores the query's list bean with one where clause per criterion (all joined with AND):
   * each search parameter (strings compared as text), each extra data services query, the date
   * ranges, routed lists only when the query asks for them, and the partner and user of the
   * query's partner-user info. The sort fields are applied in order.
   */
  public IDataList getLists(DataContext context, ICommerceQuery query) throws CommerceException {
    try {
      ArrayList clauses = new ArrayList();
      HashMap params = query.getSearchParameters();
      for (Iterator iter = params.keySet().iterator(); iter.hasNext();) {
        String key = (String) iter.next();
        Object value = params.get(key);
        clauses.add(QueryHelper.newWhereClause(key, (value instanceof String) ? 4 : 3, value));
      }
      HashMap dsQueries = query.getDsQueries();
      if (dsQueries != null) {
        for (Iterator iter = dsQueries.values().iterator(); iter.hasNext();) {
          IDsQuery dsQuery = (IDsQuery) iter.next();
          if (dsQuery != null) {
            clauses.add(dsQuery);
          }
        }
      }
      ArrayList dateFields = query.getDateFields();
      for (int i = 0; i < dateFields.size(); i++) {
        ICommerceQueryDateField dateField = (ICommerceQueryDateField) dateFields.get(i);
        String name = dateField.getDateFieldName();
        if (name == null || name.trim().length() == 0) {
          continue;
        }
        Timestamp start = dateField.getStartDate();
        Timestamp end = dateField.getEndDate();
        if (start != null) {
          clauses.add(QueryHelper.newWhereClause(name, DsQueryOperators.GE, start));
        }
        if (end != null) {
          clauses.add(QueryHelper.newWhereClause(name, DsQueryOperators.LE, end));
        }
      }
      Boolean routed = query.getIsRouted();
      if (routed != null && routed.booleanValue()) {
        ArrayList routeStates = new ArrayList();
        routeStates.add(IRouteStatusConstants.ROUTED);
        routeStates.add(IRouteStatusConstants.ROUTED_NEW);
        clauses.add(QueryHelper.newWhereClause("RouteStatusCode", DsQueryOperators.EQUALS, routeStates));
      }
      ICommerceQueryPartnerUserInfo info = query.getPartnerUserInfo();
      if (info != null) {
        Long[] partnerKeys = info.getPartnerKeys();
        if (partnerKeys != null && partnerKeys.length > 0) {
          ArrayList keys = new ArrayList();
          for (int i = 0; i < partnerKeys.length; i++) {
            keys.add(partnerKeys[i]);
          }
          clauses.add(QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, keys));
        }
        if (info.getUserKey() != null) {
          clauses.add(QueryHelper.newWhereClause("OwnedBy", DsQueryOperators.EQUALS, info.getUserKey()));
        }
      }
      IDsQuery where = null;
      if (clauses.size() == 1) {
        where = (IDsQuery) clauses.get(0);
      } else if (clauses.size() > 1) {
        where = QueryHelper.joinWhereClauses(DsQueryOperators.AND, clauses);
      }
      IDataList list = query.getListBean();
      ArrayList sortFields = query.getSortFields();
      for (int i = 0; sortFields != null && i < sortFields.size(); i++) {
        ICommerceQuerySortField sortField = (ICommerceQuerySortField) sortFields.get(i);
        Boolean desc = sortField.getSortOrder();
        list.addSort(sortField.getSortField(), (desc != null) && desc.booleanValue());
      }
      list.restore(context, where);
      return list;
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }

  /**
   * The bundle's EmailSubjectPrefix pattern with the current storefront facade as {0}.
   */
  public String getSubjectForMail() {
    String subject = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle")
        .getString("EmailSubjectPrefix");
    Object[] args = {StorefrontContext.getStorefrontContext().getCurrentFacadeId()};
    return MessageFormat.format(subject, args);
  }
}
