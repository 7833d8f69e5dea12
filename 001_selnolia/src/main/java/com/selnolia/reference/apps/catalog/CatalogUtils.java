/*
 * Adds catalog products, or line items copied from other lists, to an inquiry list chosen from the
 * request, the session and the user's cart-mode preference, and also offers static catalog
 * helpers. The instance methods share the listID, listType and list fields.
 * openOrCreateListToAddItem must run first to fill them; the items are then added and saved one at
 * a time, an optional promotion event is logged, and the session's current list and mini list are
 * updated from the same fields. The static helpers turn search scores into ranks, summarize
 * supplier prices, keep a per-session product comparison list, decide whether a list page is shown
 * and fetch the session cache.
 */
package com.selnolia.reference.apps.catalog;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.query.ICommerceQueryPartnerUserInfo;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.pricingMgr.SupplierPrice;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.context.IUser;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.bean.simple.CatalogToCartLogBean;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.catalog.controller.HelperFunctions;
import com.selnolia.reference.apps.commerce.bean.LightWeightMiniListBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Catalog Utilities
 */
public class CatalogUtils {

    /**
     * Key of the target list; openList or processNewList fills it, and decideAndSetCurrentMiniList
     * makes it current only when it is non-null.
     */
    protected Long listID                      = null;
    /**
     * List type of the target list; -1 means it could not be found, and
     * decideAndSetCurrentMiniList then leaves the current list alone.
     */
    protected int  listType                    = -1;
    /**
     * Target list that items are added to; every later step of processAddItem and
     * processAddFromListType dereferences it, so the open or create step must set it first.
     */
    protected IInquiryList list                = null;
    protected Long lineKey                     = null;

    private static final Logger log = LogManager.getLogger( CatalogUtils.class );

    /**
     * Selectors for arraylistObjectForString: parse each token as a Long, or keep it as a String.
     */
    private static final int VALUE_FOR_LONG_TYPE   = 0;
    private static final int VALUE_FOR_STRING_TYPE = 1;

    /**
     * The order matters: the list fields must be set before items are added, and the add must
     * finish before the list is made current. If an item fails, the items before it stay saved.
     */
    public void processAddItem(String         prodIDListStr, 
                               String         qtyListStr, 
                               boolean        logEvent, 
                               String         addToCartPromKey, 
                               String         inquiryListID,
                               String         newListName,
                               IUser          user,
                               String         skipSettingAsCurrentList) 
        throws ICCException {
        openOrCreateListToAddItem(newListName, inquiryListID, skipSettingAsCurrentList);
        addingProductsToList(prodIDListStr, qtyListStr,user);
        logPromotionAddEvent(logEvent, addToCartPromKey);
        decideAndSetCurrentMiniList(skipSettingAsCurrentList);
    }


    /**
     * The two comma lists are matched by index, so "A1,B2" with "3,1" adds A1 with quantity 3 and
     * B2 with quantity 1. A quantity list shorter than the product list fails with
     * IndexOutOfBoundsException.
     */
    protected void addingProductsToList(String prodIDListStr, String qtyListStr, IUser user) throws ICCException {
        ArrayList products   = arraylistObjectForString(prodIDListStr,VALUE_FOR_STRING_TYPE);
        ArrayList quantities = arraylistObjectForString(qtyListStr  , VALUE_FOR_LONG_TYPE);
        for ( int i = 0; i < products.size(); i ++ ) {
             String pID   = (String) products.get(i);
             Long   pQty  = (Long) quantities.get(i);
            try {
                // The list is saved after every item, so a failure on the second item leaves the
                // first one stored.
                list.addLineItem(pID,pQty);
                list.save();
            } 
            catch ( InquiryListAPIException e ) {
                throw new ICCException(e);
            }
            // Runs only after a successful save, so a failed add is never logged.
            recordAddToCartEvent ( pID, user );
        } 
    }

    protected void logPromotionAddEvent(boolean logEvent, String addToCartPromKey) throws ICCException {
        // Both a true logEvent and a non-blank key are needed. The key itself is parsed without
        // trimming, so "12 " would throw NumberFormatException.
        if(logEvent && addToCartPromKey!=null && addToCartPromKey.trim().length()!=0) {
            IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");
            iPromotionAPI.logPromotionAddToCartEvent(new Long(addToCartPromKey));
        }
    }

    protected void openOrCreateListToAddItem(String        newListName,
                                           String        inquiryListID,
                                           String        skipSettingAsCurrentList)
        throws ICCException {

        // A non-blank new name always creates a fresh list and ignores inquiryListID.
        if ( ( newListName != null ) && ( newListName.trim().length() > 0 ) ) {
            processNewList(newListName);
        }
        else {
	        // In single-cart mode the given ID may be swapped for the session's shopping-cart key,
	        // or for null.
	        inquiryListID = getAddToInquiryListId(inquiryListID, skipSettingAsCurrentList);
	        openList(inquiryListID, newListName);
        }
    }

    protected void decideAndSetCurrentMiniList(String          skipSettingAsCurrentList)
        throws CommerceException {
        // The check is case-sensitive after trimming. With "skip", the new list is only pushed
        // into the mini list when the session's mini list already shows this same key; the current
        // list itself is not changed.
        if(skipSettingAsCurrentList != null && skipSettingAsCurrentList.trim().equals("skip")) {
            LightWeightMiniListBean miniCart = CommerceUtils.getCurrentMiniList();
            if(miniCart != null && miniCart.getListID() != null && miniCart.getListID().longValue() == list.getKey().longValue() )
            {
                CommerceUtils.setCurrentMiniList ( list );
            }
        }
        else {
            // Both values must be known. A failed lookup elsewhere leaves listType at -1, and then
            // nothing is made current.
            if( ( listID != null ) && ( listType != -1 ) ) {
                CommerceUtils.setCurrentList( listID,listType );
                CommerceUtils.setCurrentMiniList ( list );
            }
         }
    }

    protected void openList( String  inquiryListID, String  newListName) 
        throws ICCException    {
        SelnoliaAppEnv.getCurrentSession();
        IInquiryListFactory ilf = null;
        try {
            // A missing ID reads the session's current type, and a given ID reads the user's
            // default type. A CommerceException on either path becomes -1.
            if ( inquiryListID == null ) {
                listType = CommerceUtils.getCurrentListType();
            } else {
                listType = CommerceUtils.getDefaultListType(User.getCurrentUser());
            }
        } catch ( CommerceException ex ) {
            listType = -1;
        }
        ilf = CommerceAPI.getFactory(listType);

        // Empty, blank and the literal text "null" are treated like a missing ID. ilf keeps the
        // type chosen above; the reread here only updates listType.
        if((inquiryListID==null) || (inquiryListID.trim().length()==0) || inquiryListID.equals("null")) {
            try
            {
                listID = CommerceUtils.getCurrentListKey();
                listType = CommerceUtils.getCurrentListType(); 
            } catch(CommerceException ex) {
                listID = null;
                listType = -1;

            }
        }
        else {
            // Throws NumberFormatException if the ID is not numeric.
            listID = new Long(inquiryListID);
        }

        if(listID == null)
        {
            // With no list found, the target user is the identified one. A user entitled as CSR
            // who has cached partner-user info acts for that user instead.
            User identifiedUser = User.getIdentifiedUser(false);
            ICommerceQueryPartnerUserInfo partnerUserinfo = CommerceUtils.retrieveCachedPartnerUserInfo();
            if ( User.getCurrentUser().canRequest("CSREntitlement") &&
                  partnerUserinfo!=null && partnerUserinfo.getUserKey()!=null ) {
                identifiedUser = User.getInstance( partnerUserinfo.getUserKey() );
            }
            String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(identifiedUser, "userCartMode");
            // Single-cart mode applies only when the type is 100 or unknown. It reuses the user's
            // stored default cart, or creates a list and stores it as the default.
            if((userPref != null) && (userPref.trim().equalsIgnoreCase("Single_Cart")) && (listType == 100 || listType == -1 ) ) {
                ICartDefaults iCartDefaults = (ICartDefaults)OMWrapper.getObject(ICartDefaults.class);
                IDataUserXCartDefaults cartDefault = iCartDefaults.getDefaultCartInfo(identifiedUser.getUserKey(), ICommerceConstants.CART_CODE);
                if(cartDefault != null) {
                    IInquiryListFactory factory = CommerceAPI.getFactory(100);
                    if (null == factory ) {
                        throw new ICCException ( " factory is null ");
                    }
                    IInquiryList iDefaultInquiryList = factory.getInquiryList(cartDefault.getShoppingCartKey(), false);
                    list = iDefaultInquiryList;
                    listID = iDefaultInquiryList.getKey();
                }  else {
                    processNewList(newListName);
                    // listID here is the key that processNewList just set.
                    iCartDefaults.setAsDefaultCart(identifiedUser.getUserKey(), ICommerceConstants.CART_CODE,listID);
                }
            } else {
                processNewList(newListName);
            }
        }
        else {
            try {
                list = ilf.getInquiryList(listID,false);
            }
             catch(InquiryListAPIException e)
             {
                 // Only the retrieve-failure code leads to a replacement list. Any other code, or
                 // a missing code, is rethrown wrapped.
                 String error =  e.getError();
                 if(error==null)
                     throw new ICCException(e);
                 else if(error.equals("CMGT_E_LIST_RETRIEVE_FAILURE"))
                 {
                     processNewList(newListName);
                 }
                 else
                     throw new ICCException(e);
             }
        }

        // Items are never added to a list that cannot be modified; a new list replaces it and
        // becomes the target.
        if ( !list.isModifiable () ) {
            processNewList(newListName);
        }
    }

    protected void processNewList( String newListName) 
        throws ICCException {
        SelnoliaAppEnv.getCurrentSession();
        IInquiryListFactory ilf = null;
        User identifiedUser = User.getIdentifiedUser(false);
        // Overwrites listType with the identified user's default, so the fields always describe
        // the new list.
        listType = CommerceUtils.getDefaultListType(identifiedUser);
        ilf = CommerceAPI.getFactory(listType);
        // A null, blank or literal "null" name falls back to the localized default resource name.
        if (  (newListName == null) || ((newListName != null ) &&  (newListName.trim().length() == 0)) || newListName.equals("null") ) {
              newListName = HelperFunctions.lookupResString("DEFAULT_NEW_INQUIRY_LIST_NAME");
        }
        try {
            list = (ilf.createNewInquiryList(newListName));
            listID = list.getKey();
            // Owner and partner are set to the identified user only when the current user lacks
            // CSREntitlement. This method does not call save itself.
            if ( !User.getCurrentUser().canRequest("CSREntitlement") ) {
                list.getDataBean().setOwnedBy ( identifiedUser.getUserKey() );
                list.getDataBean().setPartnerKey( identifiedUser.getPartnerKey() );
            }
        } catch(InquiryListAPIException e) {
            throw new ICCException(e);
        }
    }

    /**
     * records an add to cart event, if a business rule
     * (specified in properties file) is turned on.
     * @param prodID  product string ID
     */
    private void recordAddToCartEvent (String prodID,
                                       IUser user)
        throws ICCException {
        // Key logged for events when no user is passed.
        long unknownUser = -999L;
        String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackProductAddToCart");
        // The event is recorded only when the preference is exactly "on"; a missing value or any
        // other value skips it.
        if(logp!=null && logp.equals("on")) {
            Long userKey = new Long(unknownUser);
            if(user!=null) {
                userKey = user.getUserKey();
            }
            Timestamp curTime = new Timestamp(System.currentTimeMillis());
            persistAddToCartEvent(userKey, prodID, curTime);
        }
    }

    /**
     * logs the add to cart event
     * @param userKey   the current user
     * @param productID the string product id
     * @param curTime   timestamp of the current time
     */
    private void persistAddToCartEvent(Long userKey,
                                       String productID,
                                       Timestamp curTime)
        throws ICCException {

        CatalogToCartLogBean ccl = (CatalogToCartLogBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.CatalogToCartLogBean");

        ccl.setUserKey(userKey);

        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        ccl.setSessionID(session.getId());
        ccl.setProductID(productID);
        ccl.setTimestamp(curTime);

        // The catalog page the user came from is read from the session cache; "unknown" is used
        // when the cache has no entry.
        String fromPage = (String)getCache().get("currCatalogPage");
        if(fromPage==null) {
            fromPage="unknown";
        }
        ccl.setFromPage(fromPage);

        ccl.persist();
    }

    /**
     * Outside advisor mode the score is placed between minScore and maxScore on a 0 to 3 scale. In
     * advisor mode a strict match ranks 4; otherwise the score is read as a fraction of 0 to 1 and
     * floored to 0 to 2, so 0.6 gives floor(1.2) = 1.
     */
    public static int getRankFromScore(float currentScore,
                                       float maxScore,
                                       float minScore,
                                       boolean isAdvisor,
                                       boolean containStrictMatch,
                                       boolean isStrictMatch ) {
        int rank = 0;
        if ( !isAdvisor ) {
            rank = normalizeScore ( currentScore, maxScore, minScore, 3, 0 );
        }
        else if ( containStrictMatch ) {
            if ( isStrictMatch )  {
                rank = 4;
            } else {
                rank = normalizeScore( currentScore, (float)1, (float)0, 2, 0 );
            }
        } else {
            if ( isStrictMatch )  {
                rank = 4;
            } else {
                rank = normalizeScore( currentScore, (float)1, (float)0, 2, 0 );
            }
        }
        return rank;
    }

    /**
     * The score's share of the range, times the rank span, floored. For 0.7 between 0 and 1 with
     * ranks 0 to 3, that is floor(2.1) = 2. minRank is not added back, so the result runs from 0
     * to maxRank minus minRank. Equal max and min make the float division NaN or infinite, which
     * the int cast turns into 0 or an extreme int.
     */
    public static int normalizeScore ( float currentScore,
                                            float maxScore,
                                            float minScore,
                                            int maxRank,
                                            int minRank ) {
            int rank = (int) java.lang.Math.floor (
                                  ( (currentScore - minScore) / (maxScore -  minScore)  ) * (maxRank - minRank) );
            return rank;
    }

    /**
     * Returns null when there are no supplier prices, the one supplier's name when there is a
     * single price, and "multiple" when there are more.
     */
    public static String getSupplierName ( IBizProduct product ) {
        List suppliers = product.getSupplierPrices();
        if ( suppliers==null || suppliers.size() == 0 ) {
            return null;
        } else if (suppliers.size() == 1 ) {
           SupplierPrice supplierPrice = (SupplierPrice) suppliers.get(0);
           return supplierPrice.getSupplierName ();
        }
        return "multiple";
    }

    public static int  getSupplierCount ( IBizProduct product ) {
        // A null list counts as zero suppliers.
        List suppliers = product.getSupplierPrices();
        if ( suppliers==null || suppliers.size() == 0 ) {
            return 0;
        }
        return suppliers.size();
    }

    public static boolean getIsAtleastOneSupplierRemote ( IBizProduct product ) {
        List suppliers = product.getSupplierPrices();
        if ( suppliers==null || suppliers.size() == 0 ) {
            return false;
        } else  {
           // Stops at the first remote supplier price.
           for ( int i = 0; i < suppliers.size(); i ++ ) {
               SupplierPrice supplierPrice = (SupplierPrice) suppliers.get(i);
               if ( supplierPrice.isSupplierPricesRemote() ) {
                       return true;
               }
           }
           return false;
        }
    }

    /**
     * add product keys (separated by separator) to the product comparison list
     *
     * @param  productList string of product keys separated by the separator
     * @param  separator   the separator used in the productList
     *
     * @return the result of adding to the product comparison list
     */
    public static boolean addToProductComparison(String productList,
                                                 String separator) {
        return getProductComparisonList().add(productList,
                                               separator);
    }

    /**
     * remove the product from the product comparison list
     *
     * @param  prodID the product to remove
     *
     * @return the result of removing from the product comparison list
     */
    public static boolean removeFromProductComparison(String prodID) {
        return getProductComparisonList().remove(prodID);
    }

    /**
     * reset the product comparison list
     */
    public static void clearProductComparison() {
        getProductComparisonList().clear();
    }

    /**
     * return the list of products that are in the product comparison list
     *
     * @return List of products in product comparison list
     */
    public static List getProductCompList() {
        return getProductComparisonList().getProducts();
    }

    /**
     * Created on first use and stored under a session attribute, so every comparison call in one
     * session shares the same list.
     */
    private static ProductComparisonList getProductComparisonList() {
        SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
        ProductComparisonList pcl = (ProductComparisonList)session.getAttribute("SessionProductComparisonList");
        if(pcl == null) {
            pcl = new ProductComparisonList();
            session.setAttribute("SessionProductComparisonList",pcl);
        }
        return pcl;
    }

    private  String getAddToInquiryListId(String inquiryListID,
                                           String skipSettingAsCurrentList)
        throws ICCException {
        // Users with CSREntitlement get the ID back unchanged.
        if ( !User.getCurrentUser().canRequest("CSREntitlement") ) {
            String strUserPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(User.getCurrentUser(), "userCartMode");

            boolean isSinglecart = (strUserPref == null) ? false : (strUserPref.trim().equalsIgnoreCase("Single_Cart"));
            int type = 100;
            boolean isCartType = true;

            if(SelnoliaAppEnv.getCurrentSession().getAttribute("CommerceCurrentListType") != null &&
               SelnoliaAppEnv.getCurrentSession().getAttribute("CommerceCurrentListType") != null) {
                // The session's current type must be 100 for the cart rule to apply; an absent
                // type counts as a match.
                isCartType = type == ((Integer)SelnoliaAppEnv.getCurrentSession().getAttribute("CommerceCurrentListType")).intValue();
            }
            // In single-cart mode, unless skipping, the target is forced to the session's
            // shopping-cart key. With no key stored it becomes null, and openList then falls back
            // to the current list or a new one.
            if(isSinglecart && isCartType && (skipSettingAsCurrentList == null || !skipSettingAsCurrentList.trim().equals("skip"))) {
                if(SelnoliaAppEnv.getCurrentSession().getAttribute("CommerceShoppingCurrentListKey") != null) {
                    inquiryListID = (((Long)(SelnoliaAppEnv.getCurrentSession().getAttribute("CommerceShoppingCurrentListKey"))).toString());
                }
                else {
                    inquiryListID = null;
                }
            }
        }
        return inquiryListID;
    }


    public static boolean showPage() {
        User user = User.getCurrentUser();
        boolean isCSR = false;
        boolean singleCartMode = false;
        try{
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
            // An enterprise partner counts as CSR and is never put in single-cart mode. If this
            // lookup fails, both flags stay false.
            isCSR = iPartnerMgrAPI.isEnterprisePartner(user.getPartnerKey());

            if(!isCSR) {
                String userPref = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(user, "userCartMode");
                // Anonymous users are treated as single-cart whatever their preference says.
                if(CommerceUtils.isCurrentUserAnonymous() || ((userPref != null) && (userPref.trim().equalsIgnoreCase("Single_Cart")))) {
                    singleCartMode = true;
                }
            }
        }
        catch(ICCException e){
        }
        int     listType;
        try {
            listType = CommerceUtils.getCurrentListType();
        } catch ( CommerceException ex ) {
            listType = -1;
        }
        // The page is hidden when there is no current list type, or when a non-CSR single-cart
        // user's current list has type 100. For example, such a user with type 100 gets false;
        // with another type, true.
        return ((listType!=-1) && (isCSR || !singleCartMode || listType!=100)) ;
    }

    public static Map getCache() {
        Map cache = null;
        try {
            // Returns null after logging if the session cache cannot be obtained, so callers get
            // null rather than an exception.
            cache = (Map)OMWrapper.getObjectByName("com.selnolia.reference.appservices.cache.SessionCache");
        } catch(Exception e) {
            log.error("Cannot instantiate SessionCache",e);
        }
        return cache;
    }

    public void processAddFromListType(String         strLineItemKey,
                                      String          strFromListKey,
                                      String          strFromListType,
                                      boolean         logEvent,
                                      String          addToCartPromKey,
                                      String          inquiryListID,
                                      String          newListName,
                                      IUser           user)
                                      throws ICCException {
        // Passing null for the skip flag means the target list always becomes current when its key
        // and type are known.
        openOrCreateListToAddItem(newListName, inquiryListID, null);
        copyingLineItemFromList(strLineItemKey,strFromListKey,strFromListType,user);
        logPromotionAddEvent(logEvent, addToCartPromKey);
        decideAndSetCurrentMiniList(null);
    }

    protected void copyingLineItemFromList(String         strLineItemKey,
                                           String         strFromListKey,
                                           String         strFromListType,
                                           IUser          user
                                           )
        throws ICCException {
        // The three comma lists are matched by index. For example, "11,12", "500,500" and
        // "100,100" copy line items 11 and 12 from list 500, which has type 100.
        ArrayList lineItemKeys = arraylistObjectForString(strLineItemKey, VALUE_FOR_LONG_TYPE);
        ArrayList fromListKeys = arraylistObjectForString(strFromListKey, VALUE_FOR_LONG_TYPE);
        ArrayList fromListTypes = arraylistObjectForString(strFromListType, VALUE_FOR_STRING_TYPE);

        for ( int i = 0; i < lineItemKeys.size(); i ++ ) {
                Long   pLineKey  = (Long) lineItemKeys.get(i);
                Long   pListKey  = (Long) fromListKeys.get(i);
                // Each source list is opened with the factory for its own type, which can differ
                // from the target's type.
                int    pListType = Integer.parseInt((String)fromListTypes.get(i));
            try {
                IInquiryListFactory iListFactory = CommerceAPI.getFactory(pListType);
                IInquiryList iList = iListFactory.getInquiryList ( pListKey, false );
                IInquiryListLineItem iListLineItem = iList.getLineItem( pLineKey );
                ((ShoppingCart)list).addLineItems(new LineItemBean[] {(LineItemBean)iListLineItem.getDataBean()} );
                // Saved after each copied item, so items copied before a failure stay saved.
                list.save();
            }
            catch ( InquiryListAPIException e ) {
                throw new ICCException(e);
            }
         }
    }

    /**
     * StringTokenizer drops empty tokens, so "a,,b" gives two entries. That can shift lists that
     * are matched by index. Tokens are not trimmed, so " 5" fails to parse as a Long.
     */
    private ArrayList arraylistObjectForString(String commaSeperated, int dataType) {
        ArrayList objectList = new ArrayList();
        StringTokenizer st = new StringTokenizer(commaSeperated, ",");
        while (st.hasMoreTokens()){
            switch(dataType){
                case VALUE_FOR_LONG_TYPE:
                    Long pLongObject = new Long(st.nextToken());
                    objectList.add(pLongObject);
                break;
                case VALUE_FOR_STRING_TYPE:
                    String pStringObject = st.nextToken();
                    objectList.add(pStringObject);
                break;
            }
          }
        return objectList;
    }
}
