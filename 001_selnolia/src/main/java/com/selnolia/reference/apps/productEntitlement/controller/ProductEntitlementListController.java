/*
 * Controls a paged list of product entitlements limited to the current storefront, and also to its
 * immediate child storefronts unless the SterlingFulfillment.OrderOFIntegration preference is set.
 * Pre-processing reads the OP parameter: "delete" removes the checked entitlements that fall
 * within that storefront scope, and "refreshCache" reloads entitlement data. restoreAndCacheList
 * builds a sorted, searched query, restores the list and keeps both the list and the query in the
 * session, so a later "Sort" request can reuse the query. doControllerSpecificProcessing turns the
 * supplier keys of the listed entitlements into a key-to-name map stored as the request attribute
 * "partners".
 */
package com.selnolia.reference.apps.productEntitlement.controller;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IDataPartnerProductEntitlementList;
import com.selnolia.bean.simple.IDataProductEntitlement;
import com.selnolia.bean.simple.IDataProductEntitlementItemList;
import com.selnolia.bean.simple.IDataProductEntitlementList;
import com.selnolia.bean.simple.IRdProductEntitlementList;
import com.selnolia.bean.simple.PartnerProductEntitlementListBean;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementItemListBean;
import com.selnolia.bean.simple.ProductEntitlementListBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductEntitlementListController extends PaginatedListController
{
  private static final Logger log = LogManager.getLogger(ProductEntitlementListController.class);

  protected void doControllerSpecificPreProcessing() throws ICCException
  {
    String OP = request.getParameter("OP");
    // OP is compared without regard to letter case, and any other value, or none, does nothing
    // here.
    if( OP != null && OP.equalsIgnoreCase("delete") )
    {
      processDelete();
    }
    else if( "refreshCache".equalsIgnoreCase( OP ) )
    {
      refreshCache();
    }
  }


  protected void processDelete() throws ICCException
  {
    try
    {
      // Keys come from request parameters named "chk_" followed by the entitlement key.
      List keys = getSelectedItems("chk_");
      for(int i=0; i<keys.size(); i++)
      {
        Long entitlementKey = (Long)keys.get(i);
        // Keys outside the storefront scope are skipped without any error, so a request cannot
        // delete entitlements of other storefronts.
        if (isInStorefrontScope(entitlementKey))
        {
          deleteEntitlement(entitlementKey);
        }
      }
      // Drops the cached list so the next listing restores it and no longer shows the deleted
      // entries.
      session.removeAttribute(getListKey());
    }
    catch(Exception e)
    {
      throw new ICCException(e);
    }    
  }
  
  
  /**
   * Reuses createQuery with no search, so the same storefront filter applies, ANDed with the key;
   * true when at least one row comes back.
   */
  private boolean isInStorefrontScope(Long entKey) throws Exception
  {
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    IDsQuery query = QueryHelper.joinWhereClauses(createQuery(null, null), DsQueryOperators.AND,
      QueryHelper.newWhereClause("ProductEntitlementKey", DsQueryOperators.EQUALS, entKey));
    IDataProductEntitlementList list = (IDataProductEntitlementList)OMWrapper.getObject(ProductEntitlementListBean.class);
    list.restore(dc, query);
    return ((IRdProductEntitlementList)list).getIterator().hasNext();
  }
  
  
  /**
   * Children are removed before the entitlement itself: first partner assignments, then
   * entitlement items, and each erase is persisted before the next step starts.
   */
  protected void deleteEntitlement(Long entKey)
  {
    DataContext dc = new DataContext();
    IDsQuery query = QueryHelper.newWhereClause("ProductEntitlementKey",  DsQueryOperators.EQUALS, entKey);
    int pageSize = -1;
    dc.disableAccessCheck();
    dc.setNumPerPage(pageSize);
    IDataProductEntitlement entitlement = null;
    IDataProductEntitlementItemList list = null;
    IDataPartnerProductEntitlementList ent = null;

    try
    {
      // delete the partner assignments first
      ent = (IDataPartnerProductEntitlementList)OMWrapper.getObject(PartnerProductEntitlementListBean.class);
      ent.restore(dc, query);
      ent.erase();
      ent.persist(dc);
      
      list = (IDataProductEntitlementItemList)OMWrapper.getObject(ProductEntitlementItemListBean.class);
      list.restore(dc, query);
      list.erase();
      list.persist(dc);
      
      entitlement = (IDataProductEntitlement)OMWrapper.getObject(ProductEntitlementBean.class);
      entitlement.setProductEntitlementKey(entKey);
      // Only the key is set, and eraseWoRestore deletes without loading the row first.
      entitlement.eraseWoRestore();
      entitlement.persist(dc);
    }
    catch (ObjMgrException ex2)
    {
      log.error("Could not instantiate ProductEntitlementItemList key = " + entKey);
      throw new RuntimeException(ex2);
    }
    catch (DataServicesException ex3)
    {
      log.error("Could not delete ProductEntitlementItemList key = " + entKey);
      throw new RuntimeException(ex3);
    }
  }
  
  
  protected IDataList retrieveListFromCache()
  {
    IRdProductEntitlementList list = (IRdProductEntitlementList)session.getAttribute(getListKey());
    return (IDataList)list;    
  }


  protected String getListKey()
  {
    return "ProductEntitlementKey";
  }


  /**
   * Reads the list from the request attribute with the same name getListKey returns. Supplier keys
   * are collected, duplicates included, and looked up in a single partner query. When the list is
   * empty, no query runs and no "partners" attribute is set.
   */
  protected void doControllerSpecificProcessing() throws ICCException
  {
    IRdProductEntitlementList entitlementList =
      (IRdProductEntitlementList) request.getAttribute(
        "ProductEntitlementKey");

    Iterator iter = entitlementList.getIterator();
    ArrayList keylist = new ArrayList();
    while( iter.hasNext() )
    {
      ProductEntitlementBean entitlement = (ProductEntitlementBean)iter.next();
      keylist.add( entitlement.getSupplierKey() );
    }
    if( keylist.size() != 0 )
    {
      DataContext dc = new DataContext();
      IDsQuery dsQuery = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, keylist );
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
      IAccLightWeightPartnerList iAccLightWeightPartnerList = iPartnerMgrAPI.getLightWeightPartnerList( dc,dsQuery );
      Iterator iter2 = iAccLightWeightPartnerList.getIterator();
      HashMap partners = new HashMap();
      while( iter2.hasNext() )
      {
        IAccLightWeightPartner iAccLightWeightPartner = (IAccLightWeightPartner)iter2.next();
        // Keys are rebuilt through toString into Long so the map keys have the same type as the
        // entitlement supplier keys used for lookup.
        partners.put(new Long(iAccLightWeightPartner.getPartnerKey().toString()), iAccLightWeightPartner.getPartnerName() );
      }
      request.setAttribute( "partners",partners );
    }
  }


  protected IDataList restoreAndCacheList() throws ICCException
  {
    // Clears the cached list first, so a failure below leaves no stale list in the session.
    session.removeAttribute(getListKey());
    String sortByField = request.getParameter("SortBy");
    String ascending = request.getParameter("Ascending");
    String sort = request.getParameter("OP");	

    String searchField = request.getParameter("SEARCH_FIELD");
    String searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");
    request.setAttribute("SEARCH_FIELD", searchField);
    request.setAttribute("SEARCH_FIELD_VALUE", searchFieldValue);
    
	IDsQuery query = null;
	// Only OP "Sort" reuses the stored query, keeping the previous search filter while the sort
	// column changes; every other request rebuilds the query from the search parameters.
	if (sort!= null && sort.equals("Sort")) {
		query = (IDsQuery)session.getAttribute("ProductEntitlementListQuery");
	}
	
    // With no SortBy the sort becomes Name ascending even if Ascending was sent; for example,
    // Ascending=false without SortBy still sorts ascending.
    if (sortByField == null)
    {
      ascending = "true";
      sortByField = "Name";
    }
    if (ascending == null) ascending = "true";
    boolean bAscending = false;
    // Any Ascending value other than "true", in any letter case, sorts in descending order.
    if (ascending.equalsIgnoreCase("true")) bAscending = true;
    
    if (query == null) query = createQuery(searchField, searchFieldValue);

    int pageSize = getDefaultPageSize();
    DataContext dc = new DataContext();
    dc.disableAccessCheck();
    dc.setNumPerPage(pageSize);


    IDataProductEntitlementList list = (IDataProductEntitlementList)OMWrapper.getObject(ProductEntitlementListBean.class);
    list.addSort(sortByField, bAscending);
    list.restore(dc, query);

    session.setAttribute(getListKey(), list);
    session.setAttribute("ProductEntitlementListQuery", query);
    return list;
  }



  protected IDsQuery createQuery(String searchField, String searchFieldValue) throws ICCException
  {
	// get child storefronts
	ArrayList storefrontKeys = new ArrayList();
	Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
	storefrontKeys.add(currentStorefrontKey);
    IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject(IStorefrontAPI.class);

    // When the integration flag is false, the immediate child storefronts are added, read with
    // refresh set to false.
    boolean OrderOFIntegrationFlag = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
    if( !OrderOFIntegrationFlag )
	{
	boolean refresh = false;
	Set immChildStorefronts = iStorefrontAPI.getImmediateChildStorefontKeys(refresh);
	storefrontKeys.addAll(immChildStorefronts);
	}

	IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKeys);

    // A missing or blank search value leaves only the storefront filter.
    if (searchField != null && searchFieldValue != null && searchFieldValue.trim().length() > 0)
    {
    	IDsQuery dq = null;
        // Matches entitlements active on the parsed date: StartDate is at or before it (inclusive)
        // and EndDate is after it (exclusive); a value that cannot be parsed raises ICCException.
        if(searchField.equals("EffectiveDate"))
        {
			Date effDate = null;
			Timestamp ts = null;
			try
			{
		        effDate = FormattingUtils.parseDate(searchFieldValue);
			}
			catch ( Exception e )
			{
				throw new ICCException( e );
			}
			ts = new Timestamp(effDate.getTime());
			dq = QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE, ts );
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND,"EndDate", DsQueryOperators.GT, ts);
        }
		else if(searchField.equals("PartnerName"))
		{
			// Matches by exact partner name through a subquery that maps SupplierKey to
			// LightWeightPartner's PartnerKey.
			IDsQuery subQuery = QueryHelper.newWhereClause("PartnerName", DsQueryOperators.EQUALS, searchFieldValue);
			dq = QueryHelper.newSubQuery("SupplierKey", "LightWeightPartner", "PartnerKey", subQuery);
		}
        else
        {
		    // Any other search field name is used directly as a query field with exact equality.
		    dq = QueryHelper.newWhereClause(searchField, DsQueryOperators.EQUALS, searchFieldValue);
        }
        
	    if (query != null)
	    {
	      // The search condition is ANDed with the storefront filter, so a search never widens the
	      // storefront scope.
	      query = QueryHelper.joinWhereClauses(query, DsQueryOperators.AND, dq);
	    }
	    else
	    {
	      query = dq;
	    }
    }

    return query;
  }


  protected List getSelectedItems(String prefix)
  {
    List toReturn = new ArrayList();
    Enumeration e = request.getParameterNames();
    while(e.hasMoreElements())
    {
      String param = (String)e.nextElement();
      if(param.startsWith(prefix))
      {
        // Drops the first four characters, the length of the "chk_" prefix: "chk_1234" gives 1234.
        // A suffix that is not numeric throws NumberFormatException.
        String key = param.substring(4);
        toReturn.add(new Long(key));
      }
    }
    
    return toReturn;
  }

  
  protected void refreshCache() throws ICCException
  {
    try
    {
      // Any failure is wrapped in ICCException so the controller reports it the same way as a
      // failed delete.
      ProductEntitlement.refreshProductEntitlement();
    }
    catch( Exception e )
    {
      throw new ICCException(e);
    }
  }
  
}
