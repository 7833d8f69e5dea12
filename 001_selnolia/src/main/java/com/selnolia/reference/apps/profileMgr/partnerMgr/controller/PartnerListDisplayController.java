package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccListWeightPartnerList;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Paginated partner list whose filters come from request parameters. The built query, its sort and
 * the filter values echoed to the jsp are kept in the session so that later sort or paging
 * requests can reuse them.
 */
public class PartnerListDisplayController extends PaginatedListController{

  private static final Logger log = LogManager.getLogger(PartnerListDisplayController.class);

  //keys in the request
  public static final String USE_LAST_QUERY = "UseLastQuery";
  public static final String SORT = "Sort";
  public static final String SORT_FIELD = "SortField";
  public static final String SORT_ORDER = "SortOrder";

  public static String CACHE_QUERY_DATA_KEY = "CACHE_QUERY_DATA_KEY";  //store the query info in the cache for the jsp file
  public static String QUERY_CACHE = "queryCache";
  public static String PARTNER_LIST_DSQUERY = "PartneListDsQuery";
  public static String PARTNER_LIST_SORT_DEFS = "PARTNER_LIST_SORT_DEFS";
  public static String PARTNER_LIST_CACHE = "PARTNER_LIST_CACHE";

  protected HashMap queryCache = null;
  protected Vector sortDefinitions = null;
  protected String sortField = null; //what key are we sorting on for this pageset?
  protected Boolean sortOrder = null;
  protected String searchField = null;

  protected static final int  MAX_RESULTS = 500;

  public static Long SEARCH_STOREFRONTS = new Long(10); // This value only means search storefronts.
  public static Long SEARCH_CUSTOMERS = new Long(20);
  public static Long SEARCH_CUSTOMERS_AND_STOREFRONTS = new Long(30);

  // The following is over-ridden to build and run a query
  // to restore the list of Partner data beans based on the
  // parameters passed in the request (e.g. sort field/order,
  // useLastQuery etc.).
  protected IDataList restoreAndCacheList()
    throws ICCException {

      IDsQuery mainQuery = null; 

      // Get the last query that was executed from the cache
      // if coming to view a sorted list or was indicated
      // to use this query.
      String sort = request.getParameter(SORT);
      String useLastQuery = request.getParameter(USE_LAST_QUERY);

      // The query is reused only when Sort or UseLastQuery is exactly "true". Any other value,
      // including "TRUE", rebuilds it from the request.
      if ( (sort != null && sort.equals("true")) ||
           (useLastQuery != null && useLastQuery.equals("true"))) {

        mainQuery = (IDsQuery)session.getAttribute(PARTNER_LIST_DSQUERY);
        queryCache = (HashMap) session.getAttribute(CACHE_QUERY_DATA_KEY);

      }

      // If couldn't get the query from the cache in the step above,
      // then the query must be recreated.
      if (mainQuery == null || queryCache == null) {

        // The query is rebuilt unless both the query and its filter cache were found in the
        // session. The cache is reset here because every clause builder writes the values it used
        // into it.
        queryCache = new HashMap();

        // Checking to see how the user is querying.
        // Note: Other properties being querying by are added in the getQuery() function.
        searchField = request.getParameter("AppQuery_SearchField");
        // An empty string matches none of the dropdown names the builders test for, so each
        // builder reads its own parameters instead of AppQuery_SearchFieldValue.
        if ( searchField == null ) {searchField = ""; }

        // Build the query to run.
        mainQuery = getQuery(mainQuery);

      }

      // If using the last query, then get its last sort definition
      if (useLastQuery != null && useLastQuery.equals("true")) {

        // Only UseLastQuery restores the saved sort. Sort=true alone reuses the saved query but
        // takes a new field and order from this request.
        sortDefinitions = (Vector)session.getAttribute(PARTNER_LIST_SORT_DEFS);

      } else {  // Otherwise, an entirely new list is being displayed

        sortDefinitions = new Vector(1);

        // Sort on the requested field and order.
        // If no field was given, sort on the PartnerName field.
        sortField = request.getParameter(SORT_FIELD);
        String sortOrderParam = request.getParameter(SORT_ORDER);
        if (sortOrderParam != null) {
           // new Boolean(String) is true only for "true" in any letter case. Any other value, e.g.
           // "desc", sorts with false. A missing parameter sorts with true.
           sortOrder =  new Boolean(sortOrderParam);
        } else {
           sortOrder =  new Boolean(true);
        }
        if (sortField == null || sortField.equals("")) {
          // A missing or empty SortField falls back to the partner name column.
          sortField = getDataElementName("PartnerName");
        }
        // Exactly one sort definition is built for a new list.
        sortDefinitions.add(new SortDefinition(sortField, sortOrder.booleanValue()));

      }

      // Now retrieve the list, using the query and sort definitions
      IDataList list = restoreList(mainQuery, sortDefinitions);
      
      // Put the list into the session cache.
      session.setAttribute(PARTNER_LIST_CACHE, list);

      // Save the query data in the cache
      session.setAttribute(CACHE_QUERY_DATA_KEY, queryCache);

      // Save the sort definition in the cache
      session.setAttribute(PARTNER_LIST_SORT_DEFS, sortDefinitions);

      // Save the query in the cache, releasing the one it replaces
      IDsQuery lastQuery = (IDsQuery)session.getAttribute(PARTNER_LIST_DSQUERY);
      if (lastQuery != null && lastQuery != mainQuery) {
        QueryHelper.freeQuery(lastQuery);
      }
      session.setAttribute(PARTNER_LIST_DSQUERY, mainQuery);

      // All four session entries were written after the list was retrieved, so a later
      // UseLastQuery request finds a matching query, sort and filter cache.
      return list;
  }

  // Runs the query with the given sort definitions and returns the resulting list.
  protected IDataList restoreList(IDsQuery dsQuery, Vector sortDefinitions)
    throws ICCException {

    DataContext dataContext = new DataContext();
    dataContext.setNumPerPage(getDefaultPageSize());
    // Caps the paginated result set at MAX_RESULTS (500) rows, whatever the page size.
    dataContext.setMaxPaginatedResults(MAX_RESULTS);
    IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");

    IAccListWeightPartnerList list = iPartnerMgrAPI.getListWeightPartnerList(dataContext, dsQuery, sortDefinitions);
    
    // The query is not released here; the caller keeps it in the session for later reuse.

    // The partner list bean is returned through the generic list type the paginated base class
    // expects.
    return (IDataList) list;
  }

  //  Search a list of Partners    
  protected IDsQuery getQuery(IDsQuery mainQuery)
    throws ICCException {

      // Chain the clauses together onto the query.
      mainQuery = getPartnerNameDsQuery(mainQuery);
      // Each builder returns the query it was given when it adds nothing, so the chain can start
      // from a null query and pass it along unchanged.
      mainQuery = getPartnerTypeCodeDsQuery(mainQuery);
      mainQuery = getPartnerLevelCodeDsQuery(mainQuery);
      mainQuery = getCommerceCategoryDsQuery(mainQuery);
      // the following are subqueries
      mainQuery = getProductCategoriesDsQuery(mainQuery);
      mainQuery = getTerritoriesDsQuery(mainQuery);
      mainQuery = getVerticalMarketsDsQuery(mainQuery);

      // Assignment visibility and the storefront filters come after the user's own filters. The
      // storefront key restriction is applied last to every search.
      mainQuery = getUserXPartnerAssignmentsSubQuery(mainQuery);

      mainQuery = getStorefrontsSubQuery(mainQuery);

      // Restrict the search
      mainQuery = getStorefrontKeyQuery(mainQuery);

      return mainQuery;
  }

  protected IDsQuery getStorefrontsSubQuery(IDsQuery mainQuery) {

    String searchCustomersAndStorefrontsParam = request.getParameter("SearchCustomersAndStorefronts");
    // A blank or unparseable SearchCustomersAndStorefronts value falls back to searching both
    // customers and storefronts.
    Long searchCustomersAndStorefronts = SEARCH_CUSTOMERS_AND_STOREFRONTS;
    try {
       if ( searchCustomersAndStorefrontsParam == null ||
            searchCustomersAndStorefrontsParam.trim().length() == 0 ) {
         searchCustomersAndStorefronts = SEARCH_CUSTOMERS_AND_STOREFRONTS;
       }else{
         searchCustomersAndStorefronts = new Long(searchCustomersAndStorefrontsParam);
       }
    } catch (Exception e) {
      log.error("Error converting searchCustomersAndStorefronts param to a long value");
      searchCustomersAndStorefronts = SEARCH_CUSTOMERS_AND_STOREFRONTS;
    }

    // Next construct the subquery.
    String storefrontDataElement = getDataElementName("Storefront");
    // Long values are compared with equals, so a value parsed from the request matches the
    // constants by value. SEARCH_CUSTOMERS_AND_STOREFRONTS, or any other number, matches neither
    // branch and adds no clause.
    if ( searchCustomersAndStorefronts.equals(SEARCH_STOREFRONTS) ) {
      // user only wants to see storefronts
      IDsQuery storefrontQuery = QueryHelper.newWhereClause(storefrontDataElement, 
                                                            DsQueryOperators.EQUALS,
                                                            new Boolean(true) );
      mainQuery = QueryHelper.joinWhereClauses(mainQuery, DsQueryOperators.AND,
                                               storefrontQuery);
    }else if ( searchCustomersAndStorefronts.equals(SEARCH_CUSTOMERS)) {
      // user only wants to see partners that are NOT storefronts.
      IDsQuery storefrontNullQuery = QueryHelper.newWhereClause(storefrontDataElement,
                                                                DsQueryOperators.EQUALS,
                                                                "NULL");
      // "Not a storefront" covers both a false flag and a NULL flag, so two clauses are built for
      // the same element.
      IDsQuery storefrontFalseQuery = QueryHelper.newWhereClause(storefrontDataElement,
                                                                DsQueryOperators.EQUALS,
                                                                new Boolean(false) );
      // The false and NULL clauses are combined first so the main query receives them as a single
      // group.
      storefrontFalseQuery = QueryHelper.joinWhereClauses(storefrontFalseQuery, DsQueryOperators.OR,
                                                          storefrontNullQuery);
      mainQuery = QueryHelper.joinWhereClauses(mainQuery, DsQueryOperators.AND,
                                               storefrontFalseQuery);
    }

    return mainQuery;
  }


  // The search results should only return Root Partner key
  // and current user Storefront key. 
  protected IDsQuery getStorefrontKeyQuery(IDsQuery mainQuery) {
    // Get the root partner key
    Long rootPartnerKey = User.getCurrentUser().getUserBean().getRootPartnerKey();
    // A user without a root partner key is treated as its own root.
    if (rootPartnerKey == null)
       rootPartnerKey = User.getCurrentUser().getPartnerKey();
    
    // Get current user's storefront key
    Long currentUsersStorefrontKey = User.getCurrentUser().getUserBean().getStorefrontKey();

    // Create an arraylist for all the storefront keys that user can see
    ArrayList sellerKeys = new ArrayList();

    // add root key and storefront key to the arraylist
    sellerKeys.add(rootPartnerKey);
    sellerKeys.add(currentUsersStorefrontKey);

    // Results are limited to rows whose StorefrontKey is the root partner key or the current
    // user's storefront key.
    IDsQuery sellerKeyQuery = QueryHelper.newWhereClause("StorefrontKey",
         DsQueryOperators.EQUALS,
         sellerKeys);
    mainQuery = buildUpQuery(mainQuery, sellerKeyQuery);
    return mainQuery;
  }

  
  protected IDsQuery getUserXPartnerAssignmentsSubQuery(IDsQuery mainQuery)
    throws ICCException {

    IPartnerAssignments iPartnerAssignments = (IPartnerAssignments) OMWrapper.getObject(IPartnerAssignments.class);

    ArrayList queries = new ArrayList();

    // Builds two assignment subqueries, one against PartnerKey and one against RootPartnerKey, for
    // the current user.
    IDsQuery subquery1 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery(getDataElementName("PartnerKey"), User.getCurrentUser());
    queries.add(subquery1);

    IDsQuery subquery2 = iPartnerAssignments.getUserXPartnerAssignmentsSubQuery(getDataElementName("RootPartnerKey"), User.getCurrentUser());
    queries.add(subquery2);

    // If none of those, then see if it's one of the root partner records.
    Long rootPartnerKey = User.getCurrentUser().getUserBean().getRootPartnerKey();
    if (rootPartnerKey == null)
      rootPartnerKey = User.getCurrentUser().getPartnerKey();
    
    // Direct matches on the root partner key, in either column, are added alongside the assignment
    // subqueries.
    IDsQuery subquery3 = QueryHelper.newWhereClause(getDataElementName("PartnerKey"),
        DsQueryOperators.EQUALS,
        rootPartnerKey);
    queries.add(subquery3);
                   
    IDsQuery subquery4 = QueryHelper.newWhereClause(getDataElementName("RootPartnerKey"),
                                                    DsQueryOperators.EQUALS,
                                                    rootPartnerKey);
    queries.add(subquery4);

    // The four clauses are joined into one before being attached, so they act as one visibility
    // condition on the main query.
    IDsQuery subquery = QueryHelper.joinWhereClauses(DsQueryOperators.OR,queries);
    mainQuery = buildUpQuery(mainQuery, subquery);

    return mainQuery;
  }

  // Get partner name if any
  protected IDsQuery getPartnerNameDsQuery(IDsQuery mainQuery) {

    // Did the search sub-action come from the dropdown?
    String partnerName = null;
    // The name comes from the search dropdown only when the dropdown selected PartnerName.
    // Otherwise it comes from the PartnerName form field.
    if ( searchField != null && searchField.equals("PartnerName") ) {
      partnerName = request.getParameter("AppQuery_SearchFieldValue"); // coming from jsp
    }else {
      partnerName = request.getParameter("PartnerName");
    }
    if (partnerName != null && partnerName.trim().length() != 0) {
      IDsQuery query = QueryHelper.newWhereClause(getDataElementName("PartnerName"),
                                                  DsQueryOperators.EQUALS_IGNORE_CASE,
                                                  partnerName.trim());
      mainQuery = buildUpQuery(mainQuery,query);
      // The cache keeps the value as entered, while the query uses the trimmed value.
      queryCache.put("PartnerName", partnerName);
    }

    return mainQuery;
  }
  
  // Get partner type codes, if any
  protected IDsQuery getPartnerTypeCodeDsQuery(IDsQuery mainQuery) {

    // Collect the selected partner type codes.
    ArrayList partnerTypeCodes = new ArrayList();

    // Did the search drop down call the search action?
    if ( searchField != null && searchField.equals("PartnerTypeCode") ) {
      String partnerTypeCodeParam = request.getParameter("AppQuery_SearchFieldValue");
      if (partnerTypeCodeParam != null && partnerTypeCodeParam.trim().length() != 0) {
        try {
          // A non-numeric dropdown value is dropped silently and adds no clause.
          Long partnerTypeCode = new Long(partnerTypeCodeParam);
          // The dropdown value is cached under the same key shape the checkbox parameters use. For
          // example, a value of "07" parses to 7 and is stored as PROFILE_TYPE_7.
          String renamedParam = "PROFILE_TYPE_"+partnerTypeCode;
          partnerTypeCodes.add(partnerTypeCode);
          queryCache.put(renamedParam, partnerTypeCode);
        } catch (NumberFormatException e) {}
      }
    }else {
      // Find the parameters whose names start with 'PROFILE_TYPE_'.
      Enumeration e = request.getParameterNames();
      while (e.hasMoreElements()) {
        String parameterName = (String) e.nextElement();
        // Every parameter with this prefix counts, whatever the suffix. Its numeric value is the
        // code, and the parameter name itself becomes the cache key.
        if (parameterName.startsWith("PROFILE_TYPE_")) {
          try {
            Long partnerTypeCode = new Long(request.getParameter(parameterName));
            partnerTypeCodes.add(partnerTypeCode);
            queryCache.put(parameterName, partnerTypeCode);
          } catch (NumberFormatException e2) {}
        }
      }
    }
    // No clause is added when nothing was selected, so an empty code list never reaches the query.
    if (partnerTypeCodes.size() > 0) {
      IDsQuery query = QueryHelper.newWhereClause(getDataElementName("PartnerTypeCode"),
                                                  DsQueryOperators.EQUALS,
                                                  partnerTypeCodes);
      mainQuery = buildUpQuery(mainQuery,query);
    }

    return mainQuery;
  }

  // Get partner level codes, if any
  protected IDsQuery getPartnerLevelCodeDsQuery(IDsQuery mainQuery) {
    
    // Collect the selected partner level codes.
    ArrayList partnerLevelCodes = new ArrayList();

    // Did the search dropdown call the search action?
    if ( searchField != null && searchField.equals("PartnerLevelCode") ) {
      String partnerLevelParam = request.getParameter("AppQuery_SearchFieldValue");
      if (partnerLevelParam != null && partnerLevelParam.trim().length() != 0) {
        try {
          Long partnerLevel = new Long(partnerLevelParam);
          // Cached as PROFILE_LEVEL_<code>, matching the checkbox parameter names.
          String renamedParam = "PROFILE_LEVEL_"+partnerLevel;
          partnerLevelCodes.add(partnerLevel);
          queryCache.put(renamedParam, partnerLevel);
        } catch (NumberFormatException e) {}
      }
    }else {
      // Find the parameters whose names start with 'PROFILE_LEVEL_'.
      Enumeration e = request.getParameterNames();
      while (e.hasMoreElements()) {
        String parameterName = (String) e.nextElement();
        if (parameterName.startsWith("PROFILE_LEVEL_")) {
          try {
            Long partnerLevelCode = new Long(request.getParameter(parameterName));
            partnerLevelCodes.add(partnerLevelCode);
            queryCache.put(parameterName, partnerLevelCode);
          } catch (NumberFormatException e2) {}
        }
      }
    }
    if (partnerLevelCodes.size() > 0) {
      IDsQuery query = QueryHelper.newWhereClause(getDataElementName("PartnerLevelCode"),
                                                  DsQueryOperators.EQUALS,
                                                  partnerLevelCodes);
      mainQuery = buildUpQuery(mainQuery,query);
    }

    return mainQuery;
  }

  // Get commerce categories, if any
  protected IDsQuery getCommerceCategoryDsQuery(IDsQuery mainQuery) {

    // Collect the selected commerce category keys.
    ArrayList commerceCategoryKeys = new ArrayList();

    // Find the parameters whose names start with 'COMMERCE_CATEGORY_'.
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String parameterName = (String) e.nextElement();
      // Values that do not parse as numbers are skipped, and the rest of the parameters are still
      // read.
      if (parameterName.startsWith("COMMERCE_CATEGORY_")) {

        try {
          Long commerceCategoryKey = new Long(request.getParameter(parameterName));
          commerceCategoryKeys.add(commerceCategoryKey);

          // Put into query cache for jsp file
          queryCache.put(parameterName, commerceCategoryKey);

        } catch (NumberFormatException e2) {}
      }
    }

    // Now, if the user selected commerce category(s) to query upon,
    // add the clauses to the query.
    if (commerceCategoryKeys.size() > 0) {
      IDsQuery query = QueryHelper.newWhereClause(getDataElementName("CommerceCategory"),
                                                  DsQueryOperators.EQUALS,
                                                  commerceCategoryKeys);
      mainQuery = buildUpQuery(mainQuery,query);
    }

    return mainQuery;
  }

  protected IDsQuery getProductCategoriesDsQuery(IDsQuery mainQuery) {

    // Build up a ArrayList of Category Keys.
    ArrayList productCategoryKeys = new ArrayList();

    // Get the product categories attribute from the request
    // and tokenize it.
    String productCategories = request.getParameter("ProductCategories");
    
    if (productCategories != null && !productCategories.trim().equals("")) {
      // The raw delimited string is cached unchanged for the jsp.
      queryCache.put("ProductCategories", productCategories);

      // The first nextToken("#%#") switches the delimiters to the single characters '#' and '%'.
      // For example, "12#%#34" yields 12 and 34, and "12%34" does too.
      StringTokenizer st = new StringTokenizer(productCategories);

      while (st.hasMoreTokens()) {
        try {
          // Get the category key
          Long categoryKey = new Long(st.nextToken("#%#"));
          // Add to product category key list
          productCategoryKeys.add(categoryKey);

        } catch (NumberFormatException e) {}
      }
    }
    
    if (productCategoryKeys.size() > 0) {
       // Matches partners whose key appears in PartnerProductCategory rows with one of the chosen
       // category keys.
       IDsQuery subquery = QueryHelper.newSubQuery(getDataElementName("PartnerKey"), 
                                                   "PartnerProductCategory", 
                                                   QueryHelper.newWhereClause("CategoryKey",
                                                                              DsQueryOperators.EQUALS,
                                                                              productCategoryKeys));
       mainQuery = buildUpQuery(mainQuery,subquery);
    }
    return mainQuery;
  }

  protected IDsQuery getTerritoriesDsQuery(IDsQuery mainQuery) {

    // Set up a ArrayList of Territory Keys.
    ArrayList territoryKeys = new ArrayList();

    // Find the parameters whose names start with 'TERRITORY_'.
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String parameterName = (String) e.nextElement();
      if (parameterName.startsWith("TERRITORY_")) {

        try {
          Long territoryKey = new Long(request.getParameter(parameterName));
          
          //Add to territory key list
          territoryKeys.add(territoryKey);
          
          // Put into query cache for jsp file
          queryCache.put(parameterName, territoryKey);

        } catch (NumberFormatException e2) {}
      }
    }

    if (territoryKeys.size() > 0) {
      // Matches partners whose key appears in PartnerTerritory rows with one of the chosen
      // territory keys.
      IDsQuery subquery = QueryHelper.newSubQuery(getDataElementName("PartnerKey"), 
                                                  "PartnerTerritory", 
                                                  QueryHelper.newWhereClause("TerritoryKey",
                                                                             DsQueryOperators.EQUALS,
                                                                             territoryKeys));
      mainQuery = buildUpQuery(mainQuery, subquery);
    }
    return mainQuery;
  }

  protected IDsQuery getVerticalMarketsDsQuery(IDsQuery mainQuery) {

    // Collect the selected vertical market keys.
    ArrayList verticalKeys = new ArrayList();

    // Find the parameters whose names start with 'VERTICAL_MARKET_'.
    Enumeration e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String parameterName = (String) e.nextElement();
      if (parameterName.startsWith("VERTICAL_MARKET_")) {

        try {
          Long verticalKey = new Long(request.getParameter(parameterName));
          
          // Add to vertical key list
          verticalKeys.add(verticalKey);
          
          // Put into query cache for jsp file
          queryCache.put(parameterName, verticalKey);

        } catch (NumberFormatException e2) {}
      }
    }

    if (verticalKeys.size() > 0) {
      // Matches partners whose key appears in PartnerVertical rows with one of the chosen vertical
      // keys.
      IDsQuery subquery = QueryHelper.newSubQuery(getDataElementName("PartnerKey"),
                                                  "PartnerVertical",
                                                  QueryHelper.newWhereClause("VerticalKey",
                                                                             DsQueryOperators.EQUALS,
                                                                             verticalKeys));
      mainQuery = buildUpQuery(mainQuery,subquery);
    }
    return mainQuery;
  }

  protected IDataList retrieveListFromCache() {

    IDataList list = (IDataList)session.getAttribute(PARTNER_LIST_CACHE);

    // The filter cache is restored along with the list so cached pages still show the filters that
    // produced it.
    queryCache = (HashMap)session.getAttribute(CACHE_QUERY_DATA_KEY);

    return list;
  }

  protected String getListKey() {
    return "iRdListWeightPartnerList";
  }

  protected void doControllerSpecificProcessing()
   throws ICCException {

     // Exposes the filter values to the jsp under queryCache.
     request.setAttribute(QUERY_CACHE, queryCache);

  }
   
  protected String getDataElementName(String key) {

    // A null or blank key gives a null element name. Every other key, listed or not, is returned
    // unchanged.
    if (key == null || key.trim().length() == 0)
      return null;
      
    if (key.equals("PartnerKey"))
      return "PartnerKey";
    else if (key.equals("ParentKey"))
      return "ParentKey";
    else if (key.equals("RootPartnerKey"))
      return "RootPartnerKey";
    else if (key.equals("PartnerName"))
      return "PartnerName";
    else if (key.equals("PartnerTypeCode"))
      return "PartnerTypeCode";
    else if (key.equals("PartnerLevelCode"))
      return "PartnerLevelCode";
    else if (key.equals("CommerceCategory"))
      return "CommerceCategory";
    else
      return key;
  }
}
