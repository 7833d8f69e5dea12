/*
 * Logs in an anonymous storefront visitor and prepares the session. performLogin gets a credential
 * from a static manager shared by all instances. postLoginProcessing first runs the base
 * processing. It then calls setSessionAttributes, which marks the session as a direct anonymous
 * partner, stores the registered-user partner's group key and tries to restore a previous cart.
 * Finally it extends the inactivity timeout. preExecuteCheck must run before setSessionAttributes,
 * because the group-key lookup uses the partner API field it sets. Cart restoration tries the
 * user's single-cart default first and falls back to a numeric cart key held in a cookie.
 */
package com.selnolia.reference.apps.login.controller;

import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;

import javax.servlet.http.Cookie;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AnonymousUserLoginController extends AppLoginController {
    private static final Logger LOGGER = LogManager
            .getLogger(AnonymousUserLoginController.class);

    /**
     * Static, so one manager serves every controller instance and every thread.
     */
    private static final AnonymousUserLoginManager LOGIN_MANAGER = new AnonymousUserLoginManager();

    /**
     * Null until preExecuteCheck assigns it; getGroupKeyForRegisteredPartner dereferences it, so
     * that method needs preExecuteCheck to have run.
     */
    protected IPartnerMgrAPI iPartnerMgrAPI = null;
    /**
     * Name given to the new inquiry list that createCart creates.
     */
    protected static final String LIST_NAME = "Cart";
    protected IOrderInquiryList ioil = null;

    /**
     * Allows subclasses to override the login method.
     * 
     * @return Credential
     */
    public Credential performLogin(String namespace) {
        Credential loginCredential = LOGIN_MANAGER.attemptLogin(session,
                namespace);
        return loginCredential;
    }

    @Override
    protected void preExecuteCheck() throws ControllerException, ICCException {
        // Base checks run first; if they throw, the partner API is never looked up.
        super.preExecuteCheck();
        iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper
                .getObject(IPartnerMgrAPI.class);
    } // preExecuteCheck

    /**
     * Sets the max inactive time out to the default interval multiplied by
     * the AnonymousUserSessionMultiplier option, so that the anonymous user
     * session does not time out too early.
     * 
     * @param oldSession
     *            previous session (before regeneration).
     * @param user
     *            the newly identified and logged-in user
     * @see AppLoginController#postLoginProcessing(SelnoliaSession,
     *      com.selnolia.dcm.authentication.User)
     */
    @Override
    protected String postLoginProcessing(SelnoliaSession oldSession,
            User user) throws IOException, ICCException {
        LOGGER.debug("postLoginProcessing(" + oldSession + ", " + user + ")");
        // Base processing runs first; its return value is discarded, and this method always
        // returns null.
        super.postLoginProcessing(oldSession, user);
        setSessionAttributes();

        int max = SelnoliaSession.getDefaultMaxInactiveInterval();
        // Example: if the default is 1800 seconds and the fallback multiplier 2 applies, the
        // session gets 3600 seconds.
        session.setMaxInactiveInterval(max * getSessionMultiplier());

        LOGGER.debug("postLoginProcessing(" + oldSession + ", " + user + ") max:"
                + max);
        return null;
    }

    protected int getSessionMultiplier() {
        // if the option is missing or not a number, fall back to 2
        String mulStr = LegacyPreferences.getString(
                "C3_Commerce_Manager.General.AnonymousUserSessionMultiplier");
        // Used when the preference is missing or unparsable: "3" gives 3, but "abc" or "2.5" keeps
        // 2. A parsed zero or negative number is used unchanged.
        int mul = 2;
        if (mulStr != null) {
            try {
                mul = new Integer(mulStr);
            } catch (NumberFormatException e) {
                // use default multiplier.
            }
        }
        return mul;
    }

    protected Long getRegisteredUserPartnerKey() throws ICCException {
        Long lCurrentStorefrontKey = StorefrontContext
                .getStorefrontContext().getCurrentStorefrontKey();
        // Looked up by class name into a local that shadows the field, so this works without
        // preExecuteCheck having run.
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper
                .getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        Long lRUPPartnerKey = iPartnerMgrAPI
                .getRegisteredUserPartnerKeyForStorefront(lCurrentStorefrontKey);

        return lRUPPartnerKey;
    }

    /**
     * Resolves the storefront's registered-user partner key, then gets its group key through the
     * field. synchronized locks on this controller instance.
     */
    protected synchronized Long getGroupKeyForRegisteredPartner()
            throws ICCException {
        Long groupKey = null;

        Long lRUPPartnerKey = getRegisteredUserPartnerKey();
        groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey(lRUPPartnerKey);

        return groupKey;
    }

    protected boolean isLoginRequest() {
        return true;
    }

    /**
     * @return the fixed partner name used for anonymous users
     * @throws ICCException
     */
    protected String getAnonymousPartnerName() throws ICCException {
        return "AnonymousUserPartner";
    }

    /**
     * Marks the session as a direct, anonymous partner session, stores the
     * registered user partner group key and restores the anonymous user's cart.
     * 
     * @throws ICCException
     */
    protected void setSessionAttributes() throws ICCException {
        session.setDirect(true);
        session.setPartnerName(getAnonymousPartnerName());
        boolean bIsRegistered = false;
        boolean bIsAnonymous = true;
        // Flags the partner type as not registered and anonymous.
        session.setPartnerType(bIsRegistered, bIsAnonymous);

        Long lRUPGroupKey = getGroupKeyForRegisteredPartner();
        // Stored under RUP_GroupKey even when the lookup returns null.
        session.setAttribute("RUP_GroupKey", lRUPGroupKey);

        if (session.isAnonymous()) {

            // retrieve the key of the cart the users last had (if they had one
            // at all)
            getCartKey();

        }

    }
    
    /**
     * Returns nothing. On success the cart key ends up in AU_CartKey and
     * CommerceShoppingCurrentListKey and becomes the current list. When neither the default cart
     * nor the cookie gives a key, the session is left as it was.
     */
    protected void getCartKey() throws ICCException {

        Long cartKey = null;

        /*
         * Based on the Users Cart Mode Preferences, set the Users current cart.
         */
        User identifiedUser = User.getIdentifiedUser(false);
        Long userKey = identifiedUser.getUserKey();
        String userPref = UserPreferencesAPI.getUserPropertyMgr()
                .getUserPropertyValueAsString(identifiedUser, "userCartMode");

        // Only a userCartMode of Single_Cart, matched ignoring case and surrounding spaces, takes
        // the stored default cart. Any other or missing value, or no default row, falls through to
        // the cookie.
        if (userPref != null && userPref.trim().equalsIgnoreCase("Single_Cart")) {
            ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper
                    .getObject(ICartDefaults.class);
            IDataUserXCartDefaults iDataUserXCartDefaults = iCartDefaults
                    .getDefaultCartInfo(userKey, ICommerceConstants.CART_CODE);
            if (null != iDataUserXCartDefaults) {
                cartKey = iDataUserXCartDefaults.getShoppingCartKey();
                try {
                    // this avoids "ensureValidCartKeyInSessionForAU"
                    session.setAttribute("AU_CartKey", cartKey);
                    // The skip flag exists only while setCurrentList runs; the finally block
                    // removes it on both success and failure.
                    session
                            .setAttribute(
                                    "skipensureValidCartKeyInSessionForAU",
                                    "true");

                    CommerceUtils.setCurrentList(cartKey,
                            getDefaultListType());

                    // Set only after setCurrentList succeeds.
                    session
                            .setAttribute(
                                    "CommerceShoppingCurrentListKey",
                                    cartKey);
                } catch (ICCException e) {
                    // Logged, not rethrown; AU_CartKey is removed so no unrestored key stays in
                    // the session.
                    LOGGER.error(
                            "AnonymousUserLoginController.getCartKey(): AnonymousUser identified as "
                                    + identifiedUser.getUserLogin() + " ("
                                    + userKey
                                    + ") could not restore cart " + cartKey, e);

                    // nuke the crappy cart key
                    session.removeAttribute("AU_CartKey");
                } finally {
                    session
                            .removeAttribute("skipensureValidCartKeyInSessionForAU");
                }
                // Returns whether or not the restore worked, so a user with a default cart row
                // never falls back to the cookie cart.
                return;
            }
        }

        /*
         * If we fail to get the cart based on the user login, then this is a
         * guest cart. Get the guest cart.
         */

        ICookieManager iCookie = (ICookieManager) OMWrapper
                .getObject(ICookieManager.class);

        // try to retrieve the cookie cart
        String cookieName = iCookie
                .getCookieName(10);
        // With no cookie, no cart is restored and the session is unchanged.
        Cookie cookie = iCookie.getCookie(cookieName);

        if (cookie != null) {
            try {
                cartKey = new Long(cookie.getValue());
            } catch (NumberFormatException e) {
                // A non-numeric value deletes the cookie so it is not parsed again, and the method
                // leaves without a cart.
                LOGGER.info(
                        "Problem in reading cookie cart key: AnonymousUserLoginController:getCartKey()",
                        e);
                iCookie.deleteCookie(cookieName);
                return;
            }
            if (cartKey != null) {
                try {
                    // this avoids "ensureValidCartKeyInSessionForAU"
                    session.setAttribute("AU_CartKey", cartKey);
                    session
                            .setAttribute(
                                    "skipensureValidCartKeyInSessionForAU",
                                    "true");

                    CommerceUtils.setCurrentList(cartKey,
                            getDefaultListType());

                    session
                            .setAttribute(
                                    "CommerceShoppingCurrentListKey",
                                    cartKey);

                } catch (Exception e) {
                    // Catches any Exception, not just ICCException, and also deletes the cookie so
                    // the same key is not tried again later.
                    LOGGER.info(
                            "Problem in retrieving cookie cart: AnonymousUserLoginController:getCartKey(), cartKey = "
                                    + cartKey, e);
                    // nuke the crappy cookie cart
                    iCookie.deleteCookie(cookieName);
                    // nuke the crappy cart key
                    session.removeAttribute("AU_CartKey");
                    return;
                } finally {
                    // Still runs after the return in the catch block.
                    session
                            .removeAttribute("skipensureValidCartKeyInSessionForAU");
                }

            }
        }
    }

    protected Long createCart() throws InquiryListAPIException {
        Long anonCartKey = null;
        CommerceAPI.getFactory(100)
                .createNewInquiryList(AnonymousUserLoginController.LIST_NAME);
        // The key is read back from AU_CartKey, not from the create call, so this returns null if
        // nothing has set that attribute.
        anonCartKey = (Long) session.getAttribute("AU_CartKey");
        return anonCartKey;
    }

    protected static int getDefaultListType() throws CommerceException {
        // The same list type is used by both cart-restore paths.
        return 100;
    }

}
