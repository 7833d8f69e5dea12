package com.selnolia.dcm.caf.blc;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.QueryData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IDataAttribute;
import com.selnolia.bean.simple.IDataHttpRequest;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.AppExecutionEnv;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base application object with an init, prolog, service, epilog and destroy cycle. prolog must run
 * before any helper that uses the request, session or listener fields.
 */
public abstract class BLC implements ApplicationObject {
  
  // LOG4J log instance.
  private static final Logger log = LogManager.getLogger(BLC.class);

  public static final String PRICE_FETCH         = "PriceFetch";
  public static final String USER_DETAIL_REQUEST = "SysUserDetailData";
  protected Hashtable m_HttpAttributes = null;
  
  protected static final int NO_PAGINATION = -1;
  
  private static final int DEFAULT_PAGINATION_LENGTH = 25;
  
  /**
   * Session attribute key holding a com.selnolia.api.dataservices.QueryData
   * structure, which can be reused when a query needs to be executed more than once,
   * e.g. for progressive pagination.
   * 
   * To clear it, call cacheQueryData(session, null).
   */
  public static final String CACHE_QUERY_DATA_KEY = "LAST_QUERY_DATA";
  
  /**
   * The size of the query page (for pagination)
   */
  protected int paginationSize = NO_PAGINATION;
  
  protected BizObjTable  m_list      = null;
  protected OutputStream m_oStream   = null;
  
  protected SelnoliaSession  m_session  = null;

  protected IDataHttpRequest  m_HttpRequest       = null;
  protected SelnoliaRequest  m_request           = null;

  protected Long     m_userKey  = null;
  protected User     m_user     = null;
  protected IAccUser m_userBean = null;
  protected com.selnolia.dcm.core.Listener m_listener;
  
  /**
   * Static, so every BLC instance in the JVM shares this one value.
   */
  protected static IData m_varArgsForPriceFetchObj = null;

  
  public void init() {
	  log.debug ( "> " + this.getClass().getName() + ": init().");


	  log.debug ( "< " + this.getClass().getName() + ": init().");
  }
  

  public void reset() {
	  log.debug ( "> " + this.getClass().getName() + ": reset().");


	  log.debug ( "< " + this.getClass().getName() + ": reset().");
  }  

  
  /**
   * Forwards the BizObjTable and OutputStream to the internal context variables
   * and picks up the current user, if there is a session.
   * 
   * Subclasses overriding this method must still call it.
   */
  public void prolog(BizObjTable list, OutputStream os)
  throws ICCException {
	  log.debug ( "> " + this.getClass().getName() + ": prolog().");

    m_list        = list;
    m_oStream     = os;
    // The stream must be a HttpResponseOutputStream, or this cast throws ClassCastException before
    // any field after m_oStream is set.
    m_listener = ((com.selnolia.dcm.core.HttpResponseOutputStream)os).getListener();
    m_HttpRequest = (IDataHttpRequest) m_list.getBean("HttpRequest");
    m_request     = m_list.getRequest();
    m_session     = m_list.getSession();
    
    // Without a session, or without a current user, the user fields are not assigned here.
    if(m_session != null) {
     m_user = User.getCurrentUser();
      if(m_user != null) {
        m_userKey  = m_user.getUserKey();
        m_userBean = m_user.getUserBean();
      }
    }

	  log.debug ( "< " + this.getClass().getName() + ": prolog().");
  }
  

  
  /**
   * @return Returns a BizObjTable with the data entered into it by this
   *         application. This data is to be used in an epilog.
   */
  public BizObjTable service() throws ICCException {
	  log.debug ( "> " + this.getClass().getName() + ": service().");


    // The result carries only the request and session. Subclasses add the beans their epilog
    // needs.
    BizObjTable result = new BeanTableDefault();
    result.setRequest(m_request);
    result.setSession(m_session);
    

	  log.debug ( "< " + this.getClass().getName() + ": service().");
    return result;
  }  

  
  public void destroy() {
	  log.debug ( "> " + this.getClass().getName() + ": destroy().");


	  log.debug ( "< " + this.getClass().getName() + ": destroy().");
  }
  
  
  protected IData getUserContactBean() throws ICCException {
    BizObjTable table = new BeanTableDefault();

    table.setSession(m_session);
    // Runs the user detail application with a table that holds only the session, so the lookup
    // depends on the current session's user.
    table = AppExecutionEnv.runAppObj(USER_DETAIL_REQUEST, table, m_listener);
    
    return table.getBean("UserContact");
  }
  

  /**
   * Takes an Http attribute name and returns the value
   * @param key is the key to have it's value returned
   * @return null if key not found else return String value
   */
  protected String getHttpRequestKeyValue(String key) {
    // The attribute table is built once per instance and cached, so attributes added to the
    // request later are not seen. A missing key returns null.
    if(m_HttpAttributes == null) {
      m_HttpAttributes = getHttpRequestKeyValueTable();
    }
    return (String)m_HttpAttributes.get(key);
  }

  protected Vector getHttpRequestNameList(String prefix) {
    Vector         vector = new Vector();
    IDataAttribute aBean  = null;
    ListIterator   it     = m_HttpRequest.getAttributeIterator();
    
    while(it.hasNext()) {
      aBean = (IDataAttribute)it.next();

      if(prefix == null || aBean.getName().startsWith(prefix)) {
        vector.addElement(aBean.getName());
      }
    }

    return vector;
  }

  protected Hashtable getHttpRequestKeyValueTable() {
    // Hashtable rejects null values, so an attribute with a null value makes put() throw
    // NullPointerException.
    Hashtable      t  = new Hashtable();
    IDataAttribute aBean  = null;
    ListIterator   it     = m_HttpRequest.getAttributeIterator();
    
    while(it.hasNext()) {
      aBean = (IDataAttribute)it.next();

      t.put(aBean.getName(), aBean.getValue());
    }

    return t;
  }  
  
  /**
   * Will store queryData instance into the session for future lookup.  
   * @param session The instance in which the queryData  will be cached.
   * @param qd The query data instance to be cached. To reset the cache, you can invoke this
   * method with a null instance.
   */
  public static void cacheQueryData(SelnoliaSession session, QueryData qd) {
    // A null session is silently ignored. Passing a null qd stores null, which clears the cached
    // query.
    if (session == null) return;
    session.setAttribute(CACHE_QUERY_DATA_KEY, qd);
  }
  
  /**
   * Retrieves the QueryData from session, if exists, and null otherwise.
   * @return QueryData Use this set of query data to call restore on a data bean, e.g. 
   * IListBean.restore(dc, (IDsQuery)qd), where qd is the result of this method's invocation.
   */
  public static QueryData getCacheQueryData(SelnoliaSession session) {
    if (session == null) return null;
     
    // retrieve the query data from the session
    QueryData qd = (QueryData) session.getAttribute(CACHE_QUERY_DATA_KEY);
    
    return qd;    
  }
  
  // ----------------------------------------------------------------------------------
  // Utility Methods
  // ----------------------------------------------------------------------------------  
  public static void showDataBeanXML(String message, IData dataBean) throws ICCException {
    try {
      // Returns early unless debug is on, so the XML is only built when it would be logged.
      if (!log.isDebugEnabled())
        return;
      log.debug(message);
      if (dataBean != null) {
        // The XML goes to System.out, not to the logger. The writer is flushed but not closed, so
        // System.out stays open.
        XMLWriter xmlWriter = new XMLWriter(new OutputStreamWriter(System.out));
        dataBean.printXML(xmlWriter);
        xmlWriter.flush();
      } else {
        log.debug("Passed in BO is null");
      }
    } catch (IOException ioe) {
      throw new ICCException(ioe);
    }
  }
  
  // ----------------------------------------------------------------------------------
  // PAGINATION methods
  // ----------------------------------------------------------------------------------
  
  /**
   * Configure the pagination size
   */
  protected void enablePagination(){
    
    // The default is set first, so a missing, non-numeric or non-positive preference gives 25. For
    // example "abc", "0" and "-3" all end up as 25.
    this.paginationSize = DEFAULT_PAGINATION_LENGTH;

    String szPageSize = LegacyPreferences.getString("Application.pageSize");
    if (szPageSize != null) {
      try {
        Integer iPageSize = Integer.valueOf(szPageSize);
        this.paginationSize = iPageSize.intValue();
      } catch (NumberFormatException e) {
      }
    }    
    // fall back to the default length
    if (paginationSize <= 0)
      paginationSize = DEFAULT_PAGINATION_LENGTH;
    
  }
  
  /**
   * Retrieve the pagination size
   */
  protected int getPaginationSize() {
    return this.paginationSize;
  }
  /**
   * Setter
   * @param paginationSize negative values disable pagination
   */
  protected void setPaginationSize(int paginationSize) {
    // Every negative value becomes NO_PAGINATION (-1). Zero is stored unchanged.
    if (paginationSize < 0)
      paginationSize = NO_PAGINATION;
    this.paginationSize = paginationSize;
  }

} // end class BLC
