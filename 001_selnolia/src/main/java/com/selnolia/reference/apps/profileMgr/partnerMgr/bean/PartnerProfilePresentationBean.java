package com.selnolia.reference.apps.profileMgr.partnerMgr.bean;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserSecurityPolicies;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.dataservices.IMetadata;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccContract;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccPartnerRelationshipList;
import com.selnolia.bean.simple.IAccPartnerService;
import com.selnolia.bean.simple.IAccPartnerSkills;
import com.selnolia.bean.simple.IAccStoreFacade;
import com.selnolia.bean.simple.IRdPartnerProductCategory;
import com.selnolia.bean.simple.IRdPartnerService;
import com.selnolia.bean.simple.IRdPartnerSkills;
import com.selnolia.bean.simple.IRdPartnerTerritory;
import com.selnolia.bean.simple.IRdPartnerVertical;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.profileMgr.partnerMgr.controller.PartnerProfileException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class name <code>PartnerProfilePresentationBean</code> contains methods which retrieve data from JSPs, 
 * obtain lookup results and translate lookup results to strings .
 * <p>
**/
public class PartnerProfilePresentationBean {
	private static final Logger log =
		LogManager.getLogger(PartnerProfilePresentationBean.class);
	private static final Logger debugLog =
		LogManager.getLogger(PartnerProfilePresentationBean.class);
	/**
	 * Action flags default to false. The request-reading setters can only turn a flag on, never
	 * off, so calling them again does not clear a flag set earlier.
	 */
	private boolean bIsSave = false;
	private boolean bIsCache = false;
	private boolean bIsDelete = false;
	private boolean bIsDuplicate = false;
	private boolean bIsNew = false;
	private boolean bIsReturnToList = false; // Are we returning to list from Users?
	private boolean bIsGoToUsers = false;	 // Should we go to users after save?
	private boolean bIsForecastActionUpload = false;
	private boolean bIsMoveNode = false;
	private String szNext = null;			 // If "Next" button was pressed, NULL OW.
	private String currentTab = null;		 // What is the current tab we are viewing
	private String currentTabToCache = null; // What is the current tab we need to cache
	private String currentSubtab = null;	 // What is the current subtab we are viewing
	private String currentSubtabToCache = null;// Which subtab do we need to cache
	private String cacheSubtab = null;		    // What subtabs do we now know we need to cache. (from getMethods)
	private String tabError = "";			 // Is there a error that needs to be displayed
	private String saveResults = "";		 // String of results from a save.	  	
	private int currentIndex = 0; 			 // Current index of current tab or subtab
	private int subtabIndexToCache = 0; 	 // Current index of which subtab to cache

	private Long userKey = null;
	private User user = null;
	private IAccPartner partner = null;
	private IAccPartnerHelper partnerHelper = null;
	private SelnoliaRequest request = null;
	private SelnoliaSession session = null;
	private IAccPartnerRelationshipList children = null;
	private Vector ancestors = null;
	/**
	 * Each cached Boolean is null until first computed and then reused for the life of this bean.
	 */
	private Boolean isHierarchyTabAllowed = null;
	private Boolean isCommerceTabAllowed = null;
	private Boolean isCreateChildAllowed = null;
	private Boolean isMoveChildAllowed = null;
	private Boolean isCreateCustomerAllowed = null;
	private Boolean isCustomerChildAllowedOrExists = null;
	/**
	 * Session key under which getProductCategoryLookupResults caches its array, so it is shared by
	 * every bean in the same session.
	 */
	private final String PRODUCT_CATEGORY_LOOKUP_RESULTS = "ProductCategoryLookupResults";
	protected IUserSecurityPolicies iUserSecurityPolicies = null;
	private Boolean partnerWritePermission = null;
	protected IPartnerMgrAPI iPartnerMgrAPI = null;
	
	/** 
	  * Constructor - Use setters to set fields within this bean.
	**/
	public PartnerProfilePresentationBean () {
		
	}

	/** 
	  * Constructor - Sets all required fields from which subsequent requests for information
	  * are obtained.
	  * @param partnerHelper IAccPartnerHelper for the partner currently edited in Partner Manager
	  * @param userKey Long value of this user
	  * @param request SelnoliaRequest object of this request
	  * @param session SelnoliaSession object of this session
	  * @throws InvalidBizobjException Encapsulates Incorrectly formed or invalid business object exceptions
	  * @throws ICCException Encapsulates all general ICC Exceptions
	**/
	public PartnerProfilePresentationBean (
		IAccPartnerHelper partnerHelper, Long userKey, 
		SelnoliaRequest request, SelnoliaSession session)	
		throws InvalidBizobjException, ICCException {
		
		// The request and helper must be stored before the setters below run, since each of them
		// reads request parameters; partnerHelper must not be null.
		this.partnerHelper = partnerHelper;
		this.partner = partnerHelper.getIAccDataBean();
		this.userKey = userKey;
		this.request = request;
		this.session = session;
		this.user = User.getCurrentUser();
		setTab();
		setSubtab();
		setTabToCache();
		setSubtabToCache();
		setIsDelete();
		setIsDuplicate();
		setIsNew();
		setIsCache();
		setIsSave();
		setIsNext();
		setIsGoToUsers();
		setIsReturnToList();
		setCurrentIndex();
		setSubtabIndexToCache();
		setIsForecastActionUpload();
		setIsMoveNode();
		// The API objects are looked up after all request setters, so none of those setters may
		// use iUserSecurityPolicies or iPartnerMgrAPI.
		iUserSecurityPolicies = (IUserSecurityPolicies) OMWrapper.getObject(IUserSecurityPolicies.class); 		  
		iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
	}
	
	/** 
	  * Get the userKey set for this page.
	  * @return Long value of this users userKey
	**/
	public Long getUserKey() {
		return userKey;
	}
	
	/** 
	  * Looks in request object to set tab to a value found under  
	  * request.getParameter("_Tab"), otherwise, set to Default
	**/
	public void setTab() {
		this.currentTab = request.getParameter("_Tab");
		if (currentTab == null)
			currentTab = "Info";
	}
	
	/** 
	  * Manually set the current tab to passed in parameter.
	  * @param tab To set current tab to
	**/
	public void setTab(String tab) {
		if (tab == null)
			tab = "Info";
		this.currentTab = tab;
	}
	
	/** 
	  * Get the current tab that is being edited for this partner
	  * @return String tab that is currently set
	**/
	public String getTab() {
		return currentTab;
	}
	
	/** 
	  * Looks in request object to set the tab that needs to be cached. (In case of browser Back operations) 
	  * request.getParameter("_TabToCache"), otherwise, set to Default
	**/
	public void setTabToCache() {
		this.currentTabToCache = request.getParameter("_TabToCache");
		if (currentTabToCache == null)
			currentTabToCache = ""; // Default returns empty string (cache nothing).
	}
	
	/** 
	  * Get the tab that needs to be cached. (In case of browser Back operations) 
	  * @return String tab that needs to be cached
	**/
	public String getTabToCache() {
		return currentTabToCache;
	}

	/** 
	  * Looks in request object to set subtab to a value found under  
	  * request.getParameter("_SubTab"), otherwise, set to Default
	**/
	public void setSubtab() {
		this.currentSubtab = request.getParameter("_SubTab");
		if (currentSubtab == null)
			currentSubtab = "Contacts";
	}
	
	/** 
	  * Manually set the current subtab to the passed in parameter
	  * @param subtab To set current subtab to
	**/
	public void setSubtab(String subtab) {
		if (subtab == null)
			subtab = "Contacts";
		this.currentSubtab = subtab;
	}
	
	/** 
	  * Get the current subtab that is being edited for this partner
	  * @return String subtab that is currently set
	**/
	public String getSubtab() {
		return currentSubtab;
	}
	
	/** 
	  * Looks in request object to set the subtab that needs to be cached. (In case of browser Back operations) 
	  * request.getParameter("_SubTabToCache"), otherwise, set to Default
	**/
	public void setSubtabToCache() {
		this.currentSubtabToCache = request.getParameter("_SubTabToCache");
		if (currentSubtabToCache == null)
			currentSubtabToCache = "Contacts";
	}
	
	/** 
	  * Get the subtab that needs to be cached. (In case of browser Back operations) 
	  * @return String subtab that needs to be cached
	**/
	public String getSubtabToCache() {
		return currentSubtabToCache;
	}
	
	/** 
	  * Retrieve any Delete tab requests and set boolean value 
	  * request.getParameter("_Delete"), otherwise, set to Default (false)
	**/
	public void setIsDelete() {
		String sIsDelete = request.getParameter("_Delete");
		if ((sIsDelete != null) && (sIsDelete.equalsIgnoreCase("true")))
			bIsDelete = true;
	}

	/** 
	  * Manually set Delete action to boolean value (true/false)
	  * @param delete Boolean value to indicate if a delete is being performed
	**/
	public void setIsDelete(boolean delete)
	{
		bIsDelete = delete;
	}
	
	/** 
	  * Get boolean value of Delete tab request 
	  * @return boolean value to indicate if a delete is being performed
	**/
	public boolean isDelete() { 
		return bIsDelete;
	}

	/** 
	  * Retrieve any New tab requests and set boolean value 
	  * request.getParameter("_New"), otherwise, set to Default (false)
	**/
	public void setIsNew() {
		String sIsNew = request.getParameter("_New");
		if ((sIsNew != null) && (sIsNew.equalsIgnoreCase("true")))
			bIsNew = true;
	}

	/** 
	  * Manually set New action to boolean value (true/false)
	  * @param isNew Boolean value to indicate if a Add is being performed
	**/
	public void setIsNew(boolean isNew)
	{
		bIsNew = isNew;
	}
	
	/** 
	  * Get boolean value of New tab request 
	  * @return boolean value to indicate if a Add (New tab) is being performed
	**/
	public boolean isNew() { 
		return bIsNew;
	}

	/** 
	  * Retrieve any Duplicate tab requests and set boolean value 
	  * request.getParameter("_Duplicate"), otherwise, set to Default (false)
	**/
	public void setIsDuplicate() {
		String sIsDuplicate = request.getParameter("_Duplicate");
		if ((sIsDuplicate != null) && (sIsDuplicate.equalsIgnoreCase("true")))
			bIsDuplicate = true;
	}

	/** 
	  * Manually set Duplicate action to boolean value (true/false)
	  * @param duplicate Boolean value to indicate if a Duplicate action is being performed
	**/
	public void setIsDuplicate(boolean duplicate)
	{
		bIsDuplicate = duplicate;
	}
	
	/** 
	  * Get boolean value of Duplicate tab request 
	  * @return boolean value to indicate if a Duplicate action is being performed
	**/
	public boolean isDuplicate() { 
		return bIsDuplicate;
	}

	/** 
	  * Retrieve any Cache tab requests and set boolean value 
	  * request.getParameter("_CachePage"), otherwise, set to Default (false)
	**/
	public void setIsCache() {
		String sIsCachePage = request.getParameter("_CachePage");
		if ((sIsCachePage != null) &&
			(sIsCachePage.equalsIgnoreCase("true")))
			bIsCache = true;
	}

	/** 
	  * Manually set Cache action to boolean value (true/false)
	  * @param cache Boolean value to indicate if a Cache action is being performed
	**/
	public void setIsCache(boolean cache)
	{
		bIsCache = cache;
	}
	
	/** 
	  * Get boolean value of Cache tab request 
	  * @return boolean value to indicate if a Cache action is being performed
	**/
	public boolean isCache() { 
		return bIsCache;
	}

	/** 
	  * Retrieve any Save action requests and set boolean value 
	  * request.getParameter("_SavePage"), otherwise, set to Default (false)
	**/
	public void setIsSave() {
		String sIsSavePage = request.getParameter("_SavePage");
		if ((sIsSavePage != null) &&
			(sIsSavePage.equalsIgnoreCase("true")))
			bIsSave = true;
	}

	/** 
	  * Manually set Save action to boolean value (true/false)
	  * @param save Boolean value to indicate if a Save action is being performed
	**/
	public void setIsSave(boolean save)
	{
		bIsSave = save;
	}
	
	/** 
	  * Get boolean value of Save tab request 
	  * @return boolean value to indicate if a Save action is being performed
	**/
	public boolean isSave() { 
		return bIsSave;
	}
	
	/** 
	  * Retrieve any Next request which cycles after last entry 
	  * back to first. If a next request was not issued, we 
	  * check to see if a left arrow was pressed ("_next=false")
	  * If this was not the case, set szNext to null. 
	  *
	**/	 
	public void setIsNext() {
		szNext = request.getParameter("_next");		
		// _next boolean was neither true nor false
		if (szNext != null) {
			// Any value other than true or false, in any case, is treated as no direction, which
			// getNextSubTabIndex reads as a return to the list.
			if ((!szNext.equalsIgnoreCase("true")) && (!szNext.equalsIgnoreCase("false")))
				szNext = null;
		}
	}

	
	/** 
	  * Manually set Next action to String value (true/false)
	  * @param trueOrFalse String value to indicate if a Next action is being performed
	**/
	public void setIsNext(String trueOrFalse) {
		// _next String was neither true nor false
		if (trueOrFalse != null) {
			if ((!trueOrFalse.equalsIgnoreCase("true")) && (!trueOrFalse.equalsIgnoreCase("false")))
				trueOrFalse = null;
		}
		szNext = trueOrFalse;
	}
	
	/** 
	  * Get String value of Next tab request 
	  * @return Next String value to indicate if a Next action is being performed
	**/
	public String getIsNext() { 
		return szNext;
	}
	
	/** 
	  * Retrieve any Return To List action requests and set boolean value 
	  * request.getParameter("_ReturnToList"), otherwise, set to Default (false)
	**/
	public void setIsReturnToList() {
		String returnToList = request.getParameter("_ReturnToList");
		if ((returnToList != null) && (returnToList.equalsIgnoreCase("true")))
			bIsReturnToList = true;
	}
	
	/** 
	  * Manually set Return To List action to boolean value (true/false)
	  * @param returnToList boolean to indicate if a Return to List action is being performed
	**/
	public void setIsReturnToList(boolean returnToList) {
		bIsReturnToList = returnToList;
	}
	
	/** 
	  * Get boolean value of Return To List tab request 
	  * @return boolean value to indicate if a Return To List tab action is being performed
	**/
	public boolean isReturnToList() {
		return bIsReturnToList;
	}

	/** 
	  * Retrieve any Go To Users action requests and set boolean value 
	  * request.getParameter("_GoToUsers"), otherwise, set to Default (false)
	**/
	public void setIsGoToUsers() {
		String goToUsers = request.getParameter("_GoToUsers");
		if ((goToUsers != null) && (goToUsers.equalsIgnoreCase("true")))
			bIsGoToUsers = true;
	}
	
	/** 
	  * Manually set Go To Users action to boolean value (true/false)
	  * @param goToUsers Boolean value to indicate if a GoToUsers action is being performed
	**/
	public void setIsGoToUsers(boolean goToUsers) {
		bIsGoToUsers = goToUsers;
	}
	
	/** 
	  * Get boolean value of Go To Users tab request 
	  * @return boolean value to indicate if a Go To Users action is being performed
	**/
	public boolean isGoToUsers() { 
		return bIsGoToUsers;
	}

	/** 
	  * Get current tab/subtab index and set for this bean 
	  * request.getParameter("_CurrentIndex"), otherwise, set to Default (0:)
	**/
	public void setCurrentIndex () {
		String sCurrentIndex = request.getParameter("_CurrentIndex");
		// A non-numeric _CurrentIndex makes Integer.valueOf throw NumberFormatException, which the
		// constructor does not catch.
		if (sCurrentIndex != null)
			currentIndex = (Integer.valueOf(sCurrentIndex)).intValue();
	}
	
	/** 
	  * Manually set current tab/subtab index for this bean 
	  * @param idx int value for the current tab/subtab index
	**/
	public void setCurrentIndex(int idx) {
		currentIndex = idx;
	}
		
	/** 
	  * Looks in request object to set the subtab index that needs to be cached
	  * request.getParameter("_CacheIndex"), otherwise, set to Default (0)
	**/
	public void setSubtabIndexToCache () {
		String sCurrentCachedIndex = request.getParameter("_CacheIndex");
		// Same parsing rule as _CurrentIndex: a non-numeric value throws NumberFormatException.
		if (sCurrentCachedIndex != null)
			subtabIndexToCache = (Integer.valueOf(sCurrentCachedIndex)).intValue();
	}
	
	/** 
	  * Get the cached tab/subtab index 
	  * @return int value for the cached tab/subtab index
	**/
	public int getSubtabIndexToCache()
	{
		return subtabIndexToCache;
	}
	
	/** 
	  * Retrieve any Forecast Action.Upload requests and set boolean value 
	  * request.getParameter("ForecastAction"), otherwise, set to Default (false)
	**/
	public void setIsForecastActionUpload() {
		String forecastAction = request.getParameter("ForecastAction");
		// Unlike the other flags this match is case-sensitive: only "Upload" sets it.
		if ((forecastAction != null) && (forecastAction.equals("Upload")))
			bIsForecastActionUpload = true;
	}

	/** 
	  * Manually set Forecast Action.Upload action to boolean value (true/false)
	  * @param forecastUpload Boolean value to indicate if a forecastUpload action is being performed
	**/
	public void setIsForecastActionUpload(boolean forecastUpload)
	{
		bIsForecastActionUpload  = forecastUpload;
	}
	
	/** 
	  * Get bIsForecastActionUpload boolean value. Indicates an import Partner
	  * forecast for this partner is requested
	**/
	public boolean isForecastActionUpload() {
		return bIsForecastActionUpload;
	}
	
	/** 
	  * Bit Set to Move from the Params
	**/
	public void setIsMoveNode() {
		String moveNode = request.getParameter("_MoveNode");
		// Case-sensitive: only lower-case "true" sets this flag.
		if ((moveNode !=null) && (moveNode.equals("true")))
				bIsMoveNode = true;
	}

	/** 
	  * Returns Move Node from the Params.
	**/
	public boolean isMoveNode() {
		return bIsMoveNode;
	}
	
	//Getters and Setters
	/** 
	  * Set error generated during saving to String
	  * @param tabError String representing errors resulting from save
	**/
	public void setTabError(String tabError) {
		this.tabError = tabError;
	}

	/** 
	  * Get error generated during saving to String
	  * @return String representing errors resulting from save
	**/
	public String getTabError() {
		return tabError;
	}

	/** 
	  * Set results generated during a save operation to String
	  * @param saveResults String representing results obtained from a save
	**/
	public void setSaveResults(String saveResults) {
		this.saveResults = saveResults;
	}

	/** 
	  * Get results generated during a save operation to String
	  * @return String representing results obtained from a save
	**/
	public String getSaveResults() {
		return saveResults;
	}

	// Helper methods for Tab edits. 
	/** 
	  * Get current subTab index being edited for current tab
	  * @return int representing current subTab index being edited
	**/
	public int getCurrentSubTabIndex() throws PartnerProfileException, ICCException {

		// If we are doing a delete or no index was passed in
		// Then re-set the current index since the list will
		// grow/shrink after a delete.	
		if ((bIsDelete) ||  (!(currentIndex > 0))) {
			// Recounting may add a blank item when the list is empty, so after this call an
			// Address, Contracts, Services or Skills list always has at least one record. Example:
			// after deleting item 3 of 3 the total is 2 and the index is clamped from 3 to 2.
			int total = getTotalSubTabCount();

			// First time we go to a subtab
			// If there are records, set the current index to 1 
			if (currentIndex == 0) {
				// Indexes are 1-based; 0 means no item is selected. For tabs without a counted
				// list the total stays 0 and the index stays 0.
				if (total > 0)
					currentIndex = 1;
			}

			// If the current record index is computed to be > total available records
			// Reset to max available after a delete			
			if (currentIndex > total)	
				currentIndex = total;
		}
		return currentIndex;
	}
	
	/** 
	  * Get total number of subTabs for current tab being edited
	  * @return int representing the total number of subTabs for current being edited
	**/
	public int getTotalSubTabCount() throws ICCException {
		int subtabCount = 0;
		
		// A partner with no key yet on the Info tab is also counted by its addresses, so a new
		// partner always gets an address record to edit.
		if ((currentTab.equals("Address")) ||
			(((partnerHelper.getDataBean().getPartnerKey() == null)) &&
			 (currentTab.equals("Info"))))
		{
			subtabCount = partner.getAddressCount();
			if (subtabCount == 0)
				// (Side-effect) will create a subtab in the UI to work on.
				partnerHelper.addNewInitializedAddress(userKey);
			subtabCount = partner.getAddressCount();
		}

		// If subtab selected is Contracts, return the contract count.
		if (currentSubtab.equals("Contracts")) {
			subtabCount = partner.getContractCount();
			if (subtabCount == 0)
				partnerHelper.addNewContract(userKey);
			subtabCount = partner.getContractCount();
		}		
		else if (currentSubtab.equals("Services")) {
			subtabCount = partner.getPartnerServiceCount();
			if (subtabCount == 0)
				partnerHelper.addNewService(userKey);
			subtabCount = partner.getPartnerServiceCount();
		}
		else if (currentSubtab.equals("Skills")) {
			subtabCount = partner.getPartnerSkillsCount();
			if (subtabCount == 0)
				partnerHelper.addNewSkill(userKey);
			subtabCount = partner.getPartnerSkillsCount();
		}
		
		return subtabCount;
	}
	
	/** 
	  * Get next subTab index in a given set of subTabs 
	  * @param currentSubtabIndex int representing the current subTab index
	  * @param totalSubtabCount int representing the current subTab count
	  * @return int representing the subTab index to display next
	**/
	public int getNextSubTabIndex(
		int currentSubtabIndex, 
		int totalSubtabCount) 		
	{	
	/*
	This method calculates the next index to display given the current index .
		
	There are five cases (for tabs with subtabs):
		1. Duplicate - new copy of list item to be added at end.
		2. Add - return total count.
		3. Return to list - Call List method should have set _CurrentIndex.
		4. Next (default behavior) - Cycle next or cycle to first.
		5. Left - Cycle back to previous.	
	*/

		// Case 1: Duplication: 
		// Edit newly created duplicate at end (for lists only)
		if (bIsDuplicate == true)
			return totalSubtabCount;					
		
		// Case 2: Add: - Go to last item to edit for lists.
		if (bIsNew == true) 
			return totalSubtabCount;

		// Case 3: Return to list
		// if szNext is null, we return to list and the index
		// has already been set to the queried list item.
		if (szNext == null)
			return currentSubtabIndex;
		else {
			// Determine direction to cycle the list items.
			boolean bIsNext = true;
			if (szNext.equalsIgnoreCase("true"))
				bIsNext = true;
			else if (szNext.equalsIgnoreCase("false"))
				bIsNext = false;
			else // not a valid NEXT indicator, return current index.
				return currentSubtabIndex;	
			
			// Proceed with actual calculation
			if (bIsNext == true) {
				// Cycle next or cycle back to first
				if (currentSubtabIndex < totalSubtabCount)
					currentSubtabIndex += 1;
				else
					currentSubtabIndex = 1;
			}
			else {
				// Bound check for underflow, go to last item
				if (currentSubtabIndex == 1)
					currentSubtabIndex = totalSubtabCount;
				// Go back one item	
				else if (currentSubtabIndex > 1)
					currentSubtabIndex -= 1;
			}
		}	
		return currentSubtabIndex;
	}					
	
	/** 
	  * Delete currentTab being edited and associated subTabs
	  * When delete button is pressed, delete item and then if
	  * no children items available, create a new item available
	**/
	public void deleteCurrentTab() throws PartnerProfileException, ICCException {

		// General case:
		// Remove requested item at current subTabIndex.
		// If list is empty after removal, add a blank item.
		if (currentTab == null)
			return;

		// The index is taken before removal; with a delete pending getCurrentSubTabIndex has
		// already clamped it to the current count.
		int curIdx = getCurrentSubTabIndex();
		if (currentTab.equals("Address")) {
			ListIterator iter  = partner.getAddressIterator();				
			int idx = 0;
			// Positions are counted from 1 to match the subtab index, and the item is removed
			// through the iterator rather than by index.
			while (iter.hasNext()) {
				idx += 1;
				IAccAddress address = (IAccAddress) iter.next();
				if (idx == curIdx) {	 
					iter.remove();
					break;
				}
			}
			int subtabCount = partner.getAddressCount(); 
			// An emptied list gets a fresh blank item so the tab always has a record to display.
			if (subtabCount == 0)
				partnerHelper.addNewInitializedAddress(userKey);
		}
		else if ((currentTab.equals("Detail")) && (currentSubtab.equals("Skills"))){
			ListIterator iter = partner.getPartnerSkillsIterator();					
			int idx = 0;
			while (iter.hasNext()) {
				idx += 1;
				IAccPartnerSkills skills = 
					(IAccPartnerSkills) iter.next();
				if (idx == curIdx) {	 
					iter.remove();
					break;
				}
			}
			int subtabCount = partner.getPartnerSkillsCount();   
			if (subtabCount == 0)
				partnerHelper.addNewSkill(userKey);
		}
		else if ((currentTab.equals("Detail")) && (currentSubtab.equals("Services"))){
			ListIterator iter = partner.getPartnerServiceIterator();					
			int idx = 0;
			while (iter.hasNext()) {
				idx += 1;
				IAccPartnerService service = 
					(IAccPartnerService) iter.next();
				if (idx == curIdx) {	 
					iter.remove();
					break;
				}
			}
			int subtabCount = partner.getPartnerServiceCount(); 
			if (subtabCount == 0)
				partnerHelper.addNewService(userKey);
		}	
		else if ((currentTab.equals("Business")) && (currentSubtab.equals("Contracts"))){
			ListIterator iter = partner.getContractIterator();				 

			int idx = 0;
			while (iter.hasNext()) {
				idx += 1;
				IAccContract contract = (IAccContract) iter.next();
				if (idx == curIdx) {	 
					iter.remove();
					break;
				}
			}
			int subtabCount = partner.getContractCount(); 
			if (subtabCount == 0)
				partnerHelper.addNewContract(userKey);
		}	
	}
	
	// Generic methods for Tab edits:
	/** 
	  * Calls method to retrieve business phone for this partner
	  * @return String representing this partner's business phone
	**/
	public String getBusinessPhone() {
		return partnerHelper.getPhoneNumberGivenType(10);
	}
	
	/** 
	  * Calls method to retrieve fax number assigned to this partner
	  * @return String representing this partner's fax number
	**/
	public String getFax() {
		return partnerHelper.getPhoneNumberGivenType(20);
	}
	
	//	Methods to get list for Lookups associated with dropdowns
	//  The following methods retrieve lookup values from their associated maint tables
	// 
	public String[] getListOfValidDistributors() {
		String[] distis = null;
		distis = getLookupNames("CMGT_PARTNERS");	
		return distis;
	}
	
	/**
	 * Method returns a list of LookupResults for distributors.
	 * @return a list of LookupResults or null if an exception is
	 * encountered.
	 */
	public LookupResult[] getArrayOfValidDistributorLookupResults()	{		
		try	{
			LookupResult[] results = iPartnerMgrAPI.getCachedDistributorLookupResults();
			return results;
		}	catch (Exception e)	{
			log.error("Error obtaining distributor LookupResults",e);
		}
		return null;
	}
	
	public String[] getListOfValidVerticals() {
		String[] verticals = null;
		verticals = getLookupNames("CMGT_VERTICAL_MARKETS");
		return verticals;
	}	
	
	public String[] getListOfValidProductCategories() {
		String[] productCategories = null;
		productCategories = getLookupNames("CMGT_PRODUCT_CATEGORIES");	
		return productCategories;
	}
	
	public String[] getListOfValidTerritories() {
		String[] territories = null;
		territories = getLookupNames("CMGT_TERRITORIES");	
		return territories;
	}
		
	public String[] getListOfMemberLevels() throws ICCException {
		String[] memberLevels = null;
		memberLevels = AppsLookupHelper.getStringArrayOfPartnerLevels();
	return memberLevels;
	}	
	
	
	public String[] getListOfPartnerTypes() throws ICCException {
		String[] partnerTypes = null;
		partnerTypes = AppsLookupHelper.getStringArrayOfPartnerTypes();
	return partnerTypes;
	}


	public String[] getListOfXMLVersions() throws ICCException {
		ArrayList versions = new ArrayList();
    	String messageVersionList = LegacyPreferences.getString("XMLMessages.supportedMessageVersions","Native");
		// Entries are split on commas and not trimmed, so "Native, X" yields "Native" and " X".
		// With the preference unset the list is just "Native".
		StringTokenizer toks = new StringTokenizer(messageVersionList,",");
		while(toks.hasMoreTokens())	{
			String version = toks.nextToken();
			versions.add(version);
		}
		return (String[])versions.toArray(new String[versions.size()]);		
	}

	public String[] getListOfStates() throws ICCException {
		String[] states = null;
		states = AppsLookupHelper.getStringArrayOfStates();
	return states;
	}	


	public String[] getListOfCountries() throws ICCException {
		String[] countries = null;
		countries = AppsLookupHelper.getStringArrayOfCountries();
	return countries;
	}	


	/** 
	  * Get list of freefrom service names (text from maint tables) 
	  * @return String array of partner Service names
	**/
	public String[] getListOfServiceNames() throws ICCException {
		String[] serviceNames = null;
		serviceNames = getLookupNames("CMGT_SERVICES");
		return serviceNames;		
	}
		
	/** 
	  * Get list of service name descriptions
	  * @return String array of partner Service names description
	**/
	public String[] getListOfServiceDescriptions() throws ICCException {
		String[] serviceDescriptions = null;
		serviceDescriptions = getLookupDescriptions("CMGT_SERVICES");
		return serviceDescriptions;		
	}
	
	/** 
	  * Get number of services set in ICC maint
	  * @return int value of number of possible services 
	**/
	public int getTotalNumberOfServices() throws ICCException {
		// A null list from the lookup counts as zero services.
		String[] services = getListOfServiceNames();
		if (services != null)
			return services.length;
		return 0;				
	}
	
	/** 
	  * Get list of freefrom skill names (text from maint tables) 
	  * @return String array of partner Skill names
	**/
	public String[] getListOfSkillNames() throws ICCException {
		String[] skillNames = null;
		skillNames = getLookupNames("CMGT_SKILLS");
		return skillNames;		
	}	
	
	/** 
	  * Get list of skill names/descriptions 
	  * @return String array of partner Skill name descriptions
	**/
	public String[] getListOfSkillDescriptions() throws ICCException {
		String[] skillDescriptions = null;
		skillDescriptions = getLookupDescriptions("CMGT_SKILLS");
		return skillDescriptions;		
	}
	
	/** 
	  * Get size of totalNumberOfSkills
	  * @return int total number of skill names
	**/
	public int getTotalNumberOfSkills() throws ICCException {
		String[] skills = getListOfSkillNames();
		if (skills != null)
			return skills.length;
		return 0;				
	}
	
	/** 
	  * Get list of freefrom rating names (text from maint tables) 
	  * @return String array of partner rating names
	**/
	public String[] getListOfRatingNames() throws ICCException {
		String[] ratingNames = null;
		ratingNames = getLookupNames("CMGT_RATING");
		return ratingNames; 			
	}	
	
	/** 
	  * Get list of skill rating names/descriptions 
	  * @return String array of partner rating name descriptions
	**/
	public String[] getListOfRatingDescriptions() throws ICCException {
		String[] ratingDescriptions = null;
		ratingDescriptions = getLookupDescriptions("CMGT_RATING");
		return ratingDescriptions;		
	}
	
	/** 
	  * Get the total number of possible skill ratings names
	  * @return int representing the total possible skill ratings
	**/
	public int getTotalNumberOfRatings() throws ICCException {
		String[] ratings = getListOfRatingNames();
		if (ratings != null)
			return ratings.length;
		return 0;				
	}		
	
	/** 
	  * Get String array of all available months
	  * @return String array of all available months
	**/
	public String[] getListOfAllMonths() throws ICCException {
		String[] months = AppsLookupHelper.getStringArrayOfMonths();
		return months;		
	}
		
	// General methods for retrieving and/or lookup up name, desc. and keys
	/** 
	  * Get partner name given partner key
	  * @param partnerKey Long value which represents the partnerKey for this partner
	  * @return String for name associated with partner key
	**/
	public String lookupPartnerNameFromKey(Long partnerKey) {

		// A null key and an unknown key both give an empty string, never null.
		if (partnerKey == null) return "";		
		String szPartnerKey = String.valueOf(partnerKey.longValue());
		String partnerName = lookupNameFromKey("CMGT_PARTNERS", szPartnerKey);
		if (partnerName == null) partnerName= "";		
		return partnerName;		
	}	
	
	/** 
	  * Get service name given service key
	  * @param serviceKey Long value which represents the serviceKey for this partner
	  * @return String for name associated with service key
	**/
	public String lookupServiceNameFromKey(Long serviceKey) {

		if (serviceKey == null) return "";		
		String szServiceKey = String.valueOf(serviceKey.longValue());
		String serviceName = lookupNameFromKey("CMGT_SERVICES", szServiceKey);
		if (serviceName == null) serviceName = "";	
		return serviceName;		
	}
	
	/** 
	  * Get skill name given skill key
	  * @param skillKey Long value which represents the skillKey for this partner
	  * @return String for name associated with skill key
	**/
	public String lookupSkillNameFromKey(Long skillKey) {

		if (skillKey == null) return "";
		String szSkillKey = String.valueOf(skillKey.longValue());
		String skillName = lookupNameFromKey("CMGT_SKILLS", szSkillKey);
		if (skillName == null) skillName = "";	
		return skillName;		
	}
	
	/** 
	  * Get rating name given rating key
	  * @param ratingKey Long value which represents the ratingKey for this partner
	  * @return String for name associated with rating key
	**/
	public String lookupRatingNameFromKey(Long ratingKey) {

		if (ratingKey == null) return "";		
		String szRatingKey = String.valueOf(ratingKey.longValue());
		String ratingName = lookupNameFromKey("CMGT_RATING", szRatingKey);
		if (ratingName == null) ratingName = "";	
		return ratingName;		
	}

	/** 
	  * Get category name given category key
	  * @param categoryKey Long value which represents the categoryKey for this partner
	  * @return String for name associated with category key
	**/
	public String lookupCategoryNameFromKey(Long categoryKey) {
		
		if (categoryKey == null) return "";		
		String szCategoryKey = String.valueOf(categoryKey.longValue());
		String categoryName = lookupNameFromKey("CMGT_PRODUCT_CATEGORIES", szCategoryKey);
		if (categoryName == null) categoryName = "";	
		return categoryName;		
	}
	
	/** 
	  * Get territory name given territory key
	  * @param territoryKey Long value which represents the territoryKey for this partner
	  * @return String for name associated with territory key
	**/
	public String lookupTerritoryNameFromKey(Long territoryKey) {
		
		if (territoryKey == null) return "";	
		String szTerritoryKey = String.valueOf(territoryKey.longValue());
		String territoryName = lookupNameFromKey("CMGT_TERRITORIES", szTerritoryKey);
		if (territoryName == null) territoryName = "";	
		return territoryName;		
	}
	
	/** 
	  * Get vertical name given vertical key
	  * @param verticalKey Long value which represents the verticalKey for this partner 
	  * @return String for name associated with vertical key
	**/
	public String lookupVerticalNameFromKey(Long verticalKey) {
		if (verticalKey == null) return "";		
		String szVerticalKey = String.valueOf(verticalKey.longValue());
		String verticalName = lookupNameFromKey("CMGT_VERTICAL_MARKETS", szVerticalKey);
		if (verticalName == null) verticalName = "";	
		return verticalName;		
	}
	
	/** 
	  * Get commerce category name given commerce category key
	  * @param commerceCategoryKey Long value which represents the commerce category key for this partner 
	  * @return String for name associated with commerce category key
	**/
	public String getCommerceCategoryName(Long commerceCategoryKey)
		throws ICCException {
		
		// The key must not be null; it is unboxed and truncated to int before the lookup.
		return AppsLookupHelper.getCommerceCategoryForCode(commerceCategoryKey.intValue());
		
	}
	
	/** 
	  * Determines if user is Partner or Enterprise
	  * @return True if a partner user, otherwise False
	**/
	 public boolean getIsPartnerUser() throws ICCException {
	 	return isPartnerUser();
	 }
	
	
	/** 
	  * Determines if user is Partner or Enterprise
	  * @return True if a partner user, otherwise False
	**/
	public boolean isPartnerUser() throws ICCException {

		// Decided by the current user's own partner, not by the partner being edited.
		Long partnerKey = user.getPartnerKey();
		if (!iPartnerMgrAPI.isEnterprisePartner(partnerKey)) 
			return true;
		
		return false;
	}
	
	/** 
	  * Is partner writable by this user (NOTE: This is user centric, not necessarily admin)
	  * @return True if the current partner can be written by this user
	**/
	public boolean canThisPartnerWrite() throws ICCException {
		// Computed once per bean; a permission change during the request is not seen.
		if (partnerWritePermission == null)
			partnerWritePermission = new Boolean(getPermissions());

		return partnerWritePermission.booleanValue();
	}	
	
	/** 
	  * Is partner writable by this user (NOTE: This is user centric, not necessarily admin)
	  * @return True if the current partner can be written by this user
	**/
	private boolean getPermissions() throws ICCException {
		// A partner with no key has not been saved yet, so the Create policy decides instead of
		// the helper's write check.
		if (partner.getPartnerKey() == null) //creating a new node
			return AccessPolicyFactory.getPolicyManager().isActionPermitted("Create", partner);
		else
			return partnerHelper.isWriteable(user);
	}
	
	/** 
	  * Get user type. (101 : Enterprise Full Access, 102 : Enterprise Read Only, 103 : Partner Full Access, 104 : Partner Read Only)
	  * @return int which represents user type
	**/
	public int getUserType() throws ICCException {
	
		boolean bUser = isPartnerUser();
		boolean bWrite = false;
		// A failed write check is treated as no write access, giving the read-only code rather
		// than an error.
		try {
			bWrite = canThisPartnerWrite();
		}
		catch(ICCException e) {
			debugLog.debug("Exception - " + e);
		}

		// Codes: 101 enterprise full access, 102 enterprise read only, 103 partner full access,
		// 104 partner read only.
		if (bUser) {
			if (bWrite)
				return 103; // Partner Full Access
			else
				return 104; // Partner Read Only
		}
		else {
			if (bWrite)
				return 101; // Enterprise Full Access
			else
				return 102; // Enterprise Read Only
		}
	}		

	/** 
	  * Get string array of available values for given partner element name
	  * @param elementName String which represents the value for this partner attribute
	  * @return String array of attribute values
	**/
	protected String[] getConstraintValues(String elementName) throws ICCException {
		IMetadata meta = partner.getMetadata(elementName);
		int numbElements = meta.getCountAllowedValues();
		// The array is sized from getCountAllowedValues, so that count must match the number of
		// values the iterator yields.
		String[] elements = new String[numbElements];
		ListIterator iter = meta.getAllowedValueIterator();
		int index = 0;
		while ( iter.hasNext()) {
			elements[index++] = (String)iter.next();
		}
		return elements;
	}
	
	/** 
	  * Looks up name from passed key
	  * @param tableLookupName String representing the table name
	  * @param keyVal String representing the key to look up a name associated with it
	  * @return String for name associated with passed-in key
	**/
	public String lookupNameFromKey(String tableLookupName, String keyVal) {
		if ((keyVal == null) || (keyVal.length() == 0)) {
			return null;
		}

		try	{
			LookupResult[] results = null;
			// The key is parsed as a Long and truncated to int to compare with LookupResult codes;
			// for example "42" matches code 42. A non-numeric key throws inside the try and yields
			// null.
			int keyIntValue = (new Long(keyVal)).intValue(); 

			if ("CMGT_SERVICES".equals(tableLookupName)) {
				results = AppsLookupHelper.getArrayOfServiceLookupResults();
			}
			else if ("CMGT_SKILLS".equals(tableLookupName)) {
				results = AppsLookupHelper.getArrayOfSkillLookupResults();
			} 		
			else if ("CMGT_RATING".equals(tableLookupName)) {
				results = AppsLookupHelper.getArrayOfRatingsLookupResults();
			}  
			else if ("CMGT_VERTICAL_MARKETS".equals(tableLookupName)) {
				results = AppsLookupHelper.getArrayOfCustomerTypeLookupResults();	
			}			
			else if ("CMGT_TERRITORIES".equals(tableLookupName)) {
				results = AppsLookupHelper.getArrayOfTerritoryLookupResults();	
			}			
			else if ("CMGT_PRODUCT_CATEGORIES".equals(tableLookupName)) {
				results = getProductCategoryLookupResults();
			}
			else if ("CMGT_PARTNERS".equals(tableLookupName)) {
				results = iPartnerMgrAPI.getCachedDistributorLookupResults();
			}
			else {
				// Unknown table names give null, as do keys with no matching code.
				return null;
			}

			for (int i = 0; i < results.length; i++) {
				if (keyIntValue == results[i].getCode()) {
					return results[i].getString();
				}

			}
		}
		catch (Exception e) {
			return null;
		}

		return null;
 	}
	
	/** 
	  * Looks up key from passed name
	  * @param name String value which represents the name for this partner attribute
	  * @param tableLookupName String representing the table name
	  * @return String value which represents the key for this partner attribute
	**/
	public String lookupKeyFromName(String name, String tableLookupName) {
		
			int result=0;
			boolean found = false;
	 
			try	{ 
				// For these tables found is set once the helper returns, so the helper's result
				// code is returned as a string whatever value it holds.
				if ("CMGT_SERVICES".equals(tableLookupName)) {
					result = AppsLookupHelper.getCodeForService(name);
					found = true;
				}
				else if ("CMGT_SKILLS".equals(tableLookupName)) {
					result = AppsLookupHelper.getCodeForSkill(name);
					found = true;
				} 		
				else if ("CMGT_RATING".equals(tableLookupName)) {
					result = AppsLookupHelper.getCodeForRating(name);
					found = true;
				}  
				else if ("CMGT_VERTICAL_MARKETS".equals(tableLookupName)) {
					result = AppsLookupHelper.getCodeForCustomerType(name);
					found = true;
				}			
				else if ("CMGT_TERRITORIES".equals(tableLookupName)) {
					result = AppsLookupHelper.getCodeForTerritory(name);
					found = true;
				}							
				else if ("CMGT_PRODUCT_CATEGORIES".equals(tableLookupName)) {
                    // Product categories and distributors are matched by exact, case-sensitive
                    // name; no match falls through with found still false and returns null.
                    if (name == null) return null;
    				LookupResult[] results = getProductCategoryLookupResults();
					for (int i=0; i < results.length; i++)
					{
						if (name.equals( results[i].getString() ))
						{
							return "" + results[i].getCode();
						}
					}
				}
				else if ("CMGT_PARTNERS".equals(tableLookupName)) {
                    if (name == null) return null;
                    LookupResult[] results = iPartnerMgrAPI.getCachedDistributorLookupResults();
					for (int i=0; i < results.length; i++)
					{
						if (name.equals( results[i].getString() ))
						{
							return "" + results[i].getCode();
						}
					}
				}
				else {
					return null;
				}
		}	
		catch (Exception e) {}

		// Any exception before found is set also ends here and returns null.
		if (found) 
			return ""+result;
		else
			return null;		
	}

	/** 
	  * Return freeform partner-related strings from database
	  * @param tableName String representing the lookup table name
	  * @return String with values from given table 
	**/
	private String[] getLookupNames(String tableName) {
		// Unknown table names and any exception both give null; the count methods treat null as
		// zero entries.
		try	{ 
			if ("CMGT_SERVICES".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfServices();
			}
			else if ("CMGT_SKILLS".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfSkills();
			} 		
			else if ("CMGT_RATING".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfRatings();
			}  
			else if ("CMGT_VERTICAL_MARKETS".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfCustomerTypes();
			}			
			else if ("CMGT_TERRITORIES".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfTerritories();
			}							
			else if ("CMGT_PRODUCT_CATEGORIES".equals(tableName)) {
				LookupResult[] results = getProductCategoryLookupResults();
				String[] returnArray = new String[results.length];
				for (int i=0; i < results.length; i++)
				{
					returnArray[i] = results[i].getString();
				}
                return returnArray;
			}
			else if ("CMGT_PARTNERS".equals(tableName)) {
				LookupResult[] results = iPartnerMgrAPI.getCachedDistributorLookupResults();
				String[] returnArray = new String[results.length];
				for (int i=0; i < results.length; i++)
				{
					returnArray[i] = results[i].getString();
				}
                return returnArray;
			}
		}	
		catch (Exception e) {}
		return null;		
	}	
	
	/** 
	  * Return freeform descriptions of partner-relate strings from database
	  * @param tableName String representing the lookup table name
	  * @return String with values from given table 
	**/
	private String[] getLookupDescriptions(String tableName) {
		// Only services, skills and ratings have descriptions; every other table gives null.
		try	{ 
			if ("CMGT_SERVICES".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfServiceDescriptions();
			}
			else if ("CMGT_SKILLS".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfSkillDescriptions();
			} 		
			else if ("CMGT_RATING".equals(tableName)) {
				return AppsLookupHelper.getStringArrayOfRatingDescriptions();
			}  
		}	
		catch (Exception e) {}
		return null;		
	}	

	/** 
	  * Retrieve month for a given Date
	  * @param date Date being queried for month
	  * @return int value representing month
  	**/
  	public int getMonth(Date date) {
	  	// Calendar.MONTH is 0-based, so January gives 0; a null date gives -1.
	  	Locale loc = SelnoliaI18N.getSelnoliaLocale();
	  	Calendar calendar = new GregorianCalendar(loc);
  		int month = -1;
	
		if (date != null) {
			calendar.setTime(date);
  			month = calendar.get(Calendar.MONTH);
  		}
  		return month;
  	}  
  	
	/** 
	  * Retrieve minimum month possible
	  * @param date Date being queried for minimum month 
	  * @return int value representing minimum month possible on list
	**/  	
  	public int getMinMonth(Date date) {
	  	Locale loc = SelnoliaI18N.getSelnoliaLocale();
	  	Calendar calendar = new GregorianCalendar(loc);
  		// The date argument is ignored; the bounds come from the calendar alone.
  		int ret = calendar.getMinimum(Calendar.MONTH);
  		return ret;
  	}

	/** 
	  * Retrieve maximum month possible
	  * @param date Date being queried for maximum month 
	  * @return int value representing maximum month possible on list
	**/  	
  	public int getMaxMonth(Date date) {
	  	Locale loc = SelnoliaI18N.getSelnoliaLocale();
	  	Calendar calendar = new GregorianCalendar(loc);
  		int ret = calendar.getMaximum(Calendar.MONTH);
  		return ret;
  	}
  	
	/** 
	  * Retrieve minimum day possible
	  * @param date Date being queried for minimum day 
	  * @return int value representing minimum day possible on list
	**/  	
  	public int getMinDay(Date date) {
  		// The date argument is ignored.
  		Calendar calendar = new GregorianCalendar();
  		return calendar.getMinimum(Calendar.DAY_OF_MONTH);
  	}
	/** 
	  * Retrieve maximum day possible
	  * @param date Date being queried for maximum day 
	  * @return int value representing maximum day possible on list
	**/  	
  	public int getMaxDay(Date date) {
  		Calendar calendar = new GregorianCalendar();
		int max = -1;	
  		if (date != null) {
  			calendar.setTime(date);
  			// Calendar.MONTH is 0-based while getMaxDaysInMonth expects 1-based months; for a
  			// February date MONTH is 1 and getMaxDaysInMonth receives 2. A null date gives -1.
  			int month = calendar.get(Calendar.MONTH);
  			int year = calendar.get(Calendar.YEAR);
  			max = getMaxDaysInMonth((month + 1), year);
  		}
  		return max;  		
  	}
	/** 
	  * Retrieve day value from a given date
	  * @param date Date being queried for day 
	  * @return int day value from a given date
	**/  	
  	public int getDay(Date date) {
  		Calendar calendar = new GregorianCalendar();
  		int day = -1;
  		if (date != null) {
  			calendar.setTime(date);
  			day = calendar.get(Calendar.DAY_OF_MONTH);
  		}
  		return day;
  	}
	/** 
	  * Retrieve year value from a given date
	  * @param date Date being queried for year 
	  * @return int year value from a given date
	**/  	
  	public int getYear(Date date) {
  		Calendar calendar = new GregorianCalendar();
  		int year = -1;
  		if (date != null) {
  			calendar.setTime(date);
  			year = calendar.get(Calendar.YEAR);
  		}
  		return year;
  	}
	/** 
	  * Retrieve maximum days possible in a month
	  * @param month int representing month being queried for maximum days
	  * @param year int representing year being queried for maximum days
	  * @return int representing maximum day possible in a month
	**/  	
  	public int getMaxDaysInMonth(int month, int year) {
  		// Month is 1-based here: 2 is February and 4, 6, 9 and 11 have 30 days.
  		if (month == 2) {
  			if ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
  				return 29;
  			else 
  				return 28;
  		}
  		else if ((month == 4) || (month == 6) || (month == 9) || (month == 11)) {
  			return 30;
  		}
  		else return 31;
  	}		
  	
	/** 
	  * Returns true if partner is Enterprise. Enterprise partner as key set to "1".
	  * (Other partner keys start from "2" and onwards as the partner is created)
	  * @return True if partner this partner is an enterprise partner
	**/
	public boolean isEnterprisePartner()  {	
		// A partner with no key yet is never the enterprise partner.
		Long partnerKey = partner.getPartnerKey();	
		if (partnerKey == null) return false;
		return (partnerKey.intValue() == 1);
	}
	
	/** 
	  * Construct the Users request URL
	**/	
	public String getUsersRequestURL() throws ICCException {
		String userMessageType = "SysUserDisplay";
		// Partner users are sent to SysUserData, everyone else to SysUserDisplay.
		if (isPartnerUser())
			userMessageType = "SysUserData";
		
		StringBuffer hRef= new StringBuffer(100);
		
		try	{
			hRef.append(SelnoliaAppEnv.constructAppURL("partnerMkt", userMessageType));
		}
		catch (IOException e)	{
			//ignore
		}	
		hRef.append("&PartnerKey=");
		
		Long partnerKey = partner.getPartnerKey();
		// A partner that has not been saved yet is linked with PartnerKey=0.
		Long key = new Long(0);
		if (partnerKey != null)
			key = partnerKey;
		hRef.append(key.toString());

		return SelnoliaAppEnv.encodeURL(hRef.toString());
	}

	/** 
	  * Get the original partner list URL from data saved within session 
	  * @return return List URL obtained from data stored within session
	**/
	public String getListRequestURL() {
		// A list URL stored in the session is returned as stored; only the fallback URL is built
		// and encoded here.
		String returnURL = (String)session.getAttribute("QueryStringURL");
		if (returnURL == null) {
			StringBuffer hRef = new StringBuffer(100);			
			try	{
				hRef.append(SelnoliaAppEnv.constructAppURL("partnerMkt","PartnerListDisplay"));
			}
			catch (IOException e){
			}
			return SelnoliaAppEnv.encodeURL(hRef.toString());	
		}
		else return returnURL;	
	}
	
 	/** 
 	  * Return the IAccPartner Data Bean
 	**/
   public IAccPartner getDataBean() {
		return partner;
	}
 	/** 
 	  * Return the IAccPartnerHelper for this Partner
 	**/
    public IAccPartnerHelper getHelperObject() {
		return partnerHelper;
	}
	
	/** 
	 *  Return the LookupResults for the Product Categories (CMGT_PRODUCT_CATEGORIES)
	 *	Note: This will be cached the first time and then returned from the cache 
	 *	subsequent times.
     * @return Product Category Lookup Results 
     * @throws ICCException 
	**/
	public LookupResult[] getProductCategoryLookupResults() throws ICCException {

		// Once cached in the session this array is reused for the rest of the session, so
		// categories added later are not seen until the cached entry is replaced.
		LookupResult[] result = (LookupResult[]) session.retrieve(PRODUCT_CATEGORY_LOOKUP_RESULTS);
		if (result != null)
			return result;
		
		IBizProductCategoryList categories = (IBizProductCategoryList)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
		categories.restore(null,null);
		List categoryList = categories.getProductCategories();
		int numberOfElements = categoryList.size();
		result = new LookupResult[numberOfElements];		
		ListIterator iter = categoryList.listIterator();
		for (int i=0; i < numberOfElements; i++) {
			IBizProductCategory category = (IBizProductCategory)iter.next();
			// Category keys are truncated to int to serve as LookupResult codes.
			result[i] = new LookupResult(category.getProductCategoryKey().intValue(),category.getName());
		}		
		session.cache(PRODUCT_CATEGORY_LOOKUP_RESULTS, result);
	   
	return result;
	}

	
	// Helper methods for Hierarchy Tab
	/** 
	  * Retrieve Vector of Ancestor Lookup Results
	  * @return Vector of AncestorLookupResults
	**/
	public Vector getVectorOfAncestorLookupResults() 
		throws ICCException {

		if (ancestors == null) {
			// A root partner has no ancestors; the empty result is cached.
			if ((partner.getParentKey()) == null) {
				// Has no ancestors.
				ancestors = new Vector();
				return ancestors;
			}	
	
			try	{
				PartnerRelationshipBean relationship = (PartnerRelationshipBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");
				relationship.setPartnerKey(partner.getParentKey());
				relationship.setRootPartnerKey(partner.getRootPartnerKey());
				AccessControlAPI.checkAccess(user,relationship,1);			
			}
			catch (ICCException e) 	{
				// When access is denied the empty result is not cached, so every call repeats the
				// access check.
				return new Vector(); //returning an empty vector, if user has no access for viewing the partner's ancestors 
			}				
			ancestors = iPartnerMgrAPI.getVectorOfAncestorLookupResults(partner.getParentKey());
		}
		return ancestors;
	}

	/** 
	  * Retrieve children for this partner
	**/
	public IAccPartnerRelationshipList getListOfChildren() throws ICCException {
		// Loaded once per bean; children added afterwards are not reflected.
		if (children == null)
			children = iPartnerMgrAPI.getListOfChildren(partner.getPartnerKey());
		return children;
	}
	
	/** 
	  * Determines whether the Hierarchy Tab should be displayed or not.
 	**/
	public boolean isHierarchyTabAllowed() {
		if (isHierarchyTabAllowed != null) return isHierarchyTabAllowed;
		// The cached value is set to false before the checks, so every early return below leaves
		// false cached for later calls.
		isHierarchyTabAllowed = Boolean.valueOf(false);
	
		Set userRoles = user.getRoleNameSet();
		
		// Needs to be partner or enterprise user
		if (!userRoles.contains("Site.Administrator") &&				
					!userRoles.contains("Enterprise.User") && 
					!userRoles.contains("Partner.User"))	
			return false;

		// is a system partner (site-wide). 
		if (((partnerHelper.isAnonymousUserPartner()) && (partner.getParentKey() == null)) || ((partnerHelper.isRegisteredUserPartner()) && (partner.getParentKey() == null))) 
			return false;
   	
		isHierarchyTabAllowed = Boolean.valueOf(true);
		return true;
	}	

	/** 
	  * Determines whether the Commerce Tab should be displayed or not.
 	**/
	public boolean isCommerceTabAllowed() {

		if (isCommerceTabAllowed != null) return isCommerceTabAllowed;
		isCommerceTabAllowed = Boolean.valueOf(false);

	    // Only a root partner that is neither the anonymous nor the registered user partner shows
	    // the Commerce tab.
	    if ((partnerHelper.isAnonymousUserPartner()) || (partnerHelper.isRegisteredUserPartner()))
			return false;

	    if (partner.getParentKey() != null) return false;
		isCommerceTabAllowed = Boolean.valueOf(true);
	    return true;
	}

	/** 
	  * Determines whether the Create Child button should be enabled.
	**/
	public boolean isCreateChildAllowed() throws ICCException {
	
        if (isCreateChildAllowed != null) return isCreateChildAllowed;
        isCreateChildAllowed = Boolean.valueOf(false);

		// A partner with no key has not been saved, so it cannot have children yet; false stays
		// cached.
		if (partner.getPartnerKey() == null) // newly added root
			return false;

		Long parentCode = partner.getParentCode();

		// Partners whose parent code marks a customer parent never get children.
		if (iPartnerMgrAPI.isCustomerParentCode(parentCode)) return false;

		isCreateChildAllowed = Boolean.valueOf(canThisPartnerWrite());
		return isCreateChildAllowed.booleanValue();
	}
	
	/** 
	  * Determines whether the Move Child button should be enabled.
	**/
	public boolean isMoveChildAllowed() throws ICCException {
        if (isMoveChildAllowed != null) return isMoveChildAllowed;
        // Move follows exactly the same rule as Create Child.
        isMoveChildAllowed = Boolean.valueOf(isCreateChildAllowed());
        return isMoveChildAllowed.booleanValue();
	}	
	
	/** 
	  * Determines whether the Create Customer button should be enabled.
	  * Customer features are not available, so this is always false.
	**/
	public boolean isCreateCustomerAllowed() throws ICCException {
		return false;
	}

	/** 
	  * Determines whether the Customer Child element present or can be added.
	  * Customer features are not available, so this is always false.
	**/
	public boolean isCustomerChildAllowedOrExists() throws ICCException {
		return false;
	}

	/** 
	  * Determines whether the Write button should be active.
	**/
	public boolean getIsWriteable() throws ICCException {
		return canThisPartnerWrite();
	}

	/** 
	  * Returns true if we are creating a partner and false if we are editing
	  * an existing partner.
	**/	
	public boolean getIsCreatingPartner() {
		return partner.getPartnerKey() == null;
	}	

	/** 
	  * Returns true if we are creating a Root Storefront
	**/
	public boolean getIsCreatingRootStorefront() {
		// True only for an unsaved partner flagged as a storefront that has no parent.
		if (getIsCreatingPartner() && (partner.getStorefront() != null) && (partner.getStorefront().booleanValue() == true) && (partner.getParentKey() == null)) {
			return true;
		}
		return false;
	}
		
	/** 
	  * Determines whether the Credit Limit field should be made visible.
	**/	
	public boolean getCanReadCreditLimits() {
		// Credit limits are hidden while a partner is being created.
		return !getIsCreatingPartner() && 
		iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper, "ReadCreditLimitOnAccount");	
	}
	
	/** 
	  * Determines whether the Credit Limit field should be made editable.
	**/
	public boolean getCanEditCreditLimits() throws ICCException {
		return !getIsCreatingPartner() && getIsWriteable() && 
		iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper,"EditCreditLimitOnAccount");		
	}
	
	/** 
	  * Determines whether the Partner Status drop down field should be made visible.
	**/	
	public boolean getCanReadStatus() {
		return !getIsCreatingPartner() &&
			iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper, "ReadStatusOnAccount");	
	}

	/** 
	  * Determines whether the Partner Status drop down field should be made editable 
	  * or read-only.
	**/	
	public boolean getCanEditStatus() throws ICCException {
		boolean canEditStatus = 
			!getIsCreatingPartner() && getIsWriteable() && 
			iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper,"EditStatusOnAccount");		
		// A partner on credit hold keeps its status unless the user may also edit credit limits,
		// so status edits alone cannot lift a hold.
		if (canEditStatus && getIsOnCreditHold() && !getCanEditCreditLimits())
			canEditStatus = false;
		return canEditStatus;
	}

	/** 
	  * Determines whether the max representatives or nodes field should be 
	  * made visible.
	**/	
	public boolean getCanReadMaxRepsOrNodes() {
		return !getIsCreatingPartner() &&
			iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper, "ReadMaxRepsOrNodesPerAccount");	
	}

	/** 
	  * Determines whether the max respresentatives or nodes field should be 
	  * made editable.
	**/
	public boolean getCanEditMaxRepsOrNodes() throws ICCException {
		return !getIsCreatingPartner() &&
			getIsWriteable() && iUserSecurityPolicies.canPerformAction(
				User.getCurrentUser(), partnerHelper,"EditMaxRepsOrNodesPerAccount");		
	}

	/**
	 * Compared against the user-contact credit-hold code; a partner with no status code is not on
	 * hold.
	 */
	public boolean getIsOnCreditHold() {
		Long partnerStatusCode = partner.getPartnerStatusCode();
		if ((partnerStatusCode != null) && 
				(partnerStatusCode.equals(IRdUserContactHelper.USER_STATUS_ON_CREDIT_HOLD)))
			return true;

		return false;
	}
	
	// Get a list of Lookup Results that are are displayable for the account 
	// status combo box.
	public LookupResult[] getListOfAccountStatus() throws ICCException {	
		ArrayList lookups = new ArrayList();
		LookupResult[] listAccountStatus = AppsLookupHelper.getArrayOfLookupResults("PartnerStatus");
		for (int i = 0; i < listAccountStatus.length; i++) {
			LookupResult result = listAccountStatus[i];
			// Users who may edit status but not credit limits are not offered the credit-hold
			// status, so they cannot place a hold either.
			if (getCanEditStatus() && !getCanEditCreditLimits() && 
					IRdPartnerHelper.PARTNER_STATUS_ON_CREDIT_HOLD.intValue() == result.getCode()) 
				continue;
			lookups.add(result);
		}
		return (LookupResult[]) lookups.toArray(new LookupResult[lookups.size()]);
	}
	
	public boolean getCanEditPartnerType() throws ICCException {
		boolean canChangePartnerType = getIsWriteable() &&
										!partnerHelper.isEnterprisePartner() && 
										!partnerHelper.isAnonymousUserPartner() && 
										!partnerHelper.isRegisteredUserPartner();
		if (isPartnerUser()) {
			Long partnerKey = partner.getPartnerKey();
			User user = User.getCurrentUser();
			Long currentUserPartnerKey = user.getPartnerKey();
			// A partner user may not change the type of their own partner; the current user must
			// have a partner key.
			if (currentUserPartnerKey.equals(partnerKey)) {
				canChangePartnerType = false;			
			}
			// parent cannot be root
			Long parentCode = partner.getParentCode();
			// For partner users the edit is allowed only when the parent code is 20 or 30.
			if (parentCode == null || (parentCode.intValue() != 20 && parentCode.intValue() != 30)) {
				canChangePartnerType = false;			
			}
		}
		return canChangePartnerType;
	}
	
	public boolean getCanEditPartnerLevel() throws ICCException {
		boolean canChangePartnerLevel = 
				getIsWriteable() && !partnerHelper.isEnterprisePartner();
		// Same rules as partner type: partner users may not edit their own partner, and the parent
		// code must be 20 or 30.
		if (isPartnerUser()) {
			Long partnerKey = partner.getPartnerKey();
			User user = User.getCurrentUser();
			Long currentUserPartnerKey = user.getPartnerKey();
			if (currentUserPartnerKey.equals(partnerKey)) {
				canChangePartnerLevel = false;			
			}
			// parent cannot be root
			Long parentCode = partner.getParentCode();
			if (parentCode == null || (parentCode.intValue() != 20 && parentCode.intValue() != 30)) {
				canChangePartnerLevel = false;			
			}
		}
		return canChangePartnerLevel;
	}

	public String getCreditLimitAsString() throws ICCException {
		Long creditLimitCurrencyCode = partner.getCreditCurrencyCode();
		int precision = FormattingUtils.getExtPriceDecimalPrecision();
		BigDecimal creditLimit =  partner.getCreditLimit();
		String creditLimitString = 
		    (creditLimit != null) ? 
		        FormattingUtils.formatPriceWithoutCurrency(creditLimit, precision)
		    : "";			    
		// Editors get a plain number without currency; read-only viewers get the amount formatted
		// with the credit currency. A null limit gives an empty string in both cases.
		if (!getCanEditCreditLimits()) {//has only ReadCredit Limit permission.
			creditLimitString = 
			    (creditLimit != null) ? 
			        FormattingUtils.formatPrice(creditLimitCurrencyCode, creditLimit, precision) 
			        : "";			    
		}
		return creditLimitString;
	}

	public String getAvailableCreditAsString() {
		Long creditLimitCurrencyCode = partner.getCreditCurrencyCode();
		int precision = FormattingUtils.getExtPriceDecimalPrecision();
		BigDecimal availableCredit =  partner.getAvailableCredit();	
		String availableCreditString =
		(availableCredit != null) ? 
		    FormattingUtils.formatPrice(creditLimitCurrencyCode, availableCredit, precision)
		    : "";
		return availableCreditString;
	}

	public String getInheritedStatusAsString() throws ICCException {
		String inheritedPartnerStatus = null;
		Long inheritedPartnerStatusCode = partner.getInheritedPartnerStatusCode();
		// Returns null, not an empty string, when no inherited status code is set.
		if ( inheritedPartnerStatusCode != null) {
		    inheritedPartnerStatus = 
		        AppsLookupHelper.getLookupDescription("PartnerStatus", 
		            inheritedPartnerStatusCode.intValue()); 
		}
		return inheritedPartnerStatus;
	}

	// Explicit checks for allowing the coop account info to be editable
	public boolean getCanEditCoopAccountInfo() throws ICCException {
		boolean canChangeCoopAccountInfo = getIsWriteable() && !partnerHelper.isEnterprisePartner();
		// Same restrictions for partner users as partner type and level: not their own partner,
		// and the parent code must be 20 or 30.
		if (isPartnerUser()) {
			// you cannot change Coop Account Info for yourself.
			Long partnerKey = partner.getPartnerKey();
			User user = User.getCurrentUser();
			Long currentUserPartnerKey = user.getPartnerKey();
			if (currentUserPartnerKey.equals(partnerKey)) {
				canChangeCoopAccountInfo = false;			
			}
			// parent cannot be root
			Long parentCode = partner.getParentCode();
			if (parentCode == null || (parentCode.intValue() != 20 && parentCode.intValue() != 30)) {
				canChangeCoopAccountInfo = false;			
			}
		}
		return canChangeCoopAccountInfo;
	}

	public String getCoopPercentageAsString() {
		int coopPrecision = getCoopPrecision();
		BigDecimal coopPercentage = partner.getCoopPercentage();
		String coopPercentageString =
			FormattingUtils.formatPriceWithoutCurrency(coopPercentage, coopPrecision);
		return coopPercentageString;
	}
	
	public String getCoopAccountMaxAsString() throws ICCException {
		Long creditLimitCurrencyCode = partner.getCreditCurrencyCode();
		int precision = FormattingUtils.getExtPriceDecimalPrecision();
		BigDecimal coopAccountMax = partner.getCoopAccountMax();
		String coopAccountMaxString = null;
		// -1 marks no maximum and is shown as an empty string. BigDecimal.equals compares scale
		// too, so -1.00 does not match and is formatted as a number.
		if (coopAccountMax.equals(new BigDecimal(-1)))
			coopAccountMaxString = "";	
		else if (!getCanEditCoopAccountInfo())
			coopAccountMaxString = FormattingUtils.formatPrice(creditLimitCurrencyCode,
													 coopAccountMax, precision); 
		else
			coopAccountMaxString =
				FormattingUtils.formatPriceWithoutCurrency(coopAccountMax, precision);
		return coopAccountMaxString;
	}

	public int getCoopPrecision() {
		// The preference must hold an integer; otherwise Integer.parseInt throws
		// NumberFormatException.
		return Integer.parseInt(LegacyPreferences.getString("C3_Payment_Accounts.CoopPercentagePrecision")); 		
	}
	
	public boolean getCanListUsers() {	
		return iUserSecurityPolicies.canPerformAction(User.getCurrentUser(), partnerHelper, "ReadUser");
	}
	
	public boolean getCanReadWorkspace() {
		boolean isCustomerPartner = false;
		if ((partner.getParentKey() != null) && 
		    (iPartnerMgrAPI.isCustomerParentCode(partner.getParentCode())))
			isCustomerPartner = true;
		
		boolean editorIsEnterpriseUser = false;
		if (User.getCurrentUser().getRoleNameSet().contains("Enterprise.User"))
			editorIsEnterpriseUser = true;
			
		// Requires user-list rights, a saved partner, the Enterprise.User role and
		// WorkspaceDataDisplay access; partner type codes 1 and 2 and customer partners are then
		// excluded.
		if (getCanListUsers() && !getIsCreatingPartner() && 
				(editorIsEnterpriseUser) && 
				(User.getCurrentUser().canRequest("WorkspaceDataDisplay"))) {
		    if (((partner.getPartnerTypeCode().intValue()) != 1) &&
		        ((partner.getPartnerTypeCode().intValue()) != 2) &&
		        (!isCustomerPartner))
		        return true;
		}
		return false;			
	}
	
	// Methods for Current Partner-specific Services
	public IRdPartnerService getCurrentPartnerService() 
		throws ICCException, PartnerProfileException {
		int curIdx = 0;
		// Counting first may append a blank service when none exist, so the list has an item for
		// the index to select.
		int totalCount = getTotalSubTabCount(); 
		curIdx = getCurrentSubTabIndex();
		curIdx = getNextSubTabIndex(curIdx,totalCount);
		
		IRdPartnerService partnerService = null;
		ListIterator iter = getHelperObject().getDataBean().getPartnerServiceIterator();
		// The iterator is advanced curIdx times, so index 2 yields the second service; index 0
		// yields null and an index past the end throws NoSuchElementException.
		for (int i=0; i < curIdx; i++)
			partnerService = (IRdPartnerService) iter.next();	
		return partnerService;	
	}
	
	public String getCurrentPartnerServiceName() 
		throws ICCException, PartnerProfileException {
		IRdPartnerService iRdPartnerService = getCurrentPartnerService();
		Long key = iRdPartnerService.getServiceKey();
		return lookupServiceNameFromKey(key);	
	}
	
	public String getCurrentPartnerServiceDescription() 
		throws ICCException, PartnerProfileException {
		String[] serviceDescriptions = getListOfServiceDescriptions();
		String[] serviceNames = getListOfServiceNames();
		String serviceName = getCurrentPartnerServiceName();
		int noServices = serviceDescriptions.length;
		// Names and descriptions are read from the same lookup table and matched by position, so
		// both arrays must be in the same order.
		for (int i=0; i<noServices; i++) {
			if ( 
				(serviceName != null) && (serviceName.equals(serviceNames[i]))
			)
				return serviceDescriptions[i];
		}
		return null;		
	}
	
	// Methods for Current Partner-specific Skills 
	public IRdPartnerSkills getCurrentPartnerSkill() 
		throws ICCException, PartnerProfileException {
		int curIdx = 0;
		// Same index rules as getCurrentPartnerService: counting may append a blank skill, and the
		// index is 1-based.
		int totalCount = getTotalSubTabCount(); 
		curIdx = getCurrentSubTabIndex();
		curIdx = getNextSubTabIndex(curIdx,totalCount);
		
		IRdPartnerSkills partnerSkill = null;
		ListIterator iter = getHelperObject().getDataBean().getPartnerSkillsIterator();
		for (int i=0; i < curIdx; i++)
			partnerSkill = (IRdPartnerSkills) iter.next();	
		return partnerSkill;	
	}
	
	public String getCurrentPartnerSkillName() 
		throws ICCException, PartnerProfileException {
		IRdPartnerSkills iRdPartnerSkills= getCurrentPartnerSkill();
		Long key = iRdPartnerSkills.getSkillKey();
		return lookupSkillNameFromKey(key);	
	}
	
	public String getCurrentPartnerSkillDescription() 
		throws ICCException, PartnerProfileException {
		String[] skillDescriptions = getListOfSkillDescriptions();
		String[] skillNames = getListOfSkillNames();
		String skillName = getCurrentPartnerSkillName();
		int noSkills = skillDescriptions.length;
		for (int i=0; i<noSkills; i++) {
			if ( 
				(skillName != null) && (skillName.equals(skillNames[i]))
			)
				return skillDescriptions[i];
		}
		return null;		
	}	

	// Methods for Current Partner-specific Ratings 
	public String getCurrentPartnerRatingName() 
		throws ICCException, PartnerProfileException {
		IRdPartnerSkills iRdPartnerSkills = getCurrentPartnerSkill();
		// Ratings are stored on the skill record, so this reads the rating of the current skill.
		Long key = iRdPartnerSkills.getRatingKey();
		return lookupRatingNameFromKey(key);	
	}
	
	public String getCurrentPartnerRatingDescription() 
		throws ICCException, PartnerProfileException {
		String[] ratingDescriptions = getListOfRatingDescriptions();
		String[] ratingNames = getListOfRatingNames();
		String ratingName = getCurrentPartnerRatingName();
		int noRatings = ratingDescriptions.length;
		for (int i=0; i<noRatings; i++) {
			if ( 
				(ratingName != null) && (ratingName.equals(ratingNames[i]))
			)
				return ratingDescriptions[i];
		}
		return null;		
	}
	
	// Get LookupResults for the partner's product categories
	public LookupResult[] getPartnerProductCategories() {
		ArrayList prodCatList = new ArrayList();
		IRdPartnerProductCategory prodCategory = null;
		Iterator iter = partner.getPartnerProductCategoryIterator();
		while (iter.hasNext()) {							
            prodCategory = (IRdPartnerProductCategory) iter.next();
            Long categoryKey = prodCategory.getCategoryKey();
            // Entries with no key or with a key that has no category name are left out of the
            // result.
            if (categoryKey == null) continue;
            String categoryName = lookupCategoryNameFromKey(categoryKey);
            if (categoryName != null && !categoryName.equals("")){
                LookupResult result = new LookupResult(categoryKey.intValue(), categoryName);
		        prodCatList.add(result);
            }
        }
	
        LookupResult[] results = (LookupResult[]) prodCatList.toArray(new LookupResult[prodCatList.size()]);
        return results; 
	}
	
	// Get LookupResults for Partner-level IAccPartnerTerritory Category 
	public LookupResult[] getPartnerTerritories() {
		ArrayList territoryList = new ArrayList();
		IRdPartnerTerritory territory = null;
		Iterator iter = partner.getPartnerTerritoryIterator();
		while (iter.hasNext()) {							
            territory = (IRdPartnerTerritory) iter.next();
            Long territoryKey = territory.getTerritoryKey();
            // Unlike product categories, every territory is kept, with an empty name when the key
            // is unknown; the key must not be null.
            String territoryName = lookupTerritoryNameFromKey(territoryKey);
            LookupResult result = new LookupResult(territoryKey.intValue(), territoryName);
		    territoryList.add(result);
        }
	
        LookupResult[] results = (LookupResult[]) territoryList.toArray(new LookupResult[territoryList.size()]);
        return results; 
	}
	
	// Get LookupResults for Partner-level IAccPartnerVertical Category 
	public LookupResult[] getPartnerVerticals() {
		ArrayList verticalList = new ArrayList();
		IRdPartnerVertical vertical = null;
		Iterator iter = partner.getPartnerVerticalIterator();
		while (iter.hasNext()) {							
            vertical = (IRdPartnerVertical) iter.next();
            Long verticalKey = vertical.getVerticalKey();
            // Every vertical is kept, with an empty name when the key is unknown; the key must not
            // be null.
            String verticalName = lookupVerticalNameFromKey(verticalKey);
            LookupResult result = new LookupResult(verticalKey.intValue(), verticalName);
		    verticalList.add(result);
        }
	
        LookupResult[] results = (LookupResult[]) verticalList.toArray(new LookupResult[verticalList.size()]);
        return results; 
	}
	
	

	/*
	* Returns a helper for the partner's first storefront facade, or null if
	* there is none or an error occurs.
	*/
	public IStorefrontFacadeHelper getFirstFacade() 
	{
	    try
	    {
	        IStorefrontFacadeAPI iStorefrontFacadeAPI =
	                (IStorefrontFacadeAPI) OMWrapper.getObject(
	                        IStorefrontFacadeAPI.class);
	        
	        // Only the first store facade is used; a partner without facades gives null.
	        Iterator iter = partnerHelper.getDataBean().getStoreFacadeIterator();
	        if( !iter.hasNext() )
	        {
	            return null;
	        }
	        IAccStoreFacade storeFacadeBean = (IAccStoreFacade)iter.next();
	        IStorefrontFacadeHelper storefrontFacadeHelper = (IStorefrontFacadeHelper) OMWrapper.getObject(
	                    IStorefrontFacadeHelper.class, storeFacadeBean);
	        return storefrontFacadeHelper;
	    
	    }
	    catch( Exception e )
	    {
	        // Any failure is printed to standard output and reported to the caller as null.
	        e.printStackTrace(System.out);
	    }
	    return null;
	    
	}	
}
