/*
 * Wraps a wish-list data bean in the inquiry-list business API and adds wish-list fields (share
 * code, recipient, event and addresses) and per-line priority, memo and purchased quantity.
 * Constructors restore an existing list by key, wrap a bean the caller supplies, or create a new
 * list through doInit, which defaults the name, share code and recipient. Line edits arrive as
 * parallel arrays or hashtables and are split into per-line calls that end in
 * changeExtnLineItemFields. That method writes the bean fields, then calls changeQuantity and
 * changePurchasedQuantity. Sorting reads a numeric code from the current request, maps it to a
 * getter name and a direction, and performSorting caches the name in sortField.
 */
package com.selnolia.apps.wishlist.bizAPI;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPIException;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.wishlist.IWishListFactory;
import com.selnolia.api.apps.wishlist.IWishlist;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.orderMgmt.oil.bizAPI.OrderInquiryList;
import com.selnolia.bean.simple.IAccWishlistLineItem;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.bean.simple.OrderInquiryListBean;
import com.selnolia.bean.simple.WishlistAddressesBean;
import com.selnolia.bean.simple.WishlistBean;
import com.selnolia.bean.simple.WishlistLineItemBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Wishlist extends OrderInquiryList implements IWishlist {
    /**
    * Logger. Used to print out stuff to the logs.
    */
    private static final Logger log = LogManager.getLogger(Wishlist.class);


    /**
     * Name given to a new list when doInit receives a null name; setMandatoryCartFields
     * substitutes it before the superclass stores the name.
     */
    public static final String DEFAULT_WISHLIST_NAME = "Wish List";
    /**
     * Getter name that getSortField returns for sort codes 20 and 30, so both codes sort on the
     * same field and differ only in the direction getSortOrder returns.
     */
    private static final String PRICE_METHOD_NAME = "getUnitSubtotal";

    /**
     * Per-line change arrays that extractChangeParameters fills from the request hashtable and
     * getChangeLineItemParameters indexes by line number; they are expected to run parallel to the
     * inherited newQtys array.
     */
    protected Long [] newPriority;
    protected Long [] newQtyPurchased;
    protected String [] newComments;

    /**
     * Sort getter name cached by performSorting; once it is non-null, getSortField returns it
     * without reading the request again.
     */
    protected String sortField;

    public Wishlist() throws OrderInquiryListAPIException {
    }

    /**
     * Get a OIL using the provided order header key. List is completely populated
     * (only the data is populated, no bizAPI's are instantiated at this point)
     *
     */
    public Wishlist(Long cartKey, Boolean boolFillWithPrices) throws OrderInquiryListAPIException {

        // A null Boolean is treated as false, so the list is restored without prices.
        boolean bFillWithPrices = false;
        if (boolFillWithPrices != null) {
            bFillWithPrices = boolFillWithPrices.booleanValue();
        }

        try {
            DataContext dc = getDataContext();
            // getCurrentBean yields a fresh WishlistBean, or null if creation failed; a null bean
            // fails on the next line and ends up in the catch below.
            cartBean = getCurrentBean();
            cartBean.setShoppingCartKey(cartKey);

            // Loads the stored list whose key was just set, using a new DataContext from
            // getDataContext.
            cartBean.restore(dc, null);
            if (bFillWithPrices) {
                fillCartWithPrices();
            } else {
                // Without prices, the line item count and the header count are still requested
                // after the restore; the returned counts are not used.
                cartBean.getLineItemCount();
                OrderInquiryListBean oBean = (OrderInquiryListBean)cartBean;
                oBean.getOILHeaderCount();
            }

        } catch (Exception exception) {
            // Any failure during restore or pricing is wrapped; the message comes from the
            // saved-list retrieve key, while the error code set on the exception is the list
            // retrieve code.
            String error = rbCommerceBizAPI.getString("CMGT_E_SAVEDLIST_RETRIEVE_FAILURE");
            OrderInquiryListAPIException ex = new OrderInquiryListAPIException(error, exception);
            ex.setError("CMGT_E_LIST_RETRIEVE_FAILURE");
            throw ex;
        }
    }

    /**
     * Get a OIL using the provided order header key. List is completely populated
     * (only the data is populated, no bizAPI's are instantiated at this point)
     *
     */
    public Wishlist(Long cartKey) throws OrderInquiryListAPIException {
        // The literal false is a primitive boolean, so this resolves to the Wishlist(Long,
        // boolean) overload, which boxes it and reaches the Boolean constructor with prices off.
        this(cartKey, false);
    }

    /**
     * Wrap a OIL using a data bean. Populate the data bean before using this constructor
     *
     */
    public Wishlist(OrderInquiryListBean bean) throws OrderInquiryListAPIException {
        // The bean is stored as given, with no restore, no type check and no pricing; later casts
        // to WishlistBean fail if it is another OrderInquiryListBean type.
        cartBean = bean;
    }

    /**
     * Creates a new OIL using default values
     * Defaults:
     * currencyCode = current currency code
     * customerType = current customer type
     *
     */
    public Wishlist(String name) throws OrderInquiryListAPIException {
        // Currency and customer type are taken from CommerceUtils for the current context, then
        // the three-argument constructor runs.
        this(name, CommerceUtils.getCurrentCurrencyCode(), CommerceUtils.getCurrentCustomerType());
    }

    /**
     * Creates a new list with the given fields, optionally persisting it.
     *
     */
    public Wishlist(String listName, Long currencyCode,
                  Long customerType, Long createdBy, Long ownedBy, Boolean persist) throws OrderInquiryListAPIException {
        super(listName, currencyCode, customerType, createdBy, ownedBy, persist);
    }

    /**
     * Creates a new OIL with the provided name, currency, customer type.
     *
     */
    public Wishlist(String name, Long lCurrencyCode, Long lCustomerType) throws OrderInquiryListAPIException {
        super (name, lCurrencyCode, lCustomerType);
    }

    /**
     * Creates a list with the provided name for the given user.
     *
     */
    public Wishlist(String listName, String username) throws OrderInquiryListAPIException {
        super ( listName, username);
    }

    /**
     * Get a OIL using the provided order header key. List is completely populated
     * (only the data is populated, no bizAPI's are instantiated at this point)
     *
     */
    public Wishlist(Long cartKey, boolean bFillWithPrices) throws OrderInquiryListAPIException {
        // Boxes the flag so the Boolean constructor does the restore; passing true there triggers
        // fillCartWithPrices instead of the count calls.
        this(cartKey, new Boolean(bFillWithPrices));
    }




    /**
     * Provide a new OIL bean
     *
     */
    @Override
    protected OrderInquiryListBean getCurrentBean() {
        // Overrides the superclass bean supplier so that every list created or restored here uses
        // a WishlistBean, which the wish-list casts elsewhere in this class rely on.
        try {
            return getNewWishListBean();
        } catch (ICCException iccException) {
            // Creation failures are only logged at debug level and null is returned, so callers
            // must handle a null bean.
            log.debug("Could not create instance of " + WishlistBean.class.getName());
        }
        return null;
    }

    /**
     * Provide a new OIL bean
     *
     */
    public static OrderInquiryListBean getNewWishListBean() throws ICCException {
        // Obtains the bean through OMWrapper rather than with new, and casts it to WishlistBean
        // before returning it as the base type.
        return (WishlistBean)OMWrapper.getObject(WishlistBean.class);
    }


    /**
     * Do the actual init.
     *
     */
    @Override
    protected void doInit(OrderInquiryListBean cartBean, String name, Long lCurrencyCode,
        Long lCustomerType, Long createdBy, Long ownedBy, Boolean persist) throws OrderInquiryListAPIException {
        try {
            // Runs first so the name default and the share code are in place on the bean before
            // the recipient is filled in and the bean is saved or keyed.
            setMandatoryCartFields( name, lCurrencyCode, lCustomerType, createdBy, ownedBy);

            // default the recipient to the owner.
            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
            // The owner's contact record supplies the recipient's first and last name, so a new
            // list is addressed to its owner until the recipient is changed; ownedBy must identify
            // a user the user manager can resolve.
            IRdUserContact user = iUserMgrAPI.getUserContactHelper( ownedBy, false).getDataBean();
            ((WishlistBean)cartBean).setRecipientFirstName(user.getFirstName());
            ((WishlistBean)cartBean).setRecipientLastName(user.getLastName());

            // Only an explicit TRUE saves the list now; null or false leaves it unsaved but still
            // gives the bean its keys through generateKeys.
            if ((persist != null) && persist.booleanValue()) {
                save();
            } else {
                cartBean.generateKeys();
            }

        } catch (ICCException iccExcep) {
            // ICCException from field setting, user lookup, save or key generation surfaces as a
            // create failure.
            String error = rbCommerceBizAPI.getString("CMGT_E_SAVEDLIST_CREATE_FAILURE");
            throw new OrderInquiryListAPIException(error, iccExcep);
        }
    }

    /**
     * Returns the list type.
     *
     */
    @Override
    public int getInquiryListType() {
        // Fixed type code 130, which getWishListFactory passes to CommerceAPI.getFactory to look
        // up the factory for this list type.
        return 130;
    }

    /**
     * Gets the appropriate factory for this list type.
     *
     */
    public IWishListFactory getWishListFactory() {
        // The factory registered for the code from getInquiryListType is cast to IWishListFactory,
        // so the registered object must implement that interface.
        IWishListFactory wishlistFactory = (IWishListFactory)CommerceAPI.getFactory(getInquiryListType());
        return wishlistFactory;
    }


    /**
     * Set mandatory fields
     *
     */
    @Override
    protected void setMandatoryCartFields(String name, Long currencyCode, Long customerType,
            Long createdBy, Long ownedBy) throws ICCException {

        // Replaces only a null name; an empty string is passed through unchanged.
        if (name == null) {
            name = Wishlist.DEFAULT_WISHLIST_NAME;
        }

        super.setMandatoryCartFields(name, currencyCode, customerType, createdBy, ownedBy);

        // set wish list defaults

        WishlistBean wishListBean = (WishlistBean)cartBean;
        // Set after the superclass call, so a new list always starts with share code 10 until
        // setWishListSharing changes it.
        wishListBean.setShareCode(new Long(10L));
    }


    /**
     * Boxes the int and delegates to the Long overload, so both setters write the same bean field.
     */
    @Override
    public void setWishListSharing(int shareCode) throws ICCException {
        this.setWishListSharing(new Long(shareCode));
    }

    /**
     * Stores the code on the bean only; nothing is saved here and the value is not checked.
     */
    public void setWishListSharing(Long shareCode) throws ICCException {
        WishlistBean wishListBean = (WishlistBean)cartBean;
        wishListBean.setShareCode(shareCode);
    }


    /**
     * Copies the list information, including the wish list fields, from fromBean to toBean.
     *
     */
    @Override
    protected void copyOILInfo(OrderInquiryListBean toBean, OrderInquiryListBean fromBean, int numHeadersToCopy, int startHeaderIndex) throws InquiryListAPIException {
        // The superclass copies the common list data and headers first; the wish-list fields are
        // copied afterwards, so both beans must be WishlistBean or the casts below throw
        // ClassCastException.
        super.copyOILInfo(toBean, fromBean, numHeadersToCopy, startHeaderIndex);

        // copy the wish list info.
        WishlistBean fromWishListBean = (WishlistBean)fromBean;
        WishlistBean toWishListBean = (WishlistBean)toBean;
        copyWishListInfo(fromWishListBean, toWishListBean);
    }

    /**
     * copyWishListInfo
     */
    protected void copyWishListInfo(WishlistBean fromWishListBean, WishlistBean toWishListBean)  throws InquiryListAPIException{
        // Copies share code, event type and date, and recipient email, names and phone field by
        // field, then the addresses, wrapping any ICCException as an InquiryListAPIException.
        try {
            toWishListBean.setShareCode(fromWishListBean.getShareCode());
            toWishListBean.setEventTypeCode(fromWishListBean.getEventTypeCode());
            toWishListBean.setEventDate(fromWishListBean.getEventDate());
            toWishListBean.setRecipientEmail(fromWishListBean.getRecipientEmail());
            toWishListBean.setRecipientFirstName(fromWishListBean.getRecipientFirstName());
            toWishListBean.setRecipientLastName(fromWishListBean.getRecipientLastName());
            toWishListBean.setRecipientPhone(fromWishListBean.getRecipientPhone());

            copyWishListAddresses(fromWishListBean, toWishListBean);

        } catch (ICCException iccExcep) {
            throw new InquiryListAPIException(iccExcep);
        }
    }

    /**
     * copyWishListAddresses
     */
    protected void copyWishListAddresses(WishlistBean fromWishListBean,  WishlistBean toWishListBean)  throws ICCException {
        // copy the addresses.
        Iterator wishListAddressesItr = fromWishListBean.getWishlistAddressesIterator();
        // Each source address gets its own new bean, so the target list does not share address
        // objects with the source.
        while (wishListAddressesItr.hasNext()) {
            WishlistAddressesBean wishListAddress = (WishlistAddressesBean) wishListAddressesItr.next();

            WishlistAddressesBean toWishListAddress = (WishlistAddressesBean) OMWrapper.getObject(WishlistAddressesBean.class);
            // The source bean's copyBean is called with the new bean as its argument, filling the
            // new address before the fields below are overwritten.
            wishListAddress.copyBean(toWishListAddress);

            // update the user info.
            Long userKey = CommerceUtils.getCurrentUserKey();
            // The created-by and updated-by fields on each copy are set to the current user, not
            // the values copied from the source.
            toWishListAddress.setCreatedBy(userKey);
            toWishListAddress.setUpdatedBy(userKey);

            // The target list key is read from toWishListBean, so that bean needs its shopping
            // cart key before addresses are copied.
            toWishListAddress.setListKey(toWishListBean.getShoppingCartKey());
            toWishListBean.addWishlistAddresses(toWishListAddress);
        }
    }

    /**
     * Interface method for extended params
     *
     */
    public IInquiryListLineItem [] changeExtnLineItemFields(Long [] lineKeys, Long [] newPriority,
            String [] newComments, Long [] newQtyPurchased, Long [] newQtyDesired) throws InquiryListAPIException {

        // A null in any of the five arrays rejects the whole request before any line is touched.
        if ((lineKeys == null) || (newPriority == null) || (newComments == null) || (newQtyPurchased == null) || (newQtyDesired == null)) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        int noLines = lineKeys.length;
        int noPriorities = newPriority.length;
        int noComments = newComments.length;
        int noQtyPurchased = newQtyPurchased.length;
        int noQtyDesired = newQtyDesired.length;

        // Since lineKeys must match the purchased-quantity array, checking that the desired
        // quantities match it as well makes all five lengths equal; for example, three keys with
        // two comments are rejected.
        if ((noLines != noComments) || (noLines != noPriorities) || (noLines != noQtyPurchased) || (noQtyDesired != noQtyPurchased)) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        ArrayList arrayListUpdatedLines = new ArrayList();
        // Each index i is applied through the single-line overload with the i-th element of every
        // array, and the returned items are collected into one array. A failure on a later line
        // throws after earlier lines have already been changed.
        for (int i = 0; i < noLines; ++i) {
            IInquiryListLineItem [] updatedLines = changeExtnLineItemFields(lineKeys[i], newPriority[i], newComments[i], newQtyPurchased[i], newQtyDesired[i]);
            int noUpdatedLines = updatedLines.length;
            for (int j = 0; j < noUpdatedLines; ++j) {
                arrayListUpdatedLines.add(updatedLines[j]);
            }
        }

        return (IInquiryListLineItem [])arrayListUpdatedLines.toArray(new IInquiryListLineItem [arrayListUpdatedLines.size()]);
    }

    /**
     * Interface method for extended params
     *
     */
    public IInquiryListLineItem [] changeExtnLineItemFields(Long lineKey, Long newPriority,
            String newComments, Long newQtyPurchased, Long newQuantity) throws InquiryListAPIException {

        try {
            // List-level modifiability is checked before anything is read; the error codes set
            // here are carried as the cause of the wrapping exception thrown by the catch below.
            if (!isModifiable()) {
                String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
                throw ex;
            }

            if (cartBean == null) {
                String error = rbCommerceBizAPI.getString("CMGT_E_MISSING_WISH_LIST_BEAN");
                throw new InquiryListAPIException(error);
            }

            // An unknown key gives a null line item; the method then returns an empty array but
            // still marks the list dirty.
            IInquiryListLineItem lineItem = getLineItem(lineKey);
            ArrayList updatedLines = new ArrayList();
            if (lineItem != null && !lineItem.getIsModifiable()) {
                String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
                InquiryListAPIException ex = new InquiryListAPIException(error);
                ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
                throw ex;
            }

            if (lineItem != null) {
                // The line's data bean must implement IAccWishlistLineItem; priority and memo are
                // written as passed, including null values.
                IAccWishlistLineItem lineItemBean = (IAccWishlistLineItem)lineItem.getDataBean();
                lineItemBean.setPriorityCode(newPriority);
                lineItemBean.setMemo(newComments);

                // The quantity changes first, so changePurchasedQuantity scales its minor lines
                // from the line quantity as it stands after this call. A null purchased quantity
                // leaves that value unchanged.
                changeQuantity(lineKey, newQuantity);
                changePurchasedQuantity(lineKey, newQtyPurchased);

                // Flags the line bean and, below, the list as dirty so the changes are picked up
                // when the list is next saved.
                lineItem.getDataBean().setDirty(new Boolean(true));
                updatedLines.add(lineItem);
            }
            setDirty(true);
            return (IInquiryListLineItem [])updatedLines.toArray(new IInquiryListLineItem [updatedLines.size()]);
        }catch(Exception exc) {
            throw new InquiryListAPIException(exc);
        }
    }

    /**
     * Interface method for changing line item fields
     *
     */
    @Override
    public IInquiryListLineItem [] changeLineItemFields(Long [] lineKeys, Hashtable changeParameters) throws InquiryListAPIException {

        // The superclass handles the call first; this override then re-applies the changes line by
        // line using the wish-list parameters.
        super.changeLineItemFields(lineKeys, changeParameters);

        if ((lineKeys == null) || (changeParameters == null)) {
            String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
            throw new InquiryListAPIException(error);
        }

        // The change hashtable itself is only null-checked here; per-line values come from the
        // arrays stored by extractChangeParameters and are read through
        // getChangeLineItemParameters(i).
        int noLines = lineKeys.length;

        ArrayList arrayListUpdatedLines = new ArrayList();
        for (int i = 0; i < noLines; ++i) {
            Hashtable lineItemChangeParams = getChangeLineItemParameters(i);
            // A line whose parameters cannot be built, because newQtys is null or an array is too
            // short, is skipped and adds no entries to the result.
            if (lineItemChangeParams != null) {
                IInquiryListLineItem [] updatedLines = changeLineItemFields(lineKeys[i], lineItemChangeParams);
                int noUpdatedLines = updatedLines.length;
                for (int j = 0; j < noUpdatedLines; ++j) {
                    arrayListUpdatedLines.add(updatedLines[j]);
                }
            }
        }

        return 	(IInquiryListLineItem [])arrayListUpdatedLines.toArray(new IInquiryListLineItem [arrayListUpdatedLines.size()]);
    }

    @Override
    public IInquiryListLineItem [] changeLineItemFields(Long lineKey, Hashtable changeParams) throws InquiryListAPIException {

        if (!isModifiable()) {
            InquiryListAPIException ex = new InquiryListAPIException(
                CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"));
            ex.setError("CMGT_E_LIST_NOT_MODIFIABLE");
            throw ex;
        }

        if (cartBean == null) {
            throw new InquiryListAPIException(
            rbCommerceBizAPI.getString("CMGT_E_MISSING_WISH_LIST_BEAN"));
        }

        IInquiryListLineItem [] updatedLines;

        if (changeParams == null) {
            InquiryListAPIException ex = new InquiryListAPIException(
                CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM"));
            ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
            throw ex;
        }
        else {
            // Reads the hashtable keys newPriority, newQtyPurchased, newComment and qty, the same
            // keys getChangeLineItemParameters writes.
            Long newPriorityCode = (Long)changeParams.get("newPriority");
            Long newQtyPurchased = (Long)changeParams.get("newQtyPurchased");
            String newCommentsString = (String)changeParams.get("newComment");
            Long newQuantity = (Long)changeParams.get("qty");

            // Nothing is changed when qty is missing and any of priority, comment or purchased
            // quantity is missing. If qty is present, the call goes ahead even with the other
            // three null; for example, qty 2 with no priority still sets the priority code to
            // null.
            if ((newQuantity == null) && ((newPriorityCode == null) || (newCommentsString == null) || (newQtyPurchased == null))) {
                updatedLines = new IInquiryListLineItem [0];
                return updatedLines;
            }
            else {
                updatedLines = changeExtnLineItemFields(lineKey, newPriorityCode, newCommentsString, newQtyPurchased, newQuantity);
            }
        }

        // Marks the list dirty again after the extended change, which has already set the flag
        // itself.
        setDirty(true);
        return updatedLines;
    }


    /**
     * extractChangeParameters
     */
    @Override
    protected void extractChangeParameters(Hashtable params) {
        // Superclass parameters are read first; with a null table the wish-list arrays keep their
        // previous values.
        super.extractChangeParameters(params);
        if (params == null) {
            return;
        }
        // The priorities are read under the key newPrioritys, while the comments and purchased
        // quantities use newComments and newQtyPurchased.
        newPriority = (Long [])params.get("newPrioritys");
        newComments = (String [])params.get("newComments");
        newQtyPurchased = (Long [])params.get("newQtyPurchased");
    }

    /**
     * Get the parameters for a specific line
     * @param noLine The line index
     * @return The a table containing the parameters
     */
    @Override
    protected Hashtable getChangeLineItemParameters(int noLine) {
        // Builds a one-line table from the stored parallel arrays, using the keys that
        // changeLineItemFields(Long, Hashtable) reads back.
        Hashtable lineParam = new Hashtable();

        // Without the inherited quantity array no line has parameters, so every line is skipped.
        if (newQtys == null) {
            return null;
        }
        try {
            lineParam.put("qty", newQtys[noLine]);
            lineParam.put("newPriority", newPriority[noLine]);
            lineParam.put("newComment", newComments[noLine]);
            lineParam.put("newQtyPurchased", newQtyPurchased[noLine]);
        } catch (Exception e) {
            return null;
        }

        return lineParam;
    }

    /**
     * getDataContext
     */
    private DataContext getDataContext() {
        // A new DataContext is created for each call; the constructor uses one for a single
        // restore.
        return new DataContext();
    }


    /**
     * Gets the field that we will sort by.
     *
     */
    @Override
    public String getSortField() {
        // Once performSorting has cached a field, the request is not consulted again for this
        // object.
        if (sortField != null) {
            return sortField;
        }

        SelnoliaRequest req = SelnoliaAppEnv.getRequest();
        String sortBy = req.getParameter("lineItemSortField");
        // A missing or blank parameter means no sorting, which also makes
        // needsReSortingOfMajorLineItems return false.
        if (sortBy == null || "".equals(sortBy.trim())) {
            return null;
        }

        // The raw code is stored on the request as lineItemSort before parsing, so even an
        // unparseable value is recorded.
        req.setAttribute("lineItemSort", sortBy);

        // Maps the numeric code to a line-item getter name: 10 uses getStillNeeds, 20 and 30 use
        // getUnitSubtotal, 40 uses getDepartment, 60 and 70 use getPriorityCode, and 50 or any
        // other number gives null. A non-numeric value such as abc fails to parse and also gives
        // null.
        try {
            Long sortByCode = new Long(sortBy);
            switch (sortByCode.intValue()) {
                case 10:
                    sortBy =  "getStillNeeds";
                    break;
                case 20:
                case 30:
                    sortBy =  PRICE_METHOD_NAME;
                    break;
                case 40:
                    sortBy =  "getDepartment";
                    break;
                case 50:
                    sortBy =  null;
                    break;
                case 60:
                case 70:
                    sortBy =  "getPriorityCode";
                    break;
                default:
                    sortBy =  null;
                    break;
            }
        } catch (Exception e) {
            sortBy = null;
        }

        return sortBy;
    }

    @Override
    public boolean getSortOrder() {
        // Direction defaults to true and stays true for a blank parameter, for unlisted codes and
        // for a value that fails to parse.
        boolean sortOrder = true;
        SelnoliaRequest req = SelnoliaAppEnv.getRequest();
        String sortBy = req.getParameter("lineItemSortField");
        if (sortBy == null || "".equals(sortBy.trim())) {
            return sortOrder;
        }

        try {
            Long sortByCode = new Long(sortBy);
            // Codes that share a sort field differ only here: 20 gives true and 30 false for the
            // price getter, and 70 gives true and 60 false for the priority getter; 10 gives
            // false.
            switch (sortByCode.intValue()) {
                case 10:
                    sortOrder = false;
                    break;
                case 20:
                    sortOrder = true;
                    break;
                case 30:
                    sortOrder = false;
                    break;
                case 40:
                    sortOrder = true;
                    break;
                case 50:
                    sortOrder = true;
                    break;
                case 60:
                    sortOrder = false;
                    break;
                case 70:
                    sortOrder = true;
                    break;
            }
        } catch (Exception e) {
            sortBy = null;
        }

        return sortOrder;
    }

    @Override
    public boolean performSorting() {
        // Caches the sort field for later getSortField calls and always returns false.
        sortField = getSortField();
        return false;
    }

    /**
     * Creates a new OIL line item bean
     *
     */
    @Override
    protected LineItemBean getNewLineItemBean() throws ICCException {
        // New lines are WishlistLineItemBean instances from OMWrapper, and their defaults are
        // applied before the bean is returned.
        WishlistLineItemBean wlLineItem = (WishlistLineItemBean)OMWrapper.getObject(
            WishlistLineItemBean.class);
        // set the default priority and purchased quantity.
        setMandatoryFieldsForLineItem(wlLineItem);

        return wlLineItem;
    }

    public void setMandatoryFieldsForLineItem(WishlistLineItemBean wlLineItem) throws DataServicesException {
        // New lines start at the low priority constant with a purchased quantity of zero.
        wlLineItem.setPriorityCode(ICommerceConstants.PRIORITY_CODE_LOW);
        wlLineItem.setQuantityPurchased(new Long(0));
    }

    /**
     * Provide a new line item.
     * @param li The data line item bean
     * @return The wrapping line item
     */
    @Override
    public IInquiryListLineItem getLineItem(LineItemBean li)
            throws InquiryListAPIException
    {
        // Any bean that is not a WishlistLineItemBean fails this cast with ClassCastException.
        WishlistLineItemBean cLIBean = (WishlistLineItemBean)li;
        return getWishListLineItem(cLIBean);
    }

    /**
     * Provide a new line item.
     * @param li The data line item bean
     * @return The wrapping line item
     */
    protected IInquiryListLineItem getWishListLineItem(WishlistLineItemBean li)
            throws InquiryListAPIException
    {
        try {
            // The line item wrapper is created through OMWrapper with this list and the bean as
            // arguments; an ICCException surfaces as InquiryListAPIException.
            return (WishlistLineItem) OMWrapper.getObject(
                WishlistLineItem.class, this, li);
        } catch (ICCException icce) {
            throw new InquiryListAPIException(icce);
        }
    }

    @Override
    public boolean needsReSortingOfMajorLineItems() {
        // Re-sorting is needed exactly when getSortField yields a getter name, either cached or
        // mapped from the request.
        if (getSortField() != null) {
            return true;
        }
        return false;

    }


    @Override
    public void fillCartWithPrices() throws InquiryListAPIException {
        // Delegates unchanged to the superclass pricing; the constructor calls it when prices are
        // requested.
        super.fillCartWithPrices();
    }

    /*
     * Sets the purchased quantity of a line and scales it onto its minor lines.
     * Returns the updated line items.
     */
    public IInquiryListLineItem [] changePurchasedQuantity(Long lineKey, Long newPurchasedQuantity)
    throws InquiryListAPIException {
        try {
            // The list must be modifiable and have a bean; errors thrown here are wrapped by the
            // catch at the end, as in changeExtnLineItemFields.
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

            ArrayList updatedLines = new ArrayList();

            // A null purchased quantity changes nothing and returns an empty array, though the
            // list is still marked dirty.
            if (newPurchasedQuantity != null) {
                long newPurchasedQty = newPurchasedQuantity.longValue();

                WishlistLineItem lineItem = (WishlistLineItem)getLineItem(lineKey);

                if (lineItem != null && !lineItem.getIsModifiable()) {
                    String error = CommerceBundle.getString("CMGT_E_COULD_NOT_MODIFY_LINE_ITEM");
                    InquiryListAPIException ex = new InquiryListAPIException(error);
                    ex.setError("CMGT_E_LINE_NOT_MODIFIABLE");
                    throw ex;
                }

                if (lineItem != null) {
                    // A null or zero line quantity leaves origQty at 0, so no minor line and not
                    // the major line is updated.
                    Long lOrigQty = lineItem.getDataBean().getQuantity();
                    long origQty = 0L;
                    if (lOrigQty != null) {
                        origQty = lOrigQty.longValue();
                    }
                    if (origQty > 0) {
                        // composite
                        Iterator minorLines = lineItem.getMinorLines().iterator();
                        while (minorLines.hasNext()) {
                            IInquiryListLineItem minorLine = (IInquiryListLineItem)minorLines.next();
                            long minorQty = minorLine.getDataBean().getQuantity().longValue();
                            // Each minor line gets its share in proportion to its quantity. For
                            // example, with line quantity 4, a minor quantity of 2 and 3
                            // purchased, the multiplier is 0.5, giving 1.5, which rounds to 2. A
                            // negative result is clamped to 0, and a minor line with a null
                            // quantity throws.
                            float multiplier = (float)minorQty / (float)origQty;
                            long newQty = Math.round(newPurchasedQty * multiplier);
                            if (newQty < 0) {
                                newQty = 0;
                            }

                            ((WishlistLineItemBean)minorLine.getDataBean()).setQuantityPurchased(new Long(newQty));
                            updatedLines.add(minorLine);
                        }
                        // The major line takes the purchased quantity itself, clamped at 0, and is
                        // added after its minor lines in the returned array.
                        long newMajorQty = Math.round(newPurchasedQty);
                        if (newMajorQty < 0) {
                            newMajorQty = 0;
                        }
                        ((WishlistLineItemBean)lineItem.getDataBean()).setQuantityPurchased(new Long(newMajorQty));
                        lineItem.getDataBean().setDirty(new Boolean(true));
                        updatedLines.add(lineItem);
                    }
                }
            }

            setDirty(true);

            return (IInquiryListLineItem [])updatedLines.toArray(new IInquiryListLineItem [updatedLines.size()]);
        }catch(Exception e) {
            throw new InquiryListAPIException(e);
        }
    }

}
