package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;

import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @class  DsContext
 * @desc    Contains the information about an Data Service context.
 */
public class DsContext {
   private static final Logger log = LogManager.getLogger(DsContext.class);
   //
   // Internal context info.
   //
   private boolean m_restoreToCache;
   private boolean m_autoToCache;
   private boolean m_isList;

   /**
    * Required by getCacheEntry, getRootElement, setRootElement and getCacheName; only getType and
    * debugPrint handle a null bean.
    */
   private DataBean m_bean;        // Bean for which this context belongs

   private IDsQuery m_query;

   private String m_msgType;       // Message Type for get/set message.
   /**
    * Not reset by initialize() and not copied by clone().
    */
   private String m_contentType;   // Content type of a given bean, navLink, catalog, category, or product entry

   private DataContext m_appContext;

   /**
    * Stays null until addSort or insertSort; clearSort empties but keeps the list, so hasSort and
    * isSearchQuery stay true afterwards.
    */
   private ArrayList<DsSortElement> m_sortBy;
   private int m_cacheIdx;
   private String m_queryHint; // queryHint used for selective population during getAll

   /**
    * A non-null stream puts the context in print-only SQL mode (see onlyPrintSql). Neither
    * initialize() nor clone() touches these three fields.
    */
   private PrintStream m_printStream=null;
   private int         m_printSqlDbType=0;
   private long        m_printSqlStartKey=1;

   // Data object and recipe used when creating a bean.
   private DataObject  m_dataObject;
   /**
    * Cached together with m_dataObject by getDataObject(IData); a newly loaded recipe forces the
    * data object to be rebuilt.
    */
   private Recipe      m_recipe;




   /**
    * Constructor for a DsContext.
    */
   DsContext () {
      initialize();
   }

   /**
    *  Constructor for a DsContext with a initialized DataBean bean
    */
   DsContext(DataBean bean) {
      // initialize() nulls m_bean, so the bean must be assigned after it.
      initialize();
      m_bean = bean;
   }

   /**
    * Initialize the context to clear values.
    */
   void initialize() {
      m_restoreToCache = false;
      m_autoToCache = false;
      m_msgType = null;
      m_query = null;
      m_bean = null;
      m_appContext = null;
      m_sortBy = null;
      m_cacheIdx = 0;
      m_queryHint = null;
      m_dataObject = null;
      m_recipe     = null;
      // Contexts start as list contexts; clone() also forces true regardless of the source.
      m_isList     = true; 
   }

   /**
    * clone this DsContext
    *
    * @return cloned object.
    */
   public Object clone() {
      // Shallow copy: the query, bean, app context and sort list are shared with the original, so
      // addSort on either side changes both once the list exists. The cache index is reset to 0
      // and isList to true; data object, recipe, content type and print settings are not carried
      // over.
      DsContext newContext = new DsContext();
   
      newContext.m_restoreToCache = m_restoreToCache;
      newContext.m_autoToCache = m_autoToCache;
      newContext.m_msgType = m_msgType;
      newContext.m_query = m_query;
      newContext.m_bean = m_bean;
      newContext.m_appContext = m_appContext;
      newContext.m_sortBy = m_sortBy;
      newContext.m_cacheIdx = 0;
      newContext.m_queryHint = m_queryHint;
      newContext.m_isList = true;
   
      return newContext;
   }
   
   /**
    * Check whether results should always be paginated.
    *
    * @return true if results are always paginated.
    */
   boolean alwaysPaginate () {
      // No null guard, so an app context must be set, unlike getMaxResults and the other guarded
      // getters.
      return m_appContext.alwaysPaginate();
   }

   /**
    * Check to see if this element should be restored to cache.
    *
    * @returns true if this should be restored to cache.
    */
   boolean isRestoreToCache() {
      return m_restoreToCache;
   }

   /**
    * Set that this element should be restored to cache.
    */
   void setRestoreToCache() {
      m_restoreToCache = true;
   }

   /**
    * Unset restored to cache.
    */
   void unsetRestoreToCache() {
      m_restoreToCache = false;
   }

   /**
    * Get the cache for this type of element.
    *
    * @param newCache - set to true and a new cache will be create
    *                   if it can't be found within the session.
    *
    * @returns  the found cache or null.
    */
   ResultCacheEntry getCacheEntry(boolean newCache) {
      return m_bean.getCacheEntry(newCache);
   }

   /**
    * Check to see if this element is a search query.
    *
    * @returns true if this is a query for a search.
    */
   boolean isSearchQuery() {
      // A sort alone makes this a search query, and so does an empty sort list left behind by
      // clearSort.
      if (m_query == null && m_sortBy == null) {
         return false;
      }

      return true;
   }

   /**
    * Get the query that has been set.
    *
    * @returns the query.
    */
   IDsQuery getQuery() {
      return m_query;
   }

   /**
    * Set the query that has been set.
    *
    * @param the query to set.
    */
   void setQuery(IDsQuery query) {
      m_query = query;
   }

   /**
    * Get the databean that this context represents.
    *
    * @returns the databean that this context is for.
    */
   DataBean getDataBean() {
      return m_bean;
   }

   /**
    * Set the databean that this context represents.
    *
    * @param bean the databean that this context is for.
    */
   void setDataBean(DataBean bean) {
      m_bean = bean;
   }

    // Set the DataObject that this context represents
   void setDataObject( DataObject dataObj ) {
      m_dataObject = dataObj;
   }


   /**
    * Get the name of the type for the element that this
    * context represents.
    *
    * @returns the name of the type of this element.
    */
   String getType() {
      if(m_bean == null) {
         return "Link"; // no bean: treat as a link
      }
      return m_bean.getType();
   }

   /**
    * Get root element of the element that this context represents.
    *
    * @returns the root element for the databeans of this type.
    */
   DsElement getRootElement() {
      return m_bean.getRootElement();
   }

   /**
    * boolean indicate if this is list element. Indication
    * of this is used to open appropriate stream based
    * on NOT/List on getAll/get2
    *
    * @returns true on collection, false otherwise. 
    */
   boolean isList () {
      return m_isList;
   }

   /**
    * Mark whether this is a list element. Indication
    * of this is used to open appropriate stream based
    * on NOT/List on getAll/get2
    *
    * @param isList true on collection, false otherwise. 
    */
   void markAsList (boolean isList) {
      m_isList = isList;
   }


   /**
    * Set the root element of the element that this context represents.
    *
    * @param   root the root element for the databeans of this type.
    */
   void setRootElement(DsElement root) {
      m_bean.setRootElement(root);
   }

   /**
    * get the message type that is in the context.
    *
    * @returns the Message Type.
    */
   String getMsgType() {
      return m_msgType;
   }
   /**
    * get the distid objects in the context.
    *
    * @returns the String distId.
    */
   String getDistId() {
      // Needs an app context; the same holds for the URL, user key, DB result limit, recipe name
      // and URL setter.
      return m_appContext.getPartnerId();
   }

   /**
    * get the url objects in the context.
    *
    * @returns the URL.
    */
   URL getURL() {
      return m_appContext.getURL();
   }

   /**
    * Get the content type.
    *
    * @returns the content type.
    */
   String getContentType() {
      return m_contentType;
   }
   /**
    * set the message type in the context.
    *
    * @param the Message Type.
    */
   void setMsgType(String msgType) {
      m_msgType = msgType;
   }

   /**
    * set the distid objects in the context.
    *
    * @param the distId.
    */
   void setDistId(String distId) {
      m_appContext.setPartnerId(distId);
   }

   /**
    * Set the content type.
    *
    * @param the content type.
    */
   void setContentType(String contentType) {
      m_contentType = contentType;
   }

   /**
    * Set the DataContext used by this context.
    *
    * @param the DataContext.
    */
   void setAppContext(DataContext appContext) {
      if (appContext == null) {
         // null is replaced by a fresh DataContext, so after this call appContextNotSet() is
         // always false.
         m_appContext = new DataContext();
      } else {
         m_appContext = appContext;
      }
   }

   /**
    * Get the DataContext used by this context.
    *
    * @returns the DataContext.
    */
   DataContext getAppContext() {
      return m_appContext;
   }

   /**
    * Check to see if the DataContext is not set.
    *
    * @returns true if the AppContext is not set.
    */
   boolean appContextNotSet(){
      return (m_appContext == null);
   }

   /**
    * Get the Long identifying the user.
    *
    * @returns the user key.
    */
   Long getUserKey() {
      return m_appContext.getUserKey();
   }

   /**
    * Get index (cache id) for this element.
    *
    * @returns the index.
    */
   int getCacheIdx() {
      return m_cacheIdx;
   }

   /**
    * Set index (cache id) for this element.
    *
    * @param idx - the index.
    */
   void setCacheIdx(int idx) {
      m_cacheIdx = idx;
   }

   /**
    * Get the maximum number of results allowed in this context.
    *
    * @returns the maximum number of results.
    */
   int getMaxResults() {
      if (m_appContext == null) {
         // -1 means no app context; getMaxPaginatedResults and getNumPerPage return the same value
         // in that case.
         return -1;
      }
      return m_appContext.getMaxResults();
   }
   /**
    * Check the maximum number of results.
    *
    * @returns boolean.
    */
   public boolean maxResultsNotSet() {
      if (m_appContext == null) {
         return true;
      }
      return m_appContext.maxResultsNotSet();
   }
   /**
    * Get the maximum number of paginated results allowed in this context.
    *
    * @returns the maximum number of paginated results.
    */
   int getMaxPaginatedResults() {
      if (m_appContext == null) {
         return -1;
      }
      return m_appContext.getMaxPaginatedResults();
   }

   /**
    * Get the cache name used in getting the cache for this context.
    *
    * @returns the cache name.
    */
   String getCacheName() {
      if (m_appContext == null) {
         return m_bean.getType();
      }
      // Type, cache id and the session name's hashCode are joined with no separator, e.g. type
      // "Order", cache id 7 and hash 12345 give "Order712345"; a negative hash adds a '-'. Without
      // an app context only the type is used.
      return m_bean.getType() + m_appContext.getCacheId() + getCacheSessionName().hashCode();
   }

   /**
    * Get the cache session name used in getting the cache for this context.
    *
    * @returns the cache session name.
    */
   String getCacheSessionName() {
      if(appContextNotSet()) {
         // Side effect: creates a default DataContext, after which the guarded getters return its
         // values instead of -1 or the no-context defaults.
         m_appContext = new DataContext();       
      }
      return m_appContext.getCacheSessionName();
   }

   /**
    * Get the number of elements per page.
    *
    * @returns the per page count.
    */
   int getNumPerPage() {
      if (m_appContext == null) {
         return -1;
      }
      return m_appContext.getNumPerPage();
   }

   /**
    * Can this be search.  If not, don't do access check.
    *
    * @returns true if this can be checked.
    */
   boolean doAccessCheck() {
      if (m_appContext == null) {
         // With no app context the access check stays on.
         return true;
      }
      return m_appContext.doAccessCheck();
   }

   /**
    * Get the locale for this context.  If the context hasn't been
    * set up, then get the system default.
    *
    * @returns the location string.
    */
   String getLocaleString() {
      Locale lcl = null;

      if(appContextNotSet()) {
         // Same lazy creation as getCacheSessionName.
         m_appContext = new DataContext();
      }
      lcl = m_appContext.getLocale();
      if(lcl == null) {
         // Falls back to the JVM default locale. The result is language_country, e.g. "en_US"; a
         // locale without a country gives "en_".
         lcl = Locale.getDefault();
      }
      return (lcl.getLanguage() + "_" + lcl.getCountry());
   }

   /**
    *    Get whether inactive data is shown in the context.
    */
   boolean showInactive() {
      if (m_appContext == null) {
         return false;
      }
      return m_appContext.showInactive();
   }

   /**
    * Set the result limit.  The DBMS will only return this many rows in queries
    *
    * @param limit
    */
   public void setDBResultLimit(int limit) {
      m_appContext.setDBResultLimit(limit);
   }

   /**
    * Get the result limit.
    *
    * @return limit
    */
   public int getDBResultLimit() {
      return m_appContext.getDBResultLimit();
   }

   /**
    *  Override the max number of results to get per query.
    *
    * param   maxResults    maximum number of allowed.
    */
   void setMaxResults(int maxResults) {
      if (m_appContext == null) {
        // The override setters create a default app context on demand, so a value can be stored
        // before one is supplied.
        m_appContext = new DataContext();
      }
      m_appContext.setMaxResults(maxResults);
   }

   /**
    *  Override the max number of paginated results to get per query.
    *
    * param   maxResults    maximum number of allowed.
    */
   void setMaxPaginatedResults(int maxResults) {
      if (m_appContext == null) {
        m_appContext = new DataContext();
      }
      m_appContext.setMaxPaginatedResults(maxResults);
   }

   /**
    *  Override the number of results to get per page.
    *
    * param   numPerPage    number per page to get.
    */
   void setNumPerPage(int numPerPage) {
      if (m_appContext == null) {
         m_appContext = new DataContext();
      }
      m_appContext.setNumPerPage(numPerPage);
   }

   /**
    * Override the security check.
    *
    * @param doAccessCheck   If true, do the access check.
    */
   void setAccessCheck(boolean doAccessCheck) {
      if (m_appContext == null) {
         m_appContext = new DataContext();
      }
      if (doAccessCheck) {
         m_appContext.enableAccessCheck();
      } else {
         m_appContext.disableAccessCheck();
      }
   }

   /**
    * Add a Sort element to the array of sort elements.
    *
    * @param   sortBy   Sort by this field.
    * @param   ascending   Sort in ascending order.
    */
   void addSort(String sortBy, boolean ascending) {
      if (m_sortBy == null) {
         m_sortBy = new ArrayList<>(1);
      }
      m_sortBy.add(new DsSortElement(sortBy,ascending));
   }

   /**
    * insert a Sort element to the array of sort elements at the top.
    *
    * @param   sortBy   Sort by this field.
    * @param   ascending   Sort in ascending order.
    */
   void insertSort(String sortBy, boolean ascending) {
      if (m_sortBy == null) {
         m_sortBy = new ArrayList<>(1);
      }
      // Index 0 puts the new entry ahead of every existing one, so it comes first when the list is
      // read by position.
      m_sortBy.add(0, new DsSortElement(sortBy,ascending));
   }

   /**
    * Get the array of sort elements.
    *
    * @return  the sort by array.
    */
   ArrayList getSortBy() {
      return m_sortBy;
   }

   /**
    * Check to see if the context has a sort.
    *
    * @return true if the context has a sort, otherwise false.
    */
   boolean hasSort() {
      if(m_sortBy != null) {
         return true;
      }
      return false;
   }

   /**
    * Get a sort element at a given position.
    *
    * @return  the sort element, or null if there are no sort elements.
    */
   DsSortElement getSortElementAt(int idx) {
      if(m_sortBy == null) {
         return null;
      }
      // An index outside 0..size-1 throws IndexOutOfBoundsException from the list.
      return m_sortBy.get(idx);
   }

   /**
    * Get the number of sort elements.
    *
    * @return  the number sort elements in the context.
    */
   int getSortElementCount() {
      if(m_sortBy == null) {
         return 0;
      }
      return m_sortBy.size();
   }

   /**
    * Clear the sort elements in the context
    */
   void clearSort() {
      if(m_sortBy != null) {
        m_sortBy.clear();
      }

   }

   /**
    * Set the query hint.
    *
    * @param  queryHint.
    */
   void setQueryHint(String queryHint) {
      m_queryHint = queryHint;
   }

   /**
    * get the query hint.
    *
    * @return  the queryHint.
    */
   String getQueryHint() {
      return m_queryHint;
   }

   /**
    * Return if this context has a query hint.
    *
    * @return  true if it has a query hint, otherwise false.
    */
   boolean hasQueryHint() {
      if(m_queryHint == null) {
         return false;
      }
      return true;
   }


    /*
     * Set the name of the recipe used to construct the full bean data.
     */
   void setRecipeName( String name ) {
       m_appContext.setRecipeName( name );
   }

 
    /*
     * Set the recipe 
     */
   void setRecipe( Recipe recipe ) {
        m_recipe = recipe;
   }



   /**
    * Get the current DataObject.
    */
   DataObject getDataObject() {
       return m_dataObject;
   }

    /**
     * Get the DataObject for the given bean, loading the recipe and data object as needed.
     */
   DataObject getDataObject( IData bean ) {
      // Resolution order: the recipe named in the app context, then the bean's default recipe
      // (bizobj name, then name plus "List"), then the data object built from it. Every failure is
      // only logged at debug level, so the result can be null.
      boolean recipeChanged = false;
      // If a recipe name is set, then get the recipe for it and use it if current is null
      // or different than the current
      //
      if( hasRecipeName() ) {
          // Reloads only when no recipe is cached or the cached one has a different name. If the
          // lookup fails, the previous recipe stays in place and recipeChanged stays false.
          if( m_recipe  == null ||
              !m_recipe.equalsName( m_appContext.getRecipeName() ) ) {
              try {
                 m_recipe = DataManager.getDM().getRecipe( getRecipeName() );
                 recipeChanged = true;
              } 
              catch( Exception ex ) {
                 if (log.isDebugEnabled()) {
                    log.debug(ex,ex);
                 }
              }
          }
      }

        // If we don't have a recipe then try to load the default for the bean. Try
        // BeanName first, then BeanName+"List"
        //
      if( m_recipe == null ) {
          // Set before the lookups, so the data object is rebuilt even when both fail and m_recipe
          // stays null.
          recipeChanged = true;
          try {
              m_recipe = DataManager.getDM().getRecipe( bean.getBizobjName() );
          }
          catch( Exception ex ) {
             if (log.isDebugEnabled()) {
                log.debug(ex,ex);
             }
             try {
                 // Fallback name, e.g. bizobj "Order" becomes "OrderList".
                 m_recipe = DataManager.getDM().getRecipe( bean.getBizobjName()+"List" );
             }
             catch( Exception ex2 ) {
                if (log.isDebugEnabled()) {
                   log.debug(ex2,ex2); 
                }
             }
          }
      }

        // Now we should have a recipe so use it to build the DataObject. Try
        // BeanName first, then BeanName+"List"
        //
      if( recipeChanged || m_dataObject == null ) {
          try {
             m_dataObject = DataManager.getDM().getDataObject(this, bean.getBizobjName(),m_recipe);
          }
          catch( Exception ex ) {
             if (log.isDebugEnabled()) {
                log.debug(ex,ex);
             }
             try {
                m_dataObject = DataManager.getDM().getDataObject(this ,
                                                                 bean.getBizobjName()+"List",
                                                                 m_recipe );
             }
             catch( Exception ex2 ) {
                if (log.isDebugEnabled()) {
                   log.debug(ex2,ex2);
                }
             }
          }
      }

        // Even if we have a recipe, we still may need to use the basic bizobj's data object.
        // Log the exceptions but otherwise ignore them.
        //
      if( m_dataObject == null ) {
          try {
             m_dataObject = DataManager.getDM().getDataObject(this,
                                                              bean.getBizobjName(),
                                                              null);
          }
          catch( Exception ex ) {
             if (log.isDebugEnabled()) {
                log.debug(ex,ex);
             }
          }
      }

        // Finally return the DataObject;
        //
      return m_dataObject;
   }



    /*
     * Get the current recipe name
     */
   String getRecipeName() {
       return m_appContext.getRecipeName();
   }




    /*
     * Returns true if recipe name hasbeen set. False otherwise. 
     */
   boolean hasRecipeName( ) {
     // Unlike getCacheSessionName, this does not create an app context.
     if(appContextNotSet()) {
        return false;
     }
     
     return m_appContext.hasRecipeName();
   }
   

    /**
     * Get whether or not the bean should be persisted
     */
   boolean doZeroRecordPersistCheck()
   {
     if(appContextNotSet()) {
        return true; // defaults to true when no context is set
     }
     
      return m_appContext.doZeroRecordPersistCheck();
   }


    /**
     * Sets the URL
     */
   void setURL(URL url) {
      m_appContext.setURL( url );
   }


    /*
     * Returns true if the current DataObject can be persisted.
     */
   boolean isPersistable()
   {
      // No data object yet means nothing to persist; getDataObject(IData) has to run first.
      if( m_dataObject == null )
         return false;

      return m_dataObject.persistable();
   }


     /*
      * Set the stream, db type and start key used when printing sql.
      */
   void setPrintSqlForDb( PrintStream stream, int dbType, long startKey )
   {
      m_printStream      = stream;
      m_printSqlDbType   = dbType;
      m_printSqlStartKey = startKey;
   }


     /*
      * Returns true if sql should only be printed.
      */
   boolean onlyPrintSql()
   {
      // Any non-null stream switches on print-only mode; passing null to setPrintSqlForDb turns it
      // off.
      if( m_printStream == null )
         return false;

      return true;
   }


     /*
      * Get the file stream
      */
   PrintStream getSqlPrintStream()
   {
      return m_printStream;
   }

    
     /*
      * Get the current db type to use when printing sql
      */
   int getPrintSqlDbType()
   {
      return m_printSqlDbType;
   }


    /*
     * Get the key to use when starting the print-sql sequence
     */
   long getPrintSqlStartKey()
   {
       return m_printSqlStartKey;
   }


   /**
    * Print the data in the context.
    *
    * @param heading - the heading to print.
    * @param stream - the stream to print on.
    */
   void debugPrint(String heading, PrintStream stream) {
      if (m_bean != null) {
         stream.println(heading + " - Printing Context for: " + m_bean.getType());
      } else {
         stream.println(heading + " - Printing Context for: " + "NULL DataBean");
      }

      if (m_restoreToCache) {
         stream.println(heading + " -   Context RestoreToCache     : " + "true");
      } else {
         stream.println(heading + " -   Context RestoreToCache     : " + "false");
      }
      if (m_autoToCache) {
         stream.println(heading + " -   Context AutoToCache     : " + "true");
      } else {
         stream.println(heading + " -   Context AutoToCache     : " + "false");
      }
      // These lines read m_appContext directly, so debugPrint needs an app context with a cache
      // id, session name and URL set.
      stream.println(heading + " -   Context CacheId         : " + m_appContext.getCacheId().toString());
      stream.println(heading + " -   Context CacheSessionName: " + m_appContext.getCacheSessionName().toString());
      if (alwaysPaginate()) {
         stream.println(heading + " -   Context AlwaysPaginate  : " + "true");
      } else {
         stream.println(heading + " -   Context AlwaysPaginate  : " + "false");
      }
      stream.println(heading + " -   Context NumPerPage      : " + Integer.toString(m_appContext.getNumPerPage()));
      stream.println(heading + " -   Context MaxResults      : " + Integer.toString(m_appContext.getMaxResults()));
      stream.println(heading + " -   Context MaxPaginatedResults: " + Integer.toString(m_appContext.getMaxPaginatedResults()));
      if (showInactive()) {
         stream.println(heading + " -   Context ShowInactive    : " + "true");
      } else {
         stream.println(heading + " -   Context ShowInactive    : " + "false");
      }
      if (doAccessCheck()) {
         stream.println(heading + " -   Context DoAccessCheck   : " + "true");
      } else {
         stream.println(heading + " -   Context DoAccessCheck   : " + "false");
      }
      if (doZeroRecordPersistCheck()) {
         stream.println(heading + " -   Context ZeroPersistCheck: " + "true");
      } else {
         stream.println(heading + " -   Context ZeroPersistCheck: " + "false");
      }

      stream.println(heading + " -   Context QueryHint       : " + m_queryHint);
      stream.println(heading + " -   Context Locale          : " + m_appContext.getLocale());
      stream.println(heading + " -   Context RecipeName      : " + m_appContext.getRecipeName());
      stream.println(heading + " -   Context URL             : " + m_appContext.getURL().toString());
      stream.println(heading + " -   Context DistId          : " + m_appContext.getPartnerId());
   }
 
}
