package com.selnolia.reference.apps.pricingMgr.cartpricer.controller;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.PricingCartRuleListBean;

import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The paginated list of the cart pricing rules and coupons (data object PricingCartRule), searched
 * by one field: SEARCH_FIELD / SEARCH_FIELD_VALUE (EFFECTIVE_DATE with the month, date and year
 * parameters, TargetSku, TargetFeature, PricingRuleKey or SearchPricingRuleKey, RuleName, CouponID,
 * RuleType, RuleCategory), sorted by sortIndex (default PricingRuleKey) in the order ascending
 * ("false" for descending). The list is kept in the session under {@link #LIST_KEY}; pgno asks for a
 * page of it. ACTION_TYPE=swapSort reverses the order of the last sort.
 */
public class PricingCartRuleListController extends PricingCartRulePaginationController {

  private static final Logger log = LogManager.getLogger(PricingCartRuleListController.class);

  /** Request and session attribute of the list. */
  public static final String LIST_KEY = "PricingCartRuleList";

  /** Prefix of the session attributes that remember the sort (see getSortField). */
  public static final String CACHE_KEY = "PricingCartRule";

  protected String getListKey() {
    return LIST_KEY;
  }

  protected IDataList retrieveListFromCache() {
    return (IDataList) session.getAttribute(LIST_KEY);
  }

  protected IDataList restoreAndCacheList() throws ICCException {
    initiateSearch();
    String sort = sortByField;
    if (sort == null || sort.trim().equals("")) {
      sort = getSortField(CACHE_KEY);
    }
    if (sort == null || sort.trim().equals("")) {
      sort = "PricingRuleKey";
    }
    String order = ascending;
    if ("swapSort".equalsIgnoreCase(actionType)) {
      String last = (String) session.getAttribute(CACHE_KEY + "_Ascending");
      order = swap(last == null ? "true" : last);
    }
    if (order == null || order.equals("")) {
      order = "true";
    }
    PricingCartRuleListBean list = new PricingCartRuleListBean();
    list.addSort(sort, !"false".equalsIgnoreCase(order));
    DataContext dc = new DataContext();
    dc.setNumPerPage(getDefaultPageSize());
    IDsQuery query = buildQuery();
    if (log.isDebugEnabled()) {
      log.debug("cart rule search " + searchField + "=" + searchFieldValue + " sort " + sort + " " + order);
    }
    list.restore(dc, query);
    session.setAttribute(LIST_KEY, list);
    session.setAttribute(CACHE_KEY + "_SortBy", sort);
    session.setAttribute(CACHE_KEY + "_Ascending", order);
    sortByField = sort;
    ascending = order;
    return list;
  }

  protected void doControllerSpecificProcessing() throws ICCException {
    if (sortByField == null) {
      sortByField = getSortField(CACHE_KEY);
    }
    if (ascending == null) {
      ascending = (String) session.getAttribute(CACHE_KEY + "_Ascending");
    }
    setSearchListAttributes();
    request.setAttribute("ACTION_TYPE", actionType);
  }

  /**
   * The selection of the rules: the selection bean's effective date, target SKU and target feature,
   * or the searched field of the rule itself; null (all rules) when there is no search.
   */
  protected IDsQuery buildQuery() throws ICCException {
    if (selectionBean == null) {
      return null;
    }
    IDsQuery query = null;
    Timestamp date = selectionBean.getEffectiveDate();
    if (date != null) {
      IDsQuery q = QueryHelper.newWhereClause("StartDate", DsQueryOperators.EQUALS, null);
      q = QueryHelper.addWhereClause(q, DsQueryOperators.OR, "StartDate", DsQueryOperators.LE, date);
      query = q;
      q = QueryHelper.newWhereClause("EndDate", DsQueryOperators.EQUALS, null);
      q = QueryHelper.addWhereClause(q, DsQueryOperators.OR, "EndDate", DsQueryOperators.GE, date);
      query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, q);
    }
    if (selectionBean.getTargetSku() != null) {
      query = and(query, QueryHelper.newWhereClause("TargetSku", DsQueryOperators.EQUALS_IGNORE_CASE, selectionBean.getTargetSku()));
    }
    if (selectionBean.getTargetFeature() != null) {
      query = and(query, QueryHelper.newWhereClause("TargetFeature", DsQueryOperators.EQUALS, selectionBean.getTargetFeature()));
    }
    if (searchField == null || searchFieldValue == null || searchFieldValue.equals("")) {
      return query;
    }
    String value = searchFieldValue.trim();
    if (searchField.equals("PricingRuleKey") || searchField.equals("RuleType")
        || searchField.equals("RuleCategory")) {
      Long key;
      try {
        key = Long.valueOf(value);
      } catch (NumberFormatException e) {
        key = Long.valueOf(-1L);
      }
      query = and(query, QueryHelper.newWhereClause(searchField, DsQueryOperators.EQUALS, key));
    } else if (searchField.equals("RuleName") || searchField.equals("RuleDescription")) {
      // '*' is the data services' wild card: a value holding one is compared with LIKE
      String pattern = value.indexOf('*') >= 0 ? value : "*" + value + "*";
      query = and(query, QueryHelper.newWhereClause(searchField, DsQueryOperators.EQUALS, pattern));
    } else if (searchField.equals("CouponID")) {
      query = and(query, QueryHelper.newWhereClause(searchField, DsQueryOperators.EQUALS_IGNORE_CASE, value));
    }
    return query;
  }

  private static IDsQuery and(IDsQuery query, IDsQuery clause) {
    return (query == null) ? clause : QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, clause);
  }
}
