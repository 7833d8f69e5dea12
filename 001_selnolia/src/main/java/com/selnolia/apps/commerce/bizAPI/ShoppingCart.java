package com.selnolia.apps.commerce.bizAPI;

import com.selnolia.api.apps.appUtils.StringUtilities;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.ICommercePricing;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IRouteStatusConstants;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.InquiryListAddSKUInfo;
import com.selnolia.api.apps.commerce.UserNonExistentException;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingAPIHelper;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.apps.pricingMgr.coupons.CouponsAPI;
import com.selnolia.api.apps.pricingMgr.coupons.IRdBizCoupon;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.configuredItem.IConfiguredItem;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.rulesEngine.IPresProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dcm.entitlement.ACLBuilder;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.AccessControlList;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.configIntegration.ConfigIntegrator;
import com.selnolia.apps.commerce.configIntegration.ConfigIntegratorFactory;
import com.selnolia.bean.simple.CommerceNoteBean;
import com.selnolia.bean.simple.ExtAttributeBean;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.LineItemAuxSavedListPriceBean;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.WishlistLineItemBean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implementation of Shopping Cart
 */
public abstract class ShoppingCart extends ShoppingCartRead implements IInquiryList {

    /**
     *   Class attributes for logging using Apache log4j
     */
    private static final Logger log = LogManager.getLogger(ShoppingCart.class);

    /**
     *   Delimiter placed between route notes
     */
    protected String szRouteNoteDelimiter = rbCommerceBizAPI.getString("ROUTE_NOTE_DELIMITER");

    /*
     *   Class attributes
     */

    /**
     *   Used while adding new line items to the cart.  It needs to maintain order so that
     *   when parents are processed, their newly created line item keys are available
     */
    protected Vector stack = new Vector();

    /**
     *   These fields are used to store information while processing open context parameters
     */
    protected String[] skus = null;
    /**
     * skuNames, skuDescs and skuPrices are filled only by addExternalLineItems and are read by the
     * same index as skus.
     */
    protected String[] skuNames = null;
    protected String[] skuDescs = null;
    protected BigDecimal[] skuPrices = null;
    protected Long[] qtys = null;
    /**
     * Holds the quantities taken from the "qtys" entry by extractChangeParameters, matched to line
     * keys by index.
     */
    protected Long[] newQtys = null;

    /**
     *   During a copy, map from LineKey (in the copied cart) of major configuration line item bean to
     *   its original configuration
     */
    protected Hashtable newConfigContainerTable = null;

    /**
     *   Reference to publicly accessible transactions. (via
     *   ShoppingCart.setTransaction()/ShoppingCart.getTransaction()).
     */
    protected ITransaction publiclyAccessibleTransaction = null;

    /**
     *   Constants
     */
    protected final int MAX_CART_NAME_LENGTH = 45;
    /**
     * Route notes, including the earlier notes prepended to them, are cut to this many characters.
     */
    protected final int MAX_NOTES_LENGTH = 240;
    protected final String NEW_CART_NAME = CommerceBundle.getString("NewCartName");
    /**
     * True except while an assembly or configuration is adding its own lines.
     */
    boolean bExpandConfigAndAssemblies = true;

    /**
     * Shared flag values used when setting whether a line is shipped separately.
     */
    private static final Boolean FALSE = new Boolean(false);
    private static final Boolean TRUE = new Boolean(true);

    /******************************************
     *              ABSTRACT
     ******************************************/
    /**
     *   Creates a new line item bean for this kind of list
     */
    protected abstract LineItemBean getNewLineItemBean() throws ICCException;

    /**
     *   Creates a new list of this kind
     */
    protected abstract ShoppingCart getNewCart(String szName, Long currencyCode, Long customerTypeCode) throws InquiryListAPIException;

    /**
     *   On subclasses representing Shopping Carts, override this method to return true in order
     *   to perform the comparison of total prices between the BOM
     *   being processed and the BOM contained in the cart.
     *
     *   @return  boolean
     */
    @Override
    public abstract boolean getPerformBomCompareDuringValidation();

    /**
     *   Default no transitions allowed, override in subclass
     *
     *   @param curState  Long
     *   @param szCommand  String
     *   @return Long - new state
     */
    protected Long nextState(Long curState, String szCommand) {
        // The default returns the current status, so makeStatusTransition accepts every command
        // and leaves the status unchanged.
        return curState;
    }

    /**
     *   This method will attempt to perform the state change on the property cart status specified,
     *   and throw an InquiryListAPIException if not valid.  Relies on implementation of nextState()
     *   in subclasses.
     *   @param szCommand  String
     *   @see #nextState
     */
    protected void makeStatusTransition(String szCommand) throws InquiryListAPIException {
        // The subclass's nextState decides which commands are allowed. Only a result equal to
        // INVALID_STATUS is refused.
        Long currentStatus = cartBean.getCartStatusCode();
        Long nextState = nextState(currentStatus, szCommand);

        if (nextState.equals(ICartStatusConstants.INVALID_STATUS)) {
            String szError = rbCommerceBizAPI.getString("CMGT_E_CART_STATE_CHANGE");
            throw new InquiryListAPIException(szError);
        }

        try {
            // The new status is set on the bean only and is stored with the next save.
            cartBean.setCartStatusCode(nextState);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_STATE_CHANGE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Change list ownership and defaulted partner.
     *
     *   @param currentOwnerKey  current owner
     *   @param toUserKey  next owner @see com.selnolia.bean.simple.UserBean
     *   @throws InquiryListAPIException for most errors, including NoAccessException
     */
    public void changeListOwner(Long currentOwnerKey, Long toUserKey) throws InquiryListAPIException {
        // Set the partner for the new owner
        try {
            // The new owner is loaded from storage to find their partner. An unknown user key
            // becomes UserNonExistentException, which returnList reports separately.
            UserBean newOwner = (UserBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserBean");
            newOwner.setUserKey(toUserKey);
            newOwner.restore(-1, false);
            Long partnerKey = newOwner.getPartnerKey();
            // When the new owner has no partner, the cart keeps its current partner key.
            if (partnerKey != null)
                cartBean.setPartnerKey(partnerKey);
        } catch (NoDataFoundException e) {
            throw new UserNonExistentException(CommerceBundle.getString("CMGT_E_USER_NON_EXISTENT"), e);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }

        // Change ownership
        try {
            ACLBuilder aclBuilder = AccessControlFactory.getACLBuilder();
            // The user keys are narrowed to int for the ACL builder. Nothing is saved here;
            // changeListOwner(Long) saves.
            aclBuilder.changeOwnership(currentOwnerKey.intValue(), toUserKey.intValue(), cartBean, false);
            setDirty(true);
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     *   Takes a routed list back from the user it was routed to.  Only the user who routed
     *   the list may retrieve it.
     *
     *   @param retrieveNote  note recorded with the retrieval
     *
     *   @throws InquiryListAPIException CMGT_E_CART_RETRIEVE
     */
    @Override
    public void retrieveList(String retrieveNote) throws InquiryListAPIException {
        try {
            // Retrieving uses the same status command as returning a list.
            makeStatusTransition("ReturnRoutedCart");
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE");
            throw new InquiryListAPIException(error, e);
        }

        Long routeToUserKey = cartBean.getRouteUserKey();
        Long routeFromUserKey = cartBean.getRouteFromUserKey();
        // Both route keys must be set, i.e. the list must have been routed.
        if (routeToUserKey == null || routeFromUserKey == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE");
            throw new InquiryListAPIException(error);
        }

        Long currentUserKey = CommerceUtils.getCurrentUserKey();
        // Only the user who routed the list may take it back, whoever currently owns it.
        if (routeFromUserKey.longValue() != currentUserKey.longValue()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE");
            throw new InquiryListAPIException(error);
        }

        // only a list that is still routed can be retrieved
        boolean bRetrieveOK = false;
        Long routeStatus = cartBean.getRouteStatusCode();
        // The route status must still be ROUTED or ROUTED_NEW. An unrouted or null status is
        // refused.
        if (routeStatus != null && (routeStatus.equals(IRouteStatusConstants.ROUTED) || routeStatus.equals(IRouteStatusConstants.ROUTED_NEW))) {
            bRetrieveOK = true;
        }
        if (!bRetrieveOK) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE");
            throw new InquiryListAPIException(error);
        }

        try {
            cartBean.getOwnedBy();
            // Ownership passes from the route target back to the router. The route target key is
            // kept on the bean.
            changeListOwner(routeToUserKey, routeFromUserKey);
            cartBean.setRouteFromUserKey(null);
            cartBean.setRouteStatusCode(null);

            // prepend the new note to the existing route notes
            String oldRouteNotes = cartBean.getRouteNotes();
            if (retrieveNote == null) {
                retrieveNote = "";
            }
            if (oldRouteNotes != null) {
                // The new note goes in front of the older notes, e.g. "B" + delimiter + "A". A
                // null note becomes empty, so the text then starts with the delimiter.
                retrieveNote = retrieveNote + szRouteNoteDelimiter + oldRouteNotes;
            }
            // The combined text is cut to MAX_NOTES_LENGTH (240), so the oldest notes are lost
            // first.
            retrieveNote = StringUtilities.truncateString(retrieveNote, MAX_NOTES_LENGTH);
            cartBean.setRouteNotes(retrieveNote);
            setDirty(true);

            // The combined notes, not just the new text, are saved as a commerce note with access
            // checking on. At this point the current user is again the owner.
            createNote(retrieveNote, CommerceUtils.getCurrentUserKey());
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Returns a routed list to the user it was routed from.  Only the current owner, who must
     *   be the user the list was routed to, may return it.
     *
     *   @param returnNote  note recorded with the return
     *
     *   @throws InquiryListAPIException CMGT_E_CART_RETURN
     */
    @Override
    public void returnList(String returnNote) throws InquiryListAPIException {
        try {
            // Returning uses the same status command as retrieving.
            makeStatusTransition("ReturnRoutedCart");
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETURN");
            throw new InquiryListAPIException(error, e);
        }

        Long routeToUserKey = cartBean.getRouteUserKey();
        Long routeFromUserKey = cartBean.getRouteFromUserKey();
        if (routeToUserKey == null || routeFromUserKey == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETURN");
            throw new InquiryListAPIException(error);
        }

        Long owner = cartBean.getOwnedBy();
        Long currentUserKey = CommerceUtils.getCurrentUserKey();
        // Only the route target may return the list, and only while they still own it.
        if (owner.longValue() != currentUserKey.longValue() || routeToUserKey.longValue() != currentUserKey.longValue()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETURN");
            throw new InquiryListAPIException(error);
        }

        // only a list that is still routed can be returned
        boolean bReturnOK = false;
        Long routeStatus = cartBean.getRouteStatusCode();
        // The route status must still be ROUTED or ROUTED_NEW.
        if (routeStatus != null && !routeStatus.equals(IRouteStatusConstants.UNROUTED)
                && (routeStatus.equals(IRouteStatusConstants.ROUTED) || routeStatus.equals(IRouteStatusConstants.ROUTED_NEW))) {
            bReturnOK = true;
        }
        if (!bReturnOK) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETURN");
            throw new InquiryListAPIException(error);
        }

        try {
            // Ownership passes from the current user back to the router.
            changeListOwner(currentUserKey, routeFromUserKey);
            cartBean.setRouteFromUserKey(null);
            cartBean.setRouteStatusCode(null);

            // prepend the new note to the existing route notes
            String oldRouteNotes = cartBean.getRouteNotes();
            if (returnNote == null) {
                returnNote = "";
            }
            if (oldRouteNotes != null) {
                returnNote = returnNote + szRouteNoteDelimiter + oldRouteNotes;
            }
            returnNote = StringUtilities.truncateString(returnNote, MAX_NOTES_LENGTH);
            cartBean.setRouteNotes(returnNote);
            setDirty(true);

            // The note is owned by the router, who is now the list's owner, so it is saved with
            // access checks disabled.
            createNote(returnNote, CommerceUtils.getCurrentUserKey(), false);
        } catch (UserNonExistentException e) {
            // A router whose user record no longer exists gets a specific message. Other ownership
            // failures are reported as a failed return.
            throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_RETURN_FAILED_ROUTE_FROM_USER_NON_EXISTENT"), e);
        } catch (InquiryListAPIException e) {
            throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_CART_RETURN"), e);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETURN");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Routes this list to another user, who becomes its owner.
     *
     *   @param routeToUserKey  user to route the list to
     *   @param routeNote  note recorded with the route
     *
     *   @throws InquiryListAPIException CMGT_E_CART_ROUTE
     */
    @Override
    public void routeList(Long routeToUserKey, String routeNote) throws InquiryListAPIException {
        UserBean routeToUser = null;

        // The target user key is checked first, then the bean, then the status transition.
        if (routeToUserKey == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_INVALID_ROUTE_USER");
            throw new InquiryListAPIException(error);
        }

        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        try {
            makeStatusTransition("Route");
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_ROUTE");
            throw new InquiryListAPIException(error, e);
        }

        // only the owner may route the list
        Long owner = cartBean.getOwnedBy();
        Long currentUserKey = CommerceUtils.getCurrentUserKey();
        // Only the current owner may route the list.
        if (owner.longValue() != currentUserKey.longValue()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_ROUTE");
            throw new InquiryListAPIException(error);
        }

        // a list that is already routed cannot be routed again
        Long routeStatus = cartBean.getRouteStatusCode();
        // A null or UNROUTED status is routable; any other route status means the list is already
        // routed.
        if (routeStatus != null && !routeStatus.equals(IRouteStatusConstants.UNROUTED)) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_ROUTE");
            throw new InquiryListAPIException(error);
        }

        try {
            routeToUser = (UserBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserBean");
            routeToUser.setUserKey(routeToUserKey);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_INVALID_ROUTE_USER");
            throw new InquiryListAPIException(error, e);
        }

        try {
            // Ownership moves to the target before the route fields are set. If that fails, the
            // route fields are left as they were.
            changeListOwner(currentUserKey, routeToUserKey);
            cartBean.setRouteFromUserKey(currentUserKey);
            cartBean.setRouteUserKey(routeToUserKey);
            // A freshly routed list is ROUTED_NEW; both ROUTED and ROUTED_NEW allow retrieve and
            // return.
            cartBean.setRouteStatusCode(IRouteStatusConstants.ROUTED_NEW);
            // Routing replaces any earlier route notes instead of prepending to them. The note is
            // cut to 240 characters.
            routeNote = StringUtilities.truncateString(routeNote, MAX_NOTES_LENGTH);
            cartBean.setRouteNotes(routeNote);
            cartBean.setRouteDate(new Timestamp(System.currentTimeMillis()));
            setDirty(true);

            // The target now owns the list, and the note they own is saved with access checks
            // disabled.
            createNote(routeNote, CommerceUtils.getCurrentUserKey(), false);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_ROUTE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Clears all routing information on the list.
     */
    @Override
    public void resetRouteFields() throws InquiryListAPIException {
        try {
            // All routing fields are cleared on the bean. Ownership is not changed, so the current
            // owner stays the owner.
            cartBean.setRouteStatus(null);
            cartBean.setRouteUserKey(null);
            cartBean.setRouteFromUserKey(null);
            cartBean.setRouteStatusCode(null);
            cartBean.setRouteNotes(null);
            setDirty(true);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     *   Deletes this cart after moving it through the "Delete" status transition and
     *   checking delete access.
     */
    @Override
    public void delete() throws InquiryListAPIException {
        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        try {
            // The "Delete" transition must be accepted before access is checked and the bean
            // deleted.
            this.makeStatusTransition("Delete");
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_DELETE");
            throw new InquiryListAPIException(error, e);
        }

        try {
            checkDeleteAccess();
            cartBean.delete();
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_DELETE");
            throw new InquiryListAPIException(error, e);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_DELETE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Given an array of bean line items, move them to the specified cart.
     *   This method does not use SKUs.
     *
     *   @param cartToMoveTo        [ShoppingCart] object
     *   @param lineItems           [LineItemBean[]]
     *
     *   @return   The ShoppingCart object that the lines were moved to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    protected ShoppingCart moveLinesToCart(ShoppingCart cartToMoveTo, LineItemBean[] lineItems) throws InquiryListAPIException {
        // Lines are added to the target before they are removed here, so a failed add leaves this
        // list unchanged. A failed delete leaves the lines in both lists.
        try {
            // add line items to given cart
            cartToMoveTo.addLineItems(lineItems);

            // delete copied line items from current cart
            deleteLineItems(lineItems);

            return cartToMoveTo;
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COPY_LINES_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Given an array of line keys, move the lines to the specified cart.
     *   This method uses LineKeys to identify the lines to move.
     *
     *   @param cartToMoveTo        [ShoppingCart] object
     *   @param lineKeys            [Long[]] array of line keys to move in current list.
     *
     *   @return   The ShoppingCart object that the lines were moved to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    public ShoppingCart moveLinesToCart(ShoppingCart cartToMoveTo, Long[] lineKeys) throws InquiryListAPIException {
        // An empty source list moves nothing and returns the target unchanged.
        int lineCount = cartBean.getLineItemCount();
        try {
            if (lineCount > 0) {
                // identify source line items to move by looking up their beans given their line keys
                LineItemBean[] lineItemsArray = getLineItemBeansForMajorAndItsMinors(lineKeys);

                // add or move line items to given cart
                moveLinesToCart(cartToMoveTo, lineItemsArray);
            }

            return cartToMoveTo;
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COPY_LINES_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Given an array of bean line keys, move them to the specified cart.
     *   This method is based on line keys.
     *
     *   @param toCart        [IInquiryList] object
     *   @param selectedLineKeys            [Long[]] array of line keys to move in current list.
     *
     *   @return   The ShoppingCart object that the lines were moved to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    @Override
    public IInquiryList moveLinesToList(IInquiryList toCart, Long[] selectedLineKeys) throws InquiryListAPIException {
        ShoppingCart cartToMoveTo = (ShoppingCart) toCart;
        this.moveLinesToCart(cartToMoveTo, selectedLineKeys);
        return cartToMoveTo;
    }//moveLinesToList()

    /**
     *   Given an array of bean line keys, move them to the existing cart.
     *   This method is based on line keys.
     *
     *   @param toCartKey        [Long] Object id of the target to move line items to.
     *   @param selectedLineKeys            [Long[]] array of line keys to move in current list.
     *
     *   @return   The ShoppingCart object that the lines were Moved to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    @Override
    public IInquiryList moveLinesToList(Long toCartKey, Long[] selectedLineKeys) throws InquiryListAPIException {
        ShoppingCart cartToMoveTo = (ShoppingCart) getCart(toCartKey);
        this.moveLinesToCart(cartToMoveTo, selectedLineKeys);
        return cartToMoveTo;
    }//moveLinesToList()

    /**
     *   Moves the specified lines from the current cart to a new list.
     *
     *   @param szNewCartName The name given to the new list
     *   @param selectedLineKeys            [Long[]] array of line keys to move in current list.
     *
     *   @return   An object of type  IInquiryList that represents the new list
     */
    public IInquiryList moveLinesToNewList(String szNewCartName, Long[] selectedLineKeys) throws InquiryListAPIException {
        IInquiryListFactory listFactory = CommerceAPI.getFactory(getInquiryListType());
        // The new list is transient and is created by the current user but owned by this list's
        // owner. It is not saved here.
        ShoppingCart cartToMoveTo = (ShoppingCart) listFactory.createNewInquiryListTransient(szNewCartName, getCurrencyCode(), getCustomerTypeCode(), CommerceUtils.getCurrentUserKey(), cartBean.getOwnedBy());
        this.moveLinesToCart(cartToMoveTo, selectedLineKeys);

        return cartToMoveTo;
    }

    /**
     *   Given an array of bean line items, copy them to the specified cart.
     *   This method does not use SKUs.
     *
     *   @param cartToCopyTo        [ShoppingCart] object
     *   @param lineItems           [LineItemBean[]]
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    protected ShoppingCart copyLinesToCart(ShoppingCart cartToCopyTo, LineItemBean[] lineItems) throws InquiryListAPIException {
        return copyLinesToCartWithNewQuantities(cartToCopyTo, lineItems, null);
    }

    /**
     *   Given an array of bean line items, copy them to the specified cart.
     *   This method does not use SKUs.
     *
     *   @param cartToCopyTo        [ShoppingCart] object
     *   @param lineItems           [LineItemBean[]]
     *   @param lineKeyToNewQuantityMap [HashMap] (Long):(New Quantity) where (Key) is the LineKey of the Major line item.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    protected ShoppingCart copyLinesToCartWithNewQuantities(ShoppingCart cartToCopyTo, LineItemBean[] lineItems, HashMap lineKeyToNewQuantityMap) throws InquiryListAPIException {
        // add line items to given cart
        cartToCopyTo.addLineItemsWithNewQuantities(lineItems, lineKeyToNewQuantityMap);

        return cartToCopyTo;
    }

    /**
     *   Given an array of line keys that belong to the current cart, copy them to the specified cart.
     *   This method uses line keys.
     *
     *   @param cartToCopyTo        [ShoppingCart] object
     *   @param lineKeys        [Long[]] array of line keys to copy from current list.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    protected ShoppingCart copyLinesToCart(ShoppingCart cartToCopyTo, Long[] lineKeys) throws InquiryListAPIException {
        return copyLinesToCartWithNewQuantities(cartToCopyTo, lineKeys, null);
    }

    /**
     *   Given an array of line keys that belong to the current cart, copy them to the specified cart.
     *   This method uses line keys.
     *
     *   @param cartToCopyTo        [ShoppingCart] object
     *   @param lineKeys        [Long[]] array of line keys to copy from current list.
     *   @param newQuantities   [Long[]]  optional - array of quantities corresponding to lineKeys
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    protected ShoppingCart copyLinesToCartWithNewQuantities(ShoppingCart cartToCopyTo, Long[] lineKeys, Long[] newQuantities) throws InquiryListAPIException {
        // An empty key array copies nothing; a null array is not accepted.
        int lineCount = lineKeys.length;
        try {
            if (lineCount > 0) {
                // identify source line items to copy by looking up their beans given their line keys
                LineItemBean[] lineItemsArray = getLineItemBeansForMajorAndItsMinors(lineKeys);

                // for each line key, keep track of its new quantity
                HashMap lineKeyToNewQuantityMap = null;
                if (newQuantities != null) {
                    // When new quantities are given there must be exactly one per selected line
                    // key.
                    if (lineCount != newQuantities.length) {
                        String error = CommerceBundle.getString("CMGT_E_MISMATCH_NUMBER_LINES_QUANTITY");
                        throw new InquiryListAPIException(error);
                    }

                    lineKeyToNewQuantityMap = new HashMap();
                    for (int i=0; i<lineCount; i++) {
                        // Quantities are keyed by source line key. addLineItemsWithNewQuantities
                        // looks them up through each copied major line's source key.
                        lineKeyToNewQuantityMap.put(lineKeys[i], newQuantities[i]);
                    }
                }

                // add line items to given cart
                copyLinesToCartWithNewQuantities(cartToCopyTo, lineItemsArray, lineKeyToNewQuantityMap);
            }

            return cartToCopyTo;
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COPY_LINES_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Given an array of bean line keys, copy them to the specified cart.
     *   This method is based on line keys.
     *
     *   @param toCart        [IInquiryList] object
     *   @param selectedLineKeys            [Long[]] array of line keys to copy in current list.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    @Override
    public IInquiryList copyLinesToList(IInquiryList toCart, Long[] selectedLineKeys) throws InquiryListAPIException {
        return copyLinesToListWithNewQuantities(toCart, selectedLineKeys, null);
    }

    /**
     *   Given an array of bean line keys, copy them to the specified cart.
     *   This method is based on line keys.
     *
     *   @param toCart                      [IInquiryList] object
     *   @param selectedLineKeys            [Long[]] array of line keys to copy in current list.
     *   @param quantities                  [Long[]] array of quantities to update copied line items.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    @Override
    public IInquiryList copyLinesToListWithNewQuantities(IInquiryList toCart, Long[] selectedLineKeys, Long[] quantities) throws InquiryListAPIException {
        ShoppingCart cartToCopyTo = (ShoppingCart) toCart;
        this.copyLinesToCartWithNewQuantities(cartToCopyTo, selectedLineKeys, quantities);
        return cartToCopyTo;
    }

    /**
     *   Given an array of bean line keys, copy them to the specified cart.
     *   This method is based on line keys.
     *
     *   @param toCartKey        [Long] Object id of the target to copy line items to.
     *   @param selectedLineKeys            [Long[]] array of line keys to copy in current list.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    public IInquiryList copyLinesToList(Long toCartKey, Long[] selectedLineKeys) throws InquiryListAPIException {
        return copyLinesToListWithNewQuantities(toCartKey, selectedLineKeys, null);
    }

    /**
     *   Given an array of bean line keys, copy them to the specified cart.
     *   This method is based on line keys.
     *
     *   @param toCartKey        [Long] Object id of the target to copy line items to.
     *   @param selectedLineKeys            [Long[]] array of line keys to copy in current list.
     *   @param quantities                  [Long[]] array of quantities to update copied line items.
     *
     *   @return   The ShoppingCart object that the lines were copied to
     *
     *   @exception InquiryListAPIException - CMGT_E_COPY_LINES_FAILURE
     */
    public IInquiryList copyLinesToListWithNewQuantities(Long toCartKey, Long[] selectedLineKeys, Long[] quantities) throws InquiryListAPIException {
        ShoppingCart cartToCopyTo = (ShoppingCart) getCart(toCartKey);

        this.copyLinesToCartWithNewQuantities(cartToCopyTo, selectedLineKeys, quantities);
        return cartToCopyTo;
    }

    /**
     *   Similar to the 'Save As' functionality, this method copies the specified lines
     *   from the current cart to a new list.
     *
     *   @param szNewCartName The new name given to the new copy of a list
     *   @param selectedLineKeys            [Long[]] array of line keys to copy in current list.
     *
     *   @return   An object of type  IInquiryList that represents the new list
     */
    public IInquiryList copyLinesToNewList(String szNewCartName, Long[] selectedLineKeys) throws InquiryListAPIException {
        IInquiryListFactory listFactory = CommerceAPI.getFactory(getInquiryListType());
        // The new list is transient and is created by the current user but owned by this list's
        // owner. It is not saved here.
        ShoppingCart cartToCopyTo = (ShoppingCart) listFactory.createNewInquiryListTransient(szNewCartName, getCurrencyCode(), getCustomerTypeCode(), CommerceUtils.getCurrentUserKey(), cartBean.getOwnedBy());
        this.copyLinesToCart(cartToCopyTo, selectedLineKeys);

        return cartToCopyTo;
    }

    /**
     *   Adds the array of LineItemBeans to the cart. This method is used when copying the contents of a list.  The array
     *   contains both top (major) and minor line items.  Minor lines are re-linked to the copies of their parents.
     *
     *   @param LineItemBean[] lineItemsToAdd array of bean objects (with Configuration information)
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected void addGenericLineItems(LineItemBean[] lineItemsToAdd) throws InquiryListAPIException {
        // Add each line item into the logged on users shopping cart using the API
        try {
            // A null array adds nothing.
            if (lineItemsToAdd == null) {
                return;
            }

            // setup a place to stash reconfigured configurations
            newConfigContainerTable = new Hashtable();

            // Unlike addLineItemsWithNewQuantities, each line here is added through
            // addGenericLineItem.
            int noLineItems = lineItemsToAdd.length;
            for (int i = 0; i < noLineItems; i++) {
                addGenericLineItem(lineItemsToAdd[i]);
            }

            // Create a Hashtable mapping the 'original' line key (stored as a String in ConfigContainer) to the
            //  LineKey of its copy
            Hashtable parentChildKeysNew = new Hashtable();

            // enumerate through the line items, collecting the major ones
            ListIterator iter = cartBean.getLineItemIterator();
            // Same relinking as in addLineItemsWithNewQuantities: copied major lines are mapped by
            // the source key stored in ConfigContainer.
            while (iter.hasNext()) {
                LineItemBean thisCartsLineItem = (LineItemBean) iter.next();
                Long lineKeyNew = thisCartsLineItem.getLineKey();
                Long parentKeyNew = thisCartsLineItem.getParentLineKey();
                if (parentKeyNew == null) {// is it a major line item?
                    String szLineKeyInConfigContainer = thisCartsLineItem.getConfigContainer();
                    if (szLineKeyInConfigContainer != null) {
                        parentChildKeysNew.put(szLineKeyInConfigContainer, lineKeyNew);
                    }
                }
            }

            // for any copied line items, if their parent line keys points to an 'original' (source) line key, replace it
            // with the 'new' line key copy
            iter = cartBean.getLineItemIterator();
            while (iter.hasNext()) {
                LineItemBean thisCartsLineItem = (LineItemBean) iter.next();

                Long parentKeyNew = thisCartsLineItem.getParentLineKey();
                // Every minor line in the list is considered here, not only newly copied ones.
                // copyContentsToNewList calls this on a new, empty list, where all lines are
                // copies.
                if (parentKeyNew != null) {// is it a minor line item (has a parent)?
                    String szParentKeyNew = String.valueOf(parentKeyNew);
                    Long actualParentKey = (Long) parentChildKeysNew.get(szParentKeyNew);
                    if (actualParentKey != null) {
                        thisCartsLineItem.setParentLineKey(actualParentKey);
                    }
                }
            }

            // the ILineItemContainers within the cart need to have their links back to the cart correct.
            fixUpILineItemContainerLinksAfterCopy();

            // initial cartLine processing is finished, reset this
            newConfigContainerTable = null;
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }//addGenericLineItems

    /**
     *   Adds the array of LineItemBeans to the cart. This method is used when duplicating/copying carts.  The array
     *   contains both top (major) and minor line items.
     *
     *   @param LineItemBean[] lineItemsToAdd array of bean objects (with Configuration information)
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public void addLineItems(LineItemBean[] lineItemsToAdd) throws InquiryListAPIException {
        addLineItemsWithNewQuantities(lineItemsToAdd, null);
    }//addLineItems();

    /**
     *   Adds the array of LineItemBeans to the cart. This method is used when duplicating/copying carts.  The array
     *   contains both top (major) and minor line items.  Minor lines are re-linked to the copies of their parents.
     *
     *   @param LineItemBean[] lineItemsToAdd array of bean objects (with Configuration information)
     *   @param HashMap        lineKeyToNewQuantityMap map of (LineKey):(QuantityAsLong) that holds quantities for major lines
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public void addLineItemsWithNewQuantities(LineItemBean[] lineItemsToAdd, HashMap lineKeyToNewQuantityMap) throws InquiryListAPIException {
        // Add each line item into the logged on users shopping cart using the API
        try {
            // A null array adds nothing and leaves the relinking state untouched.
            if (lineItemsToAdd == null) {
                return;
            }

            // setup a place to stash reconfigured configurations
            newConfigContainerTable = new Hashtable();

            // All lines are copied before any relinking, because a copied minor line's new parent
            // key is known only once its major line's copy exists.
            int noLineItems = lineItemsToAdd.length;
            for (int i = 0; i < noLineItems; i++) {
                addLineItem(lineItemsToAdd[i]);
            }

            // Create a Hashtable mapping the 'original' line key (stored as a String in ConfigContainer) to the
            //  LineKey of its copy
            Hashtable parentChildKeysNew = new Hashtable();

            // enumerate through the line items, collecting the major ones
            ListIterator iter = cartBean.getLineItemIterator();
            // Maps each copied major line's source key, kept as a string in ConfigContainer, to
            // the copy's new line key. Only major lines are mapped, since in a configuration every
            // minor line's parent is a major line.
            while (iter.hasNext()) {
                LineItemBean thisCartsLineItem = (LineItemBean) iter.next();
                Long lineKeyNew = thisCartsLineItem.getLineKey();
                Long parentKeyNew = thisCartsLineItem.getParentLineKey();
                if (parentKeyNew == null) {// is it a major line item?
                    String szLineKeyInConfigContainer = thisCartsLineItem.getConfigContainer();
                    if (szLineKeyInConfigContainer != null) {
                        parentChildKeysNew.put(szLineKeyInConfigContainer, lineKeyNew);
                    }
                }
            }

            // for any copied line items, if their parent line keys points to an 'original' (source) line key, replace it
            // with the 'new' line key copy
            iter = cartBean.getLineItemIterator();
            while (iter.hasNext()) {
                LineItemBean thisCartsLineItem = (LineItemBean) iter.next();

                // Only lines copied in this list are relinked. A line already in the target list
                // whose parent key happens to match a source key is left alone.
                Boolean wasNewlyCopied = thisCartsLineItem.getNewlyCopied();
                if (wasNewlyCopied != null && wasNewlyCopied.booleanValue()) {
                    Long parentKeyNew = thisCartsLineItem.getParentLineKey();
                    if (parentKeyNew != null) {// is it a minor line item (has a parent)?
                        String szParentKeyNew = String.valueOf(parentKeyNew);
                        // The parent key is turned into a string to match the form stored in
                        // ConfigContainer. A minor line whose parent was not among the copied
                        // lines keeps the source parent key.
                        Long actualParentKey = (Long) parentChildKeysNew.get(szParentKeyNew);
                        if (actualParentKey != null) {
                            thisCartsLineItem.setParentLineKey(actualParentKey);
                        }
                    }
                }
            }

            // the ILineItemContainers within the cart need to have their links back to the cart correct.
            fixUpILineItemContainerLinksAfterCopy();

            // initial cartLine processing is finished, reset this
            newConfigContainerTable = null;

            // if the HashMap of Major line keys w/ new quantities is not null, then go thru each line item
            // and update the quantity to the new value
            if (lineKeyToNewQuantityMap != null) {
                // Quantities are changed only after relinking, because changeQuantity scales a
                // major line's minor lines and needs them attached to the copy.
                iter = cartBean.getLineItemIterator();
                while (iter.hasNext()) {
                    LineItemBean thisCartsLineItem = (LineItemBean) iter.next();

                    Boolean wasNewlyCopied = thisCartsLineItem.getNewlyCopied();
                    if (wasNewlyCopied != null && wasNewlyCopied.booleanValue()) {
                        Long parentKeyNew = thisCartsLineItem.getParentLineKey();
                        if (parentKeyNew == null) {// is it a major line item (no parent)?
                            // obtain lineKey of line item being copied
                            Long sourceLineKey = thisCartsLineItem.getSourceKey();
                            // The map is keyed by source line key, and each copied major line is
                            // expected to have an entry in it. Going through changeQuantity keeps
                            // minor lines in proportion, and requires the target list to be
                            // modifiable.
                            if (sourceLineKey != null) {
                                // now get new quantity (as a Long) from HashMap
                                Long newQuantity = (Long) lineKeyToNewQuantityMap.get(sourceLineKey);
                                // if the quantity is different than the default copied quantity, then go ahead and update
                                // the quantity to the user's desired value
                                if (!newQuantity.equals(thisCartsLineItem.getQuantity())) {
                                    // go thru method so that minor lines are scaled as well
                                    changeQuantity(thisCartsLineItem.getLineKey(), newQuantity);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }//addLineItemsWithNewQuantities();

    /**
     *   Post process the newly copied line items.<BR>
     *   Ensures that the ILineItemContainers that existed for this cart (if it were a configuration)
     *  are correctly restored and linked to the newly copied line items.
     */
    protected void fixUpILineItemContainerLinksAfterCopy() throws InquiryListAPIException {
        // Copy callers must have set up newConfigContainerTable; a null table means this ran
        // outside a copy.
        if (newConfigContainerTable == null) {
            throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_MISSING_MAPPING_TABLE"));
        }

        // nothing to do if no configurations were copied
        if (newConfigContainerTable.isEmpty()) {
            // An empty table means no copied line carried a configuration.
            return;
        }

        try {
            IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");

            // install a hashtable cross-referencing all new line items by their source line key
            HashMap srcToDestLineKeyMap = new HashMap();

            // Maps source line keys to copy line keys for every line that has a source key,
            // including copies of minor lines.
            ListIterator iter = cartBean.getLineItemIterator();
            while (iter.hasNext()) {
                LineItemBean lib = (LineItemBean) iter.next();
                // only line items that were copied have a source key
                if (lib.getSourceKey() != null) {
                    srcToDestLineKeyMap.put(lib.getSourceKey(), lib.getLineKey());
                }
            }

            // now go through all new ILineItemContainer and update the ILineItem line keys
            Set keySet = newConfigContainerTable.keySet();
            Iterator keyIter = keySet.iterator();
            while (keyIter.hasNext()) {
                Long majorLineKey = (Long) keyIter.next();
                ILineItemContainer newConfig = (ILineItemContainer) newConfigContainerTable.get(majorLineKey);

                // pull all the ILineItem from the new configuration
                ArrayList configLineItems = newConfig.getAllLineItems();
                for (int i = 0; i < configLineItems.size(); i++) {
                    ILineItem configLineItem = (ILineItem) configLineItems.get(i);
                    // A configuration line without a commerce key has no cart line, for example an
                    // invisible item, and is left unchanged.
                    Long oldCommerceKey = configLineItem.getCommerceItemKey();
                    if (oldCommerceKey != null) {
                        Long newCommerceKey = (Long) srcToDestLineKeyMap.get(oldCommerceKey);
                        // Each cart line referenced by the configuration must have been copied
                        // with it. Copying a configured major line without its minor lines fails
                        // here with both keys in the message.
                        if (newCommerceKey == null) {
                            MessageFormat mf = new MessageFormat(rbCommerceBizAPI.getString("CMGT_E_CANT_MAP_CONFIG_COMMERCE_KEY"));
                            Object[] o1 = new Object[2];
                            o1[0] = String.valueOf(majorLineKey);
                            o1[1] = String.valueOf(configLineItem.getCommerceItemKey());
                            String error = mf.format(o1);
                            throw new InquiryListAPIException(error);
                        } else {
                            // transform the old commerce key (source line item key) in the ILineItem to the new commerce key
                            if (log.isDebugEnabled()) {
                                log.debug("fixUpILineItemContainerLinksAfterCopy - remapping old CommerceItemKey " + oldCommerceKey + " -> " + newCommerceKey);
                            }
                            configLineItem.setCommerceItemKey(newCommerceKey);
                        }
                    }
                }

                // mark the configuration dirty so it is persisted with the copy
                LineItemBean majorLine = getLineItemBean(majorLineKey);
                // Stashing makes the next save() persist the rewritten configuration as a new one
                // for the copied major line.
                stashDirtyConfiguration(majorLine, newConfig);
            }
        } catch (SelnoliaException e) {
            throw new InquiryListAPIException(e);
        }
    }//fixUpILineItemContainerLinksAfterCopy

    /**
     *   Adds a copy of a LineItemBean into the cart.
     *
     *   @param copyFromLineItem LineItemBean line item to copy.
     *
     *   @return LineItemBean newly added line item, as a new object instance, not a reference.
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected LineItemBean addGenericLineItem(LineItemBean copyFromLineItem) throws InquiryListAPIException {
        try {
            // Create a new line item bean
            LineItemBean copyToLineItem = getNewLineItemBean();

            // Get line item keys
            copyToLineItem.generateKeys();

            // Setup the new line item
            copyLineItem(copyFromLineItem, copyToLineItem);

            // Add the line item to the cart
            cartBean.add(copyToLineItem);

            // Automatically cleanup the indices and localized lines
            getIndexHelper().deleteLineItemIndices();

            return copyToLineItem;
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Adds a copy of a LineItemBean into the cart.
     *
     *   @param copyFromLineItem LineItemBean line item to copy.
     *
     *   @return LineItemBean newly added line item, as a new object instance, not a reference.
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected LineItemBean addLineItem(LineItemBean copyFromLineItem) throws InquiryListAPIException {
        try {
            // Create a new line item bean
            LineItemBean copyToLineItem = getNewLineItemBean();

            // Get line item keys
            copyToLineItem.generateKeys();

            // Setup the new line item
            copyLineItem(copyFromLineItem, copyToLineItem);

            // Add the line item to the cart
            cartBean.add(copyToLineItem);

            // Automatically cleanup the indices and localized lines
            getIndexHelper().deleteLineItemIndices();

            return copyToLineItem;
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     * Copies a source line into a new line of this list. It keeps the source line key both as a
     * string in ConfigContainer and as SourceKey, so callers can relink minor lines and
     * configurations once all copies exist. The caller must have set up newConfigContainerTable
     * before copying a line that has a configuration.
     */
    protected void copyLineItem(LineItemBean copyFrom, LineItemBean copyTo) throws InquiryListAPIException {
        if (copyFrom == null || copyTo == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        try {
            // The copy is created and updated by the current user, not by whoever created the
            // source line.
            Long userKey = CommerceUtils.getCurrentUserKey();
            copyTo.setUpdatedBy(userKey);
            copyTo.setCreatedBy(userKey);

            // Copy the data from the input parameters
            copyTo.setQuantity(copyFrom.getQuantity());
            copyTo.setSKU(copyFrom.getSKU());
            copyTo.setDescription(copyFrom.getDescription());
            copyTo.setConfigFlag(copyFrom.getConfigFlag());

            // remember the source line key (as a String) so copied minors can be re-linked to their new parent
            copyTo.setConfigContainer(String.valueOf(copyFrom.getLineKey()));

            // When there is an attached Configuration, copy it, and keep track of the new overall (not line) copy
            Long configurationKey = copyFrom.getConfigurationKey();
            if (configurationKey != null) {
                //  a) obtain configuration
                IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
                // The source configuration is loaded into a new container. The copy itself gets no
                // configuration key, so save() persists this container as a new configuration
                // rather than updating the source's.
                ILineItemContainer newConfig = configuredItem.restore(configurationKey);

                //  b) once everything else is saved, ensure that all of the ILineItem within the configuration are updated
                //      needs to be done when the new LineKeys are known
                if (newConfigContainerTable == null) {
                    // if we arrive here the newConfigContainerTable has not been properly setup
                    String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
                    throw new InquiryListAPIException(error);
                }
                // The container is keyed by the copy's line key.
                // fixUpILineItemContainerLinksAfterCopy later rewrites its commerce keys from
                // source line keys to copy line keys.
                newConfigContainerTable.put(copyTo.getLineKey(), newConfig);
            }

            copyTo.setConfigId(copyFrom.getConfigId());
            // The parent key still points at the source major line. The callers' relinking pass
            // replaces it with the key of the major line's copy.
            copyTo.setParentLineKey(copyFrom.getParentLineKey());

            copyTo.setLineType(copyFrom.getLineType());
            copyTo.setLineName(copyFrom.getLineName());

            // The saved list price and its save flag are copied as they are, so a copied line
            // keeps the price it had in the source list.
            copyTo.setSavedListPrice(copyFrom.getSavedListPrice());

            // if auxiliary prices are enabled, copy relevant price detail
            if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
                copyLineItemAuxPrices(copyTo.getLineItemAuxSavedListPriceIterator(), LineItemAuxSavedListPriceBean.class, copyFrom.getLineItemAuxSavedListPriceIterator(), false);
            }

            copyTo.setSavePriceFlag(copyFrom.getSavePriceFlag());
            copyTo.setCurrencyLookupCode(copyFrom.getCurrencyLookupCode());
            copyTo.setSupplierKey(copyFrom.getSupplierKey());
            // SourceKey drives both the quantity lookup in addLineItemsWithNewQuantities and the
            // key map in fixUpILineItemContainerLinksAfterCopy.
            copyTo.setSourceKey(copyFrom.getLineKey());

            // Wishlist Implementation - note where this came from
            if (copyFrom instanceof WishlistLineItemBean) {
                copyTo.setWishListSourceCartKey(copyFrom.getShoppingCartKey());
            }

            copyTo.setSeparatelyShipped(copyFrom.getSeparatelyShipped());

            copyTo.setTempName(copyFrom.getName());
            copyTo.setTempCatalogDescription(copyFrom.getCatalogDescription());
            copyTo.setTempServiceFlag(copyFrom.getServiceFlag());
            copyTo.setTempServiceMaintenanceModelKey(copyFrom.getServiceMaintenanceModelKey());
            copyTo.setTempUnitOfMeasureCode(copyFrom.getUnitOfMeasureCode());

            // Update the pickupable and shippable flags in the copy
            copyTo.setTempPickupableFlag(copyFrom.getPickupableFlag());
            copyTo.setTempShippableFlag(copyFrom.getShippableFlag());

            // Flag the line item as newly copied
            copyTo.setNewlyCopied(new Boolean(true));
        } catch (SelnoliaException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }


    /**
     *   Adds the SKU/quantity combinations to the end of the line item list.
     *
     *   @param sku String[] SKU item to add
     *   @param quantity Long[] quantity of item
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public Vector addLineItems(String sku[], Long quantity[]) throws InquiryListAPIException {
        // A null array returns null rather than an empty Vector.
        if (sku == null || quantity == null) return null;
        Hashtable parameters = new Hashtable();
        parameters.put("skus", sku);
        parameters.put("qtys", quantity);

        return this.addLineItems(parameters);
    }//addLineItems()

    /**
     *   Adds the SKU/quantity combination to the end of the line item list.
     *
     *   @param sku String SKU item to add
     *   @param quantity Long quantity of item
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    @Override
    public IInquiryListLineItem addLineItem(String sku, Long quantity) throws InquiryListAPIException {
        if (sku == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw ex;
        }

        if (quantity == null) {
            // A missing quantity counts as 1.
            quantity = new Long(1);
        }

        Hashtable parameters = new Hashtable();
        parameters.put("sku", sku);
        parameters.put("qty", quantity);

        return this.addLineItem(parameters);
    }//addLineItem()

    /**
     *   Adds the SKU/quantity combinations to the end of the line item list.
     *
     *   @return Vector This Vector holds InquiryListAddSKUInfo values for SKUs that were not added to the cart due to an error
     *
     *   @param parameters Hashtable This hashtable contains 2 arrays containing the SKUs and their quantities
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    @Override
    public Vector addLineItems(Hashtable parameters) throws InquiryListAPIException {
        Vector badSKUs = new Vector();

        // The SKU and quantity arrays are kept in fields, so they outlive this call. A null
        // parameters table leaves the previous call's arrays in place.
        extractInputParameters(parameters);

        if (skus == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        int noSKUsToAdd = skus.length;
        IInquiryListLineItem newLine = null;
        for (int i = 0; i < noSKUsToAdd; i++) {
            Hashtable lineParam = null;
            try {
                // the line parameters are captured first so they can be reported if adding fails
                lineParam = getLineItemParameters(i);

                // add the line
                newLine = addLineItem(lineParam);
            } catch (InquiryListAPIException e) {
                // now log the problem
                InquiryListAddSKUInfo skuAddError = new InquiryListAddSKUInfo(lineParam, e);
                badSKUs.add(skuAddError);

                // log detailed error to log file
                log.debug(e.getMessage());
            }
        }
        return badSKUs;
    }

    /**
     *   Adds the SKU/quantity combination to the end of the line item list, either merging it into an
     *   existing line or adding it through addLineItemConfigurable.
     *
     *   @param parameters hash with keys "qty" and "sku"
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public IInquiryListLineItem addLineItem(Hashtable parameters) throws InquiryListAPIException {
        // Check to see that the cart is currently modifiable
        if (!isModifiable()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        IInquiryListLineItem newLine = null;
        LineItemBean addedLine = null;
        try {
            // The merge preference decides between raising an existing line's quantity and always
            // adding a new line.
            boolean bMergeLines = LegacyPreferences.getBoolean("BusinessRule.Quotes.mergeLineItemsInProductList");
            if (bMergeLines) {
                addedLine = mergeNewLineIntoCart(parameters);
            } else {
                addedLine = this.addLineItemConfigurable(parameters);
            }

            // Create an API object clone to return
            newLine = getLineItem(addedLine);

            // Automatically cleanup the indices and localized lines
            getIndexHelper().deleteLineItemIndices();

            return newLine;
        } catch (InquiryListAPIException e) {
            log.debug(e.getMessage());
            throw e;
        }
    }//addLineItem()

    /**
     * Adds a coupon as a single line of quantity 1. A blank or unknown ID, a coupon already in the
     * list, or an invalid status stops the add.
     */
    public IInquiryListLineItem addCoupon(String couponID) throws InquiryListAPIException {
        try {
            if (couponID == null || couponID.trim().length() == 0) {
                throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_INVALID"));
            }

            // The duplicate check is made with the ID as given and again, after lookup, with the
            // coupon's own ID, in case the two differ.
            IInquiryListLineItem couponLine = getCouponLineItem(couponID);

            if (couponLine != null) {
                throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_ALREADY_EXISTS"));
            }

            IRdBizCoupon coupon = CouponsAPI.getCoupon(couponID);
            if (coupon == null) {
                throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_INVALID"));
            }

            couponLine = getCouponLineItem(coupon.getCouponID());
            if (couponLine != null) {
                throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_ALREADY_EXISTS"));
            }

            Long currency = getCurrencyCode();
            Long vertical = getCustomerTypeCode();

            // validate against the actual owner of the cart
            int status = coupon.isValid(currency, vertical, getOwnerKey());

            // statuses 0, 50 and 60 allow the coupon to be added
            if (status != 0 && status != 50 && status != 60) {
                // Only statuses 0, 50 and 60 allow the coupon. 20, 70 and 80 get their own
                // messages, and any other status is reported as invalid.
                switch (status) {
                    case 20:
                        throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_EXPIRED_OR_NOT_EFFECTIVE"));

                    case 70:
                        throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_NOT_ENABLED"));

                    case 80:
                        throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_ASSIGNMENT_INVALID"));

                    default:
                        throw new InquiryListAPIException(CommerceBundle.getString("CMGT_E_COUPON_INVALID"));
                }
            }

            // A coupon line has no SKU. addLineItemConfigurable takes the non-product branch and
            // attaches it under the current stack top, which is empty at top level.
            Hashtable parameters = new Hashtable();
            parameters.put("line_type", ICommerceConstants.COUPON);
            String desc = coupon.getRuleDescription();
            desc = desc == null ? "" : desc;
            String name = coupon.getCouponID();
            parameters.put("line_descr", desc);
            parameters.put("line_name", name);
            parameters.put("qty", new Long(1));

            // The list is marked dirty and its indices are cleared before the line is added.
            setDirty(true);
            getIndexHelper().deleteLineItemIndices();

            return getLineItem(addLineItemConfigurable(parameters));
        } catch (InquiryListAPIException e) {
            // Validation errors pass through with their own message; anything else is wrapped.
            throw e;
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Used when merging lines is enabled. A SKU already on a modifiable, mergeable line has its
     * quantity added to that line. Otherwise a new line is added through addLineItemConfigurable.
     */
    protected LineItemBean mergeNewLineIntoCart(Hashtable params) throws InquiryListAPIException {
        LineItemBean addedLine = null;

        if (params == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        String supersessionMessage =  null;

        // The SKU is required and is trimmed before validation.
        String origSKU = (String) params.get("sku");
        if (origSKU == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error);
        } else {
            origSKU = origSKU.trim();
        }

        Long quantity = (Long) params.get("qty");
        // A missing, zero or negative quantity counts as 1.
        if (quantity == null || quantity.longValue() <= 0) {
            quantity = new Long(1);
        }

        try {
            // Do validation for pricing, PCP configuration and superseded skus
            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);
            boolean isMajor = true;
            boolean doPriceCheck = true;
            CommerceProductValidationResult result = productValidate.validateProduct(this, origSKU, quantity, isMajor, doPriceCheck);
            int errorCode = result.getErrorCode();
            boolean isSuperseded = result.getIsSupersedingSKU();
            // Codes 0, 1040 and 1060 are accepted; a superseded SKU passes regardless of its code
            // here.
            if (!isSuperseded && (errorCode != 0 && errorCode != 1040 && errorCode != 1060)) {
                throw new InquiryListAPIException(result.getErrorString());
            }

            // superseding sku that is inactive will cause an error -- error on original SKU
            if (isSuperseded && errorCode == 1000) {
                throw new InquiryListAPIException(result.getErrorString());
            }

            // update sku to be the superseded sku
            if (isSuperseded) {
                // The search for an existing line uses the superseding SKU, so an old SKU merges
                // into a line already holding its replacement.
                String supersedingSKU = result.getSKU();
                params.put("sku", supersedingSKU);
            }

            ShoppingCartLineItem existingLine = findExistingLine(params);
            if (existingLine != null) {
                // A merged line is flagged as superseded only when the requested SKU was
                // superseded. The supersession message comes from validation.
                addedLine = updateExistingLine(existingLine, params);
                if (isSuperseded) {
                    addedLine.setSupersededFlag(new Boolean(true));
                    addedLine.setSupersessionMessage(result.getSupersessionMessage());
                }
            } else {
                // no existing line found: add the line with the original sku
                params.put("sku", origSKU);
                // A new line gets the original SKU back. addLineItemConfigurable validates it
                // again and swaps in the superseding SKU itself.
                addedLine = addLineItemConfigurable(params);
            }

            return addedLine;
        } catch (InquiryListAPIException e) {
            throw e;
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     * Determines if a line item to be added into the list already exists.<BR>
     *
     * @param params  [Hashtable] - Parameters of the line item being added (requires a 'sku' in the parameters)
     *
     * @return [ShoppingCartLineItem] The matching existing line item, or null.
     *
     */
    protected ShoppingCartLineItem findExistingLine(Hashtable params) throws InquiryListAPIException {
        // Returns the first major line whose SKU equals the trimmed requested SKU. A null or blank
        // SKU never matches.
        ShoppingCartLineItem lineItem = null;
        if (params == null) {
            return null;
        }

        String sku = (String) params.get("sku");
        if (sku == null || sku.trim().length() == 0) {
            return null;
        }

        sku = sku.trim();

        // check to see if any existing lines match the new line's SKU.
        ListIterator iter = getMajorLineItems();
        while (iter.hasNext()) {
            lineItem = (ShoppingCartLineItem) iter.next();

            // Lines that cannot be modified are never merged into.
            if (!lineItem.isModifiable()) {
                continue;
            }

            // Ignore lines that are configured items that are not preconfigured, as configurations cannot be merged.
            if (lineItem.isConfigurableNotPCP() && lineItem.isConfigured()) {
                // A configured line that is not preconfigured is skipped, so each such
                // configuration stays on its own line.
                continue;
            }

            LineItemBean liBean = (LineItemBean) lineItem.getDataBean();

            String lineSKU = liBean.getSKU();

            // The comparison is exact and case-sensitive. Only the requested SKU is trimmed, not
            // the stored one.
            if (lineSKU != null && lineSKU.equals(sku)) {
                return lineItem;
            }
        }

        return null;
    }

    /**
     * Updates an existing line when the user adds a duplicated line, by increasing its quantity.<BR>
     *
     * @param line  [ShoppingCartLineItem] - line item already in the list
     * @param params  [Hashtable] - Hashtable of parameters required to create a new line item.
     *
     * @return [LineItemBean] The line item data bean associated with the line updated.
     *
     * @throws InquiryListAPIException on any errors
     */
    protected LineItemBean updateExistingLine(ShoppingCartLineItem line, Hashtable params) throws InquiryListAPIException {
        LineItemBean liBean = null;

        if (line == null) {
            return null;
        }

        try {
            liBean = (LineItemBean) line.getDataBean();

            if (params == null) {
                return liBean;
            }

            // A missing, zero or negative added quantity counts as 1.
            Long quantity = (Long) params.get("qty");
            if (quantity == null || quantity.longValue() <= 0) {
                quantity = new Long(1);
            }

            // Bump the quantity of the line item...
            Long existingQty = liBean.getQuantity();
            // The quantities are added, e.g. an existing 3 plus an added 2 gives 5.
            existingQty = new Long(existingQty.longValue() + quantity.longValue());
            Hashtable hNewQty = new Hashtable();
            hNewQty.put("qty", existingQty);
            // Going through changeLineItemFields scales the minor lines too. From 3 to 5 a minor
            // line of 6 becomes round(6 × 5/3) = 10.
            this.changeLineItemFields(liBean.getLineKey(), hNewQty);

            return liBean;
        } catch (InquiryListAPIException e) {
            throw e;
        }
    }

    /**
     *   This adds a line item to this shopping cart, validating the product and expanding
     *   preconfigured products, assemblies and configurable models as needed.
     */
    protected LineItemBean addLineItemConfigurable(Hashtable params) throws InquiryListAPIException {
        // Every product and text branch below keeps the stack balanced. addLinePostProcessing
        // pushes the new line, and the branch pops it before returning, so the stack depth on exit
        // matches the depth on entry. While a line sits on top of the stack it is the parent of
        // any line added in the meantime.
        LineItemBean lineItemAdded = null;

        if (params == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        String sku = (String) params.get("sku");
        Long quantity = (Long) params.get("qty");

        // Without a sku this had better be a line that has nothing to do with a product
        if (sku == null) {
            Long lineType = (Long) params.get("line_type");
            if (lineType == null || lineType.compareTo(ICommerceConstants.PRODUCT) == 0) {
                String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
                throw new InquiryListAPIException(error);
            }

            //  Have a nonproduct line type...  this will not have its own children in the configurator.
            LineItemBean parent = null;
            // With no sku the line is attached to whatever is on top of the stack. At top level
            // the stack is empty and the line is a major line.
            if (!stack.isEmpty()) {
                parent = (LineItemBean) stack.lastElement();
            }
            try {
                lineItemAdded = addLineItem(params, parent);
                addLinePostProcessing(lineItemAdded, false, null);
            } catch (ICCException e) {
                String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
                throw new InquiryListAPIException(error, e);
            }
            // The text or coupon line is popped straight away, so it never becomes the parent of a
            // later line.
            stack.removeElement(stack.lastElement());
            return lineItemAdded;
        }

        // Product line with a real SKU.  The stack holds the parent of the line being added.
        sku = sku.trim();
        if (quantity == null || quantity.longValue() <= 0) {
            quantity = new Long(1);
            params.put("qty", quantity);
        }

        try {
            LineItemBean parent = null;
            if (!stack.isEmpty()) {
                parent = (LineItemBean) stack.lastElement();
            }

            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);
            boolean isMajor = true;
            boolean doPriceCheck = true;

            // We need to do a price check when we have a MAJOR line
            // but we have to skip the price check when we have a parent
            if (parent != null) {
                // A line with a parent on the stack is a minor line, so it is validated without a
                // price check. The error code checks below are skipped for it.
                isMajor = false;
                doPriceCheck = false;
            }

            CommerceProductValidationResult result = productValidate.validateProduct(this, sku, quantity, isMajor, doPriceCheck);
            int errorCode = result.getErrorCode();
            boolean isSuperseded = result.getIsSupersedingSKU();
            String supersessionMessage =  result.getSupersessionMessage();

            if (parent == null) {
                // Only major lines are filtered by error code. Codes 0, 1040, 1110 and 1060 let
                // the line through, and a superseded SKU passes here whatever its code.
                // mergeNewLineIntoCart accepts the same codes except 1110.
                if (!isSuperseded && (errorCode != 0 && errorCode != 1040 && errorCode != 1110 && errorCode != 1060)) {
                    throw new InquiryListAPIException(result.getErrorString());
                }

                // superseding sku that is inactive will cause an error -- error on original SKU
                if (isSuperseded && errorCode == 1000) {
                    throw new InquiryListAPIException(result.getErrorString());
                }
            }

            boolean bValidSKU = true;
            boolean bSuperseded = false;

            // From here the SKU returned by validation is used. For a superseded product this is
            // the superseding SKU, not the one passed in params.
            sku = result.getSKU();
            IBizProduct skuBean = result.getIBizProduct();

            if (sku == null || !bValidSKU) {
                if (parent == null) {
                    // There was a validation problem; the item should not be added
                    String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
                    throw new InquiryListAPIException(error);
                } else if (sku != null && !bValidSKU) {
                    // child line for an unknown product: add it as an external product
                    params.put("line_type", ICommerceConstants.EXTERNAL_PRODUCT);
                    lineItemAdded = addLineItem(params, parent);
                    addLinePostProcessing(lineItemAdded, bSuperseded, supersessionMessage);

                    stack.removeElement(stack.lastElement());

                    return lineItemAdded;
                } else {
                    return null;
                }
            } //if sku == null

            // From this point forward, take the validated sku
            params.put("sku", sku);

            // set supplier key from the product being added
            if (parent == null) {
                ArrayList supplierPrices = result.getSupplierPrices();
                if (supplierPrices != null) {
                    // A supplier key is recorded only when pricing found exactly one supplier.
                    // With zero or several suppliers the line gets no supplier key from here.
                    if (supplierPrices.size() == 1) {
                        SupplierPrice supplierPrice = (SupplierPrice) supplierPrices.get(0);

                        Long supplierKey = supplierPrice.getSupplierID();
                        if (supplierKey != null) {
                            params.put("SupplierKey", supplierKey);
                        }
                    }
                }
            }

            // Options:
            // 1) simple item (not configurable, not an assembly)
            // 2) configurable but NOT Pre Configured
            // 3) Pre-Configured (PCP)
            // 4) assembly
            boolean bPreConfigured = false;
            boolean bAssembly = false;

            // A null configurable flag counts as not configurable. The assembly flag is read only
            // for non-configurable products, so a configurable product never takes the assembly
            // branch.
            boolean bConfigurable = skuBean.getIsConfigurable() != null ? (skuBean.getIsConfigurable()).booleanValue() : false;
            if (bConfigurable == true) {
                bPreConfigured = (skuBean.getPreConfigFlag()).equals(IBizProduct.TRUE);
            } else {
                bAssembly = skuBean.getIsAssembly();
            }

            // Option 3 (PCP):  Merge the preconfigured items into the cart
            if (bPreConfigured == true) {
                // only restore the configuration when expanding configs and assemblies
                if (getExpandConfigsAndAssemblies() == true) {
                    // With expansion on, the preconfigured product's stored configuration is added
                    // through addConfiguration. That method pushes and pops its own major line, so
                    // this branch does no stack work of its own.
                    ILineItemContainer configLineContainer = skuBean.restoreConfiguration();
                    LineItemBean config = addConfiguration(null, configLineContainer, quantity);
                    // addConfiguration sets the SKU from the configuration's major line, so the
                    // preconfigured product's SKU is written back over it. Flag "P" also replaces
                    // the "Y" that addConfiguration set.
                    config.setSKU(sku);
                    config.setConfigFlag("P");
                    return config;
                } else {
                    // With expansion off (inside a configuration or an assembly), a preconfigured
                    // product becomes a single line without its configuration. Only a top-level
                    // line is marked "P".
                    lineItemAdded = addLineItem(params, parent);
                    addLinePostProcessing(lineItemAdded, isSuperseded, supersessionMessage);

                    stack.removeElement(stack.lastElement());

                    // Identify that this is a preconfigured item
                    if (parent == null) {
                        lineItemAdded.setConfigFlag("P");
                    }
                    return lineItemAdded;
                }
            }

            // Option 4:  Assembly Item - Explode this into the order
            if (bAssembly == true) {
                lineItemAdded = addLineItem(params, parent);
                addLinePostProcessing(lineItemAdded, isSuperseded, supersessionMessage);

                // Expansion is off while explodeAndAddAssembly and addConfiguration add their
                // lines. Nested assemblies inside them are therefore added as plain lines and not
                // exploded again.
                if (getExpandConfigsAndAssemblies() == true) {
                    explodeAndAddAssembly(skuBean, quantity);
                }

                // The assembly line is popped only after explodeAndAddAssembly. That keeps it on
                // top of the stack while its assembly items are added, so each item is linked to
                // it as its parent.
                stack.removeElement(stack.lastElement());
                return lineItemAdded;
            }

            // Option 1: not preconfigured, not an assembly and not configurable
            if (bConfigurable == false) {
                lineItemAdded = addLineItem(params, parent);
                addLinePostProcessing(lineItemAdded, isSuperseded, supersessionMessage);

                stack.removeElement(stack.lastElement());
                return lineItemAdded;
            }

            // Option 2: configurable but NOT preconfigured; sub-items just get a line
            if (parent != null) {
                // A configurable, non-preconfigured product below a parent gets a plain line
                // without a configuration of its own.
                lineItemAdded = addLineItem(params, parent);
                addLinePostProcessing(lineItemAdded, isSuperseded, supersessionMessage);

                stack.removeElement(stack.lastElement());
                return lineItemAdded;
            }

            // Option 2, top level: start with an empty configuration of the model
            Long modelKey = skuBean.getModelKey();
            // A top-level configurable product must name a model, because an empty configuration
            // for that model is attached to it.
            if (modelKey == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG_INCORRECT_MODEL");
                throw new InquiryListAPIException(error);
            }

            ModelBean mb = (ModelBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelBean");
            mb.setModelKey(modelKey);
            try {
                mb.restore(null, null);
                String modelPath = mb.getXMLFilePath();

                // The new container holds no lines yet. It only names the model file and starts at
                // version "1.0".
                ILineItemContainer newLineItemContainer = (ILineItemContainer) OMWrapper.getObject(ILineItemContainer.class);
                newLineItemContainer.setModelName(modelPath);
                newLineItemContainer.setVersionNumber("1.0");

                lineItemAdded = addLineItem(params, parent);
                addLinePostProcessing(lineItemAdded, isSuperseded, supersessionMessage);
                // The line is popped before the configuration is stashed. A configurable top-level
                // line therefore never acts as a parent for later lines added through this method.
                stack.removeElement(stack.lastElement());

                // attach the new configuration to the top level line item
                stashDirtyConfiguration(lineItemAdded, newLineItemContainer);
                // Flag "R" marks a line whose configuration was created empty here. save()
                // persists it as a new configuration, since the line has no configuration key yet.
                lineItemAdded.setConfigFlag("R");
                return lineItemAdded;

            } catch (Exception e) {
                // Any failure while loading the model or building the container, including a
                // failed stash, is reported as an incorrect model.
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG_INCORRECT_MODEL");
                throw new InquiryListAPIException(error, e);
            }
        } catch (InquiryListAPIException e) {
            // Validation and add failures are logged at debug level and rethrown unchanged,
            // keeping their specific message.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }
            throw e;
        } catch (ICCException e) {
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage());
            }

            // Other ICC failures are wrapped with the generic add-line message.
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   This adds a line item to the cart, setting up its keys, parent and mandatory fields.
     *
     *   @return LineItemBean The newly added line item bean
     *
     *   @exception ICCException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected LineItemBean addLineItem(Hashtable parameters, LineItemBean parent) throws ICCException {
        // Create a new line item bean
        LineItemBean liBean = getNewLineItemBean();

        // when adding a reconfigured line item, use any compatible data from the already added line item
        LineItemBean previousVersionOfLineItem = (LineItemBean) parameters.get("previousVersionOfLineItem");
        // On a reconfigure the previous line's data is copied in first, and the subclass's reset
        // properties are cleared.
        if (previousVersionOfLineItem != null) {
            if (log.isDebugEnabled()) {
                log.debug("addLineItem - matching previous line exists");
            }

            copyLineItem(previousVersionOfLineItem, liBean);
            ArrayList resetProperties = getPropertiesToResetForReconfigure();
            resetLineProperties(liBean, resetProperties);
        } else if (log.isDebugEnabled()) {
            log.debug("addLineItem - no matching previous line found");
        }

        // Get line item keys
        liBean.generateKeys();

        // set the parent
        Long parentLineKey = null;
        // New keys are generated after the copy, so a reused line never keeps its old key. The
        // parent from the stack then replaces the copied parent.
        if (parent != null) {
            parentLineKey = parent.getLineKey();
        }
        liBean.setParentLineKey(parentLineKey);

        // Set the mandatory line item fields
        setMandatoryLineItemFields(parameters, liBean);

        // Add the line item to the cart
        cartBean.add(liBean);

        // Automatically cleanup the indices and localized lines
        getIndexHelper().deleteLineItemIndices();

        // Return the line added
        return liBean;
    }

    /**
     *   Sets the fields of the line item bean from the given parameters, depending on the line type.
     *
     *   @param parameters Hashtable of line parameters
     *   @param liBean The LineItemBean to fill in
     *
     *   @exception ICCException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected void setMandatoryLineItemFields(Hashtable parameters, LineItemBean liBean) throws ICCException {
        // A null table leaves the new line without SKU, quantity or line type.
        if (parameters == null) {
            return;
        }

        // A missing line_type means a product line.
        Long lineType = (Long) parameters.get("line_type");
        if (lineType == null) {
            lineType = ICommerceConstants.PRODUCT;
        }

        // First branch if line type is PRODUCT_LINE
        if (lineType.compareTo(ICommerceConstants.PRODUCT) == 0) {
            // A product line must carry a SKU.
            String sku = (String) parameters.get("sku");
            // assume all strings are non-null
            sku = sku.trim();

            liBean.setSKU(sku);
        } else if (lineType.compareTo(ICommerceConstants.TEXT) != 0 && lineType.compareTo(ICommerceConstants.COUPON) != 0) {
            if (lineType.compareTo(ICommerceConstants.EXTERNAL_PRODUCT) == 0) {
                liBean.setSKU((String) parameters.get("sku"));
                liBean.setLineName((String) parameters.get("skuName"));
                liBean.setDescription((String) parameters.get("skuDesc"));
                // The external price is rounded to list price precision and saved with the save
                // flag set, so pricing keeps the supplied price.
                BigDecimal roundedPrice = CommerceUtils.roundDecimalToListPricePrecision((BigDecimal) parameters.get("skuPrice"));
                liBean.setSavedListPrice(roundedPrice);
                liBean.setSavePriceFlag(new Boolean(true));
                liBean.setCurrencyLookupCode(cartBean.getCurrencyLookupCode());

                // external products use the root enterprise as supplier key
                IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
                Long rootEnterpriseKey = iPartnerMgrAPI.getRootEnterprisePartnerKey();
                liBean.setSupplierKey(rootEnterpriseKey);
            }
        } else {
            // it's a text or coupon line
            liBean.setDescription((String) parameters.get("line_descr"));
            liBean.setLineName((String) parameters.get("line_name"));
        }

        // now we do the mandatory items for all lines, which is quantity, line type, supplier key, etc.
        Long lQuantity = (Long) parameters.get("qty");

        // set user data and other fields
        Long supplierKey = (Long) parameters.get("SupplierKey");
        Long userKey = CommerceUtils.getCurrentUserKey();

        // Update the database fields
        liBean.setCreatedBy(userKey);
        liBean.setUpdatedBy(userKey);
        // Quantity and supplier key are taken from the table as they are. Any defaulting must
        // happen before this point.
        liBean.setQuantity(lQuantity);
        liBean.setLineType(lineType);
        liBean.setSupplierKey(supplierKey);

        // Mark it dirty so that a shopping cart save will persist it
        liBean.setDirty(new Boolean(true));

        setDirty(true);
    }

    /**
     * A null line is ignored, so nothing is pushed for it.
     */
    protected void addLinePostProcessing(LineItemBean lineItemAdded, boolean bSuperseded, String supersessionMessage) throws ICCException {
        if (lineItemAdded != null) {
            // the added line becomes the parent of any lines added next
            stack.addElement(lineItemAdded);

            // Save the superseded flag on the line item.
            if (bSuperseded) {
                // Every added line gets an explicit superseded flag; the message is stored only
                // when it is true.
                lineItemAdded.setSupersededFlag(new Boolean(true));
                lineItemAdded.setSupersessionMessage(supersessionMessage);
            } else {
                lineItemAdded.setSupersededFlag(new Boolean(false));
            }
        }//if lineItemAdded != null
    }

    /**
     *   Adds the assembly items of an assembly product as lines below the current parent.
     *   Expansion of nested configurations and assemblies is turned off while the items are added.
     *
     *   @param skuBean The product whose assembly items are exploded
     *   @param qty qty of the assembly - will be multiplied by the quantity specified in the assembly
     *
     *   @exception ICCException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    protected void explodeAndAddAssembly(IBizProduct skuBean, Long qty) throws InquiryListAPIException, ICCException {
        // Expansion is turned off before the null check, so nested assemblies and configurations
        // are added as plain lines.
        setExpandConfigsAndAssemblies(false);

        // The multiplier is the assembly's quantity, e.g. an item of quantity 4 in an assembly
        // ordered 3 times gets 12.
        int multiplier = qty.intValue();

        if (skuBean == null) {
            return;
        }

        skuBean.restoreAssemblyItems();
        List assemblyItems = skuBean.getAssemblyItems();

        Iterator it = assemblyItems.iterator();
        while (it.hasNext()) {
            IBizAssemblyItem item = (IBizAssemblyItem) it.next();
            // Each assembly item is added under the assembly line, which is still on top of the
            // stack.
            Hashtable assemblyLineParams = getAssemblyLineItemParameters(item, multiplier);
            this.addLineItemConfigurable(assemblyLineParams);
        }

        // reset configuration and assemblies
        setExpandConfigsAndAssemblies(true);
    }//explodeAndAddAssembly()

    /**
     *   Adds a configuration to the list, or replaces the configuration of an existing line.
     *
     *   @param lLineKey - line to reconfigure (null to add a new configuration)
     *   @param configLineContainer -  configuration to add
     *   @param qty - Long - quantity to order of this model/pcp
     *
     *   @return the major line item of the configuration
     *
     *   @exception InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public LineItemBean addConfiguration(Long lLineKey, ILineItemContainer configLineContainer, Long qty) throws InquiryListAPIException {
        int stackDepth = stack.size();
        try {
            boolean savePrice = false;

            // On a reconfigure, we use this map to keep a pointer back to the minor line item beans being removed
            // Then once the new configuration is added, we pass pointers to the original minor line items to help retain data
            LineItemBean lineToReconfigure = null;
            HashMap originalMinorLineItemBeanMap = new HashMap();
            Long configurationKey = null;

            // This is a reconfiguration -- let's do some checking and reset data
            if (lLineKey != null) {
                // Reconfiguring needs an existing line with this key; an unknown key is rejected
                // before anything in the cart changes.
                lineToReconfigure = this.getLineItemBean(lLineKey);
                if (lineToReconfigure == null) {
                    String error = CommerceBundle.getString("CMGT_E_INVALID_LINE_ITEM");
                    InquiryListAPIException ex = new InquiryListAPIException(error);
                    throw ex;
                }

                configurationKey = lineToReconfigure.getConfigurationKey();
            }

            if (configLineContainer == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                throw new InquiryListAPIException(error);
            }

            if (qty == null) {
                qty = new Long(1);
            }

            IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
            String str = configuredItem.toXML(configLineContainer, "UTF-8");
            log.debug(str);

            // Set the state to not explode configs and assemblies
            setExpandConfigsAndAssemblies(false);

            // The multiplier is the ordered quantity of the whole configuration. Every line's
            // quantity in the configuration is multiplied by it, e.g. a minor line of quantity 2
            // ordered 3 times becomes 6.
            int multiplier;
            multiplier = qty.intValue();

            // Obtain the major line item (ILineItem)
            ILineItem majorLine = configLineContainer.getMajorLineItem();
            // The configuration's major line must be visible, carry a SKU and an item id, and have
            // a quantity of exactly 1. The ordered quantity comes only from qty, through the
            // multiplier.
            if (majorLine == null || majorLine.getSku() == null || majorLine.getItemId() == null || majorLine.getIsVisible() == false || majorLine.getQuantity() == 0 || majorLine.getQuantity() != 1) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG_TOP_LEVEL_SKU_INVALID");
                throw new InquiryListAPIException(error);
            }

            Hashtable configLineParams = getConfigurationLineParameters(majorLine, multiplier);
            if (configLineParams == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                throw new InquiryListAPIException(error);
            }

            String sku = (String) configLineParams.get("sku");

            IBizProduct skuBean = CommerceUtils.getBizProduct(sku);
            if (skuBean == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_PRODUCT_ID");
                throw new InquiryListAPIException(error);
            }

            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);
            CommerceProductValidationResult result = productValidate.doPriceCheck(this, skuBean);

            ArrayList supplierPrices = result.getSupplierPrices();
            if (supplierPrices != null) {
                if (supplierPrices.size() == 1) {
                    // Set supplierKey
                    SupplierPrice supplierPrice = (SupplierPrice) supplierPrices.get(0);

                    Long supplierKey = supplierPrice.getSupplierID();
                    if (supplierKey != null) {
                        configLineParams.put("SupplierKey", supplierKey);
                    }
                }
            }

            LineItemBean parent = null;
            LineItemBean lineItemAdded = null;

            if (lineToReconfigure != null) {
                // A reconfigure, update the quantity and sku on the existing line
                lineItemAdded = lineToReconfigure;

                // The subclass can name properties to clear on the reconfigured major line. By
                // default the list is empty and nothing is reset.
                ArrayList resetProperties = getPropertiesToResetForReconfigure();
                resetLineProperties(lineToReconfigure, resetProperties);

                Long lQuantity = (Long) configLineParams.get("qty");

                lineItemAdded.setSKU(sku);

                lineItemAdded.setQuantity(lQuantity);
                lineItemAdded.setSupersededFlag(new Boolean(false));
                // On a reconfigure the existing major line is pushed by hand, because it is not
                // re-added. Minor lines added below then take it as their parent, and the pop
                // after addConfigurationLines removes it.
                stack.addElement(lineItemAdded);

                // remove all minors of the line being reconfigured, keeping copies of them
                ListIterator iter = this.getAllLineItemBeans();
                while (iter.hasNext()) {
                    LineItemBean lineBean = null;
                    try {
                        lineBean = (LineItemBean) iter.next();
                    } catch (Exception e) {
                        log.debug(e.toString());
                        break;
                    }

                    Long parentKey = lineBean.getParentLineKey();
                    // Only direct children of the reconfigured line are collected and removed.
                    // Configurations are added with a flat structure, so that covers every minor
                    // line of the configuration.
                    if (parentKey != null && parentKey.equals(lLineKey)) {
                        // saves current state of minor line item - needed in order to keep user data
                        // when adding a reconfigured configuration
                        LineItemBean safeCopyOfBean = getNewLineItemBean();
                        // The copy is made before the line is removed from the cart list.
                        // addConfigurationLines can then hand it back as
                        // previousVersionOfLineItem, so user data on a surviving minor line is
                        // kept.
                        copyLineItem(lineBean, safeCopyOfBean);
                        // The map is keyed by the old line key. This is the value the
                        // configuration's ILineItem holds as its commerce item key, which is how
                        // addConfigurationLines matches old and new lines.
                        originalMinorLineItemBeanMap.put(lineBean.getLineKey(), safeCopyOfBean);
                        // The old minor lines are removed through the iterator, so deleting them
                        // during the loop keeps the iteration valid.
                        iter.remove();
                    }
                }
            } else {
                // Create a new line for the major item
                lineItemAdded = addLineItem(configLineParams, parent);

                // A new configuration gets a fresh major line under the current stack top. When
                // called from the preconfigured path at top level that is no parent, and
                // addLinePostProcessing pushes the line as parent for the minor lines.
                if (lineItemAdded == null) {
                    String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                    throw new InquiryListAPIException(error);
                }

                boolean bSuperseded = false;
                String supersessionMessage =  null;
                addLinePostProcessing(lineItemAdded, bSuperseded, supersessionMessage);
            }//if lineToReconfigure != null

            // The configuration's major line is pointed at the cart line key. This is the link
            // that lets copies and reconfigures find the matching cart line later.
            majorLine.setCommerceItemKey(lineItemAdded.getLineKey());

            boolean isContainerOnlyConfiguration = configLineContainer.getIsContainerOnly();
            // In a container-only configuration the major line is not shipped separately.
            // Otherwise the flag is cleared to null, not set to true.
            if (isContainerOnlyConfiguration) {
                // the major line of a container only configuration is not shipped separately
                lineItemAdded.setSeparatelyShipped(FALSE);
            } else {
                lineItemAdded.setSeparatelyShipped(null);
            }

            // Identify that this line has a configuration
            lineItemAdded.setConfigFlag("Y");

            // Check if the configurator is allowed to set the price - do this BEFORE adding minor line items
            if (useConfiguratorPrice(majorLine) || useConfigPricesForPreExistingLines()) {
                saveConfiguredPrice(lineItemAdded, majorLine);
                lineItemAdded.setCurrencyLookupCode(cartBean.getCurrencyLookupCode());
            }

            // add all of the sub-components
            ArrayList minorConfigLines = majorLine.getLineItems();
            // Minor lines get the same multiplier and may pick up their previous versions from
            // originalMinorLineItemBeanMap. Original minor lines not matched there stay out of the
            // cart.
            this.addConfigurationLines(minorConfigLines, multiplier, originalMinorLineItemBeanMap, isContainerOnlyConfiguration);

            // pop the stack
            stack.removeElement(stack.lastElement());

            // reset configuration and assemblies
            setExpandConfigsAndAssemblies(true);

            setDirty(true);

            // Automatically cleanup the indices and localized lines
            getIndexHelper().deleteLineItemIndices();

            // mark the configuration for persisting with the cart
            stashDirtyConfiguration(lineItemAdded, configLineContainer);

            // Before this return the configuration was stashed under the major line key, so the
            // next save() persists it. A reconfigured line keeps its configuration key and is
            // updated in place; a new line gets a new configuration.
            return lineItemAdded;
        } catch (SelnoliaException e) {
            throw new InquiryListAPIException(e);
        } finally {
            // restore the stack depth and expansion state when the configuration could not be added
            if (stack.size() > stackDepth) {
                stack.setSize(stackDepth);
            }
            setExpandConfigsAndAssemblies(true);
        }
    }//addConfiguration

    /**
     *   Saves the price determined by the configurator on the cart line item
     */
    protected void saveConfiguredPrice(LineItemBean cartLineItem, ILineItem configurationLine) throws InquiryListAPIException {
        try {
            BigDecimal roundedPrice = CommerceUtils.roundDecimalToListPricePrecision(configurationLine.getPrice());
            cartLineItem.setSavedListPrice(roundedPrice);

            // if auxiliary prices are enabled, copy relevant price detail
            if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
                copyLineItemAuxPricesFromAuxiliaryPriceList(cartLineItem.getLineItemAuxSavedListPriceIterator(), LineItemAuxSavedListPriceBean.class, configurationLine.getAuxilaryPrices(), true);
            }
            cartLineItem.setSavePriceFlag(Boolean.TRUE);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    protected boolean useConfiguratorPrice(ILineItem configLineItem) {
        return configLineItem.getIsPriceLocked();
    }

    /**
     *   Return array properties which should be reset when the configuration is
     *   updated
     */
    protected ArrayList getPropertiesToResetForReconfigure() {
        // by default no properties to reset when doing a reconfigure
        return new ArrayList();
    }

    /**
     * This walks the configuration tree depth first. Each visible line is added through
     * addLineItemConfigurable, which pushes and pops it straight away. Every visible line at any
     * depth therefore ends up as a child of the configuration's major line.
     */
    protected void addConfigurationLines(ArrayList configLines, int multiplier, HashMap originalMinorLineItemBeanMap, boolean isContainerOnlyConfiguration) throws InquiryListAPIException, ICCException {
        if (configLines == null) {
            return;
        }

        int noLines = configLines.size();
        if (noLines <= 0) {
            return;
        }

        for (int i = 0; i < noLines; i++) {
            ILineItem minorLine = (ILineItem) configLines.get(i);
            // Every configuration line, visible or not, must have an item id. One bad line aborts
            // the whole configuration.
            if (minorLine == null || minorLine.getItemId() == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG_NO_ITEM_ID");
                throw new InquiryListAPIException(error);
            }

            // visible items need a positive quantity
            if (minorLine.getIsVisible() && minorLine.getQuantity() <= 0) {
                // A visible line with a quantity of zero or less is rejected. Invisible lines may
                // have any quantity, because they get no cart line.
                String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG_VISIBLE_ITEM_INVALID_QTY");
                throw new InquiryListAPIException(error);
            }

            // Invisible lines add nothing to the cart, but their children are still visited below.
            // Visible children of an invisible line are added as well.
            boolean bVisible = minorLine.getIsVisible();

            //  only visible items get a line in the cart
            if (bVisible == true) {
                Hashtable parameters = getConfigurationLineParameters(minorLine, multiplier);
                if (parameters == null) {
                    String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                    throw new InquiryListAPIException(error);
                }

                try {
                    LineItemBean originalLine = null;
                    Long itemCommerceKey = minorLine.getCommerceItemKey();

                    if (log.isDebugEnabled()) {
                        log.debug("addConfigurationLines - CommerceItemKey = " + itemCommerceKey);
                    }

                    if (itemCommerceKey != null) {
                        // The previous version is removed from the map when it is used, so each
                        // original minor line is reused by at most one new line.
                        originalLine = (LineItemBean) originalMinorLineItemBeanMap.remove(itemCommerceKey);
                    }

                    if (originalLine != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("addConfigurationLines - found matching LineItemBean " + originalLine);
                        }
                        // addLineItem copies the previous version's data into the new line and
                        // then sets new keys, parent and mandatory fields over it.
                        parameters.put("previousVersionOfLineItem", originalLine);
                    } else if (log.isDebugEnabled()) {
                        log.debug("addConfigurationLines - no matching LineItemBean found");
                    }

                    LineItemBean lineItemAddedMinor = addLineItemConfigurable(parameters);
                    if (lineItemAddedMinor == null) {
                        String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                        throw new InquiryListAPIException(error);
                    }

                    // The configuration line now points at its new cart line key, replacing the
                    // old key it was matched by.
                    minorLine.setCommerceItemKey(lineItemAddedMinor.getLineKey());

                    if (isContainerOnlyConfiguration) {
                        // service items without a maintenance model are not shipped separately
                        if (lineItemAddedMinor.getServiceFlag() == null || lineItemAddedMinor.getServiceFlag().intValue() == 0 || lineItemAddedMinor.getServiceMaintenanceModelKey() != null) {
                            // In a container-only configuration, a minor line is shipped
                            // separately unless it is a service item with no maintenance model.
                            lineItemAddedMinor.setSeparatelyShipped(TRUE);
                        } else {
                            lineItemAddedMinor.setSeparatelyShipped(FALSE);
                        }
                    }

                    // A minor line takes the configurator price when the configurator locks it.
                    // Inquiry-list subclasses can also apply it to lines that replaced an earlier
                    // version.
                    if (useConfiguratorPrice(minorLine) || originalLine != null && useConfigPricesForPreExistingLines()) {
                        saveConfiguredPrice(lineItemAddedMinor, minorLine);
                        lineItemAddedMinor.setCurrencyLookupCode(cartBean.getCurrencyLookupCode());
                    }
                } catch (InquiryListAPIException e) {
                    String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CONFIG");
                    throw new InquiryListAPIException(error, e);
                }
            }//if bVisible == true

            /* -----------  Add sub components recursively --------------------------------------- */
            ArrayList configMinorLines = minorLine.getLineItems();
            // The recursion runs even for invisible lines, so visible lines nested under them are
            // still added.
            addConfigurationLines(configMinorLines, multiplier, originalMinorLineItemBeanMap, isContainerOnlyConfiguration);
        }
    }//addConfigurationLines

    /**
     *   On subclasses representing Inquiry Lists, override this method to return true in order
     *   to use the configured price of line items that already exist in the cart.  Otherwise
     *   configured prices will not be used for line items that already exist in the inquiry
     *   list.
     *
     *   @return  boolean
     */
    protected boolean useConfigPricesForPreExistingLines() {
        return false;
    }

    /**
     *   Deletes the coupon line items that have no price.
     **/
    public IInquiryListLineItem[] deleteBadCoupons(boolean doModifiableCheck) throws InquiryListAPIException {
        // A coupon without a price counts as bad. Each is deleted with its minor lines, and the
        // doModifiableCheck flag is passed through.
        ArrayList arrayListDeletedCoupons = new ArrayList();

        // fetch the coupons
        ListIterator iter = getCoupons();
        while (iter.hasNext()) {
            IInquiryListLineItem line = (IInquiryListLineItem) iter.next();

            // a bad coupon is one where the price is null
            BigDecimal price = line.getPrice();
            if (price == null) {
                IInquiryListLineItem[] deletedCoupons = deleteLineItem(line.getDataBean().getLineKey(), doModifiableCheck);

                int noDeletedCoupons = deletedCoupons.length;
                for (int i=0; i<noDeletedCoupons; i++) {
                    arrayListDeletedCoupons.add(deletedCoupons[i]);
                }
            }
        }

        // change array list to an array of IInquiryListLineItem objects
        return (IInquiryListLineItem[]) arrayListDeletedCoupons.toArray(new IInquiryListLineItem[arrayListDeletedCoupons.size()]);
    }//deleteBadCoupons()

    /**
     *   Deletes the major line items in the list along with their sub-items
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_DELETE_LINE_ITEM
     */
    public void deleteLineItems(LineItemBean[] lineItems) throws InquiryListAPIException {
        // get number of line items to delete
        int noLinesToDelete = lineItems.length;

        // Only major lines are deleted here; their minor lines go with them. A minor line listed
        // without its major line stays in the list.
        for (int i = 0; i < noLinesToDelete; i++) {
            if (lineItems[i].getParentLineKey() == null) {
                // delete major line item and its minor line items, if any
                deleteLineItem(lineItems[i].getLineKey());
            }
        }
    }//deleteLineItems()

    /**
     *   Deletes the list of line items and their sub-items
     *
     *   @return the line items that were deleted
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_DELETE_LINE_ITEM
     */
    public IInquiryListLineItem[] deleteLineItems(Long[] lineKeys) throws InquiryListAPIException {
        // get number of line items to delete
        int noLinesToDelete = lineKeys.length;

        ArrayList arrayListDeletedLines = new ArrayList();

        // go thru each line item and delete them.
        for (int i = 0; i < noLinesToDelete; i++) {
            // Each key deletes its line and all its minor lines, and every deleted line is
            // returned.
            IInquiryListLineItem[] deletedLines = deleteLineItem(lineKeys[i]);

            int noDeletedLines = deletedLines.length;
            for (int j=0; j<noDeletedLines; j++) {
                arrayListDeletedLines.add(deletedLines[j]);
            }
        }

        // change array list to an array of IInquiryListLineItem objects
        return (IInquiryListLineItem[]) arrayListDeletedLines.toArray(new IInquiryListLineItem[arrayListDeletedLines.size()]);
    }//deleteLineItems()

    /**
     *   Deletes the line item and all the sub-items within
     *
     *   @param lineKey Primary key of the line item
     *   @return the line items that were deleted
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_DELETE_LINE_ITEM
     */
    public IInquiryListLineItem[] deleteLineItem(Long lineKey) throws InquiryListAPIException {
        // The single-key form always checks that the list and the line can be modified.
        boolean doModifiableCheck = true;

        return deleteLineItem(lineKey, doModifiableCheck);
    }//deleteLineItem()

    /**
     *   Deletes the line item and all the sub-items within
     *
     *   @param lineKey Primary key of the line item
     *   @return the line items that were deleted
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_DELETE_LINE_ITEM
     */
    public IInquiryListLineItem[] deleteLineItem(Long lineKey, boolean doModifiableCheck) throws InquiryListAPIException {
        // Check to see that the cart is currently modifiable
        if (doModifiableCheck && !isModifiable()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        ArrayList deletedLines = new ArrayList();
        // Look up the line item with the given key
        try {
            IInquiryListLineItem lineItem = getLineItem(lineKey);
            // An unknown line key is reported with the same error code as a line that cannot be
            // modified.
            if (lineItem == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
                throw ex;
            }

            if (doModifiableCheck && !lineItem.getIsModifiable()) {
                String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
                throw ex;
            }

            // Delete any sub items.
            Iterator minorLines = lineItem.getMinorLines().iterator();

            // Minor lines are deleted before the major line.
            while (minorLines.hasNext()) {
                IInquiryListLineItem minorLine = (IInquiryListLineItem) minorLines.next();

                deletedLines.add(minorLine);
                minorLine.getDataBean().delete();
            }//while minor lines

            //  The last thing to do is delete the major; this also queues the line's configuration for deletion
            deletedLines.add(lineItem);
            // The major line's configuration is queued for deletion before the bean is deleted, so
            // the next save() removes it.
            cleanupConfigurationOnLineRemoval(lineItem);
            lineItem.getDataBean().delete();
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_DELETE_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }

        // Indicate that the cart has been worked with... set dirty state
        setDirty(true);

        // Automatically cleanup the indices and localized lines
        getIndexHelper().deleteLineItemIndices();

        // Return the list of deleted line items...
        return (IInquiryListLineItem[]) deletedLines.toArray(new IInquiryListLineItem[deletedLines.size()]);
    }//deleteLineItem()

    /**
     *   The user deleted a line item, clean up any ancillary resources such as configurations
     *
     *   @return void
     */
    protected void cleanupConfigurationOnLineRemoval(IInquiryListLineItem lineItem) throws InquiryListAPIException {
        // The stored configuration is queued for removal at the next save, and any unsaved change
        // to it is dropped.
        Long lineKey = lineItem.getDataBean().getLineKey();

        // if there is a pre-existing configuration, make sure it is deleted as well
        Long configurationKey = lineItem.getDataBean().getConfigurationKey();
        if (configurationKey != null) {
            if (deadConfigurations == null) {
                deadConfigurations = new Vector();
            }
            // queues the configuration for deletion during the save
            deadConfigurations.add(configurationKey);
        }

        // if there is a dirty configuration, make sure to remove it
        if (dirtyConfigurations != null) {
            // Dropping the dirty entry stops save() from persisting a configuration for a line
            // that no longer exists.
            dirtyConfigurations.remove(lineKey);
        }
    }//cleanupConfigurationOnLineRemoval

    /**
     *   Changes the quantity of a set of line items to the specified value.
     *
     *   @param lineKeys Primary IDs of the line items to be updated
     *   @param changeParams values to change to
     *
     *   @return the updated line items
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_MODIFY_LINE_ITEM
     */
    public IInquiryListLineItem[] changeLineItemFields(Long[] lineKeys, Hashtable changeParams) throws InquiryListAPIException {
        if ((lineKeys == null) || (changeParams == null)) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        // Only new quantities are read, under the key "qtys", and matched to lineKeys by index.
        extractChangeParameters(changeParams);

        int noLines = lineKeys.length;
        ArrayList arrayListUpdatedLines = new ArrayList();

        for (int i = 0; i < noLines; i++) {
            Hashtable lineItemChangeParams = getChangeLineItemParameters(i);
            // A line with no quantity at its index is skipped.
            if (lineItemChangeParams != null) {
                IInquiryListLineItem[] updatedLines = changeLineItemFields(lineKeys[i], lineItemChangeParams);

                int noUpdatedLines = updatedLines.length;
                for (int j=0; j<noUpdatedLines; j++) {
                    arrayListUpdatedLines.add(updatedLines[j]);
                }
            }
        }

        // change array list to an array of IInquiryListLineItem objects
        return (IInquiryListLineItem[]) arrayListUpdatedLines.toArray(new IInquiryListLineItem[arrayListUpdatedLines.size()]);
    }

    /**
     *   Changes the quantity of the line item to the specified value.
     *
     *   @param lineKey Primary IDs of the line item to be updated
     *   @param changeParams Hashtable containing field names and their new values
     *
     *   @return the updated line items
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_MODIFY_LINE_ITEM
     */
    public IInquiryListLineItem[] changeLineItemFields(Long lineKey, Hashtable changeParams) throws InquiryListAPIException {
        // Check to see that the cart is currently modifiable
        if (!isModifiable()) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        if (changeParams == null) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
            throw ex;
        }

        // Only "qty" is applied; a table without it changes nothing and returns an empty array.
        Long newQuantity = (Long) changeParams.get("qty");

        IInquiryListLineItem[] updatedLines = null;
        if (newQuantity == null) {
            updatedLines = new IInquiryListLineItem[0];
            return updatedLines;
        }

        updatedLines = changeQuantity(lineKey, newQuantity);

        setDirty(true);

        return updatedLines;
    }//changeLineItemFields()

    /**
     *   Changes the quantity of a set of line items to the specified value.
     *
     *   @param lineKeys Primary IDs of the line items to be updated
     *   @param quantity quantity to set to
     *
     *   @return the updated line items
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_MODIFY_LINE_ITEM
     */
    public IInquiryListLineItem[] changeQuantity(Long lineKeys[], Long quantity[]) throws InquiryListAPIException {
        if ((lineKeys == null) || (quantity == null)) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        int noLines = lineKeys.length;
        int noQuantities = quantity.length;

        // There must be exactly one quantity per line key.
        if (noLines != noQuantities) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        ArrayList arrayListUpdatedLines = new ArrayList();

        for (int i = 0; i < noLines; i++) {
            IInquiryListLineItem[] updatedLines = changeQuantity(lineKeys[i], quantity[i]);

            int noUpdatedLines = updatedLines.length;
            for (int j=0; j<noUpdatedLines; j++) {
                arrayListUpdatedLines.add(updatedLines[j]);
            }
        }

        // change array list to an array of IInquiryListLineItem objects
        return (IInquiryListLineItem[]) arrayListUpdatedLines.toArray(new IInquiryListLineItem[arrayListUpdatedLines.size()]);
    }//changeQuantity()

    /**
     *   Changes the quantity of a single line item, scaling its minor lines proportionally.
     *
     *   @param lineKey Primary IDs of the line items to be updated
     *   @param newQuantity quantity to set to
     *
     *   @return the updated line items
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_MODIFY_LINE_ITEM
     */
    public IInquiryListLineItem[] changeQuantity(Long lineKey, Long newQuantity) throws InquiryListAPIException {
        // Changing a quantity scales every minor line by the same factor as the major line. A
        // quantity of zero or less deletes the line and its minor lines instead.
        try {
            // Check to see that the cart is currently modifiable
            if (!isModifiable()) {
                String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
                throw ex;
            }

            if (cartBean == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
                throw new InquiryListAPIException(error);
            }

            long qty = newQuantity.longValue();
            // Zero or a negative quantity deletes the line with the modifiable checks on. The
            // return value is then the deleted lines, not updated ones.
            if (qty <= 0) {
                // remove the line item if qty 0
                return deleteLineItem(lineKey);
            } else {
                // find the line item that matches the lineKey
                IInquiryListLineItem lineItem = getLineItem(lineKey);

                ArrayList updatedLines = new ArrayList();
                if (lineItem != null && !lineItem.getIsModifiable()) {
                    String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
                    InquiryListAPIException ex = new InquiryListAPIException(error);
                    ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
                    throw ex;
                }

                if (lineItem != null) {
                    Long lOrigQty = lineItem.getDataBean().getQuantity();
                    long origQty = 0;
                    if (lOrigQty != null) {
                        origQty = lOrigQty.longValue();
                    }

                    // Nothing is updated or returned when the quantity does not change.
                    if (origQty != qty) {
                        // Go through all the minor line items and change their quantity proportionally.
                        // This needs to be done to accomodate configuratons and assemblies.
                        Iterator minorLines = lineItem.getMinorLines().iterator();
                        IInquiryListLineItem minorLine;

                        // The factor is computed in float, e.g. from 2 to 5 gives 2.5.
                        float multiplier = (float) qty / (float) origQty;

                        while (minorLines.hasNext()) {
                            minorLine = (IInquiryListLineItem) minorLines.next();
                            long minorQty = minorLine.getDataBean().getQuantity();
                            // With factor 2.5 a minor line of 3 becomes round(7.5) = 8 and one of
                            // 1 becomes round(2.5) = 3. Math.round on a float returns an int.
                            long newQty = Math.round(minorQty * multiplier);
                            // A shrinking quantity never removes a minor line. From 10 to 1 a
                            // minor line of 2 gives round(0.2) = 0 and is kept at 1.
                            if (newQty <= 0) {
                                newQty = 1;
                            }

                            minorLine.getDataBean().setQuantity(new Long(newQty));
                            updatedLines.add(minorLine);
                        }

                        // The major line's quantity is also recomputed through the factor rather
                        // than set directly, e.g. 2 × 2.5 = 5.
                        long newMajorQty = Math.round(origQty * multiplier);
                        if (newMajorQty <= 0) {
                            newMajorQty = 1;
                        }

                        lineItem.getDataBean().setQuantity(new Long(newMajorQty));

                        // mark the line item dirty so the change is persisted
                        lineItem.getDataBean().setDirty(new Boolean(true));

                        updatedLines.add(lineItem);
                    }
                }

                // The list is marked dirty even when no quantity changed.
                setDirty(true);

                // change array list to an array of IInquiryListLineItem objects
                return (IInquiryListLineItem[]) updatedLines.toArray(new IInquiryListLineItem[updatedLines.size()]);
            }// else
        } catch (InquiryListAPIException e) {
            throw e;
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }

    }//changeQuantity()

    /**
     *   Set name of cart
     *
     *   @param name The name for the Cart
     *
     *   @return void
     *
     *   @throws InquiryListAPIException CMGT_E_CART_NAME_CHANGE
     */
    @Override
    public void setName(String name) throws InquiryListAPIException {
        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        // A null name is refused, but an empty name is accepted.
        if (name == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_BAD_CART_NAME");
            throw new InquiryListAPIException(error);
        }

        // The name is cut to MAX_CART_NAME_LENGTH (45) and is not checked for uniqueness.
        try {
            // Check name length;
            name = StringUtilities.truncateString(name, MAX_CART_NAME_LENGTH);

            // Note: this does not check that the name is unique
            cartBean.setName(name);
            setDirty(true);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_NAME_CHANGE");
            throw new InquiryListAPIException(error, e);
        }
    }//setName()

    /**
     *   Updates the currencyLookupCode for the cart
     *
     *   @param currencyLookupCode numeric code for the desired currency, use CommerceUtils to get this code
     *
     *   @return void
     *
     *   @throws InquiryListAPIException CMGT_E_INVALID_CURRENCY_CODE
     */
    public void setCurrencyLookupCode(Long currencyLookupCode) throws InquiryListAPIException {
        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        try {
            // check if valid currency code
            if (currencyLookupCode != null) {
                // The lookup is only a check: an unknown code throws. A null code is allowed and
                // clears the currency.
                CommerceUtils.getCurrencyForCode(currencyLookupCode.intValue());
            }

            cartBean.setCurrencyLookupCode(currencyLookupCode);
            setDirty(true);
        } catch (ICCException e) {
            String error = CommerceBundle.getString("CMGT_E_INVALID_CURRENCY_CODE");
            throw new InquiryListAPIException(error, e);
        }
    }// setCurrencyLookupCode()

    /**
     *   Sets the Vertical Market of the shopping cart
     *
     *   @param verticalMarketLookupCode indicates the vertical market representation on this list
     *
     *   @return void
     *
     *   @throws InquiryListAPIException CMGT_E_INVALID_VERTICAL_MARKET_CODE
     */
    public void setVerticalMarketLookupCode(Long verticalMarketLookupCode) throws InquiryListAPIException {
        if (cartBean == null) {
            String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_CART_BEAN");
            throw new InquiryListAPIException(error);
        }

        try {
            // check if valid vertical code
            if (verticalMarketLookupCode != null) {
                // The lookup is only a check: an unknown code throws. A null code is allowed and
                // clears the vertical market.
                CommerceUtils.getVerticalForCode(verticalMarketLookupCode.intValue());
            }

            cartBean.setCustomerTypeCode(verticalMarketLookupCode);
            setDirty(true);
        } catch (ICCException e) {
            String error = CommerceBundle.getString("CMGT_E_INVALID_VERTICAL_MARKET_CODE");
            throw new InquiryListAPIException(error, e);
        }
    }//setVerticalMarketLookupCode()

    /** This method informs the API whether to expand configurations and assemblies or not
     *
     *   @param state boolean whether to expand or not
     *
     *   @return void
     */
    protected void setExpandConfigsAndAssemblies(boolean state) {
        // While false, addLineItemConfigurable adds preconfigured products and assemblies as
        // single lines without expanding them.
        bExpandConfigAndAssemblies = state;
    }//setExpandConfigsAndAssemblies

    /**
     *   Returns whether to expand or not
     *
     *   @return boolean
     */
    protected boolean getExpandConfigsAndAssemblies() {
        return bExpandConfigAndAssemblies;
    }//getExpandConfigsAndAssemblies

    /**
     *   Returns a hashtable representing the input parameters for inserting a line item for an Assembly Item
     *
     *   @param assemblyItem assembly item
     *   @param multiplier int to multiply the quantity of each item by
     *
     *   @return Hashtable
     */
    protected Hashtable getAssemblyLineItemParameters(IBizAssemblyItem assemblyItem, int multiplier) {
        String assemblySKU = assemblyItem.getSKUName();
        Long assemblyQty = assemblyItem.getQuantity();
        // The item quantity is multiplied by the assembly quantity in int arithmetic, e.g. 4 × 3 =
        // 12.
        int totalQty = assemblyQty.intValue() * multiplier;

        Hashtable parameters = new Hashtable();

        boolean bTextAssemblyItem = assemblyItem.isTextItem();
        // A text item becomes a text line; a null name or description becomes an empty string.
        if (bTextAssemblyItem) {
            // It has a name and description
            parameters.put("line_type", ICommerceConstants.TEXT);
            String desc = assemblyItem.getDescription() == null ? "" : assemblyItem.getDescription();
            String name = assemblyItem.getName() == null ? "" : assemblyItem.getName();

            parameters.put("line_descr", desc);
            parameters.put("line_name", name);
        } else {
            parameters.put("sku", assemblySKU);
        }

        parameters.put("qty", new Long(totalQty));
        return parameters;
    }//getAssemblyLineItemParameters

    /**
     *   Returns a hashtable representing the input parameters for inserting a line item
     *
     *   @param pcpItem LineItem  from BOM definition -
     *   @param multiplier int to multiply the quantity of each item by
     *
     *   @return Hashtable
     */
    protected Hashtable getConfigurationLineParameters(ILineItem pcpItem, int multiplier) {
        String pcpSKU = pcpItem.getSku();
        Long pcpQty = new Long(pcpItem.getQuantity());
        if (pcpQty == null) {
            return null;
        }

        boolean bTextLineItem = false;
        // A null or blank SKU turns the configuration line into a text line.
        if (pcpSKU == null || pcpSKU.trim().compareTo("") == 0) {
            bTextLineItem = true;
        }

        Hashtable parameters = new Hashtable();

        if (bTextLineItem) {
            parameters.put("line_type", ICommerceConstants.TEXT);
            String desc = null;
            if (pcpItem.getDescription() != null) {
                desc = pcpItem.getDescription();
                parameters.put("line_descr", desc);
            }
            parameters.put("line_name", pcpItem.getName());
        } else {
            parameters.put("sku", pcpSKU);
            // Name, description and price are passed on only when all three are present.
            if (pcpItem.getName() != null && pcpItem.getDescription() != null && pcpItem.getPrice() != null) {
                parameters.put("skuName", pcpItem.getName());
                parameters.put("skuDesc", pcpItem.getDescription());
                parameters.put("skuPrice", pcpItem.getPrice());
            }
        }

        // The configured quantity is multiplied by the configuration's order quantity, e.g. 2 × 3
        // = 6.
        int totalQty = pcpQty.intValue() * multiplier;
        parameters.put("qty", new Long(totalQty));
        return parameters;
    }

    /**
     *   Returns a hashtable representing the input parameters for changing a line item
     *
     *   @param noLine int index of the line whose parameters will be returned
     *
     *   @return Hashtable
     */
    protected Hashtable getChangeLineItemParameters(int noLine) {
        Hashtable lineParam = new Hashtable();

        // Returns null when no quantities were extracted or the index is past the end of the
        // array, so the caller skips that line.
        if (newQtys == null) {
            return null;
        }

        try {
            lineParam.put("qty", newQtys[noLine]);
            return lineParam;
        } catch (Exception e) {
            return null;
        }
    }//getChangeLineItemParameters()

    /**
     *   Returns a hashtable representing the input parameters for inserting a line item
     *
     *   @param noLine int index of the line whose parameters will be returned
     *
     *   @return Hashtable
     */
    protected Hashtable getLineItemParameters(int noLine) {
        Hashtable lineParam = new Hashtable();

        // Reads the arrays stored by extractInputParameters. Hashtable rejects null values, so
        // each SKU and quantity at this index must be non-null.
        if (skus == null || qtys == null) {
            return null;
        }

        lineParam.put("sku", skus[noLine]);
        lineParam.put("qty", qtys[noLine]);

        return lineParam;
    }//getLineItemParameters()

    /**
     *   Assigns internal values from the Hashtable param.  Only quantity is stored for these edits
     */
    protected void extractChangeParameters(Hashtable parameters) {
        if (parameters == null) {
            return;
        }

        // When parameters is null the stored quantities are left as they are.
        newQtys = (Long[]) parameters.get("qtys");
    }//extractChangeParameters()

    /**
     *   Assigns internal values from the Hashtable param.
     */
    protected void extractInputParameters(Hashtable parameters) {
        if (parameters == null) {
            return;
        }

        // When parameters is null the stored arrays are left as they are.
        skus = (String[]) parameters.get("skus");
        qtys = (Long[]) parameters.get("qtys");
    }//extractInputParameters()

    /**
     *   Accesses pricing rules engine to update this shopping cart line items with pricing rules
     *
     *   @throws InquiryListAPIException: CMGT_E_PRICING
     */
    @Override
    public void fillCartWithPrices() throws InquiryListAPIException {
        boolean runRules = true;
        fillCartWithPrices(runRules);
    }//fillCartWithPrices()

    /**
     *   Accesses pricing rules engine to update this shopping cart line items with pricing rules,
     *   with runRules optionally turned off
     *
     *   @param runRules  whether not not to run the rules engine and calculate rule pricing
     *   @throws InquiryListAPIException
     */
    public void fillCartWithPrices(boolean runRules) throws InquiryListAPIException {
        try {
            ICommercePricing pricing = (ICommercePricing) OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.ICommercePricing");
            pricing.fillListWithPrices(this, runRules);
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }//fillCartWithPrices(boolean)

    /**
     *   Fills the given line with remote prices
     *
     *   @throws InquiryListAPIException: CMGT_E_PRICING
     */
    @Override
    public void fillWithRemotePrices(Long lineKey) throws InquiryListAPIException {
        try {
            ICommercePricing pricing = (ICommercePricing) OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.ICommercePricing");
            pricing.fillLineWithRemotePrices(this, lineKey);
        } catch (Exception e) {
            throw new InquiryListAPIException(e);
        }
    }//fillWithRemotePrices()

    /**
     *   Accesses pricing to update this shopping cart line items with Manufacturers prices, using the
     *   root enterprise partner and its default customer type and currency.
     *
     *   @throws InquiryListAPIException: CMGT_E_PRICING
     */
    public void fillCartWithMfgPrices() throws InquiryListAPIException {
        try {
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");

            // use the root enterprise partner key to get Enterprise Mfg Pricing.
            Long enterprisePartnerKey = iPartnerMgrAPI.getRootEnterprisePartnerKey();
            // Manufacturer prices use the root enterprise partner's default customer type and
            // currency, not this list's own.
            PricingAPIHelper pricingHelper = APIPriceListAttribute.getCutomerTypeAndCurrency(enterprisePartnerKey);
            Long mfgCustomerType = pricingHelper.getDefaultCustomerType();
            Long mfgCurrencyCode = pricingHelper.getDefaultCurrencyCode();

            ICommercePricing pricing = (ICommercePricing) OMWrapper.getObjectByName("com.selnolia.api.apps.commerce.ICommercePricing");

            // no coupons or promotion rules
            boolean runRules = false;

            // Rules are off, so no coupons or promotions are applied; the list owner is still
            // passed in.
            pricing.fillListWithPrices(this, enterprisePartnerKey, mfgCustomerType, mfgCurrencyCode, getOwnerKey(), runRules);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }//fillCartWithMfgPrices()

    /**
     * Sets this ShoppingCarts internal discount vector.<BR>
     * This vector is used by ICommercePricing to hold information about discounts and promotions used
     * @param discountVector
     */
    @Override
    public void setDiscountVector(Vector discountVector) {
        // The Vector is stored by reference, so changes made by pricing afterwards are visible
        // here.
        this.discountVector = discountVector;
    }

    /**
     *   Sets the mandatory cart/list attributes before any data can reside in this class.
     *
     *   @return void
     */
    protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType, Long createdBy, Long ownedBy) throws ICCException {
        // The creator is recorded as both creator and last updater.
        cartBean.setUpdatedBy(createdBy);
        cartBean.setCreatedBy(createdBy);

        cartBean.setCurrencyLookupCode(currencyCode);
        cartBean.setCustomerTypeCode(customerType);

        // A null owner leaves the bean's owner untouched.
        if (ownedBy != null) {
            cartBean.setOwnedBy(ownedBy);
        }

        // the partner key on the cart is the owner's partner
        Long partnerKey = CommerceUtils.getCurrentUsersPartnerKey();
        if (ownedBy != null) {
            // The partner key follows the owner. When the owner is not the current user, it is
            // read from the owner's contact record.
            if(!ownedBy.equals(CommerceUtils.getCurrentUserKey())) {
                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
                IRdUserContact user = iUserMgrAPI.getUserContactHelper(ownedBy, false).getDataBean();
                partnerKey = user.getPartnerKey();
            }
        }

        cartBean.setPartnerKey(partnerKey);

        // A null or empty name gets the default new-list name, then it is cut to 45 characters.
        if (name == null || name.length() == 0) {
            name = NEW_CART_NAME;
        }

        // Check name length;
        name = StringUtilities.truncateString(name, MAX_CART_NAME_LENGTH);

        cartBean.setName(name);
    }//setMandatoryCartFields()

    /**
     *   Sets the Dirty flag for the cart.
     *
     *   @param b true if dirty, false otherwise
     */
    public void setDirty(boolean b) throws InquiryListAPIException {
        try {
            Boolean bDirty = new Boolean(b);
            cartBean.setDirty(bDirty);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }//setDirty()

    /**
     *   Get cart dirty flag
     *
     *   @return boolean
     */
    @Override
    public boolean isDirty() {
        try {
            Boolean bDirty = getDataBean().getDirty();
            // A null dirty flag means clean.
            if (bDirty == null) {
                return false;
            } else if (bDirty.booleanValue()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Failures reading the flag are logged at info level and reported as clean.
            log.info(e.getMessage());
            return false;
        }
    }//isDirty()

    /**
     *   Adds external line items.  Returns any line items that generated errors.
     *   The key parameters MUST BE skus, skuNames, skuDescs, prices (BigDecimal[]), and qtys.
     *
     *   @param parameters Hashtable This hashtable contains arrays of the SKUs, their name, descriptions, prices and their quantities
     *
     *   @return Vector Vector of line items that were not added
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_ADD_LINE_ITEM
     */
    public Vector addExternalLineItems(Hashtable parameters) throws InquiryListAPIException {
        // Check to see that the list is currently modifiable
        if (!isModifiable()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        Vector badSKUs = new Vector();

        // These arrays are read by index in step with skus, so each must be at least as long as
        // skus.
        skus = (String[]) parameters.get("skus");
        skuNames = (String[]) parameters.get("skuNames");
        skuDescs = (String[]) parameters.get("skuDescs");
        skuPrices = (BigDecimal[]) parameters.get("prices");
        qtys = (Long[]) parameters.get("qtys");

        String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
        if (skus == null) {
            throw new InquiryListAPIException(error);
        }

        int noSKUsToAdd = skus.length;

        for (int i = 0; i < noSKUsToAdd; i++) {
            Hashtable lineParam = null;
            try {
                // the line parameters are captured first so they can be reported if adding fails
                lineParam = new Hashtable();

                // Each entry is checked on its own. A bad entry is recorded in the returned Vector
                // and the loop goes on with the next one.
                String sku = skus[i];
                String skuName = skuNames[i];
                String skuDesc = skuDescs[i];
                BigDecimal skuPrice = skuPrices[i];
                Long qty = qtys[i];

                // A blank SKU or a missing price is rejected. A null SKU is not rejected by this
                // check.
                if ((sku != null && sku.trim().length() == 0) || skuPrice == null) {
                    throw new InquiryListAPIException(error);
                }

                if (skuName == null) {
                    skuName = "";
                }

                if (skuDesc == null) {
                    skuDesc = "";
                }

                // Hashtable rejects null values, so the sku and qty entries must be non-null here.
                lineParam.put("sku", sku);
                lineParam.put("skuName", skuName);
                lineParam.put("skuDesc", skuDesc);
                lineParam.put("skuPrice", skuPrice);
                lineParam.put("qty", qty);
                lineParam.put("line_type", ICommerceConstants.EXTERNAL_PRODUCT);

                // an external line must not be a catalog product
                IBizProduct skuBean = CommerceUtils.getBizProduct(sku);
                // An external line may not use a SKU that exists in the catalog. Catalog products
                // must go through addLineItem.
                if (skuBean != null) {
                    throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_VALID_PRODUCT_ID"));
                }

                LineItemBean addedLine = null;

                // With merging enabled, an identical external line has its quantity increased
                // instead of a second line being added.
                boolean bMergeLines = LegacyPreferences.getBoolean("BusinessRule.Quotes.mergeLineItemsInProductList");

                if (bMergeLines) {
                    addedLine = updateExistingExternalLine(lineParam);
                    if (addedLine == null) {
                        // External lines are always added at top level, with no parent.
                        addedLine = addLineItem(lineParam, null);
                    }
                } else {
                    addedLine = addLineItem(lineParam, null);
                }

                setDirty(true);

                // Automatically cleanup the indices and localized lines
                getIndexHelper().deleteLineItemIndices();
            } catch (ICCException e) {
                // add to list of skus not added
                InquiryListAddSKUInfo skuAddError = new InquiryListAddSKUInfo(lineParam, e);
                badSKUs.add(skuAddError);
            }
        }

        return badSKUs;
    } // addExternalLineItems()

    /**
     * Adds an external line item to the list. The key parameters to consider are:<BR>
     * <li>sku</li>
     * <li>skuName</li>
     * <li>skuDesc</li>
     * <li>skuPrice - BigDecimal</li>
     * <li>qty</li>
     *
     *
     * @param lineParam [HashTable] Hash table encoding the parameters of a line item:
     * @return The line added
     *
     * @throws InquiryListAPIException on error
     */
    public IInquiryListLineItem addExternalLineItem(Hashtable lineParam) throws InquiryListAPIException {
        // Check to see that the list is currently modifiable
        if (!isModifiable()) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            InquiryListAPIException ex = new InquiryListAPIException(error);
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        try {
            String sku = (String) lineParam.get("sku");
            String skuName = (String) lineParam.get("skuName");
            String skuDesc = (String) lineParam.get("skuDesc");
            BigDecimal skuPrice = (BigDecimal) lineParam.get("skuPrice");
            Long qty = (Long) lineParam.get("qty");

            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            // A blank SKU or a missing price is rejected before the line is looked up.
            if ((sku != null && sku.trim().length() == 0) || skuPrice == null) {
                throw new InquiryListAPIException(error);
            }

            if (skuName == null) {
                skuName = "";
            }

            if (skuDesc == null) {
                skuDesc = "";
            }

            // The caller's table is changed in place: line_type is set to an external product.
            lineParam.put("line_type", ICommerceConstants.EXTERNAL_PRODUCT);

            // an external line must not be a catalog product
            IBizProduct skuBean = CommerceUtils.getBizProduct(sku);
            // A SKU known to the catalog is refused as an external line.
            if (skuBean != null) {
                error = rbCommerceBizAPI.getString("CMGT_E_VALID_PRODUCT_ID");
                throw new InquiryListAPIException(error);
            }

            LineItemBean addedLine = null;
            boolean bMergeLines = LegacyPreferences.getBoolean("BusinessRule.Quotes.mergeLineItemsInProductList");
            if (bMergeLines) {
                // With merging enabled, an identical external line has its quantity increased
                // instead of a second line being added.
                addedLine = updateExistingExternalLine(lineParam);
                if (addedLine == null) {
                    addedLine = addLineItem(lineParam, null);
                }
            } else {
                addedLine = addLineItem(lineParam, null);
            }

            setDirty(true);

            IInquiryListLineItem liLine = getLineItem(addedLine);

            return liLine;
        } catch (InquiryListAPIException e) {
            throw e;
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_COULD_NOT_ADD_LINE_ITEM");
            throw new InquiryListAPIException(error, e);
        }
    } //addExternalLineItem

    /**
     * Updates an existing external line when the user adds a duplicated line, by increasing its quantity.<BR>
     *
     * @param parameters  [Hashtable] - Parameters of the line item being added
     *
     * @return [LineItemBean] The line item data bean associated with the line updated, or null if none matched.
     *
     * @throws ICCException on any errors
     */
    protected LineItemBean updateExistingExternalLine(Hashtable parameters) throws ICCException {
        // Merges an external line only when SKU, name, description and saved price all match an
        // existing modifiable major line. It returns null when nothing matched, and the caller
        // then adds a new line.
        if (parameters == null) {
            return null;
        }

        String sku = (String) parameters.get("sku");
        String skuName = (String) parameters.get("skuName");
        String skuDesc = (String) parameters.get("skuDesc");
        BigDecimal skuPrice = (BigDecimal) parameters.get("skuPrice");
        Long qty = (Long) parameters.get("qty");

        // The SKU must be non-null here.
        sku = sku.trim();

        // saved prices are rounded to list price precision, so compare against the rounded price
        BigDecimal roundedSkuPrice = skuPrice == null ? null : CommerceUtils.roundDecimalToListPricePrecision(skuPrice);

        // check to see if any existing lines match the new line. If one is found
        // then we should just update the quantity on the existing line.
        ListIterator iter = getMajorLineItems();
        while (iter.hasNext()) {
            ShoppingCartLineItem lineItem = (ShoppingCartLineItem) iter.next();

            if (!lineItem.isModifiable()) {
                continue;
            }

            // Ignore lines that are configured items that are not preconfigured, as configurations cannot be merged.
            if (lineItem.isConfigurableNotPCP() && lineItem.isConfigured()) {
                continue;
            }

            LineItemBean lib = (LineItemBean) lineItem.getDataBean();

            String lineSKU = lib.getSKU();

            String lineSKUName = lib.getLineName();
            String lineSKUDesc = lib.getDescription();
            BigDecimal lineSKUPrice = lib.getSavedListPrice();

            // If a match is found on SKU, name, description and price, then update line quantity
            if (lineSKU != null && lineSKU.equals(sku) && lineSKUName != null && lineSKUName.equals(skuName) && lineSKUDesc != null && lineSKUDesc.equals(skuDesc) && lineSKUPrice != null && lineSKUPrice.equals(roundedSkuPrice)) {
                // Price matching uses BigDecimal.equals on the price rounded to list price
                // precision, so 2.0 and 2.00 given for the same line match.
                if (qty == null || qty.longValue() <= 0) {
                    // A missing, zero or negative added quantity counts as 1.
                    qty = new Long(1);
                }

                // Bump the quantity of the line item...
                Long existingQty = lib.getQuantity();
                existingQty = new Long(existingQty.longValue() + qty.longValue());
                // The quantity is set directly. Unlike updateExistingLine, minor lines are not
                // scaled.
                lib.setQuantity(existingQty);

                return lib;
            }//if found a match
        }//while iter.hasNext();

        return null;
    }//updateExistingExternalLine()

    /**
     *   Copies the contents of the current cart to a new one with the
     *   name passed.
     *
     *   @param name String name for new cart (optional, defaults to a copy name based on the current name)
     *
     *   @return Object newly created cart
     *
     *   @throws InquiryListAPIException: CMGT_CART_DUPLICATE_FAILURE
     */
    public IInquiryList duplicate(String name, Long newOwnerKey) throws InquiryListAPIException {
        // Without a name the new list is named from the copy format. A name that already starts
        // with the copy prefix is reused as it is, so copies of copies do not stack prefixes.
        try {
            // Step 1:  generate a name from the current one
            if (name == null) {
                MessageFormat form = new MessageFormat(rbCommerceBizAPI.getString("Copy_format"));

                String copyOfConstant = rbCommerceBizAPI.getString("Copy_of");
                String oldName = cartBean.getName();

                // avoid repeatedly prefixing names that are already copies
                if (oldName != null && oldName.startsWith(copyOfConstant)) {
                    name = oldName;
                } else {
                    Object[] o1 = new Object[2];
                    o1[0] = copyOfConstant;
                    o1[1] = oldName;

                    name = form.format(o1);
                }
            }

            // Step 2:  Check name length;
            name = StringUtilities.truncateString(name,MAX_CART_NAME_LENGTH);

            // Step 3: Create empty cart
            IInquiryListFactory listFactory = CommerceAPI.getFactory(getInquiryListType());

            // The duplicate is transient and is created by the current user with the given owner;
            // it is not saved here.
            ShoppingCart duplicateCart = (ShoppingCart) listFactory.createNewInquiryListTransient(name, getCurrencyCode(), getCustomerTypeCode(), CommerceUtils.getCurrentUserKey(), newOwnerKey);

            getLineItemCount();

            // Step 4:  copy the line items
            LineItemBean[] lineItems = getLinesList();

            // Add this array to the new cart
            duplicateCart.addLineItems(lineItems);

            return duplicateCart;
        } catch (InquiryListAPIException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_DUPLICATE_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }//duplicate()

    /**
     *   Verify the line items in this IInquiryList.
     *
     *   @return boolean false if there was a problem, true otherwise
     *
     */
    @Override
    public boolean verifyLineItems() throws InquiryListAPIException {
        try {
            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);
            return productValidate.validateInquiryList(this);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }//verifyLineItems()

    /**
     *   Verify the line items in this IInquiryList, optionally validating configurations.
     *
     *   @return boolean false if there was a problem, true otherwise
     *
     */
    public boolean verifyLineItems(boolean validateConfigs) throws InquiryListAPIException {
        try {
            ICommerceProductValidation productValidate = (ICommerceProductValidation) OMWrapper.getObject(ICommerceProductValidation.class);
            return productValidate.validateInquiryList(this, validateConfigs);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }//verifyLineItems()

    /**
     *   Update configurations
     *
     *   @param lineKey Long LineKey to reconfigure.  null value causes a new configurable item to be added.
     *   @param quantity Long Quantity of the main configurable product
     *   @param lineItemContainer ILineItemContainer Configuration contained
     *
     *   @return void
     *
     *   @throws InquiryListAPIException CMGT_E_COULD_NOT_MODIFY_LINE_ITEM
     */
    public void reconfigure(Long lineKey, Long quantity, ILineItemContainer lineItemContainer) throws InquiryListAPIException {
        // A null line key adds a new configuration; otherwise the line's configuration is
        // replaced.
        addConfiguration(lineKey, lineItemContainer, quantity);
    }

    public void reconfigure(Long lLineKey, Long quantity, Document doc) throws InquiryListAPIException {
        // For a reconfigure the line's current quantity is used and the quantity argument is
        // ignored.
        if (lLineKey != null) {
            // The user has asked to re-configure an existing model
            LineItemBean li = getLineItemBean(lLineKey);
            if (li == null) {
                String error = CommerceBundle.getString("CMGT_E_INVALID_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                throw ex;
            }

            // for a reconfigure, use quantity from the line item rather than from parameter quantity...
            quantity = li.getQuantity();
        }

        LineItemBean item = null;
        try {
            ConfigIntegratorFactory integratorFactory = new ConfigIntegratorFactory();
            ConfigIntegrator integrator = integratorFactory.getConfigIntegrator(doc);
            // The integrator is chosen from the document and does the add or reconfigure on this
            // list.
            integrator.addConfigToShoppingCart(this, lLineKey, quantity, doc);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }

        setDirty(true);
    }

    /**
     *   This saves the cart and its configurations
     *
     *   @throws InquiryListAPIException If an error occurs while trying to enlist the cart to the OM
     *
     */
    @Override
    public void save() throws InquiryListAPIException {
        // Transient extended attributes and auxiliary prices are removed before anything is
        // persisted, so they never reach storage.
        try {
            // purge transient extended attributes from lineItems
            clearTransientExtAttributes(true);

            //  purge auxPrices on a line before persist
            clearTransientAuxPrices();

            boolean externalTransaction = true;
            ITransaction trans = getTransaction();
            // Without a transaction from setTransaction, a new one is created and committed here.
            // With one, work is only enlisted, and the caller owns the commit.
            if (trans == null) {
                externalTransaction = false;
                trans = (ITransaction) OMWrapper.getObject(ITransaction.class);
            }

            // handle any ILineItemContainer persist
            if (dirtyConfigurations != null) {
                // Configurations are persisted before the cart bean is enlisted. persistNew
                // returns the new configuration key, which must be on the major line bean before
                // the cart is written.
                IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");
                Enumeration keyEnum = dirtyConfigurations.keys();

                while (keyEnum.hasMoreElements()) {
                    Long lineKey = (Long) keyEnum.nextElement();
                    ILineItemContainer configuration = (ILineItemContainer) dirtyConfigurations.get(lineKey);

                    //  Link to major line to the configuration
                    LineItemBean lib = getLineItemBean(lineKey);

                    // get the configurationKey from the LineItemBean, can be null
                    Long configurationKey = lib.getConfigurationKey();

                    // A line without a configuration key gets a new configuration, as after a copy
                    // or a new configurable line. Otherwise the stored configuration is
                    // overwritten.
                    if (configurationKey == null) {
                        configuration.resetProperties();

                        configurationKey = configuredItem.persistNew(trans, configuration, "cart");

                        // set up the bidirectional link...
                        lib.setConfigurationKey(configurationKey);
                    } else {
                        configuredItem.persist(trans, configurationKey, configuration, "cart");
                    }
                }
            }

            // handle any deleted configurations
            if (deadConfigurations != null) {
                // Configurations of deleted lines are removed in the same transaction as the cart.
                IConfiguredItem configuredItem = (IConfiguredItem) OMWrapper.getObjectByName("com.selnolia.api.appservices.configuredItem.IConfiguredItem");

                for (int i = 0; i < deadConfigurations.size(); i++) {
                    Long configurationKey = (Long) deadConfigurations.get(i);
                    configuredItem.remove(trans, configurationKey);
                }

                // reset the list after all deletions are scheduled
                deadConfigurations = null;
            }

            // enlist cartBean in order to persist all new/updated line items
            trans.enlist(cartBean);

            // Only a transaction created here is committed; an external one is left open.
            if (!externalTransaction) {
                trans.commit();
            }

            // Everything in dirty configurations should be put into writtenConfigurations.
            if (writtenConfigurations == null) {
                // After the write, the stashed configurations are recorded as written and the
                // dirty table is cleared. A later save() then persists only configurations stashed
                // after this one.
                writtenConfigurations = dirtyConfigurations;
            } else {
                if (dirtyConfigurations != null) {
                    Enumeration keyEnum = dirtyConfigurations.keys();

                    while (keyEnum.hasMoreElements()) {
                        Long lineKey = (Long) keyEnum.nextElement();
                        ILineItemContainer configuration = (ILineItemContainer) dirtyConfigurations.get(lineKey);
                        writtenConfigurations.put(lineKey, configuration);
                    }
                }
            }

            // reset dirty configurations since they have been written
            dirtyConfigurations = null;
        } catch (SelnoliaException e) {
            // Any failure, including one from persisting configurations, is reported as a cart
            // save failure. The bean contents are logged only at debug level.
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_SAVE");
            if (log.isDebugEnabled()) {
                log.debug("Error occured: bean contents: " + cartBean, e);
            }
            throw new InquiryListAPIException(error, e);
        }
    }// save()


    /**
     * Removes transient auxiliary price elements from line item beans
     *
     * @throws InquiryListAPIException
     */
    protected void clearTransientAuxPrices() throws InquiryListAPIException {
        // Auxiliary prices exist only when the preference is on, so nothing is cleared otherwise.
        if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
            ListIterator iter = getAllLineItems();
            while (iter.hasNext()) {
                IInquiryListLineItem lineItem = (IInquiryListLineItem) iter.next();
                lineItem.clearTransientAuxPrices();
            }
        }
    }

    /**
     *   Copies the contents of the current cart to a new one with the
     *   name passed.
     *
     *   @param name String name for new cart (optional)
     *
     *   @return Object newly created cart
     *
     *   @throws InquiryListAPIException: CMGT_CART_DUPLICATE_FAILURE
     */
    @Override
    public IInquiryList duplicate(String name) throws InquiryListAPIException {
        IInquiryList cart = null;

        // If the current user is an enterprise user, then
        // assign the duplicated cart the same owner as this cart.  Otherwise, assign
        // the ownership to the current user.
        if (CommerceUtils.isCurrentUserEnterprise()) {
            // An enterprise user keeps this list's owner on the copy; any other user becomes the
            // copy's owner.
            cart = duplicate(name, this.cartBean.getOwnedBy());
        } else {
            cart = duplicate(name, CommerceUtils.getCurrentUserKey());
        }

        return cart;
    }//duplicate()

    /**
     *   Change list ownership and defaulted partner.  Will automatically save as well
     *
     *   @param lToUserKey new owner
     *
     *   @return void
     *
     *   @throws InquiryListAPIException for most errors, including NoAccessException
     */
    public void changeListOwner(Long lToUserKey) throws InquiryListAPIException {
        // Unlike the two-key form, this saves the list after the change.
        Long lCurrentOwnerKey = cartBean.getOwnedBy();

        // Call the other variation
        changeListOwner(lCurrentOwnerKey, lToUserKey);

        // Save the cart
        this.save();
    }//changeListOwner()

    /**
     *   Refresh cart object from storage
     */
    public void refresh() throws InquiryListAPIException {
        try {
            // Reloads the cart bean from storage, dropping unsaved changes on the bean.
            cartBean.restore(null, null);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_RETRIEVE_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *  Save the Cart object without performing an access check.
     */
    public void saveNoAccessCheck() throws InquiryListAPIException {
        try {
            boolean doAccessCheck = false;
            // Persists only the cart bean, with no access check. Stashed and deleted
            // configurations are not handled here as they are in save().
            cartBean.persist(doAccessCheck);
        } catch (ICCException e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_SAVE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   This copies the contents of the current cart to a new list
     *   of the given list type, and saves the new list.
     *
     *   @param newName    String name for new list - defaults to old name
     *   @param iListType  int type of list to create, see ICommerceConstants.
     *
     *   @return ShoppingCart - new list to interact with
     */
    public IInquiryList copyContentsToNewList(String newName, int iListType) throws InquiryListAPIException {
        try {
            if (newName == null) {
                // Without a name the new list keeps this list's name, cut to 45 characters.
                newName = new String(getName());
            }

            // Check name length;
            newName = StringUtilities.truncateString(newName, MAX_CART_NAME_LENGTH);

            // The new list is of the requested type, created by the current user and owned by this
            // list's owner.
            ShoppingCart list = (ShoppingCart) CommerceAPI.getFactory(iListType).createNewInquiryListTransient(newName, getCurrencyCode(), getCustomerTypeCode(), CommerceUtils.getCurrentUserKey(), this.getDataBean().getOwnedBy());

            ListIterator iter = getAllLineBeansToCopy();

            // Cycle through the lineItems and duplicate them into the new list
            if (iter != null && iter.hasNext()) {
                ArrayList arrayList = new ArrayList();

                while (iter.hasNext()) {
                    LineItemBean lineItem = (LineItemBean) iter.next();
                    arrayList.add(lineItem);
                }
                // addGenericLineItems relinks every minor line, which is correct here because the
                // new list starts empty.
                list.addGenericLineItems((LineItemBean[]) arrayList.toArray(new LineItemBean[arrayList.size()]));
            }

            // record where the new list was copied from
            list.getDataBean().setSourceType(new Long(getInquiryListType()));
            // The new list records this list's type and key as its source before it is saved.
            list.getDataBean().setSourceKey(getKey());

            list.save();

            return list;
        } catch (Exception e) {
            String error = rbCommerceBizAPI.getString("CMGT_E_CART_DUPLICATE_FAILURE");
            throw new InquiryListAPIException(error, e);
        }
    }

    /**
     *   Gets an iterator with all line items to copy.
     *   By default will include all line item beans -- subclasses
     *   can choose not to have certain types of line items duplicated.
     *
     *   @returns ListIterator over all line item beans
     */
    protected ListIterator getAllLineBeansToCopy() throws InquiryListAPIException {
        return getAllLineItemBeans();
    }

    /**
     *   Save the ShoppingCart object and optionally refresh it.
     *
     *   @return void
     *
     *   @throws InquiryListAPIException CMGT_E_CART_SAVE
     */
    public void save(boolean refreshAfterSave) throws InquiryListAPIException {
        // Refreshing after the save reloads the bean from storage.
        save();
        if (refreshAfterSave) {
            refresh();
        }
    }//save(boolean)

    /**
     *   Creates and saves a new note on this shopping cart
     *
     *   @param noteText String to be put in Note
     *   @param userKey Long key of userKey
     *
     *   @return void
     *
     *   @throws InquiryListAPIException if error occurs
     */
    public void createNote(String noteText, Long userKey) throws InquiryListAPIException {
        createNote(noteText, userKey, true);
    }

    /**
     * When set, save() enlists into this transaction and leaves the commit to the caller.
     */
    public void setTransaction(ITransaction transaction) {
        publiclyAccessibleTransaction = transaction;
    }//setTransaction()

    /**
     *   Returns a handle to the transaction if the ShoppingCart is being inserted
     *   into another transaction.
     *
     *   @return Transaction reference to transaction
     */
    public ITransaction getTransaction() {
        return publiclyAccessibleTransaction;
    }//getTransaction()

    protected void createNote(String noteText, Long userKey, boolean aclCheck) throws InquiryListAPIException {
        // A null or empty note text creates no note.
        if (noteText == null || noteText.length() <= 0) {
            return;
        }

        try {
            CommerceNoteBean commerceNote = (CommerceNoteBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.CommerceNoteBean");
            commerceNote.setShoppingCartKey(getKey());
            commerceNote.setText(noteText);

            // The note is owned by the list's current owner. It is created and updated by the
            // given user.
            commerceNote.setOwnedBy(cartBean.getOwnedBy());
            commerceNote.setUpdatedBy(userKey);
            commerceNote.setCreatedBy(userKey);

            // The default notes ACL is attached without an access check. aclCheck then decides
            // whether persisting the note checks access.
            AccessControlList acl = AccessControlFactory.getAccessControlListByName("Commerce Notes Default ACL");

            // false because we don't want to check access here
            AccessControlAPI.attachACL(acl, commerceNote, cartBean.getOwnedBy(), false);

            DataContext context = new DataContext();
            if (!aclCheck) {
                context.disableAccessCheck();
            }
            commerceNote.persist(context);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     *   Sets each named property of the bean to null by calling its "set" + name method.
     *
     *   @param bean  bean whose properties are reset
     *   @param props  names of the properties to reset
     */
    protected void resetLineProperties(Object bean, ArrayList props) {
        // Each property name is turned into "set" + name and the setter is called with null. The
        // name must match the setter's spelling and case, e.g. "SavedListPrice" calls
        // setSavedListPrice.
        if (bean == null || props == null || props.size() == 0) {
            return;
        }

        // index the bean's public methods by name
        HashMap methodMap = new HashMap();
        // Methods are indexed by name only. For an overloaded setter one of its methods is kept,
        // depending on the order getMethods returns.
        Method[] methods = bean.getClass().getMethods();
        int noMethods = methods.length;
        for (int i = 0; i < noMethods; i++) {
            methodMap.put(methods[i].getName(), methods[i]);
        }

        for (int i = 0; i < props.size(); i++) {
            String methodName = "set" + (String) props.get(i);
            Method methodToInvoke = (Method) methodMap.get(methodName);
            // Names with no matching setter are skipped silently.
            if (methodToInvoke != null) {
                Object[] args = new Object[1];
                args[0] = null;
                try {
                    methodToInvoke.invoke(bean, args);
                } catch (InvocationTargetException e) {
                    log.error("Couldnt reset property " + methodToInvoke.getName() + "while doing reconfigure - InvocationTargetException " + e.getMessage());
                } catch (IllegalAccessException e) {
                    log.error("Couldnt reset property " + methodToInvoke.getName() + "while doing reconfigure - IllegalAccessException " + e.getMessage());
                }
            }
        }
    }//resetLineProperties

    /**
     *   Stores the given configuration of a line item so it is persisted during the next save().
     *   A line key is generated for the line item if it has none.
     **/
    public void stashDirtyConfiguration(LineItemBean lineItem, ILineItemContainer newConfiguration) throws InquiryListAPIException {
        if (lineItem == null) {
            // marking a configuration as dirty/new needs a line item to which it's attached
            throw new InquiryListAPIException(rbCommerceBizAPI.getString("CMGT_E_NO_LI_FOR_CHANGED_CONFIG"));
        }

        // Each line holds at most one pending configuration; a second stash for the same key
        // replaces the first.
        Long lineKey = lineItem.getLineKey();

        if (newConfiguration == null) {
            // no configuration?
            MessageFormat mf = new MessageFormat(rbCommerceBizAPI.getString("CMGT_E_NO_CONFIG_FOR_STASH"));
            Object[] o1 = new Object[1];
            o1[0] = String.valueOf(lineKey);
            String error = mf.format(o1);
            throw new InquiryListAPIException(error);
        }

        if (log.isDebugEnabled()) {
            log.debug("stashDirtyConfiguration - stashing new/changed configuration for LineKey " + lineKey);
        }

        if (dirtyConfigurations == null) {
            dirtyConfigurations = new Hashtable();
        }

        // can't stash something which doesn't have a LineKey
        if (lineKey == null) {
            try {
                // A line without a key gets one now, so the configuration can be stored under it.
                lineItem.generateKeys();
                lineKey = lineItem.getLineKey();
                if (log.isDebugEnabled()) {
                    log.debug("stashDirtyConfiguration - new LineKey " + lineKey + " generated.");
                }
            } catch (ICCException e) {
                throw new InquiryListAPIException(e);
            }
        }

        dirtyConfigurations.put(lineKey, newConfiguration);
    }//stashDirtyConfiguration

    /**
     *   Adds the properties of each line's configuration line as transient extended attributes
     *   on the line item beans.
     */
    public void populateTransientExtAttributesFromConfigurations() throws InquiryListAPIException {
        try {
            // iterate over all the lineItems in the cart
            ListIterator iter = cartBean.getLineItemIterator();
            // The iterator must return each major line before its minor lines. currentConfig stays
            // set from the last major line and is used for the lines that follow it.
            ILineItemContainer currentConfig = null;
            while (iter.hasNext()) {
                LineItemBean lib = (LineItemBean) iter.next();

                // obtain the top level ILineItemContainer for this line item
                // we assume the ListIterator is returning the top level lines prior to the nested lines
                if (lib.getParentLineKey() == null) {
                    // A major line without a configuration sets currentConfig to null, so its
                    // minor lines get no attributes.
                    currentConfig = getConfiguration(lib.getLineKey());
                }

                if (currentConfig != null) {
                    // A configuration line is found by its commerce key, which must equal the cart
                    // line key.
                    ILineItem configLine = currentConfig.findLineItem(lib.getLineKey());

                    if (configLine != null) {
                        List properties = configLine.getProperties();
                        if (properties != null) {
                            ListIterator propIter = properties.listIterator();
                            while (propIter.hasNext()) {
                                IPresProperty prop = (IPresProperty) propIter.next();

                                // depending on type, convert the property value to a string
                                int propType = prop.getType();
                                // A property with no value becomes an empty string.
                                String propValueString = "";
                                if (prop.getValue() != null) {
                                    if ((propType == 1) || (propType == 5)) {
                                        BigDecimal bigDecimal = null;

                                        if (propType == 5) {
                                            // type 5 values are stored as BigDecimal
                                            bigDecimal = (BigDecimal) prop.getValue();
                                        } else {
                                            // type 1 values are stored as Double
                                            Double doubleObj = (Double) prop.getValue();
                                            // A Double is converted to its exact binary value
                                            // before rounding, e.g. 0.1 becomes
                                            // 0.1000000000000000055511151231257827…, then rounded
                                            // to extended price precision.
                                            bigDecimal = new BigDecimal(doubleObj.doubleValue());
                                        }

                                        // round to the nearest extended price precision
                                        BigDecimal roundedValue = CommerceUtils.roundDecimalToExtPricePrecision(bigDecimal);
                                        propValueString = String.valueOf(roundedValue);
                                    } else if (propType == 6) {
                                        // type 6 values are dates stored as a Long, convert to a timestamp
                                        Long longObj = (Long) prop.getValue();
                                        // The value is epoch milliseconds and is written in
                                        // Timestamp's text form.
                                        propValueString = String.valueOf(new Timestamp(longObj.longValue()));
                                    } else {
                                        propValueString = String.valueOf(prop.getValue());
                                    }
                                }

                                // create an ExtAttribute, set its value and add it to the line in transient form
                                ExtAttributeBean attribute = (ExtAttributeBean) OMWrapper.getObject(ExtAttributeBean.class);
                                attribute.setName(prop.getName());
                                attribute.setValue(propValueString);
                                lib.addExtAttribute(attribute);
                            }
                        }
                    } else {
                        // flag the error and continue
                        log.error("populateTransientExtAttributes unable to find ILineItem for configLine " + lib.getLineKey());
                    }
                }
            }
        } catch (SelnoliaException e) {
            throw new InquiryListAPIException(e);
        }
    } // populateTransientExtAttributesFromConfigurations

    /**
     *   Removes all extended attributes from the line items in the cart.
     *
     *   @param flagAsErrors  log each removed attribute as an error
     */
    public void clearTransientExtAttributes(boolean flagAsErrors) throws InquiryListAPIException {
        // iterate over all the lineItems in the cart
        ListIterator liIter = cartBean.getLineItemIterator();
        // save() calls this with flagAsErrors true. Any attribute still present at save time, such
        // as one added by populateTransientExtAttributesFromConfigurations, is logged as an error
        // before removal.
        while (liIter.hasNext()) {
            LineItemBean lib = (LineItemBean) liIter.next();

            ListIterator attribIter = lib.getExtAttributeIterator();
            while (attribIter.hasNext()) {
                ExtAttributeBean attrib = (ExtAttributeBean) attribIter.next();

                if (flagAsErrors) {
                    log.error("clearTransientExtAttributes removing ExtAttribute (" + attrib.getName() + "," + attrib.getValue() + ") from line " + lib.getLineKey());
                } else if (log.isDebugEnabled()) {
                    log.debug("clearTransientExtAttributes removing ExtAttribute (" + attrib.getName() + "," + attrib.getValue() + ") from line " + lib.getLineKey());
                }
                // Every extended attribute is removed, not only the ones added from
                // configurations.
                attribIter.remove();
            }
        }
    } // clearTransientExtAttributes


    /**
     *   Copies auxiliary price details from the source line items to the destination.
     * @param destinationIter - ListIterator of the destination auxiliary prices
     * @param destinationType - Type of the auxiliary price elements in the destination
     * @param sourceIter - ListIterator of the source auxiliary prices
     * @param roundDecimalToListPricePrecision - whether to round prices to list price precision
     * @throws InquiryListAPIException
     */
    protected void copyLineItemAuxPrices(ListIterator destinationIter, Class destinationType, ListIterator sourceIter, boolean roundDecimalToListPricePrecision) throws InquiryListAPIException {
        try {
            CommerceUtils.copyLineItemAuxPrices(destinationIter, destinationType, sourceIter, roundDecimalToListPricePrecision);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    /**
     * Clones a list of price types
     * @param sourceList
     * @return the cloned list
     * @throws CommerceException
     */
    protected List clonePriceTypeList(List sourceList) throws CommerceException {
        try {
            return CommerceUtils.clonePriceTypeList(sourceList);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }//clonePriceTypeList()

    protected void copyLineItemAuxPricesFromAuxiliaryPriceList(ListIterator destinationIter, Class destinationType, List sourceList, boolean roundDecimalToListPricePrecision) throws CommerceException {
        try {
            CommerceUtils.copyLineItemAuxPricesFromAuxiliaryPriceList(destinationIter, destinationType, sourceList, roundDecimalToListPricePrecision);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    } //copyLineItemAuxPricesFromAuxiliaryPriceList

    /**
     * This method will add priceDetail to a LineItem where a priceType/primaryCurrency does not exist
     * @param auxPrices
     * @param originalPricesIter
     * @throws InquiryListAPIException
     */
    protected void addLineItemAuxPricesNotAlreadyInList(List auxPrices, ListIterator originalPricesIter) throws InquiryListAPIException {
        try {
            CommerceUtils.addLineItemAuxPricesNotAlreadyInList(auxPrices, originalPricesIter);
        } catch (ICCException e) {
            throw new InquiryListAPIException(e);
        }
    }

    private DataContext getDataContext(){
      DataContext dataContext = new DataContext();
      dataContext.disableAccessCheck();
      return dataContext;
    }

}
