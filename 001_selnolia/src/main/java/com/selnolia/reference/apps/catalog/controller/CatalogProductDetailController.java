/*
 * Builds the catalog product detail page. execute first resolves the product through
 * processParameters, from the productID parameter or else from the last bread crumb, and then
 * fills request attributes for the view: price, children filtered by the user's price lists,
 * features, the superseded chain, configuration, availability, related items and review
 * statistics. It can add the product to a cart or saved list, or redirect to a registry page, and
 * then logs view events. Finally it redirects to the review summary or renders the JSP. The
 * constructor sets the static dc and assemblyType for all instances, and handleAddProductToCart
 * tells execute through localRedirectToRegistry to stop early.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.mktAnalytics.logging.ICatalogProductDetailViewEvent;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryList;
import com.selnolia.api.apps.pricingMgr.PriceCheckAPI;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.appservices.configuredItem.ILineItemContainer;
import com.selnolia.api.appservices.productReview.IProductReview;
import com.selnolia.api.appservices.productService.IBizAssemblyItem;
import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizFeatureList;
import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeGroup;
import com.selnolia.api.appservices.productService.IBizFeatureTypeGroupList;
import com.selnolia.api.appservices.productService.IBizFeatureTypeList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductList;
import com.selnolia.api.appservices.uiComponent.BreadCrumbs;
import com.selnolia.api.appservices.uiComponent.IBreadCrumb;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProdDetailLogBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.apps.productMgr.ProductRelatedItemsConstants;
import com.selnolia.reference.apps.savedList.SavedListUtils;
import com.selnolia.reference.appservices.productService.uiComponent.ProductDetailBreadCrumb;
import com.selnolia.reference.appservices.uiComponent.BreadCrumbHelper;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogProductDetailController
    extends CatalogSearchConsoleNProductListController
    implements EventProducer
{
     
    /**
     * Assembly-type codes. The constructor picks one from a business rule, and execute exposes the
     * chosen one to the view as the "assemblyType" attribute.
     */
    public static final Integer ASSEMBLY_TYPE_FIXED_BUNDLE  = new Integer(0);
    public static final Integer ASSEMBLY_TYPE_PARTS_ALL     = new Integer(1);
    public static final Integer ASSEMBLY_TYPE_PARTS_PARTS   = new Integer(2);
    /**
     * Static, so each construction of the controller overwrites this value for every instance. It
     * holds the parts-only value only until the first constructor runs.
     */
    protected static Integer assemblyType = ASSEMBLY_TYPE_PARTS_PARTS;

    /**
     * OP value that asks for availability when the availability rule is "On Demand Real-Time";
     * otherwise that rule suppresses the availability lookup.
     */
    protected static final String ON_DEMAND_AVAILABILITY = "onDemandAvailability";

	private static final Logger log = LogManager.getLogger(CatalogProductDetailController.class);

    /**
     * Set to true by handleAddProductToCart once it has sent a local redirect to a registry page;
     * execute then returns instead of logging and rendering.
     */
    protected boolean localRedirectToRegistry = false;

	/**
	 * A Data Services OM Query has had a size-limit enabled. The number
	 * of results for this query are determined by a business rule.
	 */
	protected static volatile DataContext dc;

    /**
     * Bundle for the INVALID_LIST_TYPE message used in the CommerceExceptions thrown by the
     * saved-list helpers.
     */
    protected ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
    
    /**
     * Controller constructor. It primarily enables access check backed by
     * a data services data context.
     */
    public CatalogProductDetailController() 
    {
        // Stays -1 when the rule is missing or not a number, because Integer.parseInt throws
        // NumberFormatException for both null and non-numeric text, and that exception is
        // swallowed.
        int maxCount = -1;
        String sMaxCount = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.advisorMaxRecordCount");
        try
        {
            maxCount = Integer.parseInt(sMaxCount);
        }
        catch (NumberFormatException nfe) {	}

        // The context is fully configured, with its result limit and access check, before being
        // published to the static volatile field. Every list query that passes dc therefore runs
        // with both settings.
        DataContext newDc = new DataContext();
        newDc.setMaxResults(maxCount);
        newDc.enableAccessCheck();
        dc = newDc;

        // The match ignores case: "parts_catalog" gives PARTS_ALL,
        // "Parts_Catalog_(Only_Parts_Sellable)" gives PARTS_PARTS, and any other value, or a
        // missing rule, gives FIXED_BUNDLE.
        String sAssemblyType =  LegacyPreferences.getProperty("BusinessRule.C3_Advisor.assemblyType");
        if (sAssemblyType != null && sAssemblyType.equalsIgnoreCase("Parts_Catalog"))
            assemblyType = ASSEMBLY_TYPE_PARTS_ALL;
        else if (sAssemblyType != null && sAssemblyType.equalsIgnoreCase("Parts_Catalog_(Only_Parts_Sellable)"))
            assemblyType = ASSEMBLY_TYPE_PARTS_PARTS;
        else
            assemblyType = ASSEMBLY_TYPE_FIXED_BUNDLE;            

        // Register factory to create bread crumb
        BreadCrumbs.registerFactory(new ProductDetailBreadCrumb());
    }
    
    /**
     * The main dispatcher method of the product detail controller. It
     * prepares the product, its related items and availability for the
     * view, handles adding the product to a cart or saved list, and
     * either redirects to the review summary or renders the JSP.
     * <p>
     * The request/response properties are set in the "execute(..)"
     * method of the base class.
     *
     */
    public void execute()
        throws ControllerException, ICCException, IOException
    {
        // OP chooses extra work ("add" adds to cart, onDemandAvailability forces availability),
        // and tabName limits which tab-specific data gets computed.
        String OP = request.getParameter("OP");
        String tabName = request.getParameter("tabName");
        // Shared cache from CatalogUtils. The overview tab stores the product's key data in it
        // under the fixed key "keyProductData", so each later overview visit replaces the earlier
        // entry.
        Map cache = CatalogUtils.getCache();
        request.setAttribute("assemblyType", assemblyType);

        /**
         * If promotionKey is not null/empty, log promotion view
         * event
         */
        String addToCartPromKey = request.getParameter("promoKey");
        // Only the exact text "true", after trimming, counts as a request to log the add-to-cart
        // event. In that case the promotion view below is not logged, so one promotion is not
        // logged twice.
        String tmp = request.getParameter("LogAddToCartEvent");
        boolean logEvent = false;
        if (tmp != null && tmp.trim().equals("true")) 
            logEvent = true;
        
        // new Long throws NumberFormatException when promoKey is non-blank but not numeric, which
        // aborts the request before the product is loaded.
        if (addToCartPromKey != null && addToCartPromKey.trim().length() != 0 && !logEvent) {
            IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName(
                "com.selnolia.api.apps.mktMgr.IPromotionAPI");
            iPromotionAPI.logPromotionViewEvent(new Long(addToCartPromKey));
        }
	    
        // Must run first: it sets up bread crumbs and returns the product. productID is read from
        // the bean rather than the request, because on tab requests the product comes from the
        // last bread crumb.
        IBizProduct prodBean = processParameters();
        String productID = prodBean.getProductID();
        
        // Handle retrieval of product review statistics.
        getProductReviewParameter(productID);
        
        /**
         * if we are accessing a assembly product, first show all the 
         * components, otherwise, only show the selected one.
         */
        IBizProduct msBean = prodBean;
        List childProducts = null;
        
        // Hidden assembly items are removed only when the Components tab of an assembly is shown;
        // other tabs keep the item list as the bean holds it.
        if (msBean.getIsAssembly().equals(Boolean.TRUE) && "Components".equalsIgnoreCase(tabName)) {
            
            // Restore showable items and drop the ones that are not showable
            msBean.restoreShowableAssemblyItems();
            List al = msBean.getAssemblyItems();
            // Removing at i shifts the next item into slot i, so i is stepped back to recheck it.
            // For example, with [A hidden, B hidden, C], A is removed, i returns to 0, B is
            // removed, i returns to 0 again, and C stays.
            for (int i = 0; i < al.size(); i++) {
                
                IBizAssemblyItem ab = (IBizAssemblyItem) al.get(i);
                if (ab.getShowable() == false) {
                    al.remove(i);
                    i--;
                }
            }	
        }
	    
        /** 
         * whether we are selecting sub part or not, we will
         * always got the overall selected price
         */
        msBean.computePrice();

        // Feature data is only loaded on the Specifications tab; other tabs get no "ftgs"
        // attribute.
        if ("Specifications".equalsIgnoreCase(tabName))
            this.setFeatures(msBean);
        
        /**
         * Restore all the available child products for this product
         */
        childProducts = this.getFilteredChildProducts(msBean);
        request.setAttribute("childProducts", childProducts);

        // super sede control.
        String showSuperSededProducts =
            LegacyPreferences.getProperty(
                "BusinessRule.ProductMgr.superSededProductsControl");

        // The vector is always set on the request, left empty unless the rule equals "Enable"
        // exactly, so the view can iterate it without a null check.
        Vector vSup = new Vector();

        if ("Enable".equals(showSuperSededProducts)) {
        	setSupersededProducts(productID, vSup);
        } 
        request.setAttribute("SupersededProducts", vSup);
	
        /**
         * Restore all the configuration for the assembly product
         */
	    
        viewConfig(msBean);
        request.setAttribute("product", msBean);
	    
        // Availability is fetched unless the rule is "On Demand Real-Time" and OP is not
        // onDemandAvailability, or the effective user prefers "LeadTime_Only". For example, the
        // default rule "Static" with no user preference fetches availability.
        boolean fetchAvailability = true;
        
        String availabilityBusinessRule =
            LegacyPreferences.getString(
                "C3_Commerce_Manager.General.Availability", "Static");

        if ("On Demand Real-Time".equals(availabilityBusinessRule)
            && !CatalogProductDetailController.ON_DEMAND_AVAILABILITY.equals(
                OP)) {

            fetchAvailability = false;
        }

        // The preference is read for the flow's effective user, while the add-to-cart path below
        // uses User.getCurrentUser.
        IFlowManager flowManager = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
        IFlowContext currentFlow = flowManager.getCurrentFlow();
        User effectiveUser = currentFlow.getEffectiveUser();

        String availabilityUserPreference = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString(effectiveUser, "availabilityTextsToDisplay");
        if ("LeadTime_Only".equals(availabilityUserPreference))
            fetchAvailability = false;
            
        if (fetchAvailability)
            request.setAttribute("productAvailability",prodBean.getAvailability(productID));

        // computePrice returns a null or empty list unchanged and otherwise returns the list
        // produced by a bulk price computation.
        childProducts = computePrice(childProducts);

        // Fetch Alternate,Competitive and Accessories Products for Product Assignment
        List relationIds = new ArrayList();
        relationIds.add(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ALTERNATE);
        relationIds.add(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_COMPETITIVE);
        relationIds.add(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES);
        Map resultMap = prodBean.getRelatedItemSortListsWithPrice(ProductRelatedItemsConstants.PRODUCT_ASSIGN_TYPE, relationIds);
        
        // Map.get yields null for any relation id the map lacks, and that null is set as the
        // request attribute as is.
        List alternateList = (List)resultMap.get(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ALTERNATE);
        List competitiveList = (List)resultMap.get(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_COMPETITIVE);
        List accessoriesList = (List)resultMap.get(ProductRelatedItemsConstants.PRODUCT_RELATION_ID_ACCESSORIES);
        List relatedCategoriesList = prodBean.getRelatedItemSortList(prodBean, ProductRelatedItemsConstants.CATEGORY_ASSIGN_TYPE, ProductRelatedItemsConstants.PRODUCT_RELATION_ID_RELATED_CATEGORIES, null);
        
        request.setAttribute("competitiveList",competitiveList);
        request.setAttribute("alternateList",alternateList);
        request.setAttribute("relatedCategoriesList",relatedCategoriesList);
        request.setAttribute("assignedAccessoriesList",accessoriesList);
        
        /**
         * If the operation is "add", add to cart
         */
        
        if (OP != null && OP.equals("add")) {
            // Runs after all view attributes are set, so the rendered page still shows the product
            // with the add result flags.
            handleAddProductToCart();
            // The registry redirect has already been sent, so logging and rendering are skipped.
            if (localRedirectToRegistry)
                return;
        }

        /*
         * Log product detail view.
         */
	    
         recordDetailEvent(session, msBean);
         // Both logging paths may run. logTrackingEvent fires only on a plain view, with no OP and
         // no tabName, while recordDetailEvent depends on a separate advisor rule.
         logTrackingEvent();
         // A missing tabName counts as the overview tab.
         if("OverView".equalsIgnoreCase(tabName) || tabName == null)
		{
			cache.put("keyProductData",msBean.getKeyProductData());
		}
		// The Review tab is served by redirecting to reviewSummary; every other tab, including
		// none, renders the JSP after the saved-list type attribute is set.
		if("Review".equalsIgnoreCase(tabName) && tabName != null) {
			response.localRedirect(request, "reviewSummary");
		}
		else {
			setRequestParamsForSavedList();
        	callJSP();
		}
	}

	/**
	 * Fires the product detail view event when tracking is enabled.
	 */
	protected void logTrackingEvent() throws ICCException {
		// Any SelnoliaException from event creation or firing is wrapped in an ICCException.
		try
		{
			ICatalogProductDetailViewEvent event = null;
			String operation = request.getParameter("OP");
			String tabName = request.getParameter("tabName");
			
			// Only the initial view, with neither OP nor tabName, is tracked, and only when the
			// MarketingAnalytics preference is true.
			if(operation == null && tabName == null) {
				boolean trackProductDetailView =
					LegacyPreferences.getBoolean("MarketingAnalytics.trackProductDetailView", false);
					
				if (trackProductDetailView) {
					
					String sku = request.getParameter("productID");
					
					HashMap paramMap = new HashMap();
		        			// String.valueOf turns a missing productID parameter into the text
		        			// "null" rather than a null value.
		        			paramMap.put("EVENT_DATA", String.valueOf(sku));

					// The object manager builds the event with this controller as its producer and
					// the parameter map as its data.
					event = (ICatalogProductDetailViewEvent)OMWrapper.getObject(ICatalogProductDetailViewEvent.class, this, paramMap);
				}
			}
			
	        if (event != null) {
	        	EventBus bus = EventBus.getInstance();
	        	// Timing is measured on every fired event but only written when debug logging is
	        	// on.
	        	long start = System.currentTimeMillis();
	        	bus.fireEvent((SelnoliaEvent) event);
	        	long end = System.currentTimeMillis();
	        	if(log.isDebugEnabled())
	        		log.debug("CatalogProductDetailController.logTrackingEvent: event logging took " + (end-start) + "ms");
	        }
		}
		catch(SelnoliaException ce)
		{
			throw new ICCException(ce);
		}
	}
    
    /**
     * Get all the parameters related with product and process them.
     *
     * @return product bean
     */
    protected IBizProduct processParameters()
        throws ICCException
    {
        // The product, if any, is resolved later from productID or from the last bread crumb; this
        // raw value also labels the root crumb.
        String productID = request.getParameter("productID");
        String showAddButton = request.getParameter("showAddButton");
        String srcApp = request.getParameter("srcApp");
        // Pass promotionKey to view for price computing
        request.setAttribute("promoKey", request.getParameter("promoKey"));
        String returnURL = request.getParameter("returnURL");

        // If neither branch below restores a product, this unrestored bean is returned as is.
        IBizProduct prodBean = (IBizProduct) OMWrapper.getObjectByName(
            "com.selnolia.api.appservices.productService.IBizProduct");

        try {
            // Construct bread crumb
            List breadCrumbs = BreadCrumbHelper.getCurrentBreadCrumbs();
            IBreadCrumb bc = null;
            // A root crumb is inserted at index 0 only for a non-blank returnURL and only when the
            // list has no root yet, so repeat visits do not stack roots. productID serves as both
            // its value and its label.
            if (returnURL != null && returnURL.trim().length() > 0 && 
                    !BreadCrumbHelper.containsRoot(breadCrumbs)) {
                bc = BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_DETAIL_,
                    productID, returnURL, productID);
                bc.setRootBreadCrumb(true);
                // Insert root bread crumb
                breadCrumbs.add(0, bc);
            }
                
            String tabName = request.getParameter("tabName");
            // A fresh product request, with a productID and no tab, restores the product by ID.
            if (productID != null && productID.trim().length() > 0 &&
                    tabName == null) {
                
                String OP = request.getParameter("OP");
                prodBean = getBizProduct(productID);
                String productName = prodBean.getName();
                
                // An add operation does not push another crumb, so posting an add from the detail
                // page leaves the trail unchanged.
                if ((OP == null) || !OP.equals("add")) {
                    // String concatenation writes absent parameters as the text "null", for
                    // example "showAddButton=null&srcApp=null".
                    String url = BreadCrumbHelper.constructBreadCrumbURL(null, null,
                        "showAddButton=" + showAddButton
                            + "&srcApp=" + srcApp);
                    bc = BreadCrumbs.getInstance(IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_DETAIL_,
                        productID, null, productName);
                    bc.setClassActionString(url);
                    breadCrumbs.add(bc);
                }
            } else if (breadCrumbs.size() > 0) {
                bc = (IBreadCrumb) breadCrumbs.get(breadCrumbs.size()-1);
                productID = bc.getValue();
                prodBean = getBizProduct(productID);
            }
                
            // Saves the edited list, including any inserted root or pushed crumb, back through
            // BreadCrumbHelper.
            BreadCrumbHelper.useBreadCrumbs(breadCrumbs);

            return prodBean;
        }
        catch (Exception e) {
            // Every exception, including an ICCException from getBizProduct, is wrapped in a new
            // ICCException.
            throw new ICCException(e);
        }
    }

    /**
     *
     * Handle adding an item to shopping cart.
     */
    protected void handleAddProductToCart()
        throws ICCException
    {
        CatalogUtils cu = new CatalogUtils();
        // Product IDs and quantities stay raw request strings; CatalogUtils parses them.
        String prodIDListStr = request.getParameter("AddToCartProductID");
        String qtyListStr = request.getParameter("quantity");

        /**
         * Whether the add to cart event should be logged
         */
        String tmp = request.getParameter("LogAddToCartEvent");
        // Same rule as in execute: only a trimmed "true" enables add-to-cart event logging.
        boolean logEvent = false;
        if (tmp != null && tmp.trim().equals("true")) 
            logEvent = true;
        String addToCartPromKey = request.getParameter("AddToCartPromKey");
        String inquiryListID = request.getParameter("inquiryListID");
        String newListName = request.getParameter("newListName");
        User user  =  User.getCurrentUser();
        
        String toDefaultSavedList = request.getParameter("AddToDefaultSavedList");
        // new Boolean(String) is true only for "true" in any case, so any other value, like "yes",
        // counts as false.
        boolean addToDefaultSavedList = (toDefaultSavedList != null)? 
            new Boolean(toDefaultSavedList).booleanValue(): false;

        String isAddToSavedList = request.getParameter("AddToSavedList");
        boolean isAddsToSavedList = (isAddToSavedList != null)? 
            new Boolean(isAddToSavedList).booleanValue(): false;

        Long cartKey = null;
        // The default list is looked up only when asked for; the lookup throws CommerceException
        // when defaultCode is blank.
        if(addToDefaultSavedList){
            cartKey = this.getDefaultSavedListKey(user);
        }
        // A default list key is used only when no inquiryListID was posted. In every other case
        // the registry codes are checked; for example, defaultCode equal to the wedding registry
        // code sends the user to WeddingHeader with the product IDs and quantities.
        if(inquiryListID == null && cartKey != null){    
            inquiryListID = cartKey.toString();
        } else {
            String defaultCodeString = request.getParameter("defaultCode");
            // Hashtable.put throws NullPointerException on a null value, so a missing
            // AddToCartProductID or quantity parameter fails here.
            Hashtable params = new Hashtable();
            params.put("registryType", ICommerceConstants.WEDDINGREGISTRY_CODE.toString());
            params.put("AddToCartProductID", prodIDListStr);
            params.put("quantity", qtyListStr);
            if(ICommerceConstants.WEDDINGREGISTRY_CODE.toString().equals(defaultCodeString)){
                try {
                    // The flag is set after the redirect so execute stops. An ICCException is
                    // rethrown as is, and any other exception is wrapped.
                    response.localRedirect(request, "WeddingHeader", params);
                    localRedirectToRegistry = true;
                    return;
                } catch (ICCException e) {
                    throw e;
                } catch (Exception e){
                    throw new ICCException(e);
                }
            }
            if(ICommerceConstants.BABYREGISTRY_CODE.toString().equals(defaultCodeString)){
                try {
                    response.localRedirect(request, "BabyHeader", params);
                    localRedirectToRegistry = true;
                    return;
                } catch (ICCException e) {
                    throw e;
                } catch (Exception e){
                    throw new ICCException(e);
                }
            }
        }
        String strLineItemKey = request.getParameter("lineItemKey");
        String strFromListKey = request.getParameter("fromListKey");
        String strFromListType = request.getParameter("fromListType");
        
        // There are three paths: a plain add to cart, an add from an existing saved list line, or
        // adding into a saved list.
        if (!addToDefaultSavedList && !isAddsToSavedList) {
            // The plain add applies only when lineItemKey, fromListKey and fromListType are all
            // null or empty per SavedListUtils.checkForNullOrEmpty; any one of them present means
            // adding from a saved list.
            if (SavedListUtils.checkForNullOrEmpty(strLineItemKey) &&
                SavedListUtils.checkForNullOrEmpty(strFromListKey) && 
                SavedListUtils.checkForNullOrEmpty(strFromListType)) {
            
                /* this is the default case of add to cart */
                cu.processAddItem(prodIDListStr, qtyListStr, logEvent, 
                    addToCartPromKey, inquiryListID, newListName, user, null);
            
            } else {
            
                /* this is a case of add to cart from saved list */
                cu.processAddFromListType(strLineItemKey, strFromListKey, strFromListType, logEvent, addToCartPromKey, inquiryListID, newListName, user);
            }
        }
        else {    
                // On the saved list path the add-to-cart event is never logged, whatever
                // LogAddToCartEvent says.
                doSavedListProcesssing(inquiryListID, prodIDListStr, qtyListStr, addToCartPromKey, user, cu);
        }

        // Set attributes to show modal dialog for quick order pop up
        request.setAttribute("productAddedFlag", "true");
        // These flags are set after every path that does not redirect to a registry, so the view
        // can open the quick order dialog.
        request.setAttribute("addedProductID", prodIDListStr);
    }
    
    // Helper method to get the feature filtering query
    protected IDsQuery getFeatureFilterQuery()
    {
        // Keeps features with the VISIBLE usage flag whose StartDate and EndDate both bound the
        // current time, inclusive at both ends. It then wraps that filter as a subquery on
        // FeatureKey, so callers can AND it with their own FeatureKey conditions.
        IDsQuery dq1 = QueryHelper.newWhereClause("UsageFlag", DsQueryOperators.EQUALS, IBizFeature.VISIBLE);
        Timestamp now = new Timestamp(new java.util.Date().getTime());
        dq1 = QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND, QueryHelper.newWhereClause("StartDate", DsQueryOperators.LE, now));
        dq1 = QueryHelper.joinWhereClauses(dq1, DsQueryOperators.AND, QueryHelper.newWhereClause("EndDate", DsQueryOperators.GE, now));
        IDsQuery dq2 = QueryHelper.newSubQuery("FeatureKey", "Feature", "FeatureKey", dq1);
        return dq2;
    }
    
    // Helper method to get the feature type filtering query
    protected IDsQuery getFeatureTypeFilterQuery()
    {
        // Keeps feature types whose Comparability is VISIBLE, wrapped as a FeatureTypeKey subquery
        // for joining with the caller's key list.
        IDsQuery dq1 = QueryHelper.newWhereClause("Comparability", DsQueryOperators.EQUALS, IBizFeatureType.VISIBLE);
        IDsQuery dq2 = QueryHelper.newSubQuery("FeatureTypeKey", "FeatureType", "FeatureTypeKey", dq1);
        return dq2;
    }

    // Helper method to get related products that satisfy pricelist filtering
    protected List getFilteredRelatedProducts(IBizProduct product)
        throws ICCException
    {
        // Requests coming from ProductMgr get the product's related products without price list
        // filtering.
        String srcApp = request.getParameter("srcApp");
        if (srcApp != null && srcApp.equals("ProductMgr")) {
            return product.getRelatedProducts();
        }

        // With no in-context price lists the result is an empty list rather than an unfiltered
        // one.
        List priceLists = getPriceLists();
        if (priceLists != null && priceLists.size() != 0) {
            IBizProductList prodList = (IBizProductList) OMWrapper.getObjectByName(
	            "com.selnolia.api.appservices.productService.IBizProductList");
            IDsQuery dq = product.getRPQuery();
            IDsQuery prodQuery = buildQuery(dq, priceLists, false);
            prodList.addSort("Name", true);
            // Restored through the shared dc, so its result limit and access check apply, and the
            // list is sorted by Name ascending.
            prodList.restore(dc, prodQuery);
            return prodList.getProducts();
        }
        else {
            return new ArrayList(0);
        }
    }

	// Helper method to get child products that satisfy pricelist filtering
    protected List getFilteredChildProducts(IBizProduct product)
        throws ICCException
    {
        // Same ProductMgr bypass as for related products: unfiltered children are returned.
        String srcApp = request.getParameter("srcApp");
        if (srcApp != null && srcApp.equals("ProductMgr")) {
            return product.getChildProducts();
        }

        List priceLists = getPriceLists();
        // Only AGGREGATED products with at least one price list get children. Every other case
        // returns an empty list.
        if (priceLists != null && priceLists.size() != 0 &&
		    product.getComponentType().equals(IBizProduct.AGGREGATED)) {
		
            IBizProductList prodList = (IBizProductList) OMWrapper.getObjectByName(
                "com.selnolia.api.appservices.productService.IBizProductList");
		    // Children are found by ParentProductID equal to this product's ID, then narrowed by
		    // buildQuery with the price lists.
		    IDsQuery dq = QueryHelper.newWhereClause("ParentProductID",
		        DsQueryOperators.EQUALS, product.getProductID());
            IDsQuery prodQuery = buildQuery(dq, priceLists, false);
            prodList.addSort("Name", true);
            prodList.restore(dc, prodQuery);
            return prodList.getProducts();
        }
        else {
            return new ArrayList(0);		
        }
    }
    
    /**
     * Get the price lists that are valid to the current user
     */
    @Override
    protected List getPriceLists() throws ICCException
    {
        // This implementation never returns null; a null from PriceCheckAPI becomes an empty list.
        PriceCheckAPI api = new PriceCheckAPI();
        List l = api.getInContextPriceListKeys();
        if (l == null) {
            l = new ArrayList(0);
        }
        
        return l;
    }
     
    /**
     * Collects the visible features of the product, grouped by feature
     * type and feature type group, and sets them on the request.
     */
    protected void setFeatures(IBizProduct prodBean)
        throws ICCException
    {
        // -1 marks feature types without a group, and the synthetic group for them later carries
        // the same key.
        Long defaultGroupKey = new Long(-1L);
        // featureHash maps a feature type key to its features, and featureTypeHash maps a group
        // key to its feature types.
        HashMap featureHash = new HashMap();
        HashMap featureTypeHash = new HashMap();

        // Process feature
        IBizFeatureList flBean = (IBizFeatureList) OMWrapper.getObject(IBizFeatureList.class);
        flBean.addSort("SequenceId", true);
        IDsQuery dq = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, prodBean.getProductID());
        dq = QueryHelper.newSubQuery("FeatureKey", "ProductXFeature", "FeatureKey", dq);
        IDsQuery dq1 = getFeatureFilterQuery();
        dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1);
        flBean.restore(null, dq);
        List featureBeans = flBean.getFeatures();
        // Features arrive sorted by SequenceId, so each type's list keeps that order.
        for (int i = 0; i < featureBeans.size(); i++) {
            IBizFeature featureBean = (IBizFeature) featureBeans.get(i);
            Long ftKey = featureBean.getFeatureTypeKey();
            ArrayList features = (ArrayList) featureHash.get(ftKey);
            if (features == null) {
                features = new ArrayList();
                featureHash.put(ftKey, features);
            }
            features.add(featureBean);
        }

        // Process feature type
        ArrayList featureTypeKeys = new ArrayList(featureHash.keySet());
        IBizFeatureTypeList ftlBean = (IBizFeatureTypeList) OMWrapper.getObject(IBizFeatureTypeList.class);
        // With no matching features, no feature types are queried and featureTypeHash stays empty.
        if (featureTypeKeys.size() > 0) {
            ftlBean.addSort("SequenceId", true);
            // EQUALS with a list of keys matches any key in the list.
            dq = QueryHelper.newWhereClause("FeatureTypeKey", DsQueryOperators.EQUALS, featureTypeKeys);
            dq1 = getFeatureTypeFilterQuery();
            dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, dq1); 
            ftlBean.restore(null, dq);
            List featureTypeBeans = ftlBean.getFeatureTypes();
            for (int i = 0; i < featureTypeBeans.size(); i++) {
                IBizFeatureType ftBean = (IBizFeatureType) featureTypeBeans.get(i);
                Long ftgKey = ftBean.getFeatureTypeGroupKey();
                // Types without a group are collected under the -1 sentinel.
                if (ftgKey == null)
                    ftgKey = defaultGroupKey;
                ArrayList fts = (ArrayList) featureTypeHash.get(ftgKey);
                if (fts == null) {
                    fts = new ArrayList();
                    featureTypeHash.put(ftgKey, fts);
                }
                fts.add(ftBean);
                // Feature types filtered out by Comparability are never visited, so their features
                // are dropped from the result.
                List features = (List) featureHash.get(ftBean.getFeatureTypeKey());
                ftBean.setFeatures(features);
            }
        }
        
        // Process feature type group        
        ArrayList ftgKeys = new ArrayList(featureTypeHash.keySet());
        // The sentinel is removed so only real group keys are queried.
        ftgKeys.remove(defaultGroupKey);
        IBizFeatureTypeGroupList ftglBean = (IBizFeatureTypeGroupList)
            OMWrapper.getObject(IBizFeatureTypeGroupList.class);
        if (ftgKeys.size() > 0) {
            dq = QueryHelper.newWhereClause("FeatureTypeGroupKey", DsQueryOperators.EQUALS, ftgKeys);
            ftglBean.addSort("SequenceId", true);
            ftglBean.restore(null, dq);
        }
        List ftgBeans = ftglBean.getFeatureTypeGroups();
        for (int i = 0; i < ftgBeans.size(); i++) {
            IBizFeatureTypeGroup ftgBean = (IBizFeatureTypeGroup) ftgBeans.get(i);
            // Each group receives the feature types collected under its key, in the SequenceId
            // order of the type query.
            List fts = (ArrayList) featureTypeHash.get(ftgBean.getFeatureTypeGroupKey());
            ftgBean.setFeatureTypes(fts);
        }
        // Feature types without a group go into an unnamed group at the end
        List fts = (List) featureTypeHash.get(defaultGroupKey);
        // Ungrouped types go into a blank-named group with SequenceId 1000000000, appended after
        // the queried groups.
        if (fts != null) {
            IBizFeatureTypeGroup ftgBean = (IBizFeatureTypeGroup)
                OMWrapper.getObject(IBizFeatureTypeGroup.class);
            ftgBean.setName("");
            ftgBean.setDescription("");
            ftgBean.setSequenceId(new Long(1000000000));
            ftgBean.setFeatureTypeGroupKey(defaultGroupKey);
            ftgBean.setFeatureTypes(fts);
            ftgBeans.add(ftgBean);
        }
        // The view reads the grouped features from the "ftgs" attribute.
        request.setAttribute("ftgs", ftgBeans);        
    }

	/**
     * Collects the chain of products superseded by the given product
     * into the given vector, one list per level.
     *
     * @param productID the product to start from
     * @param vSup      the collection receiving the lists of superseded products
     */
    protected void setSupersededProducts(String productID, Vector vSup)
        throws ICCException
    {
        // The walk is depth first, with one list added per product that has superseded products.
        // For example, if P gives [Q, R], Q gives [S] and R gives [T], vSup becomes [[Q, R], [S],
        // [T]].
        List listProduct = getSupersededProducts(productID);
		
		IBizProduct supProduct = null;
		String prodId = null;
		if (listProduct.size() > 0) 
			vSup.add(listProduct);
		
		for (int i = 0; i < listProduct.size(); i++) {
			supProduct = (IBizProduct) listProduct.get(i);
			prodId = supProduct.getProductID();
			setSupersededProducts(prodId, vSup);
		}
    }

	/**
	 * Returns the products superseded by the given product.
	 */
	 protected List getSupersededProducts(String supProdID) throws ICCException {

		IBizProductList productList = (IBizProductList) OMWrapper.getObjectByName(
		    "com.selnolia.api.appservices.productService.IBizProductList");
		// Restores the products linked to supProdID by the superseded relation.
		productList.restoreBySupersededProduct(supProdID);
		return productList.getProducts();
	 }

    /**
     * Records a product detail view when tracking is turned on.
     */
    protected void recordDetailEvent(SelnoliaSession session, IBizProduct pBean)
        throws ICCException
    {
        // -999 stands for an anonymous visitor when no current user exists.
        long unknownUser = -999;
        // This rule is separate from the MarketingAnalytics preference in logTrackingEvent, and
        // only the exact value "on" enables it.
        String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor"
			+ ".trackProductDetailView");
		
        if (logp != null && logp.equals("on")) {
            // A missing session or product skips recording without error.
            if (session == null || pBean == null) {
                return;
            }
			
			User user = User.getCurrentUser();
			Long userKey = new Long(unknownUser);
			if (user != null)
				userKey = user.getUserKey();

			String sessionID = session.getId();
			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String sep = ", ";
			String productID = pBean.getProductID();
			String prodName = pBean.getName();
			persistProductDetailEvent(sessionID, userKey, productID, prodName, curTime);
			
        }
    }

	/**
	 * Stores a product detail view record.
	 */
	 protected void persistProductDetailEvent(String sessionID, 
											  Long userKey,
											  String productID,
											  String prodName,
											  Timestamp curTime) 
			 throws ICCException {

			 // Each call persists one record with the session, user key, product ID and time.
			 ProdDetailLogBean pdl = (ProdDetailLogBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ProdDetailLogBean");
			 pdl.setSessionID(sessionID);
			 pdl.setUserKey(userKey);
			 pdl.setProductID(productID);
			 pdl.setTimestamp( curTime);
			 pdl.persist();
	}

    /**
     * Sets the product's configuration on the request, if it has one.
     */
    protected void viewConfig(IBizProduct pBean)
        throws ControllerException, ICCException, IOException
    {
		// A product without a configuration leaves the "config" attribute unset.
		ILineItemContainer container = pBean.restoreConfiguration();
		if(container != null)
			request.setAttribute("config",container);
    }
	
    // Helper method to get related products that satisfy pricelist filtering
    protected List getFilteredRelatedItems(IBizProduct product)
        throws ICCException
    {
        // Same filtering as getFilteredRelatedProducts: ProductMgr requests bypass it, and no
        // price lists gives an empty list.
        String srcApp = request.getParameter("srcApp");
        if (srcApp != null && srcApp.equals("ProductMgr")) {
            return product.getRelatedProducts();
        }

        List priceLists = getPriceLists();
        if (priceLists != null && priceLists.size() != 0) {
            IBizProductList prodList = (IBizProductList) OMWrapper.getObjectByName(
	            "com.selnolia.api.appservices.productService.IBizProductList");
            IDsQuery dq = product.getRPQuery();
            IDsQuery prodQuery = buildQuery(dq, priceLists, false);
            prodList.addSort("Name", true);
            prodList.restore(dc, prodQuery);
            return prodList.getProducts();
        }
        else {
            return new ArrayList(0);
        }
    }

    /**
     * Method to get the product bean based on the product ID
     *
     * @param pId the product ID
     * @return IBizProduct
     */
    protected IBizProduct getBizProduct(String pId)
        throws ICCException
    {
        // Each call creates and restores a new bean, matched by ProductID equality.
        IBizProduct bBean = (IBizProduct)OMWrapper.getObjectByName(
        "com.selnolia.api.appservices.productService.IBizProduct");

        IDsQuery qry = QueryHelper.newWhereClause("ProductID", DsQueryOperators.EQUALS, pId);
        // A fresh DataContext is used here, with the access check every new DataContext has but
        // without the max-results limit that the constructor sets on dc.
        bBean.restore(new DataContext(), qry);
        return bBean;
    }

	protected void getProductReviewParameter(String pID) throws ICCException {
		// reviewData holds the review count at index 0 and the average rating, possibly null, at
		// index 1.
		IProductReview iProductReview = (IProductReview) OMWrapper.getObjectByName("com.selnolia.api.appservices.productReview.ProductReview");
		Long storefrontKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
		Object []reviewData = iProductReview.getProductReviewData(pID, storefrontKey);
		Double rating = null;
		
		rating = (Double)reviewData[1];

		BigDecimal ratingDecimal = null;
		if (rating != null) {
			// Building from the string keeps the printed value: new BigDecimal("0.1") is 0.1,
			// while new BigDecimal(0.1) would carry the double's full binary expansion. The value
			// is then passed to truncate_decimal with 3.
			ratingDecimal =  new BigDecimal(rating.toString());
			ratingDecimal = FormattingUtils.truncate_decimal(ratingDecimal,3);
			request.setAttribute("prodAverageReviewRating", ratingDecimal);
		}
		// The count is set even when there is no rating, so the view can show zero or empty
		// counts.
		request.setAttribute("prodReviewCount",reviewData[0]);	
	}
    	
   /**
     * Helper method to compute price for a list of products
     *
     * @param pList A list of IBizProduct
     * @return List A list of IBizProduct with price
     */
    protected List computePrice(List pList)
        throws ICCException
    {
        // A null or empty list is returned as is, without creating a product list.
        if (pList == null || pList.size() == 0)
            return pList;

        IBizProductList prodList = (IBizProductList) OMWrapper.getObjectByName(
            "com.selnolia.api.appservices.productService.IBizProductList");
        // Prices are computed in one bulk call on a list wrapper, and the wrapper's list is
        // returned.
        prodList.setProducts(pList);
        prodList.computePrices();
        return prodList.getProducts();
    }
	
	/**
	 * Returns the key of the user's default saved list of the requested
	 * list type, or null if there is none.
	 */
	private Long getDefaultSavedListKey(User user)
	throws CommerceException, ObjMgrException, DataServicesException {
		Long cartKey = null;
    	ICartDefaults iCartDefaults =(ICartDefaults)OMWrapper.getObject(ICartDefaults.class);
        String defaultCodeString = request.getParameter("defaultCode");
		
		// A blank defaultCode is rejected; a non-numeric one makes new Long throw an unchecked
		// NumberFormatException.
		if (SavedListUtils.checkForNullOrEmpty(defaultCodeString)) {
			throw new CommerceException(resourceBundle.getString("INVALID_LIST_TYPE"));
		}

		Long defaultListCode = new Long(defaultCodeString);
		// The default list is looked up for the user the request acts for, which may be a customer
		// chosen by a CSR.
		Long userKey = getEffectiveUserKey(user);
		
		IOrderInquiryList oil  = iCartDefaults.getDefaultOIL(userKey,defaultListCode);
        // Returns null when the user has no default list of that type.
        if(oil != null) {
            cartKey = oil.getKey();
		}
		return cartKey;
	}

	/**
	 * @return the key of the user the request acts for; a CSR may
	 *         act for the user given in the request
	 */
	private Long getEffectiveUserKey(User user) {
		Long userKey = user.getUserKey();
		// Only users entitled to CSREntitlement may act for another user. For example,
		// CommerceQuery_OwnedBy=42 gives 42, while "abc" or a blank value keeps the user's own
		// key.
		if(user.canRequest("CSREntitlement")){
			String userKeyParam = request.getParameter("CommerceQuery_OwnedBy");
			if(!SavedListUtils.checkForNullOrEmpty(userKeyParam)) {
				try {
					userKey = new Long(userKeyParam);
				}catch (NumberFormatException nfx){}
			}
		}
		return userKey;
	}

	/**
	 * Creates a new saved list of the requested type and returns its key.
	 */
	private String getInquiryListIDForNewSavedList(String newListName) throws CommerceException {
		// The list type comes from the request; a blank type or a code with no factory is rejected
		// with CommerceException.
		String targetInquiryListType = request.getParameter("targetInquiryListTypeCode");
		
		if (SavedListUtils.checkForNullOrEmpty(targetInquiryListType)) {
			throw new CommerceException(resourceBundle.getString("INVALID_LIST_TYPE"));
		}
		
        // A non-numeric type code throws an unchecked NumberFormatException.
        Long targetInquiryListCode = new Long(targetInquiryListType);
        IInquiryListFactory factory = CommerceAPI.getFactory(targetInquiryListCode.intValue());
		if (factory == null) {
			throw new CommerceException(resourceBundle.getString("INVALID_LIST_TYPE"));
		}
		//  for new create	
		if (SavedListUtils.checkForNullOrEmpty(newListName)) {
			// create with some default name
			newListName = "NewList";
		}
		
        // The list is created immediately under the given name, or "NewList" when the name is
        // blank, and its key becomes the target list ID.
        IInquiryList list = factory.createNewInquiryList(newListName);
		
		return list.getKey().toString();
	}
		
	/**
	 * Adds the products to a saved list, creating a new list first if requested.
	 */
	private void  doSavedListProcesssing(String inquiryListID, 
		String prodIDListStr,
		String qtyListStr,
		String addToCartPromKey,
		User user,
		CatalogUtils cu)
		throws ICCException {
		
			
        // The new list name comes from NewCartName, not the newListName parameter that the plain
        // add path passes on.
        String newListName = request.getParameter("NewCartName");
		String isNewCartCreated = request.getParameter("NewCart");
			
		// Only the exact value "true" for NewCart creates a new list; otherwise the posted
		// inquiryListID is used as is.
		if(!SavedListUtils.checkForNullOrEmpty(isNewCartCreated) && isNewCartCreated.equals("true")) {
			// add event for create new list.
			inquiryListID = getInquiryListIDForNewSavedList(newListName);
		}
        
        // this is to stop the CatalogUtils.processAddItem() to create the newlist when 
		// the newListName was passed 
		newListName = null; // this should be force stopped.
		// The final "skip" argument is passed to CatalogUtils.processAddItem as given, and event
		// logging is off on this path.
		cu.processAddItem(prodIDListStr, qtyListStr, false, 
				addToCartPromKey, inquiryListID, newListName, user, "skip");

		// update this list key into request for creation of new list
		request.setAttribute("targetInquiryListKey", inquiryListID);
		
	}
	
	 /**
	 * Sets the list type the request comes from, defaulting to 100.
	 */
	private void setRequestParamsForSavedList() throws ICCException  {
		// Any non-numeric code also falls back to 100. For example, "200" gives 200, while "abc"
		// or a missing parameter gives 100.
		String targetInquiryListTypeCode = request.getParameter("targetInquiryListTypeCode");
		if(targetInquiryListTypeCode != null && targetInquiryListTypeCode.length() > 0 ) {
			Long listTypeCode = null;
			try	{
				 listTypeCode = new Long(targetInquiryListTypeCode);
			}catch(NumberFormatException numExcep) {
				listTypeCode = new Long(100L);
			}
			request.setAttribute("fromListType", listTypeCode);
		}else {
			request.setAttribute("fromListType", new Long(100L));
		}
		
	}
	 
}
