/*
 * Sends order notification mails when preference C3_Orders.sendOrderEmails is on; when it is off,
 * handleEvent returns true with no further work. doEmail builds the recipients, a subject from a
 * resource bundle, and request attributes holding the order presentation bean, the current
 * storefront partner and the event, then hands them to OutOfBandMailHelper. getToAddress records
 * the owner email in owner_email, which doEmail later compares with the last updater's email to
 * decide on a second mail, so getToAddress must run first.
 */
package com.selnolia.reference.apps.orderMgmt.orders;

import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdOILHeader;
import com.selnolia.bean.simple.IRdOrder;
import com.selnolia.bean.simple.IRdOrderInquiryList;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.orderMgmt.orders.bean.OrderPresentationBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OrderEmailEventHandler
   extends InputPerformedEventHandler
{

  private static final Logger log =
      LogManager.getLogger
      ( OrderEmailEventHandler.class );

   /**
    * Placeholder in the configured To list that getToAddress replaces, ignoring case, with the
    * owner's email.
    */
   protected static final String owner_token = "@OWNER@";
   /**
    * Set only by getToAddress; it stays null if the To list has no owner token and keeps an
    * earlier value across calls on the same handler.
    */
   protected String owner_email = null;


  /**
   * Handle the requested events, and
   * defer to base class for the sync/async code.
   */
   @Override
   public boolean handleEvent(SelnoliaEvent event )
   {
      boolean sendOrderEmail =
         LegacyPreferences.getBoolean("C3_Orders.sendOrderEmails");
      if (sendOrderEmail)
         return super.handleEvent(event);
      return true;
   }

  /**
   * Do email actions.
   */
  public void doEmail(IEmailData ed)
  {
    try
    {
      // The order comes from the inherited m_event field, so doEmail assumes an event has been
      // stored before it is called.
      IOrder order = (IOrder)m_event.getObject();
      IRdOrder orderBean = (IRdOrder) order.getDataBean();
      String from = ed.getFromAddress();
      String to = getToAddress(ed, orderBean);
      String cc = ed.getCcAddress();
      String bcc = ed.getBccAddress();
      String resourceBundle = ed.getSubjectBundle();
      String resourceId = ed.getSubjectId();
      // The subject is resolved from the bundle and id in the email data; a missing key raises
      // MissingResourceException, which the catch logs.
      String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);
      OrderPresentationBean presentationBean = (OrderPresentationBean )
         OMWrapper.getObject(OrderPresentationBean.class, order );
      ArrayList listOfCarts = new ArrayList();
      listOfCarts.add( presentationBean );
      Long partnerKey =
            StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI )
         OMWrapper.getObject(IPartnerMgrAPI.class);
      IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
      IRdPartner partner =  partnerHelper.getDataBean();
      String messageType = ed.getBody();     // Get message type.
      HashMap requestAttributes = new HashMap();
      requestAttributes.put("listOfCarts", listOfCarts);
      requestAttributes.put("sellingPartner", partner);
      if(m_event!=null)
          requestAttributes.put("event", m_event);

      OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);

       // send notification to the last updater
       boolean sendEmailToLastUpdater =
          LegacyPreferences.getBoolean("C3_Orders.sendOrderEmailsToLastUpdater");
       if (sendEmailToLastUpdater) { 
         Long updaterKey = orderBean.getUpdatedBy();
         IUserMgrAPI iUserMgrAPI = (IUserMgrAPI )
            OMWrapper.getObject(IUserMgrAPI.class);
         IRdUserContactHelper uh = iUserMgrAPI.getUserContactHelper(updaterKey,false); 
         String updater_email = uh.getDataBean().getEmailAddress();

         // A second mail goes to the updater only when that address differs, ignoring case, from
         // owner_email. A null owner_email makes equalsIgnoreCase false, so the updater is mailed;
         // this call passes no bcc and clears cc.
         if (updater_email != null && 
             !updater_email.equalsIgnoreCase(owner_email))
         {
           to = updater_email;
           cc = "";
           OutOfBandMailHelper.sendMail(from, to, cc, subject, messageType, requestAttributes);
         }
       }
    }
    catch ( Exception ex ) {
      // Any failure in building or sending either mail ends here and is logged by message only;
      // doEmail returns normally.
      log.error( ex.getMessage() );
    }
  }

  protected String getToAddress(IEmailData ed, IRdOrderInquiryList cartBean)
  {
    ArrayList list = ed.getToAddressList();
    StringBuffer toAddress = new StringBuffer();
    for (int i=0; i<list.size(); i++)
    {
      if (i!=0)
      {
        toAddress.append(", ");
      }
      String address = (String) list.get(i);
      if (address.equalsIgnoreCase(owner_token))
      {
        ListIterator iterator = cartBean.getOILHeaderIterator();
        IRdOILHeader irdoh = (IRdOILHeader) iterator.next();
        //take the owner's email from the first header
        owner_email = irdoh.getEmailAddress();
        address = owner_email;
      }
      toAddress.append(address);
    }
    return toAddress.toString();
  }

}
