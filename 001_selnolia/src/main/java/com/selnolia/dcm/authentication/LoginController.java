package com.selnolia.dcm.authentication;

import com.selnolia.api.apps.appUtils.ICookieManager;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.Credential;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.impl.http.HttpServletHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginController extends ForwardController {

    private static final Logger LOGGER = LogManager.getLogger(LoginController.class);

    static boolean m_enforceLoginTrialsThreshold = true;
    static int m_loginTrialsThreshold = 10;

    private static final ServletLoginManager LOGIN_MANAGER = new ServletLoginManager(null);

    protected static final String PARAM_VALIDATE = "validate";
    protected static final String PARAM_USER_NAME = "login";
    protected static final String PARAM_PASSWORD = "passwd";

    protected static final String ATTR_LOGIN_DATA = "loginData";
    protected static final String ATTR_REASON_CODE = "reason";

    protected static final String ANONYMOUS_FLOW = "anonymousflow";
    protected static final String ANONYMOUS_USER = "anonUser";
    protected static final String ENTERPRISE_ADMIN = "admin";
    protected static final String CHECKOUT = "checkout";
    protected static final String LOGIN = "login";
    protected static final String OIL_HEADER_INFO = "headerInfo";

    @Override
    public void execute() throws ControllerException, ICCException, IOException {

        LOGGER.debug("execute()");

        Credential loginCredential = null;
        boolean sessionReplaced = false;

        try {
            session.invalidate();
            HttpServletRequest httpRequest = request;
            HttpSession nativeSession = httpRequest.getSession();
            Domain d = EntitlementFactory.getRepository().findDomainFromPath(httpRequest.getRequestURI());
            session = new SelnoliaSession(nativeSession, d);
            sessionReplaced = true;

            if (session.isAnonymous()) {
                session.setAttribute(ANONYMOUS_USER, User.getCurrentUser());
            }

            Long key = (Long) session.getAttribute("AU_CartKey");

            String aformValue = (String) session.getAttribute(ANONYMOUS_FLOW);
            if (aformValue == null) {
                aformValue = request.getParameter(ANONYMOUS_FLOW);
                session.setAttribute(ANONYMOUS_FLOW, aformValue);
            }
        } catch (Exception e) {
            if (!sessionReplaced) {
                throw new IllegalStateException("Unable to establish a new session: LoginController:execute()", e);
            }
            LOGGER.error("No cart key found in session or problem in retrieving cart key found in session: LoginController:execute() " + e);
        }

        LoginData loginData = constructLoginData(request);
        setLoginData(loginData);

        boolean doCreateLoginPage = true;
        if (!isLoginRequest()) {
            createLoginTrialsCounter();
        } else {
            if (!isLoginTrialsThresholdReached()) {
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
                String namespace = iUserMgrAPI.getAuthenticationNamespace();
                loginCredential = performLogin(namespace);
                LOGGER.debug("execute():loginCredential=" + loginCredential);
                if (loginCredential != null) {
                    if (loginCredential.hasNotifications()) {
                        // The notifications are expected to be PolicyCheckResult instances
                        // from password-related policy checks.
                        ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.login.LoginResourceBundle");
                        LOGGER.debug("Unable to login due to error - " + loginCredential.getNotifications());
                        ArrayList notifications = loginCredential.getNotifications();
                        boolean expiredPassword = false;
                        if (notifications != null) {
                            for (int i = 0; i < notifications.size(); i++) {
                                PolicyCheckResult result = (PolicyCheckResult) notifications.get(i);
                                Long resultCode = result.getResultCode();
                                if (resultCode != null && resultCode.equals(PolicyCheckResult.RESULT_FIELD_VALUE_EXPIRED)) {
                                    expiredPassword = true;
                                    break;
                                } else {
                                    if (resultCode != null && resultCode.equals(PolicyCheckResult.RESULT_MAX_INCORRECT_LOGINS)) {
                                        request.setAttribute("loginMessage", rb.getString("maxIncorrectLoginAttemps_adminResetRequired"));
                                    }
                                }
                            }
                        }

                        if (expiredPassword) {
                            // open password helper
                            String userName = request.getParameter(PARAM_USER_NAME);

                            IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
                            IAccUserContactHelper userContactHelper = userMgr.getUserContactHelper(userName, false);

                            IRdUserContact userContact = userContactHelper.getDataBean();

                            if ("Yes".equalsIgnoreCase(userContact.getNewPasswordFlag())) {
                                request.setAttribute("Operation", "Process_Step1");
                                request.setAttribute("DisplayMessage", rb.getString("passwordExpired"));
                                request.setAttribute("UserLogin", userName);
                                response.localRedirect(request, "ForgotPasswordStep2");
                                return;
                            }
                            request.setAttribute("loginMessage", rb.getString("passwordExpired_adminResetRequired"));
                        }
                    } else {
                        String destMT = getDestinationMessageType();

                        User mUser = (User) loginCredential.getIdentifiedObject(User.class);
                        ResourceBundle commonRb = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");

                        // Enterprise users may not log in through the anonymous user flow.
                        if (session.isAnonymous() && mUser != null && isEnterpriseUser(mUser)) {
                            LOGGER.warn("User " + mUser.getUserLogin() + " Authenticated but not entitled to login into "
                                    + "Anon user flow." + "Login denied.");
                            request.setAttribute("loginMessage", commonRb.getString("InvalidUser"));
                        } else if (mUser == null) {
                            LOGGER.warn("User " + loginCredential.getIdentifiedObject(String.class) + " Authenticated but not mappable to "
                                    + "an internal user: " + destMT + ". Login denied.");
                            request.setAttribute("loginMessage", commonRb.getString("InvalidUser"));
                            session.incrementNumOfLoginTrials();
                        } else if (!mUser.canRequest(destMT)) {
                            LOGGER.warn("User " + mUser.getUserLogin() + " Authenticated but not " + "entitled to requested page: " + destMT
                                    + ". Login denied.");
                            session.incrementNumOfLoginTrials();
                        } else if (mUser.isClosed()) {
                            LOGGER.warn("User " + mUser.getUserLogin() + " Authenticated but User status is " + "closed: . Login denied.");
                            request.setAttribute("loginMessage", commonRb.getString("UserAccountClosed"));
                            session.incrementNumOfLoginTrials();
                        } else {
                            session.addCredential(loginCredential);
                            ThreadCredentialCollectionFactory.getInstance().getCollection().add(loginCredential);

                            User user = (User) loginCredential.getIdentifiedObject(User.class);
                            if (user != null && !"AnonymousUser".equals(user.getUserLogin())) {
                                String localeName = user.getLocaleName();
                                Locale userLocale = SelnoliaI18N.makeLocale(localeName);
                                if (userLocale != null) {
                                    session.setLocale(userLocale);
                                }
                            }

                            doCreateLoginPage = false;
                        }
                    }
                }
            }
        }

        LOGGER.debug("execute():doCreateLoginPage=" + doCreateLoginPage);
        if (doCreateLoginPage) {
            callJSP();
        } else {
            callRedirect((User) loginCredential.getIdentifiedObject(User.class));
        }
    }

    private void callRedirect(User user) throws IOException, ICCException, ControllerException {
        executePostLoginMessageType(session, user);
    }

    protected Credential performLogin(String namespace) {
        String userName = request.getParameter(PARAM_USER_NAME);
        String password = request.getParameter(PARAM_PASSWORD);

        return LOGIN_MANAGER.login(session, namespace, userName, password);
    }

    private boolean isLoginTrialsThresholdReached() {
        return (session.getNumOfLoginTrials() >= m_loginTrialsThreshold);
    }

    private synchronized void createLoginTrialsCounter() {
        session.setNumOfLoginTrials(0);
    }

    private synchronized void incrementLoginTrialsCounter() {
        session.incrementNumOfLoginTrials();
    }

    protected boolean isLoginRequest() {
        String validate = request.getParameter(PARAM_VALIDATE);
        if (validate != null && !validate.equals("")) {
            return true;
        }
        return false;
    }

    private void executePostLoginMessageType(SelnoliaSession oldSession, User user) throws ControllerException, ICCException, IOException {

        postLoginProcessing(oldSession, user);
        session.setNumOfLoginTrials(0);

        String anonymousValue = (String) session.getAttribute(ANONYMOUS_FLOW);

        boolean isEnterpriseUser = isEnterpriseUser(user);

        // Set the currentList object to null if Multiple Cart mode and not Single Cart mode.
        String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                "userCartMode");

        if (userPref != null) {
            userPref = userPref.trim();
        }

        if ((userPref != null) && userPref.equalsIgnoreCase("Multiple_Cart") && !session.isAnonymous()
                && !User.getCurrentUser().canPunchIn()) {
            CommerceUtils.setCurrentList(null);
        }

        if (doLocalRedirect()) {

            LOGGER.debug("LoginDisplay().service - executing message=" + getDestinationMessageType());
            try {
                if (isEnterpriseUser || anonymousValue == null || ENTERPRISE_ADMIN.equalsIgnoreCase(anonymousValue)
                        || session.getAttribute("AU_CartKey") == null) {
                    String url = "";
                    url = request.constructAppURL(getLoginData().getEntryPoint(), getDestinationMessageType());
                    url += "&" + HttpServletHelper.getParamList(request, "LoginData-");
                    response.sendRedirect(response.encodeRedirectURL(url));
                } else {
                    executeForLogin(user);
                }
            } catch (Exception e) {
                LOGGER.error("No cart key found in session or problem in retrieving cart key found in session: LoginController:while calling "
                        + "executeForLogin() " + e);
                throw e;
            }
        } else {

            String mt = getDestinationMessageType();

            if ("OILPrepareData".equals(mt) || "OILDataDisplay".equals(mt)) {
                String checkoutType = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                        "checkoutType");
                String soldToDisplay = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                        "soldToAddress");
                String url = "";

                if ("Multi_Step".equals(checkoutType)) {
                    url = request.constructAppURL(getLoginData().getEntryPoint(), OIL_HEADER_INFO);
                    if ("Yes".equals(soldToDisplay)) {
                        url += ("&nextPage=soldInfo");
                    } else {
                        url += ("&nextPage=shipInfo");
                    }
                } else {
                    url = request.constructAppURL(getLoginData().getEntryPoint(), getDestinationMessageType());
                }
                url += "&" + HttpServletHelper.getParamList(request, "LoginData-");
                LOGGER.debug("LoginDisplay().service - redirect(c):" + url);
                try {
                    if (isEnterpriseUser || anonymousValue == null || ENTERPRISE_ADMIN.equalsIgnoreCase(anonymousValue)) {
                        request.setAttribute("url", url);
                        redirectToSavePickupOption();
                    } else {
                        executeForCheckout(user, url);
                    }
                } catch (Exception e) {
                    LOGGER.error("No cart key found in session or problem in retrieving cart key found in session: LoginController:while calling "
                            + "executeForCheckout() " + e);
                    throw e;
                }
            } else {
                String url = request.constructAppURL(getLoginData().getEntryPoint(), getDestinationMessageType());
                url += "&" + HttpServletHelper.getParamList(request, "LoginData-");
                response.sendRedirect(response.encodeRedirectURL(url));
            }
        }
    }

    /**
     * Redirects to SavePickupOptions with the request parameters, replacing the shopping cart key
     * with the current list key from the session if one is set.
     * 
     * @throws ControllerException
     * @throws IOException
     * @throws ICCException
     */
    protected void redirectToSavePickupOption() throws ControllerException, IOException, ICCException {
        Hashtable hm = new Hashtable();
        Enumeration names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String value = request.getParameter(name);
            if (name.indexOf("ShoppingCartKey") == -1) {
                hm.put(name, value);
            } else {
                Long newCartKey = (Long) session.getAttribute("CommerceCurrentListKey");
                if (newCartKey != null) {
                    hm.put(name, newCartKey.toString());
                } else {
                    hm.put(name, value);
                }
            }
        }
        response.localRedirect(request, "SavePickupOptions", hm);
    }

    /**
     * Checks whether the user has an Enterprise.User role.
     * 
     * @param user the user to check
     * @return true if one of the user's role names contains "Enterprise.User"
     */
    protected boolean isEnterpriseUser(User user) {
        boolean isEnterpriseUser = false;
        Iterator roleIter = user.getRoleNameSet().iterator();
        while (roleIter.hasNext()) {
            if (((String) roleIter.next()).indexOf("Enterprise.User") > -1) {
                isEnterpriseUser = true;
                break;
            }
        }
        return isEnterpriseUser;
    }

    /**
     * Deletes a cart.
     * 
     * @param iCartDefaults ICartDefaults instance to be used
     * @param cartKey Primary Key of the Cart to be deleted
     * @throws IOException I/O error occurred
     * @throws ICCException CICC error occurred
     */

    protected void deleteCart(ICartDefaults iCartDefaults, Long cartKey) throws IOException, ICCException {

        IInquiryList l = iCartDefaults.getInquiryList(cartKey, 100);

        l.delete();

        l.save();

    }

    /**
     * Sets the anonymous cart as the default cart of toUser. If the user already has a default cart, it is erased
     * and the previous cart is deleted.
     * 
     * @param prevoiusCartKey Previous Default Cart key owned by user toUser. Can be null if user does not have an
     *        existing default cart.
     * @param anonCartKey Anonymous Cart Key.
     * @param toUser Key of the user whose default cart is set.
     * @throws ICCException CICC error occurred
     * @throws IOException I/O error occurred
     */

    protected void eraseAndSetDefaultCart(Long prevoiusCartKey, Long anonCartKey, Long toUser) throws ICCException, IOException {
        Long ownerKey = null;
        ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
        IDataUserXCartDefaults iDataUserXCartDefaults = iCartDefaults.getDefaultCartInfo(toUser, ICommerceConstants.CART_CODE);

        if (iDataUserXCartDefaults != null) {
            ownerKey = iDataUserXCartDefaults.getUserKey();
            iCartDefaults.eraseDefaultCart(ownerKey, ICommerceConstants.CART_CODE);
            iCartDefaults.setAsDefaultCart(ownerKey, ICommerceConstants.CART_CODE, anonCartKey);
            deleteCart(iCartDefaults, prevoiusCartKey);
        } else {
            iCartDefaults.setAsDefaultCart(toUser, ICommerceConstants.CART_CODE, anonCartKey);
        }
    }

    protected boolean changeOwnerShip(Long cartKey, User toUser, OrderInquiryListBean orderBean) throws ICCException, InquiryListAPIException {
        boolean ownerChanged = false;

        User anonUser = (User) session.getAttribute(ANONYMOUS_USER);

        String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                "userCartMode");

        if (userPref != null) {
            userPref = userPref.trim();
        }

        if (cartKey != null && anonUser != null && toUser != null) {
            IOrderInquiryList ioil = getOrderInquiryList(cartKey);
            if (ioil != null) {
                Long fromKey = anonUser.getUserKey();

                boolean identifyUsers = LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);
                if (identifyUsers) {
                    fromKey = ioil.getDataBean().getOwnedBy();
                }

                ioil.changeOwner(fromKey, toUser.getUserKey());
                if ((userPref != null) && userPref.equalsIgnoreCase("Single_Cart") && !session.isAnonymous() && orderBean != null) {
                    ioil.setName(orderBean.getName());
                }
                ioil.save();
                ownerChanged = true;
            }
        }

        // The anonymous cart cookie is expired on every login, even if no anonymous cart exists.
        deleteCookie();
        return ownerChanged;
    }

    private DataContext getDataContext() {
        DataContext dataContext = new DataContext();
        return dataContext;
    }

    protected OrderInquiryListBean getOrderInquiryListBean(Long toUser) throws ICCException {
        OrderInquiryListBean orderInquirylistBean = null;
        ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
        IDataUserXCartDefaults iDataUserXCartDefaults = iCartDefaults.getDefaultCartInfo(toUser, ICommerceConstants.CART_CODE);
        if (iDataUserXCartDefaults != null) {
            orderInquirylistBean = (OrderInquiryListBean) OMWrapper.getObject(OrderInquiryListBean.class);
            orderInquirylistBean.setShoppingCartKey(iDataUserXCartDefaults.getShoppingCartKey());

            DataContext dc = getDataContext();
            orderInquirylistBean.restore(dc, null);
            return orderInquirylistBean;
        } else {
            return orderInquirylistBean;
        }
    }

    protected OrderInquiryListBean getOrderInquiryListBeanFromKey(Long cartKey) throws ICCException {
        OrderInquiryListBean orderInquirylistBean = (OrderInquiryListBean) OMWrapper.getObject(OrderInquiryListBean.class);
        orderInquirylistBean.setShoppingCartKey(cartKey);

        DataContext dc = getDataContext();
        // The access check is disabled for this lookup.
        dc.disableAccessCheck();

        orderInquirylistBean.restore(dc, null);
        return orderInquirylistBean;
    }

    protected IOrderInquiryList getOrderInquiryList(Long cartKey) throws ICCException {
        IOrderInquiryList rrc = null;
        OrderInquiryListBean bean = getOrderInquiryListBeanFromKey(cartKey);
        if (bean != null) {
            // Only return the list if the bean was restored with the shopping list cart type
            Long cartType = bean.getCartType();
            if (cartType != null && cartType.intValue() == 100) {
                rrc = (IOrderInquiryList) OMWrapper.getObject(OrderInquiryList.class, bean);
            } else {
                LOGGER.warn("getOrderInquiryList returning null because CartType in restored bean was " + cartType + " for cartKey " + cartKey
                        + " (see Bug 20100)");
            }
        }
        return rrc;
    }

    /**
     * If identifying users before login is enabled, copies the anonymous cart (AU_CartKey) into a new cart owned by
     * newUserKey. The original cart keeps its owner; the new cart key is stored in the session and in the anonymous
     * cart cookie.
     * 
     * @param newUserKey key of the user logging in
     * @return the copied list, or null if no copy was made
     * @throws ICCException
     */
    protected IOrderInquiryList copyCartForIdentifiedAnonymousUser(Long newUserKey) throws ICCException {
        boolean identifyUsers = com.selnolia.api.preferences.LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);
        if (!identifyUsers) {
            return null;
        }

        Long auCartKey = (Long) session.getAttribute("AU_CartKey");
        if (auCartKey != null) {
            IOrderInquiryList auCart = getOrderInquiryList(auCartKey);
            if (auCart != null) {
                User anonymousUser = (User) session.getAttribute(ANONYMOUS_USER);
                if (anonymousUser != null) {
                    // cart is still owned by the anonymous user: nothing to copy
                    if (anonymousUser.getUserKey().equals(auCart.getDataBean().getOwnedBy())) {
                        return null;
                    }
                }

                // copy only if the cart is not already owned by the new user
                if (auCart != null && !auCart.getAccOrderInquiryList().getOwnedBy().equals(newUserKey)) {
                    // copy identified cart, assigning a new key
                    Long originalOwnedBy = auCart.getDataBean().getOwnedBy();
                    auCart.getDataBean().setOwnedBy(newUserKey);
                    session.removeAttribute("AU_CartKey");
                    IOrderInquiryList newCart = (IOrderInquiryList) auCart.copyContentsToNewList(auCart.getName(), auCart
                            .getInquiryListType());

                    // update session variables & cookie for anonymous cart
                    Long newCartKey = newCart.getAccOrderInquiryList().getShoppingCartKey();
                    session.setAttribute("AU_CartKey", newCartKey);
                    session.setAttribute("CommerceShoppingCurrentListKey", newCartKey);
                    session.setAttribute("CommerceCurrentListKey", newCartKey);

                    // Set Shopping Cart Cookie
                    ICookieManager cookieManager = (ICookieManager) OMWrapper.getObject(ICookieManager.class);
                    if (cookieManager != null) {
                        String cookieName = cookieManager.getCookieName(10);
                        cookieManager.setCookie(cookieName, newCartKey.toString(), 31536000);
                    }

                    // set original cart's owner back
                    auCart.getDataBean().setOwnedBy(originalOwnedBy);
                    request.setAttribute("isCopiedCart", new Boolean(true));
                    return newCart;
                }
            }
        }
        return null;
    }

    /**
     * Method responsible for changing ownership of the cart when an anonymous user logs in and the cart mode of the user is either a single cart
     * or a multiple cart
     * 
     * @param user User object corresponding to the logged in user
     * @throws ControllerException Error occurred during the processing of the login request
     * @throws ICCException CICC error occurred
     * @throws IOException I/O error occurred
     */

    protected void executeForLogin(User user) throws ControllerException, ICCException, IOException {

        // Copy the cart of an identified anonymous user first so that the copy carries over.
        copyCartForIdentifiedAnonymousUser(user.getUserKey());

        String url = "";
        String anonymousValue = (String) session.getAttribute(ANONYMOUS_FLOW);
        boolean ownerShipChanged = false;
        int itemCountInAnonCart = 0;
        if (anonymousValue == null) {
            anonymousValue = request.getParameter(ANONYMOUS_FLOW);
        }

        Long anonCartKey = (Long) session.getAttribute("AU_CartKey");
        IOrderInquiryList iorderInquiryList = getOrderInquiryList(anonCartKey);
        if (iorderInquiryList != null) {
            itemCountInAnonCart = iorderInquiryList.getMajorLineItemCount();
        }

        int itemsInUserDefaultCart = 0;
        Long prevoiusCartKey = null;
        OrderInquiryListBean orderBean = null;
        Long toUser = user.getUserKey();
        int itemsInAnonShoppingCart = 0;

        String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                "userCartMode");

        // Default values, *can* be changed below if cart single cart and Anon and User Default Cart are valid
        boolean anonAndDefaultCartValidAndDifferentKeys = false;
        boolean anonAndDefaultCartValidAndSameKeys = false;

        if (userPref != null) {
            userPref = userPref.trim();
            if (userPref.equalsIgnoreCase("Single_Cart")) {
                orderBean = getOrderInquiryListBean(toUser);

                // ANON and User at least *partially* validate if we get a valid OrderBean and then secondly a valid Anon List
                if (orderBean != null) {
                    itemsInUserDefaultCart = orderBean.getLineItemCount();
                    prevoiusCartKey = orderBean.getShoppingCartKey();
                    if (iorderInquiryList != null) {
                        if (prevoiusCartKey.equals(iorderInquiryList.getAccOrderInquiryList().getShoppingCartKey())) {
                            anonAndDefaultCartValidAndSameKeys = true;
                        } else {
                            anonAndDefaultCartValidAndDifferentKeys = true;
                        }
                    } // END if AnonList Valid
                } // END IF orderBean != null
            } // END IF SingleCart
        }

        if (anonymousValue != null && LOGIN.equals(anonymousValue) && itemsInUserDefaultCart > 0 && userPref != null
                && userPref.trim().equalsIgnoreCase("Single_Cart") && itemCountInAnonCart > 0 && anonAndDefaultCartValidAndDifferentKeys) {
            response.localRedirect(request, "ItemDecision");
            return;
        }

        // Move the guest cart to the user if it has items and is not already the user's default cart
        if (anonymousValue != null && userPref != null && userPref.trim().equalsIgnoreCase("Single_Cart") && !session.isAnonymous()) {
            if (itemCountInAnonCart > 0 && anonAndDefaultCartValidAndSameKeys == false) {
                ownerShipChanged = changeOwnerShip(anonCartKey, user, orderBean);

                if (ownerShipChanged) {
                    eraseAndSetDefaultCart(prevoiusCartKey, anonCartKey, toUser);
                } else {
                    removeFromSession();
                }

            } else {
                removeFromSession();
            }
            flushSessionDataAfterLogin();
        } else if (anonymousValue != null && userPref != null && userPref.trim().equalsIgnoreCase("Multiple_Cart") && !session.isAnonymous()) {

            if (iorderInquiryList != null) {
                itemsInAnonShoppingCart = iorderInquiryList.getLineItemCount();

                boolean identifyUsers = LegacyPreferences.getBoolean("MarketingAnalytics.identifyUsersBeforeLogin", false);

                if ((itemsInAnonShoppingCart > 0) || identifyUsers) {
                    changeOwnerShip(anonCartKey, user, orderBean);
                }
                flushSessionDataAfterLogin();

                removeFromSession();
            }
        }
        url = request.constructAppURL(getLoginData().getEntryPoint(), getDestinationMessageType());
        url += "&" + HttpServletHelper.getParamList(request, "LoginData-");

        //Navigate to the Login Destination Page.
        response.sendRedirect(response.encodeRedirectURL(url));
    }

    /**
     * Method responsible for checking the checkout pages processing.
     * 
     * @param user an instance of User
     * @param url an instance of String
     * @throws ControllerException Error occurred during the processing of the login request
     * @throws ICCException CICC exception
     * @throws IOException I/O error occurred
     */
    protected void executeForCheckout(User user, String url) throws ControllerException, ICCException, IOException {

        // Copy the cart of an identified anonymous user before anything else reads the list
        IOrderInquiryList copyOfList = copyCartForIdentifiedAnonymousUser(user.getUserKey());

        //Update URL with new ShoppingCartKey (if one was created)
        if (copyOfList != null) {
            String shoppingCartKeyParam = "ShoppingCartKey=";
            Long newCartKey = copyOfList.getDataBean().getShoppingCartKey();

            int startOfKey = url.indexOf(shoppingCartKeyParam);
            int endOfPrefix = startOfKey + shoppingCartKeyParam.length();

            if (startOfKey < 0) {
                LOGGER.error("LoginController.executeForCheckout: unable to locate string " + shoppingCartKeyParam + " in URL (" + url
                        + ") for replacement");
            } else {
                String prefix = url.substring(0, endOfPrefix);
                int startOfSuffix = url.indexOf("&", endOfPrefix);

                String suffix = "";
                if (startOfSuffix > 0) {
                    suffix = url.substring(startOfSuffix);
                }

                url = prefix + newCartKey + suffix;
            }
        }

        String anonymousValue = (String) session.getAttribute(ANONYMOUS_FLOW);
        if (anonymousValue == null) {
            anonymousValue = request.getParameter(ANONYMOUS_FLOW);
        }

        Long anonCartKey = (Long) session.getAttribute("AU_CartKey");
        IOrderInquiryList iorderInquiryList = getOrderInquiryList(anonCartKey);
        int itemsInUserDefaultCart = 0;
        Long prevoiusCartKey = null;
        boolean ownerShipChanged = false;
        OrderInquiryListBean orderBean = null;
        Long toUser = user.getUserKey();

        String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(),
                "userCartMode");

        boolean anonAndDefaultCartValidAndDifferentKeys = false;
        boolean anonAndDefaultCartValidAndSameKeys = false;

        // The default cart is fetched regardless of the cart mode.
        orderBean = getOrderInquiryListBean(toUser);

        // Check to see if both the anon User and default User cart are valid
        //  (and also already determine if keys are the same or different)
        if (orderBean != null) {
            itemsInUserDefaultCart = orderBean.getLineItemCount();
            prevoiusCartKey = orderBean.getShoppingCartKey();
            if (iorderInquiryList != null) {
                if (prevoiusCartKey.equals(iorderInquiryList.getAccOrderInquiryList().getShoppingCartKey())) {
                    anonAndDefaultCartValidAndSameKeys = true;
                } else {
                    anonAndDefaultCartValidAndDifferentKeys = true;
                }
            }
        }

        if (anonymousValue != null && CHECKOUT.equals(anonymousValue) && itemsInUserDefaultCart > 0 && userPref != null
                && userPref.trim().equalsIgnoreCase("Single_Cart") && anonAndDefaultCartValidAndDifferentKeys) {
            request.setAttribute("url", url);
            response.localRedirect(request, "ItemDecision");
            return;
        }

        // Move the guest cart to the user unless it is already the user's default cart
        if (anonymousValue != null && userPref != null && userPref.trim().equalsIgnoreCase("Single_Cart") && !session.isAnonymous()) {
            if (anonAndDefaultCartValidAndSameKeys == false) {
                ownerShipChanged = changeOwnerShip(anonCartKey, user, orderBean);
                if (ownerShipChanged) {
                    eraseAndSetDefaultCart(prevoiusCartKey, anonCartKey, toUser);
                } else {
                    removeFromSession();
                }
                flushSessionDataAfterLogin();
            }
        } else if (anonymousValue != null && userPref != null && userPref.trim().equalsIgnoreCase("Multiple_Cart") && !session.isAnonymous()) {
            changeOwnerShip(anonCartKey, user, orderBean);
            session.removeAttribute("CommerceShoppingCurrentListKey");
            flushSessionDataAfterLogin();
        } else {
            deleteCookie();
            removeFromSession();
        }

        request.setAttribute("url", url);
        redirectToSavePickupOption();
    }

    /**
     * Deletes the anonymous cart cookie managed by the cookie manager. It protects the code against the cookie manager not being configured properly, and
     * in such a case it assumes that a cookie manager won't be used either.
     * 
     * @throws ICCException
     */
    protected void deleteCookie() throws ICCException {
        ICookieManager iCookie = (ICookieManager) OMWrapper.getObject(ICookieManager.class);
        if (iCookie != null) {
            String cookieName = iCookie.getCookieName(10);
            iCookie.deleteCookie(cookieName);
        }
    }

    /**
     * Changes the owner of an order inquiry list from fromUser to toUser and deletes the anonymous cart cookie.
     * 
     * @param ioil Instance of an IOrderInquiryList
     * @param fromUser instance of a User
     * @param toUser instance of a User
     * @throws ICCException thrown if it was an error in processing the given data.
     * 
     */

    protected void changeOwner(IOrderInquiryList ioil, User fromUser, User toUser) throws ICCException {
        if (fromUser != null && ioil != null) {
            ioil.changeOwner(fromUser.getUserKey(), toUser.getUserKey());
            ioil.save();
            deleteCookie();
        }
    }

    protected void flushSessionDataAfterLogin() {
        session.removeAttribute(ANONYMOUS_USER);
        session.removeAttribute(ANONYMOUS_FLOW);
        session.removeAttribute("AU_CartKey");
    }

    // Removes the current list data from the session
    protected void removeFromSession() throws CommerceException {
        session.removeAttribute("CommerceShoppingCurrentListKey");
        session.removeAttribute("CommerceCurrentListKey");
        session.removeAttribute("CommerceCurrentListType");
    }

    protected String postLoginProcessing(SelnoliaSession oldSession, User user) throws IOException, ICCException {

        String result = null;

        session.setEntryPoint(getLoginData().getEntryPoint());

        // associate the user with the current partner
        String partnerName = SelnoliaAppEnv.getRequest().getPartnerName();
        LOGGER.debug("Current partner name = " + partnerName);
        session.setHostedPartner(partnerName);

        // the display name from the URL may differ from the partner name
        String partnerDisplayName = SelnoliaAppEnv.getRequest().getURLPartnerName();
        LOGGER.debug("Current partner display name = " + partnerDisplayName);
        session.setHostedPartnerURLName(partnerDisplayName);

        flushSessionData();

        // the user's currency and vertical market, as the cookie login sets them (DCUserLoginController)
        new APIPriceListAttribute().establishVerticalMarketAndCurrencyCode();

        // we perform Jetspeed login if the property is set.
        String jetSpeedServer = LegacyPreferences.getString("C3_Commerce_Manager.General.jetspeedServer");
        if (jetSpeedServer != null && jetSpeedServer.length() > 0) {
            String passwd = request.getParameter("passwd");
            if (passwd == null) {
                passwd = "";
            }

            session.setAttribute("jetspeed-passwd", passwd);
        }

        return result;
    }

    protected void flushSessionData() {
        Enumeration en = session.getAttributeNames();
        while (en != null && en.hasMoreElements()) {
            String aName = (String) en.nextElement();
            if (!aName.equals("CommerceShoppingCurrentListKey") && !aName.equals("CommerceCurrentListKey")
                && !aName.equals("CommerceCurrentListType") && !aName.equals("AU_CartKey") && !aName.equals(ANONYMOUS_USER)
                    && !aName.equals(ANONYMOUS_FLOW)) {
                session.removeAttribute(aName);
            }
        }
    }

    // True if the presentation locale matches the locale of the URL
    protected boolean doLocalRedirect() {
        boolean result = false;
        try {
            Locale presentationLocale = session.getPresentationLocale();
            Locale urlLocale = request.getURLLocale();
            result = presentationLocale.equals(urlLocale);
        } catch (Exception e) {
        }
        return result;
    }

    protected String getDestinationMessageType() {        
        return getLoginData().getMessageType();
    }

    protected LoginData constructLoginData(SelnoliaRequest request) {
        LoginData ld = new LoginData(request);
        return ld;
    }

    public LoginData getLoginData() {
        return (LoginData) request.getAttribute(ATTR_LOGIN_DATA);
    }

    public void setLoginData(LoginData loginData) {
        request.setAttribute(ATTR_LOGIN_DATA, new LoginData(loginData));
    }
}
