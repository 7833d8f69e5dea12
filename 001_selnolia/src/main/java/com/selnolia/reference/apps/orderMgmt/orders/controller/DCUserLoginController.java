package com.selnolia.reference.apps.orderMgmt.orders.controller;

import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredential;
import com.selnolia.api.apps.mktAnalytics.identification.ICookieCredentialer;
import com.selnolia.api.apps.mktAnalytics.logging.IApplicationTrackingEvent;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.appservices.trackingService.ITrackingService;
import com.selnolia.api.appservices.trackingService.TrackingServiceFactory;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.login.controller.AppLoginController;

import java.io.IOException;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Description: This implementation is responsible for performing the
 * "housecleaning" necessary after a successful login. This includes
 * setting session attributes and creating and managing cookies.
 * 
 */
public class DCUserLoginController extends AppLoginController {
	public final static int CommerceCategory_Direct = 2;
	
	protected final static String PARAM_REMEMBER_ME = "rememberMe";
	protected final static String PARAM_NOT_ME = "notMe";
	private static final Logger log = LogManager.getLogger(DCUserLoginController.class);
	
	/**
	 * This method is invoked prior to attempting to log a user in. It checks
	 * to see if the request object has a parameter called PARAM_NOT_ME set to
	 * "true" and if so, clears the identity of the previously identified user.
	 * It is in use when identifyUsersBeforeLogin is set to "true".
	 * 
	 */	
	@Override
	protected void preExecuteCheck() throws ControllerException, ICCException {
		/*
		 * If we have enabled the "identifyUserBeforeLogin" feature, check to
		 * see if the "Not Me" button has been clicked.
		 */
		boolean identifyUsers = LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);
		// The preference defaults to false, so without it "Not Me" is ignored entirely.
		if (identifyUsers) {
			String notMe = request.getParameter(PARAM_NOT_ME);
			
			// The literal is the receiver, so a missing parameter is simply false. The match
			// ignores case.
			if ("true".equalsIgnoreCase(notMe)) {
				/*
				 * If the "notMe" button has been clicked, delete the identity
				 * and verification string cookies.
				 */
				ICookieManager iCookieManager = 
					(ICookieManager) OMWrapper.getObject(ICookieManager.class);
				// 20: identity cookie, 30: verification string cookie
				String identityCookieName = iCookieManager.getCookieName(20);
				String verificationStringCookieName = iCookieManager.getCookieName(30);
				iCookieManager.deleteCookie(identityCookieName);
				iCookieManager.deleteCookie(verificationStringCookieName);
				
				/*
				 * Copy the cart of the identified unregistered user, now that the
				 * user has decided to clear their identity and enter as a true
				 * anonymous user.
				 */
				User currentUser = User.getCurrentUser();
				// The cart is copied under the current user key before the flow user, tracking
				// identity and cookie credentials are reset below.
				if (currentUser != null) {
					copyCartForIdentifiedAnonymousUser(currentUser.getUserKey());
				} else {
				    log.error("DCUserLoginController.preExecuteCheck reached without a current user having been established.");
				}
				
				/*
				 * Reset the user for the flow.
				 */
				IFlowManager flowManager = 
					(IFlowManager) OMWrapper.getObject(IFlowManager.class);
				if (flowManager != null ) {
				    IFlowContext context = flowManager.getCurrentFlow();
				    // The flow's effective user becomes whatever User.getCurrentUser returns at
				    // this point.
				    context.setEffectiveUser(User.getCurrentUser());
				}
				else {
				    log.error("DCUserLoginController.preExecuteCheck received null for current flow.");
				}
			
				// Handle identity switch - anonymous login
				
				ITrackingService trackingService = 
					TrackingServiceFactory.getService();
				// Tracking for this HTTP session switches to the anonymous pseudo key.
				trackingService.handleIdentitySwitch(session.getHttpId(), 
						IApplicationTrackingEvent.ANONYMOUS_USER_PSEUDO_KEY);
				
				/*
				 * Remove the previous unregistered user (cookie) credential
				 * from the ThreadCredentialCollection.
				 */

				ThreadCredentialCollectionFactory factory =
					ThreadCredentialCollectionFactory.getInstance();
				CredentialCollection threadCollection = factory.getCollection();
				
				// Removal goes through the iterator so the collection is not modified behind the
				// loop. Every cookie credential is dropped, and other credential types are kept.
				Iterator iter = threadCollection.getIterator();
				while (iter.hasNext()) {
					Credential credential = (Credential) iter.next();
					if (credential instanceof ICookieCredential) {
						iter.remove();
					}
				}
				
					
				// Vertical market and currency are re-established once the cookie identity is
				// gone.
				APIPriceListAttribute api = new APIPriceListAttribute();
				api.establishVerticalMarketAndCurrencyCode();

			}//end if block
			
		}//end if block
		
	}//preExecuteCheck

	/**
	 * This method is responsible for performing the DC-specific processing
	 * that happens after a successful login.
	 * It creates or deletes the identity cookies and marks up the session accordingly.
	 */	  
    @Override
    protected String postLoginProcessing(SelnoliaSession oldSession, User user)
    	throws IOException, ICCException {
    
    	// call base class to finish processing login
    	super.postLoginProcessing(oldSession, user);
    
    	// The base class runs first, then the session timeout and partner attributes are set on
    	// the resulting session.
    	session.resetMaxInactiveInterval();
    	   
		/*
		 * set the partner type and name into the session.  
		 */
		setPartnerAttributesInSession();
		
		// Every session logged in through this controller is marked direct.
		session.setDirect(true);			

		// When the user checks the "Remember Me" checkbox, two cookies will
		// be set, i.e., their identity cookie and their obfuscated key cookie.
		boolean identifyUsersBeforeLogin = LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);
		if (identifyUsersBeforeLogin) {
			ICookieManager iCookieManager = 
				(ICookieManager) OMWrapper.getObject(ICookieManager.class);
			// 20: identity cookie, 30: verification string cookie
			String identityCookieName = iCookieManager.getCookieName(20);
			String verificationStringCookieName = iCookieManager.getCookieName(30);
			String value = request.getParameter(PARAM_REMEMBER_ME);
			
			// Any value, even an empty one, counts as "Remember Me". A missing parameter deletes
			// both cookies, which clears an earlier remembered identity. Lifetime 31536000 = 365 ×
			// 24 × 60 × 60 seconds.
			if (value != null) {
				String userName = user.getUserLogin();
				ICookieCredentialer cookieCredentialer = 
					(ICookieCredentialer) OMWrapper.getObject(ICookieCredentialer.class);
				String verificationString = cookieCredentialer.obfuscateValue(user.getUserKey());
				
				// cookies live for one year (in seconds)
				iCookieManager.setCookie(identityCookieName, userName, 31536000);
				iCookieManager.setCookie(verificationStringCookieName, verificationString, 31536000);
			} else {
				iCookieManager.deleteCookie(identityCookieName);
				iCookieManager.deleteCookie(verificationStringCookieName);				
			}
		}
		
		// Handle user login
    	ITrackingService trackingService = 
    		TrackingServiceFactory.getService();
    	// This uses User.getCurrentUser rather than the user argument, so it relies on the base
    	// class having established the current user.
    	trackingService.handleUserLogin(session.getHttpId(), 
    			User.getCurrentUser().getUserKey());
    	
    	// This always returns null.
    	return null;
    	
    }//postLoginProcessing
	

	
	private void setPartnerAttributesInSession() throws ICCException {
	    
	    // With no current user or no partner key, the partner name and type are left unset in the
	    // session.
	    if ( User.getCurrentUser() != null )
	    {
	        Long partnerKey = User.getCurrentUser().getPartnerKey();
	        if ( partnerKey != null )
	        {
	        
	            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
	            IRdPartnerHelper ph = iPartnerMgrAPI.getPartnerHelper(partnerKey);
	            String pn = ph.getDataBean().getPartnerName();
	            session.setPartnerName(pn);
	            boolean bIsRegistered = ph.isRegisteredUserPartner();
	            boolean bIsAnonymous = ph.isAnonymousUserPartner();
	            session.setPartnerType(bIsRegistered, bIsAnonymous);
	
	        }//end if block               
	        
	    }//end if block
	    
	}//setPartnerAttributesInSession	

}//end DCUserLoginController
