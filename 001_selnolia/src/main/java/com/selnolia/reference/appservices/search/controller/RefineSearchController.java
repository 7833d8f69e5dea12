package com.selnolia.reference.appservices.search.controller;

import com.selnolia.api.appservices.search.SearchResult;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.api.appservices.search.SessionContext;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.exception.ConfigurationException;
import com.selnolia.api.appservices.search.exception.IndexRepositoryException;
import com.selnolia.api.appservices.search.exception.ParsingException;
import com.selnolia.api.appservices.search.exception.SearchException;
import com.selnolia.api.appservices.search.filter.RefineFilterSet;
import com.selnolia.api.appservices.search.query.CmgtFilter;
import com.selnolia.api.appservices.search.searcher.FilterSearcher;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.appservices.search.resultBuilder.ISearchResultBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

 /**
  * Base class to implement search with refine capacity. In the most basic form,
  * user enters search text in the search text field and click
  * the search button to kick start search. If the returning result is large,
  * user may want to filter wiht these values rather than click on each link
  * to see one by one. This controller enables caching of the previous search
  * such that the new search can be implemented along the old search already
  * filtered result set.
  *
  * Up to the implementing classes to define
  * <ol>
  * <li>what filter sets are available</li>
  * <li>how to display the refine filter set each in its own select box</li>
  * </ol>
  *
  */

public abstract class RefineSearchController extends ForwardController
{

  // PARAMS

  /** Parameter name used to refresh the cached filter. */
  public static final String SEARCH_REFRESH_CACHED_FILTER = "SearchRefreshCachedFilter";

  /**
   * Prefix of the request parameters that carry refine filter values.
   * The rest of the parameter name is the key of the search field to filter on,
   * and the parameter value is the filter value.
   */
  public static final String SEARCH_FILTER_PREFIX = "" + "_search_filter_";

  // RESULTS

  /* keys for using to get the result of getRefineFilterSets back */
  public static String SEARCH_RESULT_REFINE_FILTER_TYPE_STR    = "filterType";
  public static String SEARCH_RESULT_REFINE_FILTER_STR         = "filter";
  public static String SEARCH_RESULT_REFINE_FILTER_DISP_NAME_STR = "filterDispName";

  // CONSTANT

  public static final int DEFAULT_SEARCH_STOP_COUNT     = 500;

  // CONTROLLER METHODS

  @Override
  public void execute() throws ControllerException, com.selnolia.api.exception.ICCException, java.io.IOException
  {
    FilterSearcher searcher = null;
    try
    {
      // first step is to parse and process the parameters
      processParameters();

      // this will return the html to display the results
      List    results          = null;
      // refine filters will hold all refine filters for all possible refine filter sets.
      // Each entry key is the id of the refine filter set, and each value is a
      // list of all the refine filters associated with the refine filter set that
      // have results defined in the cached search object.
      Map     refineFilters    = null;

      // we only want to run the search if it is explicitly asked to do.
      if(isToInvokeSearcher())
      {

          // GET the cached filter
          CmgtFilter f = getCachedFilter();

          //note cached filter can be null

          // 1. construct searcher with cached filter and session context
          searcher = getSearcher(f);
          // 2. apply new filters if any
          searcher = applyFilters(searcher);

          // Stays null when no searcher is available. Downstream steps treat null hits as no
          // results: totalNumberOfHits is not set and the refine filter map stays empty.
          SearchResult hits = null;
          long t1 = System.currentTimeMillis();
          if(searcher != null)
            hits = searcher.search(searcher.getSessionContext().getStopCount().intValue(), startFrom);
          long t2 = System.currentTimeMillis();
          // 3. cached the new filter
          if(searcher != null)
            setCachedFilter(searcher.getFilter());
          // Retrieve the search context
          SessionContext cntx = (searcher != null ? searcher.getSessionContext() : null);
          log.debug("********* hits length = " + (hits != null ? hits.getHitSize() : 0));


          // 4. now popluate results to the caller
          List docs = new ArrayList();
          results = processResult(hits, cntx, docs);
          long t3 = System.currentTimeMillis();
          refineFilters = processRefineFilters(hits, cntx);
          long t4 = System.currentTimeMillis();
          log.debug("search time = "+(t2-t1)+"ms, result process time = "+(t3-t2)+"ms, refinefilter time = "+(t4-t3)+"ms");

          // 5. record the search event
          recordSearchEvent(searcher, hits);
      }
        // allow app to do additional processing or final record keeping
        applyAppLogic(results, refineFilters);
        // Runs whether or not a search was invoked. Without a search, results and refineFilters
        // reach applyAppLogic as null.
        processPage();
    }
    catch (ConfigurationException e)
    {
      // Configuration and parsing errors share the format-search-term message. Only index
      // repository errors report a missing index.
      ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.search.SearchResourceBundle");
      String err = bundle.getString("ERR_MSG_SEARCH_ERR_FORMAT_SEARCH_TERM");

      throw new com.selnolia.api.exception.ICCException(err, e);
    }
    catch (IndexRepositoryException e)
    {
      ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.search.SearchResourceBundle");
      String err = bundle.getString("ERR_MSG_SEARCH_MISSING_INDEX");

      throw new com.selnolia.api.exception.ICCException(err, e);
    }
    catch (ParsingException e)
    {
      ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.appservices.search.SearchResourceBundle");
      String err = bundle.getString("ERR_MSG_SEARCH_ERR_FORMAT_SEARCH_TERM");

      throw new com.selnolia.api.exception.ICCException(err, e);
    }
    catch (SelnoliaException e) {
        throw new com.selnolia.api.exception.ICCException(e);
    }
    finally
    {
      // When the searcher is null or close fails, the exception is caught here. It never replaces
      // the result or the exception of the search.
      try { searcher.close(); } catch (Exception e) {}
    }// end try
  }

  // HELPER METHODS

  /**
   * Return the locale of the session as a string. The value is
   * cached after the first call.
   */
  public String getLocale()
  {
    // Computed on the first call and kept for the life of this controller instance.
    if(locale == null)
    {
        Locale lc        = session.getLocale();
        locale = lc.toString();
    }
    return locale;
  }



  /**
   * Search submitted from the refine filter block can be one of the
   * preset name link, or each filter has their own select box.
   * In the first case, the html page will be its own <INPUT> form,
   * and in the second case, it will be all like the text based search
   * Follow the naming convention and apply and filters that is not preset
   */
  protected FilterSearcher applyFilters(FilterSearcher aSearcher)
      throws SelnoliaException
  {
    if(aSearcher != null)
    {
      Enumeration e = request.getParameterNames();
      while(e.hasMoreElements())
      {
        String param = (String) e.nextElement();
        // The rest of the parameter name is the field key, so "_search_filter_brand" filters on
        // field "brand". Empty values are ignored. Each filter is added as a required term, so
        // several filters together narrow the result.
        if(param.startsWith(SEARCH_FILTER_PREFIX))
        {
          String keyField = param.substring(SEARCH_FILTER_PREFIX.length());
          String value = request.getParameter(param);

          if(value != null && value.length() > 0)
          {
            SessionContext cntx = aSearcher.getSessionContext();
            // retrieve the field configuration
            SearchFieldConfiguration sconf =
                cntx.getIndexSet().getSearchFieldConfiguration(keyField);
            SearchTerm st = new SearchTerm();
            st.setFieldName(sconf.getKey());
            st.setValue(value);
            st.setIsRequired(true);
            st.setNeedParsing(true);
            st.setType(3);

            aSearcher.addSearchTerm(st);
          }
        }
      }
    }
    return aSearcher;
  }

  /**
   * All logic between processRefineFilters and processPage will be inserted here.
   */
  protected boolean applyAppLogic(List results, Map refineFilters)
      throws SelnoliaException
  {
    // set refinefilsters into a request parameter so that it can be retrieved
    // bye the menu
    request.setAttribute("filters", refineFilters);

    // The default always reports success.
    return true;
  }

  /* ABSTRACT APPLICATION DEPENDENT METHODS */
  // implementing thse methods to redirect all processing to the application.


  protected abstract boolean isOPSearch() throws SelnoliaException;

  /**
   * decide whether to invoke searcher for searching results or not
   */
  protected abstract boolean isToInvokeSearcher() throws SelnoliaException;

  /**
   * Record the search event. This method should return true
   * if the operation is successful otherwise it will return false.
   *
   * @exception SelnoliaException indicate an unrecoverable error has occured
   * @return booean returns true on successfully otherwise false
   */
  protected abstract boolean recordSearchEvent(FilterSearcher searcher, SearchResult hits) throws SelnoliaException;

  /**
   * Controller subclasses must implement the logic to initialize the
   * search result page for display.
   *
   * @exception SelnoliaException signals an unrecoverable problem has occured.
   */
  protected abstract void processPage() throws SelnoliaException, java.io.IOException;

  /**
   * return the result builder used to process the search hits
   **/
  protected abstract ISearchResultBuilder getResultBuilder() throws com.selnolia.api.exception.ICCException;


  /**
   * retrieve a list of <code>RefineFilterSet</code> objects for the system.
   *
   * @param cntx A SessionContext object containing standard search information
   *             such as locale and stop count.
   * @exception com.selnolia.api.exception.ICCException indicates an unrecoverable problem occured.
   */
   protected abstract List getRefineFilterSets(SessionContext cntx)
      throws com.selnolia.api.exception.ICCException;


   /**
    *  For each <code>RefineFilterSet</code>, the controller will request a list of
    *  all of the RefineFilterContexts that apply.
    */
    protected abstract List getContextsForRefineFilter(String filterSetId)
      throws com.selnolia.api.exception.ICCException;


    /**
     *  Now that we have the set and context info, given to the display Bean
     *  any info it needs to display to the refine filter. If information
     *  is already set up, should immediately return
     */
    protected abstract void populateExtraRefineFilterInfo(String filterSetId,
                                                          List filters,
                                                          SessionContext cntx)
        throws com.selnolia.api.exception.ICCException;

   // The following methods provide the cached filter and the searcher object
   // the controller uses for searching.

  /**
   * Return the cached search filter.
   * @return The cached CmgtFilter to use, null by default
   */
  protected CmgtFilter getCachedFilter()
  { return null; }


  /**
   * Store the search filter to be cached. Does nothing by default.
   * @param aFilter The CmgtFilter to cache
   */
  protected void setCachedFilter(CmgtFilter aFilter)
  {}

  /**
   * Controller subclasses must implement the logic to initialize the
   * searcher.
   * @param aFilter The cached CmgtFilter to use
   * @return Searcher FilterSearcher that will be used verifying the
   *   user input is valid, and later to do a actual search by the controller.
   * @exception SelnoliaException signals an unrecoverable problem has occured.
   */
  protected abstract FilterSearcher getSearcher(CmgtFilter aFilter)
      throws SelnoliaException;


  /* SHARED WITH SUBCLASS METHODS */

    /**
     * Create and initialize a default <code>SessionContext</code> object
     * for the given index set.
     *
     * @exception SelnoliaException signals an unrecoverable problem has occured.
     */
    protected abstract SessionContext createSessionContext(String indexSetName)
      throws SelnoliaException;




  // PAGE PROCESSING

  /**
   *  This method should take parameters from the request and prepare them for search usage.
   *
   */
  protected void processParameters() throws com.selnolia.api.exception.ICCException
  {
    // A missing or empty OP is treated as a plain search.
    OP = request.getParameter("OP");
    if (OP == null || OP.length() == 0)
    {
      OP = "search";
    }

    // verify if it's a sort op
    if(OP.equals("sort"))
    {
      handleSortFlags(true);
    }
    else
    {
      handleSortFlags(false);
    }

    // parse the page number
    processCurrPageNum(OP);

  }

  //* Process the currPageNum (which search page to view the search results) request parameter
  protected void processCurrPageNum(String aOP)
  {
    // The page number is read from the request only for operations other than search, filter and
    // sort. A null operation, a new search, a filter or a sort always restarts at page 0. A paging
    // request without currPageNum keeps the current value, and a non-numeric value throws
    // NumberFormatException.
    if ((aOP != null) &&
        (!aOP.equals("search")) &&
        (!aOP.equals("filter")) &&
        (!aOP.equals("sort")))
    {
      //Only get this parameter, if we are doing some operation besides
      //the actual initial search.
      String tmp = request.getParameter("currPageNum");

      if (tmp != null && tmp.trim().length() != 0)
      {
        currPageNum = new Long(tmp);
      }
    }
    else
    {
      //It's a new operation, so set the page nuber to the first one.
      currPageNum = new Long(0);
    }
    request.setAttribute("currPageNum", currPageNum);
  }

  /**
   * Resolves the sort criteria and direction from the request and publishes them back as request
   * attributes. Example: with criteria "sortByPrice", previous criteria "sortByPrice" and
   * sortAscending "true", a sort command flips the direction to descending. Sorting by a different
   * criteria starts ascending. "sortByScore" is always descending.
   */
  protected boolean handleSortFlags(boolean isSortCommand)
  {
    String sCrt      = "sortCriteria";
    String sPrevCrt  = "prevSortCriteria";
    String sAsc      = "sortAscending";
    String ascending = null;
    String prevSortCriteria = null;

    // retrieve the sort criteria
    sortCriteria = request.getParameter(sCrt);
    if (sortCriteria == null || sortCriteria.length() == 0)
    {
      sortCriteria = defaultSortCriteria;
    }

    // retrieve the previous sort criteria to determine the order
    prevSortCriteria = request.getParameter(sPrevCrt);

    ascending = request.getParameter(sAsc);

    sortAscending = false;
    // Any value other than "false", compared case-insensitively, counts as ascending, and so does
    // a missing parameter.
    if(ascending != null && ascending.equalsIgnoreCase("false"))
    {
      sortAscending = false;
    }
    else
    {
      sortAscending = true;
    }

    if(isSortCommand)
    {
      // if sorting again by the same criteria, toggle the order
      if(prevSortCriteria != null && prevSortCriteria.equalsIgnoreCase(sortCriteria))
      {
        sortAscending = (sortAscending ? false : true);
      }
      else
      {
        // start with ascending when sort criteria changes
        sortAscending = true;
      }
      // the current criteria becomes the previous one
      prevSortCriteria = sortCriteria;
    }

    // score always is descending
    if(sortCriteria.equals("sortByScore"))
    {
      sortAscending = false;
    }

     // The page receives the direction as the string "true" or "false".
     ascending = (sortAscending ? "true" : "false");

    // set the modified values
    request.setAttribute(sCrt,     sortCriteria);
    // For operations other than sort, the previous criteria is passed through unchanged from the
    // request and may be null.
    request.setAttribute(sPrevCrt, prevSortCriteria);
    request.setAttribute(sAsc,     ascending);

    return sortAscending;
  }



  /* VARIABLES */
  protected boolean sortAscending = true;
  protected String sortCriteria = "";

  private   String locale = null;
   protected String OP = null;

   protected Long currPageNum = new Long(0);

  protected List allSearchCriteria = new ArrayList();

  // sort criteria used when the request gives none
  protected String defaultSortCriteria = "sortByScore";

  private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(RefineSearchController.class);





  /**
   * Process the search result into a displayable data structure.
   *
   * @exception com.selnolia.api.exception.ICCException signals an unrecoverable problem has occured.
   * @exception com.selnolia.dcm.core.ControllerException
   * @exception java.io.IOException
   */
  protected List processResult(SearchResult aHits, SessionContext aCntx, List aDocs)
      throws ControllerException, com.selnolia.api.exception.ICCException, java.io.IOException
  {
    // retrieve the result set builder for the controller
    ISearchResultBuilder builder = getResultBuilder();

    // With no builder, no request attributes are set and the caller gets null results.
    if(builder == null)
      return null;

    // Store the result builder.  This can be used by the
    // display components for generating hyperlinks for
    // a particular result set.
    request.setAttribute("resultBuilder", builder);

    if (aHits != null)
    {
      // Set the total number of hits in the search results
      request.setAttribute("totalNumberOfHits", new Long((aHits.getHitSize())));
    }

    // The preprocessed hits are appended to the caller's list before paging.
    aDocs.addAll(builder.preprocess(aHits, aCntx));
    // The page number starts at 0 for the first page.
    return builder.process(aDocs, currPageNum.intValue(), aCntx);
  }

  /**
   * Process all refine filters for the specified search results. The filters
   * will only be populated in the map if there are non-zero hits in the search
   * result set.  If there are no results, then the map is empty.  For each
   * <code>RefineFilterSet</code>, the map holds the list of its refine filters,
   * keyed by the id of the set.
   *
   * @param aCntx A SessionContext object containing standard search information
   *              such as locale and stop count.
   *
   * @param aHits The SearchResult object holding the results of this casing.
   *
   * @return Map Initialized map of RefineFilters.
   */
    protected Map processRefineFilters(SearchResult aHits, SessionContext aCntx)
      throws ControllerException, com.selnolia.api.exception.ICCException, java.io.IOException, SearchException
    {
      Map toReturn = new HashMap();
      // Filter sets are only queried when there is at least one hit. Otherwise the map is empty.
      if (aHits != null && aHits.getHitSize() > 0)
      {
        List refineFilterSets = getRefineFilterSets(aCntx);
        for(int i=0; refineFilterSets != null && i<refineFilterSets.size(); i++)
        {
          RefineFilterSet rfs = (RefineFilterSet) refineFilterSets.get(i);
          // get the contexts of the set and collect its refine filters
          List list1 = getContextsForRefineFilter(rfs.getID()); // contexts
          List refineFilters = rfs.getRefineFilters(list1, aHits, null, null);
          // If two sets share an ID, the later one replaces the earlier one's filters.
          toReturn.put(rfs.getID(), refineFilters);
        }
      }

      return toReturn;
    }


    /**
     * Used when the request has no sortCriteria. Because handleSortFlags calls equals on it, it
     * must not be null.
     */
    protected void setDefaultSortCriteria(String sortCriteria)
    {
      this.defaultSortCriteria = sortCriteria;
    }

    protected String getDefaultSortCriteria()
    {
      return this.defaultSortCriteria;
    }

    protected int maxDocCount = 25;
    protected int startFrom = 0;
    protected int stopCount = DEFAULT_SEARCH_STOP_COUNT;
}
