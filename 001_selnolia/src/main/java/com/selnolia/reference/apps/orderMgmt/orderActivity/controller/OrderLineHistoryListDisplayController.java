/*
 * Shows the change history of one order line. getListFromDatabase reads the cart and line keys
 * from the request and records them in inputRequestParameters. It queries the history rows that
 * match both keys and fills in each row's user login. attachListBeanToRequest wraps the rows as
 * presentation beans under request attribute historyList, and cacheList keeps the raw list in the
 * session. execute then publishes the recorded keys and stores them as a return query string in
 * the session. It also sets a flag telling whether any price types exist, and renders the JSP
 * last.
 */
package com.selnolia.reference.apps.orderMgmt.orderActivity.controller;

import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.PriceTypeHelper;
import com.selnolia.bean.simple.OrderLineItemHistBean;
import com.selnolia.bean.simple.OrderLineItemHistListBean;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.common.controller.LXListController;
import com.selnolia.reference.apps.orderMgmt.orderActivity.bean.OrderLineHistoryPresentationBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderLineHistoryListDisplayController extends LXListController
{

   private static final Logger log =
      LogManager.getLogger(OrderLineHistoryListDisplayController.class);

   /**
    * Request attribute name under which execute publishes the keys that getListFromDatabase read
    * from the request.
    */
   public static final String INPUT_REQUEST_PARAMETERS = "inputRequestParameters";

   protected String returnURLParameters = null;   
   /**
    * Session attribute name used by setReturnURLForLineHistoryList to store the return query
    * string; it is not final, so a subclass may change it.
    */
   protected String QUERY_DATA_STRING_ORDER_LINEHISTORY_LIST = "OrderLineHistoryListLink";
   /**
    * Per-instance map of request keys filled in getListFromDatabase; Hashtable rejects null
    * values, so a missing request parameter makes put throw NullPointerException.
    */
   protected Hashtable inputRequestParameters = new Hashtable();
   
   public void execute()
      throws IOException, ICCException, ControllerException
   {
      // inputRequestParameters is filled only in getListFromDatabase, so the attribute set and the
      // return URL built next hold the keys only if that method ran earlier in this request.
      getAndSetList();  
      request.setAttribute(INPUT_REQUEST_PARAMETERS, inputRequestParameters);
      setReturnURLForLineHistoryList();
      setMultiplePriceTypeAttribute();      
      callJSP();
   }

   protected void setMultiplePriceTypeAttribute() throws ICCException{
       boolean isMultiplePriceTypesEnabled = false;
       PriceTypeHelper priceTypeHelper = (PriceTypeHelper) OMWrapper.getObject(PriceTypeHelper.class);
       Vector allAuxliaryPriceTypes = priceTypeHelper.getAllPriceTypes();
       // The flag is true when the helper returns a non-null, non-empty vector: one price type
       // gives true, and null or an empty vector gives false.
       if(allAuxliaryPriceTypes!=null && !allAuxliaryPriceTypes.isEmpty())
           isMultiplePriceTypesEnabled=true;
       request.setAttribute("isMultiplePriceTypesEnabled", new Boolean(isMultiplePriceTypesEnabled));
   }
   
   public static final String TRUE = "True";
   public static final String SHOW_ALL = "ShowAll";

   protected IDataList getListFromDatabase()
      throws ICCException
   {  
      
      String scKey = request.getParameter("ShoppingCartKey");
      inputRequestParameters.put("ShoppingCartKey", scKey );
      
      String clKey = request.getParameter("LineKey");
      inputRequestParameters.put("LineKey", clKey );
      
      
      ArrayList queryElements = new ArrayList();
      IDsQuery  query = null;
      

      // Both keys must parse as a long; new Long throws NumberFormatException on non-numeric text
      // before any query runs.
      query = QueryHelper.newWhereClause("ShoppingCartKey",
                                         DsQueryOperators.EQUALS,
                                         new Long(scKey));
      queryElements.add(query);
      
      query = QueryHelper.newWhereClause("LineKey",
                                         DsQueryOperators.EQUALS,
                                         new Long(clKey));
      queryElements.add(query);
      
      // The two equality clauses are joined with AND, so only history rows for this line of this
      // cart match.
      query = QueryHelper.joinWhereClauses(DsQueryOperators.AND,
                                           queryElements);

      OrderLineItemHistListBean listBean = 
         (OrderLineItemHistListBean) OMWrapper.getObject(OrderLineItemHistListBean.class);


      //  Turn on sorts for this list in case we want to sort by columns
      listBean.addSort("LineKey", true);

      //  Up to 125 results, all on a single page
      final DataContext context = new DataContext();
      context.setMaxResults(125);
      context.setNumPerPage(-1);

      listBean.restore(context, query);
      // Names are set after restore, because restore is what loads the rows they are attached to.
      listBean = getAndSetUserNameForList(listBean);
      //  Clear query from memory
      query.freeQuery(query);
      return listBean;
   }

   
   /**
    * For each row, sets the user name to the login of the user whose key is in updatedBy, calling
    * the user manager once per row. Returns the same bean it was given, unchanged when there are
    * no rows; an ICCException from a lookup propagates to getListFromDatabase.
    */
   private OrderLineItemHistListBean getAndSetUserNameForList(OrderLineItemHistListBean listBean)
      throws ICCException
   {
      OrderLineItemHistBean olihBean = null;
      int count = listBean.getOrderLineItemHistCount();
      if (count > 0)
      {
         for (int i = 0; i < count; i++) 
         {
            olihBean = listBean.getOrderLineItemHistBean(i);
            Long userKey = olihBean.getUpdatedBy();
            
            
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
            IRdUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(userKey, false);
                        
            String userName =  userContactHelper.getDataBean().getUserLogin();
            olihBean.setUserName(userName);
         }
      }
      return listBean ;
   }

   
   /**
    * Wraps each raw history bean in a presentation bean and publishes the wrappers as request
    * attribute historyList. If wrapping throws ICCException, the error is logged and the beans
    * built so far are still published; a list of another type raises an uncaught
    * ClassCastException.
    */
   protected void attachListBeanToRequest(IDataList list)
   {
      ArrayList pBeanList = new ArrayList();
      try
      {
         OrderLineItemHistListBean listBean = (OrderLineItemHistListBean )list;
         ListIterator iter = listBean.getIterator();
         while ( iter.hasNext() )
         {
            OrderLineItemHistBean histBean = ( OrderLineItemHistBean )iter.next();
            OrderLineHistoryPresentationBean histPBean = (OrderLineHistoryPresentationBean) OMWrapper.getObject( OrderLineHistoryPresentationBean.class, histBean );
            pBeanList.add( histPBean );
         }
      }
      catch ( ICCException e )
      {
         log.error( e.getMessage(), e );
      }
      request.setAttribute( "historyList", pBeanList );
   }

   /**
    * Returns the raw list stored by cacheList; the session attribute shares the name historyList
    * with the request attribute but holds the unwrapped data list, not presentation beans.
    */
   protected IDataList getListFromCache()
      throws ICCException
   {
      return (IDataList) session.getAttribute( "historyList" );
   }

   protected void cacheList(IDataList list)
   {     
      session.setAttribute( "historyList", list );
   }
   
   /**
    * Builds a query string of the non-blank recorded keys, each prefixed with an ampersand, and
    * stores it in returnURLParameters and in the session. With ShoppingCartKey 5 and LineKey 7 the
    * result is &ShoppingCartKey=5&LineKey=7, though the pair order follows Hashtable enumeration,
    * not insertion.
    */
   protected void setReturnURLForLineHistoryList()
   {
      StringBuffer params = new StringBuffer();

      Enumeration eKeys = inputRequestParameters.keys();
      while (eKeys.hasMoreElements()) 
      {
         String field = (String) eKeys.nextElement();
         if (field != null) 
         {
            String value = (String) inputRequestParameters.get(field);
            // Blank or whitespace-only values are left out of the string.
            if (value != null && value.trim().length() != 0) 
            {
               params .append("&" + field + "=" + value);
            }
         }
      }
      returnURLParameters = params.toString();
      session.setAttribute(QUERY_DATA_STRING_ORDER_LINEHISTORY_LIST, returnURLParameters);
      
   }   

}
