package com.selnolia.apps.orderMgmt.orders.bizAPI;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.IOrderFactory;
import com.selnolia.api.apps.orderMgmt.orders.IReleaseOrdersOnCreditHold;
import com.selnolia.api.apps.orderMgmt.orders.OrderAPIException;
import com.selnolia.api.apps.orderMgmt.orders.OrdersAPI;
import com.selnolia.api.appservices.stateMachine.InputFailedException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdLightWeightOrders;
import com.selnolia.bean.simple.IRdUser;
import com.selnolia.bean.simple.LightWeightOrdersListBean;
import com.selnolia.bean.simple.OrderBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Releases a partner's orders that match formQuery by running input 60 on every order that has
 * credit available. m_releasedCount is never reset in this class, so calling the same instance
 * again adds to the count it returns.
 */
public class ReleaseOrdersOnCreditHold implements IReleaseOrdersOnCreditHold 
{
    /** The number of orders fetched per page. */
    private static final int MAX_RESULTS_PER_PAGE = 1000;
    
    private static final Logger logger = LogManager.getLogger (ReleaseOrdersOnCreditHold.class);
    
    ////////////////////////////////////////////////////////////////////////////
    
    /**
    This function will release the orders that are on Credit Hold right now to
    the queue so they can be processed further through the workflow. The argument
    should be the partner key of the partner whose orders should be released.
    
    @param partnerKey The key of the partner
    @return The number of orders that were released
    @exception OrderAPIException
    */
    public int releaseOrdersOnCreditHold (Long partnerKey) 
        throws OrderAPIException
    {
        try {
            // Kept in a field because formQuery reads it from there.
            m_partnerKey = partnerKey;

            logger.info ("Releasing Orders On Credit Hold");
            
            logger.info ("Obtaining the list of Orders on credit hold");
            
            IOrderFactory factory = OrdersAPI.getFactory ();
            IDsQuery query = formQuery ();
            
            // Search
            LightWeightOrdersListBean orders = (LightWeightOrdersListBean)OMWrapper.getObject(LightWeightOrdersListBean.class);
            // Orders are processed in OrderDate order, and that decides which orders are checked
            // for credit first.
            orders.addSort ("OrderDate", true);

            DataContext context = new DataContext ();
            context.setMaxResults (-1);
            // Both limits are set to -1, and rows come 1000 per page. The later pages are fetched
            // through morePages and getNextPage below.
            context.setNumPerPage (MAX_RESULTS_PER_PAGE);
            context.setMaxPaginatedResults (-1);
            orders.restore (context, query);
            
            logger.info ("Found " + orders.getCount () + " orders to process");
            
            // Process
            ListIterator iterator = orders.getIterator ();
            
            // The outer loop moves across pages and the inner loop walks one page. When no more
            // pages are left, the iterator stays exhausted and the outer loop ends.
            while (iterator.hasNext ())
            {
                while (iterator.hasNext())
                {
                    try
                    {
                        IRdLightWeightOrders lwo = (IRdLightWeightOrders)iterator.next();
                        String orderNumber = lwo.getOrderNumber ();
                        
                        logger.info ("Processing order " + orderNumber);
                        
                        // Let us do the work..
                        IOrder order = factory.getOrder (orderNumber, false);
                        
                        releaseOrder (order);
                    }
                    catch (ICCException e)
                    {
                        // A failure on one order is printed and the run moves on to the next
                        // order.
                        e.printStackTrace();
                    }
                }

                if (orders.morePages())
                {
				   orders.getNextPage();
				   // A fresh iterator is needed once the next page has been loaded.
				   iterator = orders.getIterator ();
			    }
            }
            
            logger.info ("Finished processing");
            logger.info ("Released " + m_releasedCount + " orders");
            
            return m_releasedCount;
        }
        catch (ICCException e)
        {
            // Failures outside the per-order work, such as in the query, restore or paging, abort
            // the whole run.
            throw new OrderAPIException (e);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    protected IDsQuery formQuery ()
        throws ICCException
    {
        // Order status should be the credit hold status and 
        // partner Key should be the current one
        IDsQuery q1 = QueryHelper.newWhereClause ("OrderStatus", 
                        DsQueryOperators.EQUALS, 
                        new Long (220L));
        // Both clauses use EQUALS and are joined with AND, so an order must match both the
        // status and the partner key.
        IDsQuery q2 = QueryHelper.newWhereClause ("ContactPartnerKey", 
                        DsQueryOperators.EQUALS,
                        m_partnerKey);
                        
        IDsQuery q = QueryHelper.joinWhereClauses (q1, DsQueryOperators.AND, q2);
        
        return q;
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    protected void releaseOrder (IOrder order) 
        throws ICCException
    {
        // The state machine input performed for each order that passes the credit check.
        int inputId = 60;
        // The return value is not used.
        SelnoliaAppEnv.getCurrentSession ();
        // Releases run as the current session's user.
        final User userFactory = User.getCurrentUser ();
        IRdUser userBean = userFactory.getUserBean ();

        try
        {
            OrderBean oBean = (OrderBean) order.getDataInterface ();                            
            // Check for sufficient credit here.
            OrderApprovalHelper oah = (OrderApprovalHelper)OMWrapper.getObject(OrderApprovalHelper.class, oBean, userBean);
            
            // Orders without enough credit are left where they are and are not counted.
            if (oah.isCreditAvailable ())
            {
                logger.info ("Credit available, releasing order");
                // We use the workflow infrastructure here. 
                OrdersAPI.getOrderStateMachine ().performInput 
                    (new Long (inputId), order, userBean, null);
                
                // Counted only after performInput returns without throwing.
                ++m_releasedCount;
            }
            else
            {
                logger.info ("Insufficient credit");
            }
        }
        catch (InputFailedException e)
        {
            // Wrapped so that the per-order catch in the caller handles it and the batch carries
            // on.
            throw new ICCException (e);
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    
    protected Long m_partnerKey = null;
    protected int m_releasedCount = 0;
}
