/*
 * Emails the site admin about an order, but only when the supplier on the order's first header
 * differs from the enterprise partner key. OrderPlaceEvent instances produce a place-order mail
 * and every other event an update mail, both built from the order's data bean. Any exception is
 * logged, and handleEvent reports it by returning false.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.orderMgmt.orders.OrderPlaceEvent;
import com.selnolia.api.appservices.stateMachine.IInputPerformedEvent;
import com.selnolia.api.appservices.stateMachine.InputPerformedEvent;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.apps.hosting.orderMgmt.bizAPI.StorefrontOrderEmail;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OILUtils;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.OrderBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Emails to the site admin (the company hosting the storefront) hosting the instance

public class OrderAtStorefrontEmailEventHandler
   extends InputPerformedEventHandler 
{           
   
  private static final Logger log =
      LogManager.getLogger
          ( OrderAtStorefrontEmailEventHandler.class );

  /**
   * Handle the requested events: mails the admin when the order's
   * supplier is not the enterprise partner.
   */
  @Override
  public boolean handleEvent( SelnoliaEvent event )
  {
     try {
       log.debug("In OrderAtStorefrontEmailEventHandler");
       IOrder iOrder = (IOrder )((InputPerformedEvent)event).getObject();
       IRdOrder iRdOrder = (IRdOrder ) iOrder.getDataBean();
       IRdOILHeader iRdOILHeader = iOrder.getFirstHeader();
       Long supKey = iRdOILHeader.getSupplierKey();
       Long entKey = OILUtils.getEnterprisePartnerKey();
       // A null supplier key makes equals throw NullPointerException, which the catch turns into a
       // false result; when the keys match, no mail is sent and the method still returns true.
       boolean isEnterprise = supKey.equals( entKey );
       if( !isEnterprise )
       {
       // The event is stored in the inherited m_event field before the type check; the cast to
       // IInputPerformedEvent must succeed for either mail to be sent.
       m_event = (IInputPerformedEvent )event;
       if (m_event instanceof OrderPlaceEvent ) 
       {       
        StorefrontOrderEmail.sendPlaceOrderMailToAdmin( (OrderBean)iRdOrder);
       } 
       else 
       {       
        StorefrontOrderEmail.sendOrderUpdateMailToAdmin( (OrderBean) iRdOrder );
       }
     }
       log.debug("Out of OrderAtStorefrontEmailEventHandler");
       return true;
     }catch(Exception ex) {
       log.error("Failed to send storefront order email to admin", ex);
       return false;
     }     
  }


}
