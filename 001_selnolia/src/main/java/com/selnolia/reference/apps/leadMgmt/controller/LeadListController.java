package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.LeadFactory;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.util.ResourceBundle;

/**
 * Base of the lead list pages (leads, partners, opportunities, notes). A request carries the sort
 * (SortBy, Ascending), the action (ACTION_TYPE, e.g. SORTING: a second sort on the same field
 * turns the order round) and the search fields, which go into the LeadSelectionBean the
 * ILeadMgmt lists are restored by.
 */
public abstract class LeadListController extends PaginatedListController {

  public static final String SELECTION_ATTRIBUTE = "C3LeadMgmt.LeadSelectionBean";

  protected ResourceBundle bundle =
      SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");

  protected String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1);

  protected ILeadMgmt leadMgmtAPI = null;

  protected LeadSelectionBean selectionBean = null;

  protected String sortByField = null;

  protected String ascending = null;

  protected String actionType = null;

  /**
   * Every request of a lead list gets the lead API.
   */
  protected void doControllerSpecificPreProcessing() throws ICCException {
    leadMgmtAPI = (ILeadMgmt) OMWrapper.getObjectByName(ILeadMgmt.class.getName());
  }

  /**
   * Starts a restore: a new selection with the request's search fields, the sort and the action
   * of the request.
   */
  protected void initiateSearch() throws ICCException {
    selectionBean = LeadFactory.getNewLeadSelectionBean();
    getSearchListAttributes();
    sortByField = parameter("SortBy");
    ascending = parameter("Ascending");
    actionType = parameter("ACTION_TYPE");
  }

  /**
   * The field the named cached query was last sorted by; null when none.
   */
  protected String getSortField(String cachedQueryName) {
    return (String) session.getAttribute(cachedQueryName + "_SortBy");
  }

  /**
   * "true" for "false" and the other way round.
   */
  protected String swap(String value) {
    return "true".equalsIgnoreCase(value) ? "false" : "true";
  }

  /**
   * Reads the search fields given in the request into the selection (made when there is none).
   */
  protected void getSearchListAttributes() throws ICCException {
    if (selectionBean == null) {
      selectionBean = LeadFactory.getNewLeadSelectionBean();
    }
    String value = parameter("Name");
    if (value != null) {
      selectionBean.setName(value);
    }
    value = parameter("LeadContactLastName");
    if (value != null) {
      selectionBean.setLeadContactLastName(value);
    }
    value = parameter("LeadAdminUserName");
    if (value != null) {
      selectionBean.setLeadAdminUserName(value);
    }
    value = parameter("PartnerName");
    if (value != null) {
      selectionBean.setPartnerName(value);
    }
    Long code = longParameter("LeadPriorityCode");
    if (code != null) {
      selectionBean.setLeadPriorityCode(code);
    }
    code = longParameter("LeadStatusCode");
    if (code != null) {
      selectionBean.setLeadStatusCode(code);
    }
    code = longParameter("PartnerTypeCode");
    if (code != null) {
      selectionBean.setPartnerTypeCode(code);
    }
    code = longParameter("PartnerLevelCode");
    if (code != null) {
      selectionBean.setPartnerLevelCode(code);
    }
    code = longParameter("TerritoryKey");
    if (code != null) {
      selectionBean.setTerritoryKey(code);
    }
  }

  /**
   * Puts the selection and the sort on the request for the page.
   */
  protected void setSearchListAttributes() {
    request.setAttribute(SELECTION_ATTRIBUTE, selectionBean);
    request.setAttribute("SortBy", sortByField);
    request.setAttribute("Ascending", ascending);
  }

  /** The request parameter; null when missing or blank. */
  private String parameter(String name) {
    String value = request.getParameter(name);
    return value == null || value.trim().length() == 0 ? null : value.trim();
  }

  /**
   * @throws ICCException when the parameter is not a number
   */
  private Long longParameter(String name) throws ICCException {
    String value = parameter(name);
    try {
      return value == null ? null : new Long(value);
    } catch (NumberFormatException e) {
      throw new ICCException("Invalid " + name + ": " + value);
    }
  }
}
