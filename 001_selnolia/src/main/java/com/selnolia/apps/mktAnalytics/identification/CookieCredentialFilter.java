package com.selnolia.apps.mktAnalytics.identification;

import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredential;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.core.filters.SelnoliaFilter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CookieCredentialFilter extends SelnoliaFilter {
  
  /**
   * A standard Apache Logger.
   */
  private static final Logger log = LogManager.getLogger(CookieCredentialFilter.class);
  private static final CookieCredentialFilterCredentialManager CREDENTIAL_MANAGER = new CookieCredentialFilterCredentialManager(null);

  protected void executeFilter(
    ServletRequest request,
    ServletResponse response,
    FilterChain filterChain)
    throws IOException, ServletException {
    
    // first check to see if we are identifying our users using a cookie
    boolean identifyUsers = LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);
    if (identifyUsers) {
      try {
        // get the ICookieManager object
        ICookieManager iCookieManager = (ICookieManager) OMWrapper.getObject(ICookieManager.class);
        
        // get the identity cookie values
        String identityCookieName = iCookieManager.getCookieName(20);
        Cookie identityCookie = iCookieManager.getCookie(identityCookieName);
        
        // get the identity verification cookie values
        String identityVerificationCookieName = iCookieManager.getCookieName(30);
        Cookie identityVerificationCookie = iCookieManager.getCookie(identityVerificationCookieName);
        
        // do we have non-null values for both cookies?
        if ((identityCookie != null) && (identityVerificationCookie != null)) {
          // yes. use the values
          String userName = identityCookie.getValue();
          String verificationString = identityVerificationCookie.getValue();
          
          // get the name of the user authentication namespace
          IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
          String namespace = iUserMgrAPI.getAuthenticationNamespace();

          try {
            // get a credential using the cookie values
          ICookieCredential credential = CREDENTIAL_MANAGER.identify(namespace, userName, verificationString);
          
          // add the credential to the thread collection
          ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
          CredentialCollection threadCollection = factory.getCollection();
          threadCollection.add(credential);
          }
          catch (CookieCredentialer.InvalidIdentityException ivse) {
            // invalid verification string supplied - invalidate the cookies
            log.warn("Invalid cookie identity information received for user " 
              + userName + " from " + request.getRemoteAddr());
            iCookieManager.deleteCookie(identityCookieName);
            iCookieManager.deleteCookie(identityVerificationCookieName);
          }
        }
      } catch (ICCException e) {
        // convert to a ServletException and rethrow
        throw new ServletException(e);
      } 
    }
    // pass on to the next element in the filter chain
    super.doFilter(request, response, filterChain);
  }

  // gives the credential manager access to this filter's logger
  static Logger getLogger() {
    return log;
  }
}
