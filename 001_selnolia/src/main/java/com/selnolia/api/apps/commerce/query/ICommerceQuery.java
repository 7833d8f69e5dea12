/*
 * Declares a list search, handed out by IInquiryListFactory.getNewCommerceQuery and run by
 * getLists. It holds the list bean that names the kind of list, search parameters by name, sort
 * fields, date ranges, a partner and user restriction, a route flag and extra data-service queries
 * kept by key.
 */
package com.selnolia.api.apps.commerce.query;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A search of inquiry lists: parameters, sort fields and date ranges.
 */
public interface ICommerceQuery {

  void setListBean(IDataList listBean) throws CommerceQueryException;

  void clearSortFields();

  void addSortField(ICommerceQuerySortField sortField);

  /**
   * sortOrder true sorts descending, as in ICommerceQuerySortField.
   */
  void addSortField(String sortFieldName, Boolean sortOrder);

  void setPartnerUserInfo(ICommerceQueryPartnerUserInfo partnerUserInfo);

  void addSearchParameter(String searchParameter, String value);

  void addSearchParameter(String searchParameter, Object value);

  void addDateField(ICommerceQueryDateField dateField);

  ICommerceQueryPartnerUserInfo getPartnerUserInfo();

  void addDsQuery(String key, IDsQuery dsQuery, Object extraInfo);

  void setIsRouted(Boolean isRouted);

  ArrayList getSortFields();

  void print();

  ArrayList getDateFields();

  HashMap getSearchParameters();

  HashMap getDsQueries();

  IDataList getListBean();

  Boolean getIsRouted();
}
