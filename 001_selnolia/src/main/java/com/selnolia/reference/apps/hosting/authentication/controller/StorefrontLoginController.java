/*
 * Anonymous-user login controller for storefront hosting that adds nothing to the inherited login
 * flow except its own logger and one class-wide DataContext, whose access checking is switched off
 * once when the class loads.
 */
package com.selnolia.reference.apps.hosting.authentication.controller;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.login.controller.AppLoginController;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontLoginController extends AppLoginController {

  private static final Logger log = LogManager.getLogger(StorefrontLoginController.class);

  private static final String PARTNER_COM_USER_TYPE_NAME = "PartnerComDirectCommerceUserType";
  
  /**
   * Always returns null, whatever the inherited step returned; partner lookup failures surface as
   * ICCException.
   */
  protected String postLoginProcessing(SelnoliaSession oldSession, User user) throws IOException,ICCException {
    super.postLoginProcessing(oldSession, user);
    session.resetMaxInactiveInterval();
    setPartnerAttributesInSession();
    session.setDirect(true);
    return null;
  }
  
  /**
   * If there is no current user or the user has no partner key, the session's partner name and
   * type are left untouched.
   */
  private void setPartnerAttributesInSession() throws ICCException {
    if (User.getCurrentUser() != null) { 
      Long partnerKey = User.getCurrentUser().getPartnerKey();
      if (partnerKey != null) {
        // The partner manager is resolved from the object manager by its fully-qualified interface
        // name.
        IPartnerMgrAPI IPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        IRdPartnerHelper ph = IPartnerMgrAPI.getPartnerHelper(partnerKey);
        String pn = ph.getDataBean().getPartnerName();
        session.setPartnerName(pn);
        boolean bIsRegistered = ph.isRegisteredUserPartner();
        boolean bIsAnonymous = ph.isAnonymousUserPartner();
        session.setPartnerType(bIsRegistered,bIsAnonymous);
      }
    }
  }
}
