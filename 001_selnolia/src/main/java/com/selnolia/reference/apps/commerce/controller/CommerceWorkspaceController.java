/*
 * Runs workspace operations on inquiry lists (carts, wish lists, saved lists) and builds the
 * queries that list them, all driven by request parameters. doControllerSpecificPreProcessing
 * calls updateWorkspace, which dispatches on the "Operation" parameter to single-list methods or
 * to their list variants; the list variants feed each checked row key from
 * getSelectedShoppingCarts through the single-list method. Subclasses supply the list factory and
 * the line-item data object name, which the lookup, creation and SKU-search code depend on. The
 * inherited request, response and redirected fields are shared state, and the request attribute
 * "notToDeleteItemsFurther" carries single-cart merge progress across calls within one request.
 */
package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICartStatusConstants;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.commerce.query.ICommerceQuery;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.orderMgmt.orders.IOrder;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingAPIHelper;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.wishlist.IWishlist;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.commerce.bizAPI.ShoppingCart;
import com.selnolia.bean.simple.IAccOILHeader;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.bean.simple.LineItemBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.commerce.bean.CommerceListDisplayUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CommerceWorkspaceController extends WorkspaceController
{
    private static final Logger log = LogManager.getLogger(CommerceWorkspaceController.class);
    /**
     * Request parameter holding the login ID of the user a new cart is created for; read by
     * createNewCart and getListForCreateAndView.
     */
    public static final String PARAM_TARGET_USER = "TargetUser";
    /**
     * Same text as the literal parameter name read by getSelectedShoppingCarts.
     */
    public static final String PARAM_ROW_COUNT = "RowCount";
    
    //user is a CSR
    protected static final int CSR = 1;
    //if user has the single cart functionality ON
    protected static final int SINGLE_CART = 2;
    //if user has the single cart functionality OFF
    protected static final int MULTI_CART = 3;
    
    
    /**
     * Target-user and name parameters used when creating a wish list or saved list, read by
     * createNewWishList and createAndViewNewSavedList.
     */
    public static final String PARAM_LIST_TARGET_USER = "ListTargetUser";
    public static final String PARAM_LIST_NAME = "ListName";
    
    /**
     * Supplies the CMGT_E_INVALID_TARGET_USER_FOR_LIST pattern, which the target-user checks
     * format with the raw target ID as its only argument.
     */
    protected ResourceBundle commerceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

    /**
     * Used for every list lookup and creation here; getInquiryList, createNewList and
     * getInquiryListBasedOnUserPreference raise an error code when it returns null.
     */
    protected abstract IInquiryListFactory getListFactory()
        throws CommerceException;
    
    protected abstract int getCommerceCategoryForController();
    
    /**
     * Names the data object that getSKUSubQuery searches for matching SKUs, so the SKU filter
     * follows whichever line-item table the subclass names.
     */
    protected abstract String getLineItemDataObjectName();
    
    @Override
    protected ICommerceQuery getNewCommerceQueryObject()
            throws CommerceException {
        // The factory builds the query around an empty list bean from the base class, so the query
        // targets this controller's list kind.
        return (getListFactory().getNewCommerceQuery(getEmptyListBean()));
    }
    
    @Override
    protected String getFirstNameDataElement() {
        return "ContactFirstName";
    }
    
    @Override
    protected String getLastNameDataElement() {
    	return "ContactLastName";
    }
    
    @Override
    protected void doControllerSpecificPreProcessing() throws ICCException {
        // Applies the request's Operation (create, delete, route and so on) through
        // updateWorkspace during pre-processing.
        updateWorkspace();
    }
    
    protected ICommerceQuery getActiveListsQuery()
    throws CommerceException{
        // A non-null re-sort query is returned as it is, so the request filters, status filters
        // and default sort below are added only to a freshly built query.
        ICommerceQuery query = getReSortQuery();
        if (query == null) {
            query = createQueryFromRequest(request);
            
        
        //check if we get the dummy routed code
        String dummyRoutedCode  = request.getParameter("CommerceQuery_CartStatusCode");
        
        // Lets a page ask for routed carts through the status field; only a status equal to
        // DUMMY_ROUTED sets the routed flag, and any other value leaves the query unchanged.
        if(dummyRoutedCode != null 
                && dummyRoutedCode.trim().length()!=0)
        {
            // A non-numeric status value makes the Long constructor throw NumberFormatException,
            // which escapes this method.
            Long lDummyRoutedCode = new Long(dummyRoutedCode);
            if(lDummyRoutedCode.equals(ICartStatusConstants.DUMMY_ROUTED))
            {
                //we get the dummy routed code then we need to set 'isRouted' property to 'true'
                query.setIsRouted(new Boolean(true));
            }
        }
        // These two filters are added after the request criteria, so the result is always limited
        // to type 100 and open status, whatever the request asked for.
        query.addSearchParameter("CartType",new Long(100L));
            query.addSearchParameter("CartStatusCode",ICartStatusConstants.OPEN);
            
        // A default sort on UpdateDate, with false as the order flag, is added only when the
        // request supplied no sort field.
        if (query.getSortFields().size() == 0) {
            query.addSortField("UpdateDate", new Boolean(false));
        }
        }
        return (query);
    }
    
    protected ICommerceQuery getRoutedListsQuery()
    throws CommerceException{
        // Lists routed away by the current user: a fresh query gets the current user key as
        // RouteFromUserKey, the routed flag and, without a request sort, a sort on RouteDate.
        ICommerceQuery query = getReSortQuery();
        if(query == null)
        {
        query = createQueryFromRequest(request);
        query.addSearchParameter("RouteFromUserKey",CommerceUtils.getCurrentUserKey());
        query.setIsRouted(new Boolean(true));
        if (query.getSortFields().size() == 0) {
            query.addSortField("RouteDate", new Boolean(false));
        }
        }
        return (query);
    }
    
    protected void updateWorkspace()
    throws CommerceException{
        // Dispatch uses exact, case-sensitive names; a missing, blank or unrecognised Operation
        // does nothing, so a plain page view performs no change.
        String operation = request.getParameter("Operation");
                if ((null == operation) ||(operation.trim().length() == 0)) {
                } else if (operation.equals("Duplicate")) {
                	// Null arguments make each single-list method read its key, name, target user
                	// or notes from request parameters such as ShoppingCartKey, NewCartName, User
                	// and Notes.
                	String szListKey = null;
                    String szNewName = null;

                    duplicateCart(szListKey, szNewName);
                } else if (operation.equals("DuplicateList")) {
                    // The *List operations act on every checked row and stop at the first failing
                    // one; lists handled before that stay changed.
                    duplicateListOfCarts();
                } else if (operation.equals("Delete")) {
                	String szListKey = null;
                    deleteCart(szListKey);
                } else if (operation.equals("DeleteList")) {
                    deleteListOfCarts();
                } else if (operation.equals("Route")) {
                	String szListKey = null;
                    String szRouteToUserKey = null;
                    String szRouteNotes = null;

                    routeCart(szListKey, szRouteToUserKey, szRouteNotes);
                } else if (operation.equals("RouteList")) {
                    routeListOfCarts();
                } else if (operation.equals("RetrieveRoutedCart")) {
                	String szListKey = null;
                    String szRetrieveNotes = null;

                    retrieveCart(szListKey, szRetrieveNotes);
                } else if (operation.equals("RetrieveList")) {
                    retrieveListOfCarts();
                } else if (operation.equals("ReturnRoutedCart")) {
                	String szListKey = null;
                    String szReturnNotes = null;

                    returnCart(szListKey, szReturnNotes);
                } else if (operation.equals("ReturnList")) {
                    returnListOfCarts();
                }  else if (operation.equals("NewCart")) {
                    createNewCart();
                }  else if (operation.equals("NewCartAndView")) {
                    createAndViewNewCart();
                } else if (operation.equals(
                        "NewWishListAndView")|| operation.equals(
                        "NewTemplateAndView")) {
                    createAndViewNewSavedList();
                } else if (operation.equals("SetDefault")) {
                    // SetDefault reads all four values from the request; only cartKey and userKey
                    // are checked for null.
                    String cartKey = request.getParameter("cartKey");
                    String userKey = request.getParameter("userKey");
                    String iInquiryListType=request.getParameter("InquiryListType");
                    String subType = request.getParameter("registryType");
                    
                    // A missing or non-numeric InquiryListType, or a non-numeric key, fails with
                    // NumberFormatException from parsing, which is not caught here.
                    if(cartKey==null || userKey==null)
                    {
                        log.error("cartKey or userKey passed is null .");
                        throw 
                            new CommerceException("cartKey or userKey passed is null .");
                    }
                    
                    try
                    {
                        ICartDefaults iCartDefaults = (ICartDefaults)
                            OMWrapper.getObject(
                                ICartDefaults.class);
                        
                        // List type 150 records the cart as the active registry with registryType
                        // as its subtype; every other type records it as the default cart for that
                        // type.
                        if(150 == Integer.parseInt(iInquiryListType))
                        {
                            iCartDefaults.setActiveRegistry(
                                new Long(userKey), Integer.parseInt(iInquiryListType),
                                new Long(cartKey), new Long(subType));
                        }
                        else
                        {
                            iCartDefaults.setDefaultCart(
                                new Long(userKey), Integer.parseInt(iInquiryListType),
                                new Long(cartKey));
                        }
                        
                    }
                    catch(ObjMgrException e)
                    {
                        // Object-manager lookup or update failures are printed and rethrown
                        // wrapped in CommerceException.
                        e.printStackTrace();
                        throw new CommerceException(e);
                    }
                    
                    
                } else if (operation.equals("changeSharing")) {
                    changeSharingOfWishLists();
                }
        
    }
    
    protected Vector getSelectedShoppingCarts()
    {
        // Collects the values of the checked row checkboxes, which the list operations treat as
        // list keys. Example: RowCount=3 with Checkbox0=101 and Checkbox2=105 present gives [101,
        // 105]. A missing RowCount, or zero or less, gives an empty vector; a non-numeric RowCount
        // throws NumberFormatException.
        Vector carts = new Vector();
        String totalRowCount = request.getParameter("RowCount");
        if (totalRowCount != null) {
            int count = Integer.parseInt(totalRowCount);
            for (int i = 0; i < count; i++) {
                String value = request.getParameter("Checkbox" + i);
                if (value != null) {
                    carts.addElement(value);
                }
            }
        }
        
        return carts;
    }

    
    protected IInquiryList addItemsToShoppingCart(
        String szNewCartName,Long ownedBy, IInquiryList iInquiryList)
        throws CommerceException
    {
        // Merges a source list into the owner's single default cart instead of keeping a separate
        // copy. With no default cart yet, the source is duplicated, saved and made the default.
        // With a default, its old lines are cleared once per request and the source lines are
        // appended.
        IInquiryList iDefaultInquiryList = null;
        
        try
        {
            ICartDefaults iCartDefaults = (ICartDefaults)
                OMWrapper.getObject(
                    ICartDefaults.class);
            // The default-cart record is looked up and stored under CART_CODE, so the owner has at
            // most this one default record of that kind.
            Long lShoppingCart_code = 
                ICommerceConstants.CART_CODE;
            //first check whether there is "default iccommerce cart" for
            //given user using ICartDefaults.getDefaultCartInfo
            //method. Based on that create New List or use an exisiting one.
            
            IDataUserXCartDefaults iDataUserXCartDefaults =
                iCartDefaults.getDefaultCartInfo(
                    ownedBy,lShoppingCart_code);
            
            if(iDataUserXCartDefaults == null)
            {
                // The duplicate keeps the new name and becomes the default; nothing is cleared
                // because the cart is new.
                iDefaultInquiryList = iInquiryList.duplicate(szNewCartName);
                
                iDefaultInquiryList.save();
                
                
                iCartDefaults.setAsDefaultCart(ownedBy,lShoppingCart_code,iDefaultInquiryList.getKey());
                
                // Marks the request so that later merges in the same request append to this cart
                // instead of clearing it first.
                request.setAttribute("notToDeleteItemsFurther","true");
          
                return iDefaultInquiryList;
            }
            
            //Get the default or active cart.
            IInquiryListFactory factory = CommerceAPI.getFactory(100);
            if (factory == null) {
                throw createException("CMGT_E_INVALID_LIST_FACTORY");
            }

            iDefaultInquiryList = factory.getInquiryList(
                iDataUserXCartDefaults.getShoppingCartKey(),false);
            
            //delete the items in this default shopping cart if it is not already done
            if(request.getAttribute("notToDeleteItemsFurther") == null)
            {
                LineItemBean iLineItemBeans[] = iDefaultInquiryList.getLinesList();
                
                if(iLineItemBeans !=null && iLineItemBeans.length > 0)
                {
                    ((ShoppingCart)iDefaultInquiryList).deleteLineItems(iLineItemBeans);
                }
                
                request.setAttribute("notToDeleteItemsFurther","true");
            }
            
            //Now add line items.
            LineItemBean lineItems[] = iInquiryList.getLinesList();
            // With no source lines nothing is added and no save is made here.
            if(lineItems != null && lineItems.length > 0)
            {
                //get the selected carts using a method.If there is one selected
                //cart then get the header details.
                //Then copy them into the it's counter part and add it to the default cart
                Vector theCartIDs = getSelectedShoppingCarts();
                
                //get header id and copy them
                
                if(theCartIDs != null && theCartIDs.size() == 1)
                {
                    // Both lists must implement IOrderInquiryList for these casts to succeed, and
                    // the default cart must be a ShoppingCart for the line updates.
                    IAccOILHeader newH = ((IOrderInquiryList)iDefaultInquiryList).getFirstHeader();
                    
                    IAccOILHeader oilh = ((IOrderInquiryList)iInquiryList).getFirstValidHeader();
                    
                    
                    ((IOrderInquiryList)iDefaultInquiryList).copyOneHeader(
                       oilh,newH
                        );
                
                }
                
                
                ((ShoppingCart)iDefaultInquiryList).addLineItems(lineItems);
                
                iDefaultInquiryList.save();
            }
            
            
        }
        catch(ICCException ex)
        {
            ex.printStackTrace();
            // Every failure in the merge is printed and reported under the same duplicate-failure
            // code.
            throw createException("CMGT_E_CART_DUPLICATE_FAILURE", ex);
        }
        return iDefaultInquiryList;
    }
    
    protected IInquiryList duplicateCart(
        String szListKey, String szNewCartName)
            throws CommerceException {
        // A null name is replaced by the NewCartName parameter, and a null key by ShoppingCartKey
        // through getInquiryListKey.
        IInquiryList duplicateList = null;
        
        try {
            // Duplicate
            if (null == szNewCartName) {
                szNewCartName = request.getParameter("NewCartName");
            }
            
            Long lListKey = getInquiryListKey(szListKey);
            IInquiryList list = getInquiryList(lListKey);
            
            //check the inquiry list type
            String strInquiryListType = 
                request.getParameter("InquiryListType");
            
            // Only InquiryListType "2" (after trimming) enters the cart-mode handling; any other
            // or missing value goes straight to a plain duplicate.
            if((strInquiryListType != null)
                && (strInquiryListType.trim().equals(
                    Integer.toString(2))))
            {
               //Clear header requested dates.
               ((IOrder)list).clearHeaderRequestedDeliveryDates();

               //Clear all line requsted dates.
               ((IOrder)list).clearLineItemRequestedDeliveryDates();

               Long ownedBy = list.getOwnerKey();
               
               String cartOwnerMode = 
                    UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(
                        User.getInstance(ownedBy),"userCartMode");
               
                int userPrefrenceType = 0;
                
                // The owner's userCartMode is compared after trimming and ignoring case; any value
                // other than Single_Cart is handled as multi-cart.
                if(cartOwnerMode.trim().equalsIgnoreCase(
                    "Single_Cart"))
                {
                    userPrefrenceType = SINGLE_CART;
                }
                else
                {
                    userPrefrenceType = MULTI_CART;
                }
                
                switch(userPrefrenceType)
                {
                    case SINGLE_CART:
                    
                        // In single-cart mode the lines go into the owner's default cart and that
                        // cart is returned; no separate duplicate is created.
                        duplicateList = addItemsToShoppingCart(
                            szNewCartName,ownedBy,list);
                            return duplicateList;
                    case MULTI_CART:
                        break;
                    default:
                        throw new InquiryListAPIException(
                            " The user is neither CSR nor single-cart" +
                                " nor multi-cart!!");
                }
            }
            
            //continue to save 
            duplicateList = list.duplicate(szNewCartName);
            duplicateList.save();
            
        } catch (InquiryListAPIException e) {
            throw createException("CMGT_E_CART_DUPLICATE_FAILURE", e);
        } catch(ICCException ex)
        {
            ex.printStackTrace();
            throw createException("CMGT_E_CART_DUPLICATE_FAILURE", ex);
        }
        
        return duplicateList;
    }
    
    protected void duplicateListOfCarts()
            throws CommerceException {
        // Each checked list is duplicated under the NewCartName parameter, since the null name
        // makes duplicateCart read that parameter.
        Vector theCartIDs = getSelectedShoppingCarts();
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String shoppingCartKey = (String)e.nextElement();
            String szNewName = null;
                               
            duplicateCart(shoppingCartKey, szNewName);
        }

    }
    
    protected void routeCart(
        String szListKey, String szRouteToUserKey, String szRouteNotes)
            throws CommerceException {
        try {
            // Routes one list to another user. The target user key and notes fall back to the User
            // and Notes parameters. In single-cart mode, the default record pointing at this list
            // is erased before routing. The list is then routed and saved.
            Long lUserKey = null;

            Long lListKey = getInquiryListKey(szListKey);

            if (null == szRouteToUserKey) {
                szRouteToUserKey = request.getParameter("User");
            }
            // A missing or non-numeric target key is rejected with CMGT_E_INVALID_ROUTE_USER
            // before the list is loaded.
            if (null == szRouteToUserKey) {
                throw createException("CMGT_E_INVALID_ROUTE_USER");
            } else {
                // Parse the key of the user to route to
                try {
                    lUserKey = new Long(szRouteToUserKey); 
                } catch (NumberFormatException e){
                    throw createException("CMGT_E_INVALID_ROUTE_USER");
                }  
            }

            if (null == szRouteNotes) {
                szRouteNotes = request.getParameter("Notes");
            }

            IInquiryList list = getInquiryList(lListKey);
            
            // The owner comes from the list's data bean; its userCartMode decides whether a
            // default-cart record must be removed.
            Long ownedBy = list.getDataBean().getOwnedBy();
            
            String cartOwnerMode = 
                UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(
                    User.getInstance(ownedBy),"userCartMode");
           
           
           //Remove the default cart entry for this particular cart
           if(cartOwnerMode.trim().equalsIgnoreCase(
               "Single_Cart"))
           {
               ICartDefaults iCartDefaults = (ICartDefaults)
                   OMWrapper.getObject(
                       ICartDefaults.class);
           
               // This lookup is keyed by the list key, so only a default record that points at
               // this list is found and erased.
               IDataUserXCartDefaults iDataUserXCartDefaults =
                   iCartDefaults.getDefaultCartInfo(
                       lListKey);
           
               if(iDataUserXCartDefaults != null)
               {
                   // The record is erased before routeList runs, so if routing or saving then
                   // fails the list is no longer anyone's default.
                   iCartDefaults.eraseDefaultCart(iDataUserXCartDefaults.getUserKey(),
                       iDataUserXCartDefaults.getDefaultType());
               }
           
           }
           
           list.routeList(lUserKey, szRouteNotes);
            list.save();

        } catch (InquiryListAPIException e) {
            // Failures of each kind caught here are reported under the single code
            // CMGT_E_CART_ROUTE.
            throw createException("CMGT_E_CART_ROUTE", e);            
        } catch(CommerceException e) {
            throw createException("CMGT_E_CART_ROUTE", e);
        } catch(ObjMgrException ome) {
            throw createException("CMGT_E_CART_ROUTE", ome);
        } catch (DataServicesException dse) {
            throw createException("CMGT_E_CART_ROUTE", dse);
        }catch (ICCException ise) {
        	throw createException("CMGT_E_CART_ROUTE", ise);
        }
    }
    
    protected void routeListOfCarts()
            throws CommerceException {
        
        // The route target and notes are read once and applied to every checked list.
        String szRouteToUserKey = request.getParameter("User");
        String szRouteNotes = request.getParameter("Notes");
        Vector theCartIDs = getSelectedShoppingCarts();
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String szListKey = (String)e.nextElement();

            routeCart(szListKey, szRouteToUserKey, szRouteNotes);
        }
    }
    
    protected void retrieveCart(
        String szListKey, String szRetrieveNotes)
            throws CommerceException {
        // Loads the list and calls retrieveList with the notes, falling back to the Notes
        // parameter, then saves it.
        try {
            Long lListKey = getInquiryListKey(szListKey);

            if (null == szRetrieveNotes) {
                szRetrieveNotes = request.getParameter("Notes");
            }

            IInquiryList list = getInquiryList(lListKey);

            list.retrieveList(szRetrieveNotes);
            list.save();
        } catch (InquiryListAPIException e) {
            // InquiryListAPIException passes through unchanged, keeping its own error; other
            // CommerceExceptions are reported as CMGT_E_CART_RETRIEVE.
            throw e;
        } catch (CommerceException e) {
            throw createException("CMGT_E_CART_RETRIEVE", e);
        }
    }
    
    protected void retrieveListOfCarts()
            throws CommerceException {
        Vector theCartIDs = getSelectedShoppingCarts();
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String szListKey = (String)e.nextElement();

            // The same Notes value is read for each row; passing null would have made retrieveCart
            // read it as well.
            String szRetrieveNotes = request.getParameter("Notes");

            retrieveCart(szListKey, szRetrieveNotes);
        }
        
    }
    
    protected void returnCart(
        String szListKey, String szReturnNotes)
            throws CommerceException {
        // Same flow as retrieveCart, but calls returnList, and other CommerceExceptions are
        // reported as CMGT_E_CART_RETURN.
        try {
            Long lListKey = getInquiryListKey(szListKey);

            if (null == szReturnNotes) {
                szReturnNotes = request.getParameter("Notes");
            }

            IInquiryList list = getInquiryList(lListKey);

            list.returnList(szReturnNotes);
            list.save();
        } catch (InquiryListAPIException e) {
            throw e;
        } catch (CommerceException e) {
            throw createException("CMGT_E_CART_RETURN", e);
        } 
    }
    
    protected void returnListOfCarts()
            throws CommerceException {
        
        Vector theCartIDs = getSelectedShoppingCarts();
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String szListKey = (String)e.nextElement();

            // Every checked list is returned with the same Notes text.
            String szReturnNotes = request.getParameter("Notes");
            
            returnCart(szListKey, szReturnNotes);
        }
    }

    
    protected void deleteCart(String szListKey) throws CommerceException {
        // Deletes and saves the list, unsets it as the session's current list when it is, and
        // erases any default-cart record pointing at it.
        try {
            Long lListKey = getInquiryListKey(szListKey);

            IInquiryList list = getInquiryList(lListKey);

            list.delete();
            list.save();

            // remove from the current list of cart
            try {
                // Failures while resetting the current list are ignored, so they cannot undo a
                // delete that is already saved.
                if ((lListKey != null) && lListKey.equals(CommerceUtils
                        .getCurrentListKey())) {
                    CommerceUtils.setCurrentList(null);

                }

            } catch (Exception e) {
                // ignored
            }
            
           //Remove the default cart entry for this particular cart
			ICartDefaults iCartDefaults = (ICartDefaults)
				OMWrapper.getObject(
					ICartDefaults.class);
							
			// The lookup by list key leaves no default-cart record pointing at the deleted list,
			// so later single-cart lookups do not load it.
			IDataUserXCartDefaults iDataUserXCartDefaults =
				iCartDefaults.getDefaultCartInfo(
					lListKey);
							
			if(iDataUserXCartDefaults != null)
				{
					iCartDefaults.eraseDefaultCart(iDataUserXCartDefaults.getUserKey(),
						iDataUserXCartDefaults.getDefaultType());
				}
           
        } 
        catch (InquiryListAPIException e) {
            throw createException("CMGT_E_CART_DELETE", e);
        } catch (CommerceException e) {
            throw createException("CMGT_E_CART_DELETE", e);
        } catch (DataServicesException e) {
            throw createException("CMGT_E_CART_DELETE", e);
        } catch (ObjMgrException e) {
           e.printStackTrace();
           throw createException("CMGT_E_CART_DELETE", e);
       }
        
    }
    
    protected void deleteListOfCarts()
            throws CommerceException {
        // A failure on one checked list stops the loop; lists deleted before it stay deleted.
        Vector theCartIDs = getSelectedShoppingCarts();
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String shoppingCartKey = (String)e.nextElement();
            deleteCart(shoppingCartKey);
        }
    }
    
    protected IInquiryList createNewList(String szListName, String targetUserID)
            throws CommerceException {
        // Creates and saves a list named szListName. Currency and customer type come from the
        // current pricing context, and creator and owner are the current user. For an enterprise
        // user the target user must resolve, match exactly and belong to this storefront; the list
        // is then owned by that user and priced for that user's partner.
        try {
            IInquiryListFactory factory = getListFactory();
            
            if (factory == null) {
                throw createException("CMGT_E_CART_CREATE_FAILURE");
            }
            
            Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
            
            Long customerType = APIPriceListAttribute.
                getCurrentCustomerType();
            
            
            Long ownedBy = CommerceUtils.getCurrentUserKey();
            Long createdBy = CommerceUtils.getCurrentUserKey();
            
            
            // An enterprise user creates the list for a target user of the current storefront
            if (CommerceUtils.isCurrentUserEnterprise()) {
                        boolean validUserProvided = false;
                        // A blank or missing target ID is invalid for an enterprise user, which
                        // always leads to the invalid-target error below.
                        if (targetUserID != null && targetUserID.trim().length() != 0)
                        {
                            Long createdForPartnerKey = null;
                            try {
                                IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
                                IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(targetUserID);
                                String actualUserName = userContactHelper.getDataBean().getUserLogin();
                                // The stored login must equal the given ID exactly, case included;
                                // a mismatch is thrown and swallowed below, leaving
                                // validUserProvided false.
                                if (actualUserName != null && !actualUserName.equals(targetUserID)) {
                                    throw new Exception();
                                }                        
                                ownedBy = userContactHelper.getDataBean().getUserKey();
                                createdForPartnerKey = userContactHelper.getDataBean().getPartnerKey();
                                validUserProvided = isValidUser(userContactHelper);
                            } catch (Exception ise){
                            }
                            if (validUserProvided)
                            {
                                try {
                                    // Pricing is looked up by the target user's partner key, so
                                    // the list is priced for that partner rather than the current
                                    // user.
                                    PricingAPIHelper pricingAPIHelper = APIPriceListAttribute.getCutomerTypeAndCurrency(createdForPartnerKey);
                                    currencyCode = pricingAPIHelper.getDefaultCurrencyCode();
                                    customerType= pricingAPIHelper.getDefaultCustomerType();
                                } catch (Exception pe) {
                                    throw new CommerceException(pe);
                                }
                            }
                        }
                        // The message argument is the raw target ID; a null ID is formatted by
                        // MessageFormat as the text "null".
                        if (!validUserProvided) {
                            MessageFormat form = new MessageFormat(commerceBundle.getString("CMGT_E_INVALID_TARGET_USER_FOR_LIST"));
                            Object[] formatObject = {targetUserID};
                            InquiryListAPIException exception = new InquiryListAPIException(form.format(formatObject));
                            // The CMGT_E_INVALID_TARGET_USER error code is how the catch blocks
                            // here and in the callers tell this failure apart and rethrow it
                            // unchanged.
                            exception.setError("CMGT_E_INVALID_TARGET_USER");
                            throw exception;
                        }
            }

            // createdBy stays the current user even when ownedBy was switched to the target user.
            IInquiryList list = factory.createNewInquiryListTransient(
                                    szListName,currencyCode,customerType,createdBy,ownedBy);
            
            list.save();
            return (list);
            
            
        } catch (InquiryListAPIException e) {
            // Only the invalid-target error keeps its own message; every other list error becomes
            // CMGT_E_CART_CREATE_FAILURE.
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.getError())) {
                throw e;
            }
            throw createException("CMGT_E_CART_CREATE_FAILURE", e);
        }
    }

    // New Wish List/Saved List from list page
    protected IInquiryList createNewWishList()
            throws CommerceException {
        try {
            // Name and target come from ListName and ListTargetUser; the list is saved again after
            // createNewList has already saved it.
            String szListName = request.getParameter(PARAM_LIST_NAME);
            String targetUserID = request.getParameter(PARAM_LIST_TARGET_USER);
            IInquiryList list = createNewList(szListName, targetUserID);
            list.save();
            return (list);

        } catch (InquiryListAPIException e) {
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.getError())) {
                throw e;
            }
            throw createException("CMGT_E_CART_CREATE_FAILURE", e);
        }
    }

    protected IInquiryList createNewCart()
            throws CommerceException {
        try {
            // Name and target come from Name and TargetUser, with the same error handling as
            // createNewWishList.
            String szListName = request.getParameter("Name");
            String targetUserID = request.getParameter(PARAM_TARGET_USER);
            IInquiryList list = createNewList(szListName, targetUserID);
            list.save();
            return (list);

        } catch (InquiryListAPIException e) {
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.getError())) {
                throw e;
            }
            throw createException("CMGT_E_CART_CREATE_FAILURE", e);
        }
    }

    protected Long getInquiryListKey(String szListKey)
            throws CommerceException {
        // A null key falls back to the ShoppingCartKey parameter; with neither present the key is
        // invalid.
        if (null == szListKey) {
            szListKey = request.getParameter("ShoppingCartKey");
           if (null == szListKey) {
                throw createException("CMGT_E_INVALID_CART_KEY");
           }
        }
        
        Long lCartKey = null;
        try {
            // The text must parse as a Long exactly: "00123" gives 123, while " 12" or "abc"
            // throws NumberFormatException and is reported as CMGT_E_INVALID_CART_KEY.
            lCartKey = new Long(szListKey);
        } catch (NumberFormatException e) {
            throw createException("CMGT_E_INVALID_CART_KEY");
        }
            
        if (null == lCartKey) {
            throw createException("CMGT_E_INVALID_CART_KEY");
        }
        return (lCartKey);
    }

    protected IInquiryList getInquiryList(Long lListKey)
            throws CommerceException {
        try {
        	// The list is loaded through the subclass factory with false as the flag; a lookup
        	// failure becomes a CommerceException without an error code.
        	IInquiryListFactory factory = getListFactory();
            if (null == factory) {
            	throw createException("CMGT_E_INVALID_LIST_FACTORY");
            }
            return (factory.getInquiryList(lListKey, false));
        } catch (InquiryListAPIException e) {
        	throw new CommerceException(e);
        }
    }
    
    @Override
    public ICommerceQuery createQueryFromRequest(SelnoliaRequest request) 
    	throws InquiryListAPIException
    {
    	try
    	{
        // Adds an SKU filter to the base query. The SKU comes from CommerceQuery_SKU, or, when
        // that is blank and CommerceQuery_SearchField names the SKU field, from
        // CommerceQuery_SearchFieldValue. Any failure is rethrown as InquiryListAPIException.
        ICommerceQuery query = super.createQueryFromRequest(request);
        //
        // Get SKU directly from the request, or from the search field when it selects SKU.
        //
        String sku = request.getParameter("CommerceQuery_SKU");
        if ((sku == null) || (sku.trim().length() == 0)){
            String searchField = request.getParameter("CommerceQuery_SearchField");
            if ((searchField != null) && (searchField.trim().length() != 0)) {
                // Drops the 14-character "CommerceQuery_" prefix: "CommerceQuery_SKU" gives "SKU",
                // "CommerceQuery_Name" gives "Name". A shorter value throws
                // StringIndexOutOfBoundsException, which the catch below wraps.
                String miniSearchForSKU = searchField.substring("CommerceQuery_".length());
                if ((miniSearchForSKU != null) && miniSearchForSKU.equals("SKU")) {
                    sku = request.getParameter("CommerceQuery_SearchFieldValue");
                    if (sku != null) {
                        sku = sku.trim();
                    }
                }
            }
        }
        IDsQuery skuSubQuery = getSKUSubQuery(sku);
        if (skuSubQuery != null){
            String key = "SKU";
            String extraInfoForDsQuery = sku;
            // The subquery is registered under key "SKU" with the SKU text as extra information;
            // with no SKU, none is added and the base query is unchanged.
            query.addDsQuery(key,
                             skuSubQuery,
                             extraInfoForDsQuery);
        }
                return query;
    	}
    	catch(Exception e)
    	{
    		throw new InquiryListAPIException(e);
    	}
    }
    /*
     * Builds a subquery matching the lists that have a line item
     * whose SKU matches the search value.
     */
    protected IDsQuery getSKUSubQuery(String sku) {
    	// A blank or null SKU yields null, meaning no filter. Otherwise lists match when their key
    	// is a ShoppingCartKey of a line item whose SKU equals the trimmed value ignoring case, so
    	// "abc-1 " matches "ABC-1".
    	IDsQuery query = null;
        
        if ((sku != null) && (sku.trim().length() != 0)) {
            sku = sku.trim();
    	
            IDsQuery subQuery = QueryHelper.newWhereClause(
                "SKU", DsQueryOperators.EQUALS_IGNORE_CASE, sku);

            query = 
                QueryHelper.newSubQuery(
                                        "ShoppingCartKey",
                                        getLineItemDataObjectName(), 
                                        subQuery);
        
        }
    	return query;
    }
    
    protected void createAndViewNewCart()
    throws CommerceException {
        // The list may be an existing default cart rather than a new one, depending on
        // getListForCreateAndView.
        IInquiryList list = getListForCreateAndView();
        String redirectURL = CommerceListDisplayUtils.getListDataDisplayURL(
            list.getKey(),list.getInquiryListType()
            );
        try {
            // On a successful redirect the redirected flag is set; an IOException is wrapped in
            // CommerceException.
            response.sendRedirect(redirectURL);
            redirected = true;
        } catch (IOException e) {
            throw new CommerceException(e.getMessage(), e);
        }
    }

    protected void createAndViewNewSavedList()
            throws CommerceException {
        IInquiryList iInquiryList = null;
        try {
        	// The ListTargetUser check here runs for every user, not only enterprise users, and
        	// rejects the AnonymousUser login as well; createNewList repeats its own check for
        	// enterprise users.
        	String targetUserID = request.getParameter(PARAM_LIST_TARGET_USER);
        	String actualUserName = "";
            boolean validUserProvided = false;

            if (targetUserID != null && targetUserID.trim().length() != 0) {
                try {
                        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
                        IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(targetUserID);
                        actualUserName = userContactHelper.getDataBean().getUserLogin();
                        if (actualUserName != null && !actualUserName.equals(targetUserID)) {
                            throw new Exception();
                        }                        
                        validUserProvided = isValidUser(userContactHelper);
                } catch (Exception ise){
                }
            }
            // Example: a target ID whose login is AnonymousUser is rejected even when it belongs
            // to the current storefront.
            if ((!validUserProvided) || ("AnonymousUser".equals(actualUserName))) {
                MessageFormat form = new MessageFormat(commerceBundle.getString("CMGT_E_INVALID_TARGET_USER_FOR_LIST"));
                Object[] formatObject = {targetUserID};
                InquiryListAPIException exception = new InquiryListAPIException(form.format(formatObject));
                exception.setError("CMGT_E_INVALID_TARGET_USER");
                throw exception;
            } 
            
            // The wish list is created from the ListName and ListTargetUser parameters and then
            // displayed via a redirect to its data URL.
            iInquiryList = createNewWishList();
            String redirectURL = CommerceListDisplayUtils.getListDataDisplayURL(
                iInquiryList.getKey(),iInquiryList.getInquiryListType());
            try {
                response.sendRedirect(redirectURL);
                redirected = true;
            } catch (IOException e) {
                throw new CommerceException(e.getMessage(), e);
            }
        } catch (InquiryListAPIException e) {
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.getError())) {
                throw e;
            }
            throw createException("CMGT_E_CART_CREATE_FAILURE", e);
        } catch(ICCException iccex) {
            // Any other ICCException is wrapped in CommerceException without an error code.
            throw new CommerceException(iccex);
        }
    }
    
    protected IInquiryList getListForCreateAndView()
            throws CommerceException {
        IInquiryList iInquiryList = null;
        try {
            Long ownedBy = null;
            String targetUserID = null;
            String actualUserName = "";
            // Users entitled to CSREntitlement must name a valid TargetUser, and that user's cart
            // mode decides whether a new cart is made or their default cart is reused; all other
            // users get a new cart.
            if ((CommerceUtils.getCurrentUser()).canRequest("CSREntitlement")) 
            {
                boolean validUserProvided = false;
                targetUserID = request.getParameter(PARAM_TARGET_USER);
                if (targetUserID != null && targetUserID.trim().length() != 0) {
                    try {
                            IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
                            IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(targetUserID);
                            actualUserName = userContactHelper.getDataBean().getUserLogin();
                            if (actualUserName != null && !actualUserName.equals(targetUserID)) {
                                throw new Exception();
                            }                        
                            ownedBy = userContactHelper.getDataBean().getUserKey();
                            validUserProvided = isValidUser(userContactHelper);
                    } catch (Exception ise){
                    }
                }
                if (!validUserProvided) {
                    MessageFormat form = new MessageFormat(commerceBundle.getString("CMGT_E_INVALID_TARGET_USER_FOR_LIST"));
                    Object[] formatObject = {targetUserID};
                    InquiryListAPIException exception = new InquiryListAPIException(form.format(formatObject));
                    exception.setError("CMGT_E_INVALID_TARGET_USER");
                    throw exception;
                } else if (ownedBy == null) {
                    // A valid user whose contact data gives no user key cannot own a cart, so the
                    // request is stopped here.
                    throw new CommerceException("Owned by key is coming as null !!!!!!");
                }
                String cartOwnerMode = 
                    UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(
                        User.getInstance(ownedBy),"userCartMode");
                //check whether this user has cart restriction.
                
                iInquiryList = getInquiryListBasedOnUserPreference(cartOwnerMode,ownedBy,actualUserName);
            }
            else
            {
                iInquiryList = createNewCart();
            }
            
        }
        catch (InquiryListAPIException e) {
            if ("CMGT_E_INVALID_TARGET_USER".equals(e.getError())) {
                throw e;
            }
            throw createException("CMGT_E_CART_CREATE_FAILURE", e);
        } catch(Exception ex) {
            // Every other exception, including CommerceExceptions raised above, is wrapped again
            // in a new CommerceException.
            throw new CommerceException(ex);
        }
        return iInquiryList;
    } 
    
    protected IInquiryList getInquiryListBasedOnUserPreference(
        String cartOwnerMode,Long ownedBy , String actualUserName)
    throws ObjMgrException, DataServicesException, CommerceException {
        // For a Single_Cart owner, reuses the default cart recorded under CART_CODE or creates
        // one; any other mode always gets a new cart through createNewCart.
        IInquiryList iInquiryList = null;
        if(cartOwnerMode.trim().equalsIgnoreCase(
            "Single_Cart"))
        {
            ICartDefaults iCartDefaults = (ICartDefaults)
                OMWrapper.getObject(
                    ICartDefaults.class);
            Long lShoppingCart_code = 
                ICommerceConstants.CART_CODE;
            //first check whether there is "default iccommerce cart" for
            //given user using ICartDefaults.getDefaultCartInfo
            //method. Based on that create New List or use an exisiting one.
        IDataUserXCartDefaults iDataUserXCartDefaults =
            iCartDefaults.getDefaultCartInfo(
                ownedBy,lShoppingCart_code);
        if(iDataUserXCartDefaults == null)
        {
            // createNewCart reads the TargetUser parameter again, so for an enterprise user the
            // target is validated a second time in createNewList.
            iInquiryList = createNewCart();
            // A new cart for the AnonymousUser login is not recorded as a default, so each such
            // request creates another cart.
            if (!"AnonymousUser".equals(actualUserName)) {
                iCartDefaults.setDefaultCart(
                    ownedBy,100,iInquiryList.getKey());
            }
        }
        else
        {
            IInquiryListFactory factory = getListFactory();
            
            if (factory == null) {
                throw createException("CMGT_E_INVALID_LIST_FACTORY");
            }
            
            // An existing default cart is loaded with true as the flag, unlike the false used in
            // getInquiryList.
            iInquiryList = factory.getInquiryList(
                iDataUserXCartDefaults.getShoppingCartKey(),true);
        }
        }
        else
        {
            iInquiryList = createNewCart();
        }
        return iInquiryList;
    }
    
    protected boolean isValidUser(
    	IAccUserContactHelper userContactHelper)
    {
    	// A user is valid only when their storefront key equals the current storefront key; a null
    	// key on either side or any exception gives false.
    	boolean validUser = false;
    	try {
    		Long storefrontKeyOfTargetUser = userContactHelper.getDataBean().getStorefrontKey();
    		Long currentStorefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    		if ((storefrontKeyOfTargetUser != null) && (currentStorefrontKey != null) && storefrontKeyOfTargetUser.equals(currentStorefrontKey)) {
    			validUser = true;
    		}
    	} catch (Exception ex){
    		validUser = false;
    	}
    	return validUser;
    }
    
    protected void changeSharingOfWishLists() throws CommerceException
    {
        // Applies the changeSharingTo value to each checked wish list and saves each one
        // separately. A non-numeric value throws NumberFormatException, and a list that is not an
        // IWishlist fails the cast; lists saved before that stay changed.
        Vector theCartIDs = getSelectedShoppingCarts();
        String newShare = request.getParameter("changeSharingTo");
        Enumeration e = theCartIDs.elements();
        while (e.hasMoreElements()) {
            String shoppingCartKey = (String)e.nextElement();
            Long lListKey = getInquiryListKey(shoppingCartKey);
            IWishlist list = (IWishlist)getInquiryList(lListKey);
            try{
                list.setWishListSharing(Integer.parseInt(newShare));
            } catch (ICCException exc){
               throw new CommerceException(exc);
            }    
            list.save();
        }
    }

}
