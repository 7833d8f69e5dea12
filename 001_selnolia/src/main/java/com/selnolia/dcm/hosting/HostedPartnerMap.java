/*
 * Keeps a static cache of storefronts indexed three ways (by storefront key, by partner key and by
 * upper-cased facade id) and records, per thread, which storefront and facade the current work
 * runs under. init fills the cache once. It adds a synthetic default storefront built from
 * preferences, and unless the offline running mode is set it then pages through the root
 * storefronts in the database. Lookups check the cache first. On a miss they query the database
 * with the thread switched to the default facade, put the thread back on its earlier facade and
 * add the result to the cache. While a SelnoliaContext exists, the per-thread getters fall back to
 * the default storefront until setCurrentStorefrontAndFacade has run on that thread.
 */
package com.selnolia.dcm.hosting;

import com.selnolia.api.context.IDomainPartner;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.StoreFacadeBean;
import com.selnolia.bean.simple.StorefrontInfoBean;
import com.selnolia.bean.simple.StorefrontInfoListBean;
import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.CoreErrors;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostedPartnerMap implements CoreErrors, IStorefrontContext
{
  protected static final Logger log = LogManager.getLogger(HostedPartnerMap.class);
  
  /**
   * Per-thread selection written by setCurrentStorefrontAndFacade; each thread sees only its own
   * value, while the maps below are static and shared by every instance and thread.
   */
  protected static ThreadLocal currentFacade 			= new ThreadLocal();
  protected static ThreadLocal currentStorefront 	= new ThreadLocal();  
  /**
   * Set to true at the end of init even when loading failed, so a failed load is not retried until
   * getStorefrontContext(true) clears it.
   */
  protected static boolean m_initialized 					= false;

  // Acts as the in-memory cache
  // Map of StorefrontKey, Istorefront
  protected static Hashtable storefronts = null;  
  // Map of Storefrontpartnerkey, Istorefront
  protected static Hashtable storefrontsByPartnerKey = null;
  // Map of Facadeid, Istorefront
  protected static Hashtable storefrontsByFacadeId = null;
  // Default storefront
  protected static IStorefront defaultStorefront = null;  

  /**
   * Partner key given to the synthetic default storefront; registerPartnerUpdates ignores this
   * key, and getAncestorStorefronts treats it as a stop value.
   */
  protected static final Long defaultPartnerKey 		= new Long(99);
  /**
   * Storefront key of the synthetic default storefront, also used as a stop value when walking
   * parent keys.
   */
  protected static final Long dummyRootKey     			=	new Long(-1);
  
  // Page size when querying storefronts
  private static final int MAX_RESULTS_PER_PAGE = 1000;
    
  /**
   * Runs only while m_initialized is false; the maps are replaced with new empty ones first, so a
   * forced re-initialization drops every cached entry before reloading.
   */
  protected void init() throws ICCException 
  {

    if (!m_initialized) 
    {
    	//ignore data base and use offline mode initialization
      String initStrategy = LegacyPreferences.getProperty("C3_OfflineConfigurator.runningMode");
      // Offline mode fills the cache with the default storefront only and never queries the
      // database.
      if (initStrategy != null && initStrategy.equalsIgnoreCase("offline")) {
				// Load an offline storefront
				log.info("Offline Initialization Strategy" + initStrategy);
				try {
					//initialize the objects belonging to offline storefront
					storefronts = new Hashtable();
					storefrontsByPartnerKey = new Hashtable();
					storefrontsByFacadeId = new Hashtable();
					
					// Load Offline default partner
					loadDefaultStorefront();
				} catch (Exception initEx) {
					// Failures are printed and swallowed, leaving the maps partly filled; the flag
					// below is still set.
					initEx.printStackTrace(System.out);
				}  
      }
    	else
      {
	      try {
	      	// First of all load the default storefront and cache it.
	      	storefronts = new Hashtable();
					storefrontsByPartnerKey = new Hashtable();
					storefrontsByFacadeId = new Hashtable();
	       
					// The default storefront is loaded before the database so that
					// loadFromDatabase can switch the thread to the default facade and find it
					// already cached.
					loadDefaultStorefront();
					
					// Storefronts are always loaded on startup
					boolean loadStorefrontsOnStartup = true;					 
					
					if(loadStorefrontsOnStartup)
	      		loadFromDatabase();	      		
	      	
	      } catch (Exception e) {
	        e.printStackTrace(System.out);
	      }
      }
  }
    // Reached in both branches, so a second call to init returns without doing anything.
    m_initialized = true;
  }

 /**
  * Add storefront to the cache.
  */
  protected void addStorefront(IStorefront iStorefront) 
  {
  		log.info("Adding Storefront: "+iStorefront.getPartner().getPartnerName());
  			
  		// check if the Storefront is null 
  		if(iStorefront == null || iStorefront.getStorefrontKey() == null)
    			return;
    	
    	// check if the partner is associated with this Storefront 	
    	IStorefrontPartner iStorefrontPartner = iStorefront.getPartner();
    	// A storefront without a partner key is skipped entirely and is not put into any map.
    	if(iStorefrontPartner == null || iStorefrontPartner.getPartnerKey() == null)
    			return;
    	
    	// add this Istorefront in the map "storefronts" against storefrontkey 	
    	Long storefrontKey = iStorefront.getStorefrontKey();
      storefronts.put(storefrontKey, iStorefront);
      
      //add this Istorefront against partnerkey
      Long partnerKey = iStorefrontPartner.getPartnerKey();
      // One storefront per partner key: adding a second storefront for the same partner replaces
      // the first in this map.
      storefrontsByPartnerKey.put(partnerKey, iStorefront);
    
      // Remove all facades from the IStorefront before adding them.
      log.info("Initiate Removal of all facades for: "+iStorefront.getPartner().getPartnerName()); 
      // Drops facade ids that an earlier copy of this storefront registered, so facades no longer
      // present do not keep resolving to it.
      removeAllFacades(iStorefront);
      
      // Add current active facades for this Storefront
      IStorefrontFacade facades[] = iStorefront.getFacades();
      for (int i = 0; i < facades.length; i++) {
      	log.info("Add Facade: "+facades[i].getId().toUpperCase());
        // Facade ids are stored upper-cased; every lookup upper-cases its argument too, so "shop"
        // and "SHOP" reach the same entry.
        storefrontsByFacadeId.put(facades[i].getId().toUpperCase(), iStorefront);
      } 
  }
  
 /**
  * Remove Storefront from the cache.
  */
  protected void removeStorefront(IStorefront iStorefront) 
  {
    log.info("Removing Storefront: "+iStorefront.getPartner().getPartnerName());

  	if(iStorefront == null || iStorefront.getStorefrontKey() == null)
    			return;
    
    IStorefrontPartner iStorefrontPartner = iStorefront.getPartner();
    if(iStorefrontPartner == null || iStorefrontPartner.getPartnerKey() == null)
    			return;
    	
    Long storefrontKey = iStorefront.getStorefrontKey();
    storefronts.remove(storefrontKey);
      	
    Long partnerKey = iStorefrontPartner.getPartnerKey();
    storefrontsByPartnerKey.remove(partnerKey);
      
    // remove all facades for this storefronts
    removeAllFacades(iStorefront);
  }  
  
  /**
   * Scans the whole facade map and removes each entry whose storefront has the same storefront key
   * as the argument, whichever object it is.
   */
  protected void removeAllFacades(IStorefront iStorefront) 
  {
  	// Remove all facadeIds pointing to this storefront
    if (storefrontsByFacadeId != null) 
    {
      Enumeration e = storefrontsByFacadeId.keys();
      while (e.hasMoreElements()) 
      {
        String facadeId = (String) e.nextElement();
        IStorefront iStorefrontTemp = (IStorefront)storefrontsByFacadeId.get(facadeId);
				
        if(iStorefrontTemp.getStorefrontKey().equals(iStorefront.getStorefrontKey()))
        {
            log.info("Removing Facade: "+facadeId);
       			storefrontsByFacadeId.remove(facadeId);
        }
    	}
  	}
  }
  
 /**
  * Populate the default Storefront in the cache.
  */
  protected void loadDefaultStorefront() throws ICCException 
  {  	
  	// Retrieve the default facadeid from preferences
  	String defaultFacadeId = getDefaultFacadeId();
    log.info("defaultFacadeId="+defaultFacadeId);
    
    // With no default facade preference nothing is created, and defaultStorefront stays null.
    if(defaultFacadeId != null)
    {
  		// Create a Default partner/ facade/ Storefront
  		String partnerName = getDefaultPartnerName();    	
    	Long partnerKey = defaultPartnerKey;
    	
    	StorefrontInfoBean storefrontInfoBean = (StorefrontInfoBean)OMWrapper.getObject(StorefrontInfoBean.class);
    	storefrontInfoBean.setPartnerKey(partnerKey);
    	storefrontInfoBean.setPartnerName(partnerName);
    	// The default storefront gets partner key 99 and storefront key -1 rather than keys read
    	// from the database.
    	storefrontInfoBean.setStorefrontKey(dummyRootKey);
 
    	IStorefrontPartner iStorefrontPartner = (IStorefrontPartner)OMWrapper.getObject(IStorefrontPartner.class, storefrontInfoBean);
    
    	StoreFacadeBean storeFacadeBean = (StoreFacadeBean)OMWrapper.getObject(StoreFacadeBean.class);
    	storeFacadeBean.setLogoURL(null);
    	// The only facade of the default storefront is named after the preference value, which
    	// makes that value resolvable through the facade map.
    	storeFacadeBean.setURLName(defaultFacadeId);
    	
    	IStorefrontFacade iStorefrontFacade = (IStorefrontFacade)OMWrapper.getObject(IStorefrontFacade.class, storeFacadeBean);
    
    	ArrayList facades = new ArrayList();
    	facades.add(iStorefrontFacade);
    	
    	IStorefront iStorefront = (IStorefront)OMWrapper.getObject(IStorefront.class, iStorefrontPartner, facades);
    	
    	// Create the default Storefront
    	defaultStorefront = iStorefront;
    	   
    	// Add to cache
    	addStorefront(defaultStorefront);
  	}
  }
  
 /**
  * Read information from the database.
  */
  protected void loadFromDatabase() throws ICCException
  {
  	//switch to default facadeId of preferences file.
    setCurrentStorefrontAndFacade(getDefaultFacadeId());

    //get storefronts by searching for RootPartners
    IDsQuery query = null;
    // Selects storefront rows whose ParentKey matches "NULL", so only root storefronts are
    // preloaded; others enter the cache later through restoreStorefront.
    query = QueryHelper.newWhereClause("Storefront", DsQueryOperators.EQUALS, Boolean.TRUE);
    query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS,"NULL");
    
    DataContext context = new DataContext();
		// A value of -1 is passed both for the maximum result count and for the maximum paginated
		// results, with 1000 rows fetched per page; access checks are turned off so the query does
		// not depend on the thread's own permissions.
		context.setMaxResults(-1);
		context.setNumPerPage(MAX_RESULTS_PER_PAGE);
		context.setMaxPaginatedResults(-1);
		context.disableAccessCheck();

    StorefrontInfoListBean list = (StorefrontInfoListBean)OMWrapper.getObject(StorefrontInfoListBean.class);
		list.restore(context, query);
        
    ListIterator iter = list.getIterator();
    
    // The inner loop drains one page. If another page exists it is fetched and the iterator
    // renewed; otherwise the iterator stays exhausted and the outer loop ends. Example: 2500 rows
    // are handled as pages of 1000, 1000 and 500.
    while (iter.hasNext()) 
    {
    	while (iter.hasNext()) 
    	{
    		StorefrontInfoBean storefrontInfoBean = (StorefrontInfoBean)iter.next();
   	 		
   	 		// Cast to IStorefront
   	 		IStorefront iStorefront = castStorefrontBean2IStorefront(storefrontInfoBean);
   		
   			// Add this Storefront to cache
   			this.addStorefront(iStorefront);
      }
      
      if(list.morePages())
			{
     		list.getNextPage();
     		iter = list.getIterator();
     	}
    } 
  }
  
  /**
   * Loads one root storefront that owns a facade whose URLName equals facadeId, ignoring case.
   * Returns null for a blank id or on any exception.
   */
  protected IStorefront restoreStorefront(String facadeId)
  {
    if (facadeId == null || facadeId.trim().length() == 0)
      return null;
    
    // The thread's facade is saved so it can be put back after the query; when there was none, the
    // thread is left on the default facade.
    String currentFacadeId = (getCurrentFacade() != null) ? getCurrentFacade().getId() : null;
    
    try {
      // The query runs with the thread switched to the default facade.
      setCurrentStorefrontAndFacade(getDefaultFacadeId());
      
      IDsQuery storefrontQuery = QueryHelper.newWhereClause("Storefront", DsQueryOperators.EQUALS, Boolean.TRUE);
      IDsQuery parentQuery = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, "NULL");
      storefrontQuery = QueryHelper.joinWhereClauses(storefrontQuery, DsQueryOperators.AND, parentQuery);
      
      IDsQuery facadeQuery = QueryHelper.newWhereClause("URLName", DsQueryOperators.EQUALS_IGNORE_CASE, facadeId);
      IDsQuery facadeSubquery = QueryHelper.newSubQuery("PartnerKey", "StoreFacade", facadeQuery);
      IDsQuery finalQuery = QueryHelper.joinWhereClauses(storefrontQuery, DsQueryOperators.AND, facadeSubquery);
      
      DataContext context = new DataContext();
      context.disableAccessCheck();
      
      StorefrontInfoBean storefrontInfoBean = (StorefrontInfoBean)OMWrapper.getObject(StorefrontInfoBean.class);
      storefrontInfoBean.restore(context, finalQuery);
      IStorefront iStorefront = castStorefrontBean2IStorefront(storefrontInfoBean);
      // Restoring happens on the success path and again in the catch block, so the thread's facade
      // is put back even when the query throws.
      if (currentFacadeId != null && currentFacadeId.trim().length() != 0)
        setCurrentStorefrontAndFacade(currentFacadeId);
      return iStorefront;
    } catch (Exception e) {
      if (currentFacadeId != null && currentFacadeId.trim().length() != 0)
        setCurrentStorefrontAndFacade(currentFacadeId);
      return null;
    }
  }

  /**
   * Same procedure as the facade variant, but the row is matched on PartnerKey together with the
   * storefront and root conditions.
   */
  protected IStorefront restoreStorefront(Long partnerKey)
  {
    if (partnerKey == null)
      return null;
    
    String currentFacadeId = (getCurrentFacade() != null) ? getCurrentFacade().getId() : null;
    
    try {
      setCurrentStorefrontAndFacade(getDefaultFacadeId());
      
      IDsQuery storefrontQuery = QueryHelper.newWhereClause("Storefront", DsQueryOperators.EQUALS, Boolean.TRUE);
      IDsQuery partnerKeyQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
      IDsQuery finalQuery = QueryHelper.joinWhereClauses(storefrontQuery, DsQueryOperators.AND, partnerKeyQuery);
      IDsQuery parentQuery = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, "NULL");
      finalQuery = QueryHelper.joinWhereClauses(finalQuery, DsQueryOperators.AND, parentQuery);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      
      StorefrontInfoBean storefrontInfoBean = (StorefrontInfoBean)OMWrapper.getObject(StorefrontInfoBean.class);
      storefrontInfoBean.restore(context, finalQuery);
      
      IStorefront iStorefront = castStorefrontBean2IStorefront(storefrontInfoBean);
      if (currentFacadeId != null && currentFacadeId.trim().length() != 0)
        setCurrentStorefrontAndFacade(currentFacadeId);
      return iStorefront;
    } catch (Exception e) {
      if (currentFacadeId != null && currentFacadeId.trim().length() != 0)
        setCurrentStorefrontAndFacade(currentFacadeId);
      return null;
    }
  }
  
  /**
   * Brings the cache in line with the database for one partner. A cached partner is refreshed, or
   * removed if it can no longer be restored. An uncached partner is added only if it can be
   * restored.
   */
  @Override
  public void registerPartnerUpdates(Long partnerKey)
  {
    if (partnerKey == null)
      return;
    
    // The synthetic default storefront has no database row, so restoring it would fail and remove
    // it from the cache.
    if (partnerKey.equals(defaultPartnerKey))
      return;
    
    IStorefront storefront = restoreStorefront(partnerKey);
 
    if (storefrontsByPartnerKey.containsKey(partnerKey)) {
			if (storefront == null)
				removeStorefront((IStorefront) storefrontsByPartnerKey.get(partnerKey));
			else
				addStorefront(storefront);
		} else if (storefront != null)
      addStorefront(storefront);
  } 

  protected String getDefaultFacadeId()  
  {
  	return LegacyPreferences.getProperty("Hosting.DefaultHostedPartner");
  }
  
  protected static String getDefaultPartnerName()  
  {
  	return LegacyPreferences.getProperty("Hosting.ManufacturerName");
  }
  
  /**
   * These helpers return null or do nothing, so callers must handle a null Enumeration.
   */
  protected static Enumeration getAllPartners()
  {
  	return null;
  }  
  
  protected static Enumeration getAllPartnerNames()
  {
  	return null;
  }
  
  protected void reloadPartners(String initFileName) throws ICCException 
  {
  }

  protected static String getCurrentPartnerName()  
  {   	
  	return null;
  }
  
  /**
   * Returns null before init, which leaves the maps unset.
   */
  protected IStorefront getStorefront(String facadeId) 
  {
    if (!m_initialized)
      return null;
    
    if (facadeId == null)
      return null;
    
    IStorefront cachedStorefront = (IStorefront) storefrontsByFacadeId.get(facadeId.toUpperCase());
    
    if (cachedStorefront != null)
      return cachedStorefront;

    // On a cache miss the storefront is restored, cached, then read back from the map. The result
    // is null unless one of the restored facades carries this id.
    IStorefront storefront = restoreStorefront(facadeId);
    if (storefront != null)
    {
      addStorefront(storefront);
      return (IStorefront) storefrontsByFacadeId.get(facadeId.toUpperCase());
    }
    else
    {
      return null;
    }
  }
  
  //////////////////////////
  // Public API Methods
  //////////////////////////
  
  public IStorefrontContext getStorefrontContext(boolean forceReinitialization)
  {
    try
    {
      // Clearing the flag makes init rebuild all three maps from scratch.
      if (forceReinitialization)
        m_initialized = false;
      
      init();
      return this;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Returns the current storefront as the domain partner, so it follows the same fallback rules as
   * getCurrentStorefront.
   */
  public IDomainPartner getCurrentPartner()
  {
    return getCurrentStorefront();
  }
  
  @Override
  public IStorefront getCurrentStorefront()
  {
  	// Without a SelnoliaContext the default storefront is always returned. With one, the default
  	// is returned only when this thread has none set.
  	if(SelnoliaContext.getContext() != null)
  	{
  		IStorefront storefront = (IStorefront)currentStorefront.get();
  		if(storefront == null)
  		{
  			log.info("Couldnt find Storefront or Facade for Thread - Returning default storefront");
  			storefront = getDefaultStorefront();
  		}
  		
			return storefront;
  	}
  	else
  	{
 	 		return getDefaultStorefront(); 	 		
  	}	
  }
  
  @Override
  public IStorefront getDefaultStorefront()
  {
    try
    {
      // The default storefront is built lazily if init has not produced it. Checked exceptions are
      // wrapped in RuntimeException.
      if (defaultStorefront == null)
        loadDefaultStorefront();
      
      return defaultStorefront;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
    
  @Override
  public IStorefrontFacade getCurrentFacade()
  {
  	// While a context exists the thread-local value is returned as is, and it may be null if no
  	// facade was set on this thread.
  	if(SelnoliaContext.getContext() != null)
  	{
	  	IStorefrontFacade iStorefrontFacade = (IStorefrontFacade)currentFacade.get();
	   	return iStorefrontFacade;
  	}
  	else
  	{
  		if(defaultStorefront == null)
  			defaultStorefront = getDefaultStorefront();
  			
  		// Without a context the first facade of the default storefront is used.
  		return defaultStorefront.getFacades()[0];
  	}
  }

  @Override
  public String getCurrentFacadeId()
  {
    IStorefrontFacade iStorefrontFacade = getCurrentFacade();
    return (iStorefrontFacade != null) ? iStorefrontFacade.getId() : null;
  }
  
  /**
   * Goes through getStorefront, so an uncached id can trigger a database query and add to the
   * cache.
   */
  public IStorefrontFacade getFacade(String facadeId)
  {
    if (!m_initialized)
      return null;
    
    if (facadeId == null)
      return null;
    
    IStorefront storefront = getStorefront(facadeId);
    if (storefront != null)
      return storefront.getFacadeById(facadeId);
    return null;
  }
  
  @Override
  public void setCurrentStorefrontAndFacade(String facadeId)
  {
  	try
  	{
	  	// A null id is rejected with a localized CMGT_E_NO_PARTNER message, wrapped by the catch
	  	// below in RuntimeException.
	  	if (facadeId == null)
				{
					SelnoliaI18N.getSelnoliaLocale(); 
					ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.dcm.core.CoreResourceBundle");
					throw new ICCException(bundle.getString("CMGT_E_NO_PARTNER"));
				}
	  					
	 		// The default facade id is never passed to restoreStorefront, because restoreStorefront
	 		// switches this thread to the default facade before it queries. The default storefront
	 		// is cached by loadDefaultStorefront.
	 		IStorefront cachedStorefront = (IStorefront)storefrontsByFacadeId.get(facadeId.toUpperCase());
	 		// Cache hit: the facade is resolved through getFacade, which finds the same cached
	 		// storefront, and both thread-locals are set.
	 		if( cachedStorefront != null)
	 		{
	 			// Set current Facade	
	 			IStorefrontFacade iStorefrontFacade = getFacade(facadeId);
				currentFacade.set(iStorefrontFacade);				
			 			
		 		// Set current Storefront
		 		IStorefront iStorefront = cachedStorefront;
		 		currentStorefront.set(iStorefront);
	 		
	 		}
	 		else
	 		{	 			
	 			// An unknown id that cannot be restored ends in CMGT_E_INVALID_PARTNER, and
	 			// neither thread-local is changed.
	 			IStorefront iStorefront = facadeId.equalsIgnoreCase(getDefaultFacadeId()) ? getDefaultStorefront() : restoreStorefront(facadeId);

	 			if(iStorefront == null)
	 			{
	 				log.error("Invalid partner: facadeId=" + facadeId);
	 				ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.dcm.core.CoreResourceBundle");
	 				throw new ICCException(bundle.getString("CMGT_E_INVALID_PARTNER"));
	   	   }
	 			// Set current Storefront
		 		currentStorefront.set(iStorefront);
	
	 			// add storefront to cachemap
	 			addStorefront(iStorefront);
	 			
	 			//Set current Facade	 		
				IStorefrontFacade iStorefrontFacade = getFacade(facadeId);
				// The facade is looked up only after addStorefront has registered the storefront's
				// facade ids.
				currentFacade.set(iStorefrontFacade);
	 			
	 		}
		}
		catch(Exception e)
		{
			 throw new RuntimeException(e);
		}
  }
  
  /**
   * Returns the storefronts of a partner, restoring them from the database when not cached.
   */
  public IStorefront[] getStorefronts(Long partnerKey)
  {
  	 // The result has at most one element, because storefrontsByPartnerKey holds one storefront
  	 // per partner; it is empty for a null or unrestorable key.
  	 IStorefront[] iStorefronts = new IStorefront[0];
  	   
  	 if(partnerKey == null)
  		return iStorefronts;
  		
    boolean hasStorefront = storefrontsByPartnerKey.containsKey(partnerKey);
  	  
  	if(!hasStorefront)
  	{ 
	  	IStorefront iStorefront = restoreStorefront(partnerKey);

	    if(iStorefront == null)
		  { 	    	   
		   	 return iStorefronts;
		  }    
		  else // ONE storefront found for this partner
		  {
		    // Add this istorefront to cache
		    addStorefront(iStorefront);
  			  		
		    // retrieve storefront from cache
	    	iStorefront = (IStorefront)storefrontsByPartnerKey.get(partnerKey);
	    	// The array is filled from the map after addStorefront, so it holds the object now
	    	// cached for this partner.
	    	iStorefronts = new IStorefront[1];
	    	iStorefronts[0] = iStorefront;
		 	}
		}
		else // ONE STOREFRONT - IN CACHE
		{
			IStorefront iStorefront = (IStorefront)storefrontsByPartnerKey.get(partnerKey);
			iStorefronts = new IStorefront[1];
	    iStorefronts[0] = iStorefront;
		}
	  
    return iStorefronts;
  }
  
  /**
   * Returns null when getStorefronts yields an empty array.
   */
  public IStorefront getFirstStorefront(Long partnerKey)
  {  	
  	IStorefront[] storefronts = getStorefronts(partnerKey);	
  	if(storefronts.length > 0)
  		return storefronts[0];
  		
  	return null;	 	
  }
  
  @Override
  public boolean getHasStorefronts(Long partnerKey)
  {  	
  	IStorefront store = getFirstStorefront(partnerKey);	  	
  	return (store != null);
  }
  
  @Override
  public Long getCurrentStorefrontKey()
  {
    return getCurrentStorefront().getStorefrontKey();
  }
  
  @Override
  public Long getCurrentStorefrontPartnerKey()
  {
  	return getCurrentStorefront().getPartner().getPartnerKey();
  }  
  
  /**
   * Wraps the bean's partner data and each of its StoreFacade beans into interface objects through
   * OMWrapper. The facades keep the bean iterator's order, and the one at index 0 is what
   * getCurrentFacade returns for the default storefront.
   */
  protected IStorefront castStorefrontBean2IStorefront(StorefrontInfoBean storefrontInfoBean) throws ICCException
  {
  	 // Create an IStorefrontPartner 
    IStorefrontPartner iStorefrontPartner = (IStorefrontPartner)OMWrapper.getObject(IStorefrontPartner.class, storefrontInfoBean);
    
   	// Add StoreFacadeBean ArrayList
   	ArrayList facades = new ArrayList();
   	
   	// Retrieve StoreFacadeBeans from StoreFacade Iterator
   	Iterator facadesIterator = storefrontInfoBean.getStoreFacadeIterator();
   	
   	while(facadesIterator.hasNext())
   	{
   		StoreFacadeBean storeFacadeBean = (StoreFacadeBean)facadesIterator.next();
   		
   		// Create an Istorefront_Facade
      IStorefrontFacade iStorefrontFacade = (IStorefrontFacade)OMWrapper.getObject(IStorefrontFacade.class, storeFacadeBean);
      // Add to ArrayList of facades
      facades.add(iStorefrontFacade);
      
   	}

   	// Create the iStorefront
    IStorefront iStorefront = (IStorefront)OMWrapper.getObject(IStorefront.class, iStorefrontPartner, facades);	
    
   	return iStorefront;
  }
  
  // Returns the topmost ancestor of the current storefront, or the current storefront if it has none
  public IStorefront getCurrentTenant()
  {
  	// Ancestors are listed nearest first, so the last element is the root. Example: storefront 5
  	// with parent 7, and 7 with parent -1, gives [7], and 7 is returned.
  	ArrayList ancestors = getAncestorStorefronts(getCurrentStorefrontKey());
  	
  	if(ancestors.size() > 0)
  		return (IStorefront)ancestors.get((ancestors.size()-1));
  	else
  		return getCurrentStorefront();
  } 
   
  @Override
  public ArrayList getAncestorStorefronts(Long storefrontKey)
  {
    ArrayList ancestors = new ArrayList();

  	Long parentStorefrontKey;
  	// Both the start and every parent are read from the storefronts map, so the walk covers only
  	// cached storefronts.
  	IStorefront currentStorefront = (IStorefront)storefronts.get(storefrontKey);
  	parentStorefrontKey = currentStorefront.getParentStorefrontKey();
  	       
  	// The walk continues until a parent key equals 99 or -1. Those stop keys are not added to the
  	// list.
  	while(!parentStorefrontKey.equals(defaultPartnerKey) && !parentStorefrontKey.equals(dummyRootKey))
  	{
  		IStorefront parentStorefront = (IStorefront)storefronts.get(parentStorefrontKey);
  		ancestors.add(parentStorefront);
  		parentStorefrontKey = parentStorefront.getParentStorefrontKey();
  	}
  	return ancestors;
  }
  
  /**
   * Collects all cached storefronts below the given storefront, breadth first.
   */
  @Override
  public ArrayList getDescendantStorefronts(Long storefrontKey)
  {
  	ArrayList descendants = new ArrayList();
  	
  	// Get the first storefront from cache and add it to ArrayList
  	IStorefront currentStorefront = (IStorefront)storefronts.get(storefrontKey);
  	descendants.add(currentStorefront);
  	
  	// currentElement is the next list entry whose children are collected; the list itself is the
  	// queue.
  	int currentElement = 0;
  	currentStorefront = (IStorefront)descendants.get(currentElement);
  	
  	// Now lets retrieve storefronts that have this key as parent
  	while(currentStorefront != null)
  	{	
  		// Each step scans every cached storefront for children of the current one, which costs one
  		// full pass per visited storefront.
  		Enumeration en = storefronts.elements();
  		while(en.hasMoreElements())
  		{
  			IStorefront iStorefront = (IStorefront)en.nextElement();
  			Long parentStorefrontKey = iStorefront.getParentStorefrontKey();
  			
  			if(parentStorefrontKey.equals(currentStorefront.getStorefrontKey()))
  				descendants.add(iStorefront);
  		}
  			
  		// Get next storefront and so-forth
  		currentStorefront = null;
  		currentElement++;
  		// The loop ends when the index passes the end of the list. Example: 1 has child 2 and 2
  		// has child 3; the list grows from [1] to [1,2] to [1,2,3], and removing the first entry
  		// returns [2,3].
  		if(descendants.size() > currentElement)
  			currentStorefront = (IStorefront)descendants.get(currentElement);
  	}
  	// Remove the storefront we passed into this method
  	descendants.remove(0);
  	return descendants;
  }    
}
