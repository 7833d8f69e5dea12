package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.commerce.query.ICommerceQueryDateField;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.commerce.query.ICommerceQuerySortField;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
* Provides the common controller functionality for the
* Commerce workspace list pages.
*/
public abstract class WorkspaceController extends PaginatedListController {


  // logger
  private static final Logger log = LogManager.getLogger(WorkspaceController.class);

  // constants used among the various Commerce Workspace pages
  public static final String COMMERCE_QUERY_PREFIX = "CommerceQuery_";
  /**
   * Suffixes placed after "CommerceQuery_" and an element name to form the six date parameters of
   * one date field.
   */
  public static final String START_DATE = "StartDate";
  public static final String START_MONTH = "StartMonth";
  public static final String START_YEAR = "StartYear";
  public static final String END_DATE = "EndDate";
  public static final String END_MONTH = "EndMonth";
  public static final String END_YEAR = "EndYear";
  public static final String REP_USER_ID = "RepUserID";

  protected static final String ERROR_MESSAGE = "ErrorMessage";
  protected static final String ERROR_STACK_TRACE = "ErrorStackTrace";
  public static final String WORKSPACE_LISTS_REQUEST_ATTRIBUTE = "workspaceLists"; // Request attribute name used to make the List Service component available in the presentation tier
  public static final String WORKSPACE_TAB = "_Tab"; // Request parm that holds workspace tab name

  public static final String WORKSPACE_SORT_BY = "CommerceQuery_SortField";
  public static final String WORKSPACE_SORT_ORDER = "CommerceQuery_SortOrder";
  public static final String WORKSPACE_SORT = "CommerceQuery_WorkspaceSort";

  public static final String SHOW_ALL = "ShowAll";
  public static final String SEARCH_FIELD = "SearchField";
  public static final String SEARCH_FIELD_VALUE = "SearchFieldValue";

  public static final String QUERY_PARTNER_USER_INFO = "CommerceQueryPartnerUserInfo";
  public static final String WORKSPACE_FORGET_MULTIPLE_PARTNER_KEYS = "CommerceQuery_ForgetMultiplePartnerKeys";

  /**
   * Session attribute name for the map from tab name to cached query.
   */
  public static final String WORKSPACE_QUERY = "WorkspaceQuery";


  // resource bundles
  protected ResourceBundle commerceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

  /** Set when the request was answered with a redirect; the page is then not rendered. */
  protected boolean redirected = false;

  @Override
  protected void callJSP() throws IOException, ControllerException, ICCException {
    if (!redirected) {
      super.callJSP();
    }
  }


  /*
  * List Service controllers must implement restoreList() to
  * defer instantiation of domain-specific, concrete class
  * implementations of the IDataList interface. Such list
  * implementations must be able to restore themselves
  * (or re-execute their underlying queries against the datastore
  * and apply any search, pagination, sort and filter criteria).
  *
  * @return A concrete implementation of the IDataList interface
  *
  * @see com.selnolia.api.dataservices.IDataList
  */
  protected abstract IDataList restoreList() throws CommerceException;

  /*
  * Used to instantiate and return a real list object, which 
  *  will be cached in the session instead of the PaginatedList
  *  object. This allows a single query to be run once, in the
  *  restoreList() method, while the pagination code will
  *  only be dealing with the smaller, temporary cached list.
  *  Pagination will then just serve paged of data out from the
  *  smaller cached list.
  */
  protected abstract IDataList getEmptyListBean() throws CommerceException;

  /*
  * Instantiates and returns a ICommerceQuery object.
  * Something like:
  *
  * return (ICommerceQuery)OMWrapper.getObject(ICommerceQuery.class);
  */
  protected abstract ICommerceQuery getNewCommerceQueryObject() throws CommerceException;

  protected abstract String getFirstNameDataElement();

  protected abstract String getLastNameDataElement();

  protected String getListKey() {
    return WORKSPACE_LISTS_REQUEST_ATTRIBUTE;
  }

  /*
  * Hook method that lets subclasses perform controller-specific
  * pre-processing.
  *
  * @see doControllerSpecificProcessing()
  */
  protected void doControllerSpecificPreProcessing() throws ICCException {
    // does nothing here
  }

  /*
  * Hook method that lets subclasses perform controller-specific
  * processing.
  *
  * @see doControllerSpecificPreProcessing()
  */
  protected void doControllerSpecificProcessing() throws ICCException {
    // does nothing here
  }

  protected IDataList restoreAndCacheList() throws ICCException {
    // call the subclass implementation of abstract restoreList
    // to create and restore the concrete IDataList implementation
    IDataList list = restoreList();
    return list;
  }

 /**
  * This subclass overrides this method to 
  * instantiate the real DataList, return it to the
  * base class which will put it in the DataContext,
  * rather than the PaginatedList.
  */
  protected IDataList retrieveListFromCache() {
    try {
      IDataList list = getEmptyListBean();
      DataContext context = new DataContext();
      // The cache ID is the tab name, so each tab restores its own list.
      context.setCacheId(getCacheID());
      list.setDataContext(context);
      
      // wrap the list with its presentation bean, then get the requested page
      list = wrapSimpleBeanWithPresentationBean(list);
      // Page numbers are 1-based, but getPage takes a zero-based index: page 3 loads index 2.
      int pgno = getPageNumber();
      list.getPage(pgno - 1);  // forces the list to load the requested page
      return list;
    } catch (ICCException e) {
      log.error("Could not retrieve the workspace list", e);
    }

    // Any ICCException above ends up here, so callers must handle a null list.
    return null;
  }


 /**
  * This method does nothing yet, by default.
  * But Sub-classes should override this method to provide
  * any needed wrapping of the cached simple IDataList, with
  * a presentation bean, e.g. a rowlist or tablebean.
  *
  * Obviously not cacheing any presentation objects does
  * save us some session size, but if instead we wrap the
  * actual list (e.g. IDataList wrapped with a rowlist
  * presentation object), we give that list access to the
  * pagination context, which may be usefull in other scenarios
  * e.g. returns list of output columns from the SQL query.
  */
  protected IDataList wrapSimpleBeanWithPresentationBean(IDataList simpleBean) throws CommerceException {
  	return simpleBean;
  }

  /**
   * Gets the pagination size.
   *
   * @return the pagination size
   */
  protected int getPaginationSize() {
    int DEFAULT_PAGINATION_LENGTH = 25;
    String property = "BusinessRule.Quotes.workpsacePaginationSizeEndUser";

    // Enterprise users read the CSR setting, and everyone else reads the end-user setting.
    if (CommerceUtils.isCurrentUserEnterprise())
      property = "BusinessRule.Quotes.workpsacePaginationSizeCSR";

    String pageSizeString = LegacyPreferences.getString(property);
    if (pageSizeString != null) {
     try {
      // A non-numeric value falls back to the default, but zero or negative values are returned
      // unchanged.
      Integer iPageSize = new Integer(pageSizeString);
      int paginationSize =  iPageSize.intValue();
      return paginationSize;
     } catch (NumberFormatException e) {
     }
    }

    return DEFAULT_PAGINATION_LENGTH;
  }

  /**
   * Gets the query max results, which is used to set an upper bound
   * on the number of records that may be returned.
   *
   * @return the query max results
   */
  protected int getMaxResults() {
    // With the default page size of 25, this allows at most 5 pages.
    int DEFAULT_MAX_RECORD_COUNT = 125;
    String property = "BusinessRule.Quotes.workspaceMaxRecordCount";

    String recordCountString = LegacyPreferences.getString(property);

    if (recordCountString != null) {
     try {
      Integer iRecordCount = new Integer(recordCountString);
      int recordCount =  iRecordCount.intValue();
      return recordCount;
     } catch (NumberFormatException e) {
     }
    }

    return DEFAULT_MAX_RECORD_COUNT;
  }

  protected String getTab() {
    String tab = request.getParameter(WORKSPACE_TAB);
    // An empty value, or the literal text "null" in any case, is treated as missing.
    if (tab == null || tab.trim().length() == 0 || tab.equalsIgnoreCase("null"))
      tab = "Active";
    return tab;
  }

  protected String getSortField() {
    String sortBy = request.getParameter(WORKSPACE_SORT_BY);
    return sortBy;
  }

  /**
   * true means descending, and only the exact string "true" selects it.
   */
  protected boolean getSortOrder() {
    String sortOrderParam = request.getParameter(WORKSPACE_SORT_ORDER);

    boolean sortOrder = false; // default ascending
    if (sortOrderParam != null && sortOrderParam.equals("true")) {
      sortOrder = true;
    }
    return sortOrder;
  }
  
  /**
   * Creates and stores the empty map as a side effect when the session has none yet.
   */
  public static ICommerceQuery retrieveCachedQuery(String tab) throws CommerceException {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    HashMap tabXQueryTable = (HashMap) session.getAttribute(WORKSPACE_QUERY);
    if (tabXQueryTable == null) {
      tabXQueryTable = new HashMap();
      session.setAttribute(WORKSPACE_QUERY, tabXQueryTable);
    }
  	
    ICommerceQuery cachedQuery = (ICommerceQuery) tabXQueryTable.get(tab);
    return cachedQuery;
  }
  
  public static void cacheQuery(String tab, ICommerceQuery query) throws CommerceException {
    // the cachedQuery is useful for re-sorting,
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    HashMap tabXQueryTable = (HashMap) session.getAttribute(WORKSPACE_QUERY);
    if (tabXQueryTable == null) {
      tabXQueryTable = new HashMap();
      session.setAttribute(WORKSPACE_QUERY, tabXQueryTable);
    }
    // The map is cleared before the put, so only the most recently queried tab has a cached query.
    // Re-sorting another tab finds nothing, and a new query is built.
    tabXQueryTable.clear();
    tabXQueryTable.put(tab, query);
  }
  
  
 /**
  * An ICommerceQuery caches the user's previous 
  * query, in between visits to the workspace page
  * 
  * For requests that are simply re-sorting the result set 
  * of the last main query, return the cached ICommerceQuery,
  * with new sort parameters added.
  *
  * Otherwise, return null, so that
  * then the controller code can build a new query
  */
  protected ICommerceQuery getReSortQuery() throws CommerceException {
    try {
     boolean resorting = false;
     String sort = request.getParameter(WORKSPACE_SORT);
     if (sort != null && sort.equals("true"))
       resorting = true;

     // the cachedQuery is useful for re-sorting,
     ICommerceQuery cachedQuery = null;
     if (resorting) {
       cachedQuery = retrieveCachedQuery(getTab());

       if (cachedQuery != null) {

        // replace stored list. Clear the sorts that are currently there
        // and add the sort from the url, but keep the date and data filters
        cachedQuery.setListBean(getEmptyListBean());
        cachedQuery.clearSortFields();
        
        String sortField = request.getParameter(WORKSPACE_SORT_BY);
        String sortOrder = request.getParameter(WORKSPACE_SORT_ORDER);

        // A blank sort field leaves the cached query with no sort fields at all, because the
        // existing ones were already cleared.
        if (sortField != null && sortField.trim().length() != 0) {
          Boolean boolSortOrder = null;
          try {
            // new Boolean(String) is true only for "true" in any letter case, and false for null
            // or anything else. getSortOrder, by contrast, accepts only the exact lowercase
            // "true".
            boolSortOrder = new Boolean(sortOrder);
          } catch (Exception e) {
            boolSortOrder = new Boolean(false); // ascending is default
          }
          cachedQuery.addSortField(sortField, boolSortOrder);

          // sorting by last name also sorts by first name and owner
          String lastNameDataElement = getLastNameDataElement();
          // First name and OwnedBy are added after the last name as tie-breakers, in the same
          // direction.
          if (lastNameDataElement != null && sortField.equals(lastNameDataElement)) {

            String firstNameDataElement = getFirstNameDataElement();
            if (firstNameDataElement != null && firstNameDataElement.trim().length() != 0)
              cachedQuery.addSortField(firstNameDataElement, boolSortOrder);

            cachedQuery.addSortField("OwnedBy", boolSortOrder);
          }
        }
       }
     }

    return cachedQuery;
    } catch (ICCException e) {
      throw new CommerceException(e);
    }
  }


 /**
  * This method lets subclasses return the name of the DataContext's
  * cache key to use.
  *
  * The current implementation is simply distinct by tab, so that each tab
  * caches its own active list (this is an important thing to do, if
  * you don't want your Workspace to start "mixing up" lists from different
  * tabs!)
  */
  protected String getCacheID() {
    return getTab();
  }

 /**
  * For workspace TRansaction lists, we want to support
  * the notion of narrowing by different search fields
  * (e.g. Contact Name, PO, Order No, etc.), plus filtering by date range.
  */
  public ICommerceQuery createQueryFromRequest(SelnoliaRequest request) throws InquiryListAPIException {

    try {
    	
      // reinstantiate the query object. Needed in case  a search field name
      // is determined form searchFieldValue.
      ICommerceQuery query = getNewCommerceQueryObject();

      boolean showAll = false;
      ICommerceQueryPartnerUserInfo partnerUserInfo = CommerceUtils.retrieveCachedPartnerUserInfo();

      if ( partnerUserInfo == null)
    	partnerUserInfo = (ICommerceQueryPartnerUserInfo) OMWrapper.getObject(ICommerceQueryPartnerUserInfo.class);

      // "Show All" clears the partner, user and rep filters and skips the request parameters
      String showAllParam = request.getParameter(SHOW_ALL);
      // Only the exact lowercase "true" turns on "Show All". When it is on, every other request
      // parameter is ignored.
      if (showAllParam != null && showAllParam.equals("true")) {
        partnerUserInfo.resetPartnerAttributes();
        partnerUserInfo.resetUserAttributes();
        partnerUserInfo.resetRepAttributes();
        showAll = true;
      }

      query.setPartnerUserInfo(partnerUserInfo); 

      boolean processedPartnerUserInfo = false;
      
      // iterate over the parms for this gateway
      Enumeration keys = request.getParameterNames();
      // The branches below depend on their order. The specific CommerceQuery_ keys must be tested
      // before the last branch, which turns any other prefixed key into a search parameter.
      // processedPartnerUserInfo lets only the first partner, owner or contact parameter reached
      // in the enumeration decide the partner and user filter.
      if (!showAll) {
        while (keys.hasMoreElements()) {
          String keyName = (String) keys.nextElement();
          String dataElementName;

          if (keyName.equals(COMMERCE_QUERY_PREFIX + SEARCH_FIELD)) {

            String keyValue = request.getParameter(keyName);
            // The value of the search field parameter is itself a prefixed name, for example
            // "CommerceQuery_PONumber", which yields "PONumber". A value shorter than the prefix
            // throws and fails the whole request.
            dataElementName = keyValue.substring(COMMERCE_QUERY_PREFIX.length()); // strip off prefix
            String searchFieldValue = request.getParameter(COMMERCE_QUERY_PREFIX + SEARCH_FIELD_VALUE);
            if (dataElementName != null && searchFieldValue != null && searchFieldValue.trim().length() != 0) {
              searchFieldValue = searchFieldValue.trim(); // trim all search values
              query.addSearchParameter(dataElementName, searchFieldValue);
            }
          } else if (keyName.equals(WORKSPACE_SORT_BY)) {
            String sortField = request.getParameter(keyName);
            String sortOrder = request.getParameter(WORKSPACE_SORT_ORDER);
            if (sortField != null && sortField.trim().length() != 0) {
              Boolean boolSortOrder = null;
              try {
                // With a null sort order this yields false, so the sort defaults to ascending.
                boolSortOrder = new Boolean(sortOrder);
              } catch (Exception e) {}

              ICommerceQuerySortField commerceSortField = (ICommerceQuerySortField) OMWrapper.getObjectByName(ICommerceQuerySortField.class.getName());
              commerceSortField.setSortField(sortField);
              commerceSortField.setSortOrder(boolSortOrder);

              query.addSortField(commerceSortField);
            }
          } else if (keyName.startsWith(COMMERCE_QUERY_PREFIX) &&
                     (keyName.indexOf(START_DATE) != -1 ||
                      keyName.indexOf(START_MONTH) != -1 ||
                      keyName.indexOf(START_YEAR) != -1 ||
                      keyName.indexOf(END_DATE) != -1 ||
                      keyName.indexOf(END_MONTH) != -1 ||
                      keyName.indexOf(END_YEAR) != -1)) {
            // Only the StartDate key of a date group does any work, and it reads all six parts at
            // once. The other five keys still match the branch above so they are not added as
            // search parameters by the last branch. An end date sent without its StartDate key is
            // never read.
            if (keyName.endsWith(START_DATE)) {
              String dateParamName = keyName.substring(COMMERCE_QUERY_PREFIX.length());

              // For "CommerceQuery_CreatedStartDate" the parameter name is "CreatedStartDate" and
              // the element is "Created". lastIndexOf keeps any earlier "StartDate" inside the
              // element name.
              int index = dateParamName.lastIndexOf(START_DATE);
              dataElementName = dateParamName.substring(0, index);
              String dateStartDate = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + START_DATE);
              String dateStartMonth = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + START_MONTH);
              String dateStartYear = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + START_YEAR);
              String dateEndDate = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + END_DATE);
              String dateEndMonth = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + END_MONTH);
              String dateEndYear = request.getParameter(COMMERCE_QUERY_PREFIX + dataElementName + END_YEAR);

              // now create a begin Timestamp from the begin date, month, year
              Timestamp startDate = null;
              Timestamp endDate = null;

              // isNullOrEmpty does not treat whitespace as empty, so a value of "  " passes this
              // check, trims to "" and then fails to parse.
              if (!isNullOrEmpty(dateStartDate) && !isNullOrEmpty(dateStartMonth) && !isNullOrEmpty(dateStartYear)) {
                dateStartDate = dateStartDate.trim();
                dateStartMonth = dateStartMonth.trim();
                dateStartYear = dateStartYear.trim();
                startDate = getTimestamp(dateStartDate, dateStartMonth, dateStartYear, 0, 0, 0);
              }

              if (!isNullOrEmpty(dateEndDate) && !isNullOrEmpty(dateEndMonth) && !isNullOrEmpty(dateEndYear)) {
                dateEndDate = dateEndDate.trim();
                dateEndMonth = dateEndMonth.trim();
                dateEndYear = dateEndYear.trim();
                // End bounds use 23:59:59 so that a range whose start and end fall on the same day
                // covers that whole day.
                endDate = getTimestamp(dateEndDate, dateEndMonth, dateEndYear, 23, 59, 59);
              }

              // if there are no date criteria, then skip this date field
              if (startDate == null && endDate == null)
                continue;

              // create and add the date field
              ICommerceQueryDateField dateField = (ICommerceQueryDateField) OMWrapper.getObject(ICommerceQueryDateField.class, dataElementName, startDate, endDate);
              query.addDateField(dateField);
            }
          } else if (!processedPartnerUserInfo && keyName.equals("CommerceQuery_PartnerKey")) {
            String keyValue = request.getParameter(keyName);

            ArrayList partnerKeys = new ArrayList();

            // the value may hold several comma-separated partner keys
            StringTokenizer tokenizer = new StringTokenizer(keyValue, ",");
            while (tokenizer.hasMoreTokens()) {
              try {
                String token = tokenizer.nextToken();
                Long partnerKey = new Long(token);
                partnerKeys.add(partnerKey);
              } catch (NumberFormatException e) {
                // skip non-numeric keys
              }
            }

            try {
              query.getPartnerUserInfo().setPartnerKeys((Long[])partnerKeys.toArray(new Long[partnerKeys.size()]));
              query.getPartnerUserInfo().resetUserAttributes();
              query.getPartnerUserInfo().resetRepAttributes();
              processedPartnerUserInfo = true; // no more contact info

            } catch (NumberFormatException  e) {
              query.getPartnerUserInfo().resetPartnerAttributes();
            }

          } else if (!processedPartnerUserInfo && keyName.equals("CommerceQuery_OwnedBy")) {          	
            String keyValue = request.getParameter(keyName);
            // A non-numeric owner key leaves processedPartnerUserInfo false, so contact name
            // parameters later in the request can still apply.
            try {

              Long userKey = new Long(keyValue);
              query.getPartnerUserInfo().resetPartnerAttributes();
              query.getPartnerUserInfo().resetRepAttributes();
              partnerUserInfo.setUserKey(userKey);
              processedPartnerUserInfo = true; // no more contact info

            } catch (NumberFormatException  e) {
              query.getPartnerUserInfo().resetUserAttributes();
            }

          } else if (keyName.equals(COMMERCE_QUERY_PREFIX + REP_USER_ID)) {
            String keyValue = request.getParameter(keyName);

         	if (keyValue != null && keyValue.trim().length() != 0)	{
         	  try {

         	  	// lookup rep user
         	  	IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
         	  	IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(keyValue);

              IDsQuery subquery = getUserXPartnerAssignmentsSubQuery(userContactHelper);
              // The rep and the subquery are applied only when a subquery is built; otherwise the
              // rep filter is left unchanged.
              if (subquery != null) {
             	query.getPartnerUserInfo().setRep(userContactHelper);
             	processedPartnerUserInfo = true; // no more contact info

                query.addDsQuery("AccountsHandledByRepSubQuery", subquery, "AccountsHandledByRepSubQuery");
              }
         	  } catch (Exception e) {
         	  	// an invalid or unknown user ID clears the rep filter
         	    log.debug("Could not restore user " + keyValue);
                query.getPartnerUserInfo().resetRepAttributes();
         	  }
         	} else {
            	query.getPartnerUserInfo().resetRepAttributes();
         	}
          } else if (keyName.equals(WORKSPACE_FORGET_MULTIPLE_PARTNER_KEYS)) {
            String keyValue = request.getParameter(keyName);
            // This drops only the partner keys and leaves the user and rep settings as they are.
            if (keyValue != null && keyValue.equals("true"))
              query.getPartnerUserInfo().setPartnerKeys(null);

          } else if ((keyName.equals("CommerceQuery_PartnerName")) ||
                     (keyName.equals("CommerceQuery_ContactName")) ||
                     (keyName.equals("CommerceQuery_ContactFirstName")) ||
                     (keyName.equals("CommerceQuery_ContactLastName"))) {

            // Any of the four contact keys triggers reading all four together, and the flag stops
            // them from being read again. The block is skipped when OwnedBy or ContactPartnerKey
            // is present at all, even if its value is invalid.
            if (request.getParameter("CommerceQuery_OwnedBy") == null &&
                request.getParameter("CommerceQuery_ContactPartnerKey") == null &&
            	! processedPartnerUserInfo) {
            	if ( partnerUserInfo.getIsCurrentSearchOnSinglePartnerKey())
                  partnerUserInfo.resetPartnerAttributes();
                partnerUserInfo.resetUserAttributes();

            	String keyValue = request.getParameter("CommerceQuery_PartnerName");

                if (keyValue != null) {
                  keyValue = keyValue.trim();
                }

                partnerUserInfo.setPartnerName(keyValue);

                keyValue = request.getParameter("CommerceQuery_ContactName");

                if (keyValue != null) {
                  keyValue = keyValue.trim();
                }

                partnerUserInfo.setUserID(keyValue);

                keyValue = request.getParameter("CommerceQuery_ContactFirstName");

                if (keyValue != null) {
                  keyValue = keyValue.trim();
                }

                partnerUserInfo.setUserFirstName(keyValue);

                keyValue = request.getParameter("CommerceQuery_ContactLastName");

                if (keyValue != null) {
                  keyValue = keyValue.trim();
                }

                partnerUserInfo.setUserLastName(keyValue);

                processedPartnerUserInfo = true; // no more contact info
              }
          } else if (keyName.startsWith(COMMERCE_QUERY_PREFIX)) {
            String keyValue = request.getParameter(keyName);

            if (keyValue != null) {
              keyValue = keyValue.trim();
            }

            dataElementName = keyName.substring(COMMERCE_QUERY_PREFIX.length()); // strip off the prefix
            query.addSearchParameter(dataElementName, keyValue);
          }
        }
      }

      // Non-enterprise users only see their own entries
      if (constrainOwnerToLoggedInUser()) {
        partnerUserInfo.resetPartnerAttributes();
    	partnerUserInfo.setUserKey(CommerceUtils.getCurrentUserKey());
      }
      
      // Only enterprise users keep their partner and user filter in the session between requests.
      if (needCacheUserInfo())
        CommerceUtils.cachePartnerUserInfo(partnerUserInfo);

      // add the account assignment subqueries
      query = addAccountAssignmentsQuery(query, processedPartnerUserInfo);

      // Lastly, cache the query
      cacheQuery(getTab(), query);

      return query;
    } catch (Exception e) {
      throw new InquiryListAPIException(e);
    }
  }
  
  /**
   * When no partner, owner or rep parameter was processed in this request, a rep held in the
   * cached partner user info keeps filtering the list.
   */
  protected ICommerceQuery addAccountAssignmentsQuery(ICommerceQuery query, boolean processedPartnerUserInfo) throws InquiryListAPIException {
  	
  	// filter list by current user's partner assignments
    if (CommerceUtils.isCurrentUserEnterprise()) {
      IDsQuery subquery = getUserXPartnerAssignmentsSubQuery(CommerceUtils.getCurrentUser());
      if (subquery != null)
        query.addDsQuery("Accounts", subquery, "Accounts");

      if (! processedPartnerUserInfo) {
      	
      	IRdUserContactHelper repHelper = query.getPartnerUserInfo().getRep();
      	if (repHelper != null) {
      	  subquery = getUserXPartnerAssignmentsSubQuery(repHelper);
      	  if (subquery != null)
            query.addDsQuery("AccountsHandledByRepSubQuery", subquery, "AccountsHandledByRepSubQuery");
      	}
      }
    }
  	  	  	
  	return query;
  }

  protected IDsQuery getUserXPartnerAssignmentsSubQuery(User user) throws InquiryListAPIException {

    try {
      IPartnerAssignments iPartnerAssignments = (IPartnerAssignments) OMWrapper.getObject(IPartnerAssignments.class);

      IDsQuery subquery1 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery("ContactPartnerKey", user);
      IDsQuery subquery2 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery("RootPartnerKey", user);

      // join the where clauses of the contact partner and root partner subqueries
      IDsQuery subquery = QueryHelper.joinWhereClauses(subquery1, DsQueryOperators.OR, subquery2);

      return subquery;
    } catch (Exception e) {
      throw new InquiryListAPIException(e);
    }
  }

  protected IDsQuery getUserXPartnerAssignmentsSubQuery(IRdUserContactHelper user) throws InquiryListAPIException {

    try {
      IPartnerAssignments iPartnerAssignments = (IPartnerAssignments) OMWrapper.getObject(IPartnerAssignments.class);

      IDsQuery subquery1 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery("ContactPartnerKey", user);
      IDsQuery subquery2 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery("RootPartnerKey", user);
      IDsQuery subquery = QueryHelper.joinWhereClauses(subquery1, DsQueryOperators.OR, subquery2);

      return subquery;
    } catch (Exception e) {
      throw new InquiryListAPIException(e);
    }
  }
  

  protected boolean constrainOwnerToLoggedInUser() {
    if (CommerceUtils.isCurrentUserEnterprise())
      return false;
    else
      return true;
  }

  protected boolean needCacheUserInfo() {
    if (CommerceUtils.isCurrentUserEnterprise())
      return true;
    else
      return false;
  }

  protected boolean isNullOrEmpty(String szString) {
    if (szString == null || szString.equals(""))
      return true;
    else
      return false;
  }

  /**
   * Calendar months are zero-based, so the month parameter must already be 0 to 11: month "0"
   * gives January and "11" gives December. Calendar is lenient by default, so a day of 32 rolls
   * into the following month instead of failing. Non-numeric parts throw NumberFormatException,
   * which createQueryFromRequest wraps in an InquiryListAPIException.
   */
  protected Timestamp getTimestamp(String date, String month, String year, int hour, int min, int sec) {
    // create a date objects from the individual date, month, year values in the request
    int dt = Integer.parseInt(date);
    int mth = Integer.parseInt(month);
    int yr = Integer.parseInt(year);

    Timestamp ts = null;
    Calendar cal = Calendar.getInstance();
    // Clearing first zeroes the milliseconds and other fields, so a start bound is exactly
    // 00:00:00.000 and not offset by the current time.
    cal.clear();
    cal.set(yr, mth, dt, hour, min, sec);
    ts = new Timestamp(cal.getTime().getTime());
    return ts;
  }
  
  protected String getErrorMessage(String szError) {
    // ResourceBundle.getString throws MissingResourceException when the key is absent from the
    // bundle.
    String error = commerceBundle.getString(szError);
    return error;
  }

  /**
   * Looks up the error message in the commerce bundle and
   * returns a CommerceException carrying that message.
   *
   * @param szError the error code to be looked up one in the
   *   <code>CommerceResourceBundle</code>.
   *
   * @return a CommerceException representing the error.
   */
  protected CommerceException createException(String szError) {
    String error = commerceBundle.getString(szError);
    return new CommerceException(error);
  }


  /**
   * Looks up the error message in the commerce bundle and
   * returns a CommerceException carrying that message and
   * the exception which occurred.
   *
   * @param szError the error code to be looked up one in the
   *   <code>CommerceResourceBundle</code>.
   * @param exception the exception which the <code>CommerceException</code>
   *   to be thrown will represent.
   *
   * @return a CommerceException representing the error.
   */
  protected CommerceException createException(String szError, Exception exception) {
    String error = commerceBundle.getString(szError);
    return new CommerceException(error, exception);
  }
  
  protected void routeToErrorPage(Exception e) throws ControllerException, ICCException,IOException {
    // With a null exception, the error page is shown without a message or a stack trace.
    if (e != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      e.printStackTrace(pw);
      String errorStack = sw.toString();
      // blank out single and double quotes in the stack trace
      errorStack = errorStack.replace('"', ' ');
      errorStack = errorStack.replace('\'', ' ');
      request.setAttribute(ERROR_STACK_TRACE, errorStack);
      request.setAttribute(ERROR_MESSAGE, e.getMessage());
    }
    callJSP("WorkspaceErrorDisplay");
  }

  protected Long getStorefrontKey() throws InquiryListAPIException {
    return StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
  }

}
