package com.selnolia.reference.apps.salesContracts;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.salesContracts.ISalesContract;
import com.selnolia.api.appservices.email.IEmailData;
import com.selnolia.api.appservices.stateMachine.InputPerformedEventHandler;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdSalesContract;
import com.selnolia.bean.simple.SalesContractBean;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;
import com.selnolia.reference.apps.salesContracts.bean.SalesContractPresentationBean;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends the notification mail for a sales contract state-machine input. The handler reads the
 * contract from the current event, expands the To list and fills the mail template.
 */
public class SalesContractEmailEventHandler extends InputPerformedEventHandler {
  private static final Logger log = LogManager.getLogger(SalesContractEmailEventHandler.class);
  protected static final String owner_token = "@OWNER@";  
  protected String                owner_email = null;
  protected SalesContractBean     m_scBean = null;
  protected ISalesContract        m_scBizObj = null;
  
  public SalesContractEmailEventHandler() {
    super();
  }

  /*
   * Real Work is done by doEmail();
   */
  @Override
  public boolean handleEvent(SelnoliaEvent event) {
    return super.handleEvent(event);
  }

  /**
   * Any exception is logged with its stack trace, so the mail is skipped and the caller is not
   * told.
   */
  public void doEmail(IEmailData ed) {
    try {
      // Get Sales Contract bean to populate information if needed
      // and get the owner from the SalesContract
      m_scBizObj = (ISalesContract)m_event.getObject();
      m_scBean = (SalesContractBean) m_scBizObj.getDataBean();
      Long ownerKey = m_scBean.getOwnedBy();

      IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
      // The owner's contact is needed only if a To entry is the owner token. The lookup still runs
      // for every mail.
      IRdUserContactHelper uh = iUserMgrAPI.getUserContactHelper(ownerKey);

      // The to address list can actually have multiple addresses or tokens that
      // need processing
      String from = ed.getFromAddress();
      String to = getToAddress(ed, m_scBean, uh);
      String cc = ed.getCcAddress();
      String bcc = ed.getBccAddress();
      String resourceBundle = ed.getSubjectBundle();
      String resourceId = ed.getSubjectId();
      // A missing bundle or key throws here, and the catch below then drops the mail.
      String subject = SelnoliaI18N.getBundle(resourceBundle).getString(resourceId);
      // bind up some messaging info
      SalesContractPresentationBean presentationBean = (SalesContractPresentationBean)OMWrapper.getObject(SalesContractPresentationBean.class, m_scBizObj);
      // determine the selling partner key, load partner
      Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();  // need current partner
      IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
      IRdPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey, false);
      IRdPartner partner = partnerHelper.getDataBean();
      // The body field carries the message type that the mail helper renders. It is not literal
      // body text.
      String messageType = ed.getBody();
      HashMap requestAttributes = new HashMap();
      requestAttributes.put("SalesContract", presentationBean);
      requestAttributes.put("sellingPartner",partner);
      if (m_event != null)
              requestAttributes.put("event", m_event);
    OutOfBandMailHelper.sendMail(from, to, cc, bcc, subject, messageType, requestAttributes);
    }
    catch (Exception ex)
    {
      log.error("Sales contract notification mail was not sent", ex);
    }
  }

  /*
   * Check to see if we have an owner token in any of the To addresses on the list.
   * If so replace the token with the correct actual email address.
   * Runtime values replace token values.
   */
  protected String getToAddress(IEmailData ed, IRdSalesContract scBean, IRdUserContactHelper uh) {
     ArrayList list = ed.getToAddressList();
     StringBuffer toAddress = new StringBuffer();
     for (int i=0; i < list.size(); i++)
     {
       // handle commas between addresses
       if (i != 0)
         toAddress.append(", ");

       String address = (String)list.get(i);
       if (address.equalsIgnoreCase(owner_token) == true)
         // grab the owners email address
         {
           address = uh.getDataBean().getEmailAddress();
         }
       toAddress.append(address);
     }
     return toAddress.toString();
  }
}
