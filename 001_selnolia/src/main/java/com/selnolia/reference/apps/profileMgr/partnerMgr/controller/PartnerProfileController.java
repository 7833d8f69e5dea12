/*
 * Handles partner profile requests: it resolves the current user key and loads or creates a
 * partner helper, which is kept in the session. It then builds a presentation bean, performs the
 * action the bean reports (delete, forecast upload, node move, or caching and saving form data),
 * and finally forwards to a JSP picked by PartnerProfileJSPFactory. execute fills the shared
 * fields in a fixed order (userObj, userKey, partnerHelper, partner, presentationBean), and the
 * later helpers read them. getPartner relies on iPartnerMgrAPI, which preExecuteCheck assigns.
 * Save and move errors may carry a "Tab#Subtab#text" message; extractTabInfo parses it to decide
 * which tab to show again.
 */
package com.selnolia.reference.apps.profileMgr.partnerMgr.controller;

import com.selnolia.api.apps.giftCard.IGiftCardGatewaySetup;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontFacadeHelper;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.Query;
import com.selnolia.api.dataservices.QueryData;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.giftCard.bizAPI.GiftCardGateWaySetup;
import com.selnolia.bean.simple.GiftCardGatewayBean;
import com.selnolia.bean.simple.IAccContract;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccStoreFacade;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.blc.BLC;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;
import com.selnolia.reference.apps.profileMgr.partnerMgr.controller.helper.PartnerProfileCachingHelper;
import com.selnolia.reference.apps.profileMgr.partnerMgr.controller.helper.PartnerProfileJSPFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields below carry request state between execute and the helper methods it calls; they are
 * assigned during the request and read by later steps.
 */
public class PartnerProfileController extends SimpleController {
	private static final Logger log = LogManager.getLogger(PartnerProfileController.class);

	/**
	 * Supplies the partner-not-found message used by getPartner.
	 */
	ResourceBundle resourceBundle = SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");

	public static final String PARTNER_LIST_DISPLAY = "PartnerListDisplay";
	public static final String CREATE_STOREFRONT    = "CreateStorefront";

	/**
	 * Set once a redirect or JSP forward has been issued, so that execute does not forward a
	 * second time.
	 */
	protected boolean bAlreadyRedirected = false;

	/**
	 * Set true after a successful save and false when a save or forecast upload fails.
	 */
	protected boolean bSaveOk = false;

	protected String jspPageToDisplay = null;

	/**
	 * Filled by extractTabInfo from error messages; an empty tabWithError means the error is not
	 * tied to a specific tab.
	 */
	protected String tabWithError = "";
	protected String subtabWithError = "";
	protected String tabError = "";

	protected PartnerProfilePresentationBean presentationBean = null;
	protected IAccPartner partner = null;
	protected IAccPartnerHelper partnerHelper = null;

	protected User userObj = null;
	protected Long userKey = null;

	protected IPartnerMgrAPI iPartnerMgrAPI = null;

	/**
	 * Do some now standard prechecks and gather the commonly needed objects
	 * 
	 * @throws ControllerException
	 * @throws ICCException
	 */
	@Override
	protected void preExecuteCheck() throws ControllerException, ICCException {
		// The standard checks run first, then the partner API is looked up by name for the rest of
		// the request.
		super.preExecuteCheck();
		iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper
				.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
	}

	/**
	 * Get a partner helper for a new partner
	 * 
	 * @return
	 * @throws PartnerProfileException
	 */
	protected IAccPartnerHelper createNewPartner() throws PartnerProfileException {
		// Both parameters are optional; a non-numeric value is swallowed below and leaves its key
		// null, which sends creation down the top-level path.
		String parentKeyString = request.getParameter("ParentKey");
		String parentTypeCodeString = request.getParameter("ParentTypeCode");
		Long parentKey = null;
		Long typeCode = null;
		// assume there is no parent and grab from param string if otherwise
		try {
			if (parentKeyString != null)
				parentKey = new Long(parentKeyString);
			if (parentTypeCodeString != null)
				typeCode = new Long(parentTypeCodeString);
		} catch (Exception e) {
			// fail silently
		}
		try {
			IAccPartnerHelper partnerHelper = null;
			IAccPartner partner = null;

			// A child partner is created only when both the parent key and the parent type code
			// parsed successfully.
			if (parentKey != null && typeCode != null) {
				// we've been spawned as a child
				partnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey, parentKey, typeCode);
				partner = partnerHelper.getIAccDataBean();
			} else {
				// we're running as a toplevel creation so we need to set
				// partner values here
				partnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey);
				partner = partnerHelper.getIAccDataBean();
				// A top-level partner gets commerce category 2, the DirectPartner organization
				// type and the storefront key of the current context.
				partner.setCommerceCategory(new Long(2));
				partner.setOrganizationType("DirectPartner");
				Long currentStorefront = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
				partner.setStorefrontKey(currentStorefront);
				// When CreateStorefront=true, the new partner also becomes a root storefront with
				// its own store facade.
				if (getIsCreatingRootStorefront()) {
					setupStorefrontData(partner);
				}
			}

			ResourceBundle bundle = SelnoliaI18N
					.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
			// Both paths get the localized "NewPartner" placeholder name and a distiAccess value
			// of 1.
			partner.setPartnerName(bundle.getString("NewPartner"));
			partner.setDistiAccess(new Long(1));
			return partnerHelper;
		} catch (InvalidBizobjException ibe) {
			throw new PartnerProfileException(ibe);
		} catch (ICCException iccExc) {
			throw new PartnerProfileException(iccExc);
		}
	}

	/**
	 * Get a partner helper for one that already exists
	 * 
	 * @param partnerKey
	 * @return
	 * @throws PartnerProfileException
	 */
	protected IAccPartnerHelper getExistingPartner(String partnerKey) throws PartnerProfileException {
		try {
			IAccPartnerHelper partner = null;
			// A non-numeric key throws NumberFormatException here; it is not converted into
			// PartnerProfileException.
			partner = iPartnerMgrAPI.getPartnerHelper(new Long(partnerKey));
			return partner;
		} catch (ICCException iccExc) {
			throw new PartnerProfileException(iccExc);
		}
	}

	/**
	 * Get the current partner helper. If no partner is specified then get the
	 * partner from the session
	 * 
	 * @return
	 * @throws ICCException
	 * @throws PartnerProfileException
	 */
	protected IAccPartnerHelper getPartner() throws ICCException, PartnerProfileException {
		// If PartnerKey is present, a fresh helper is resolved ("-1" means create a new one) and
		// replaces the session copy; otherwise the helper already in the session is reused.
		String partnerKey = request.getParameter("PartnerKey");
		if (partnerKey != null) {
			IAccPartnerHelper partner = null;

			if (isNewPartner()) {
				partner = createNewPartner();
			} else {
				partner = getExistingPartner(partnerKey);
			}

			if (partner == null) {
				throw new ICCException(resourceBundle.getString("CMGT_E_PARTNER_NOT_FOUND"));
			}

			session.setAttribute("PARTNER_PROFILE", partner);
		}

		// The helper is always read back from the session, so a missing parameter combined with an
		// empty session ends in the not-found error.
		partnerHelper = (IAccPartnerHelper) session.getAttribute("PARTNER_PROFILE");

		if (partnerHelper == null) {
			throw new ICCException(resourceBundle.getString("CMGT_E_PARTNER_NOT_FOUND"));
		}

		return partnerHelper;
	}

	/**
	 * Whether the request asks for a new partner
	 * 
	 * @return
	 */
	protected boolean isNewPartner() {
		// For example "-1" returns true, while "42" or a missing parameter returns false.
		String partnerKey = request.getParameter("PartnerKey");

		// partnerKey of -1 represents a new partner
		if (partnerKey != null && partnerKey.equals("-1"))
			return true;

		return false;
	}

	/**
	 * Get the current user
	 * 
	 * @return
	 */
	protected User getUser() {
		return User.getCurrentUser();
	}

	/**
	 * Falls back to user key 1 when the user has no key or reading it throws
	 * NumberFormatException.
	 */
	protected Long getUserKey(User userObj) {
		Long userKey;
		try {
			userKey = userObj.getUserKey();
			if (userKey == null) {
				userKey = new Long(1);
			}
		} catch (NumberFormatException nfe) {
			// bad user - fall back to the default user key
			userKey = new Long(1);
		}
		return userKey;
	}

	/**
	 * Only the first matching action among delete, forecast upload, move node and cache/save runs,
	 * but the save block below is checked on its own afterwards.
	 */
	protected void doPartnerTasks() throws ICCException, PartnerProfileException, ControllerException, IOException {
		if (presentationBean.isDelete()) {
			presentationBean.deleteCurrentTab();
		} else if (presentationBean.isForecastActionUpload()) {
			handleForecastAction();
		} else if (presentationBean.isMoveNode()) {
			handleMoveNode();
		} else if (presentationBean.isCache() || presentationBean.isSave()) {
			// just take data off the form
			PartnerProfileCachingHelper cacheHandler = new PartnerProfileCachingHelper(partnerHelper, presentationBean,
					request);
			cacheHandler.cacheFormData();

			// For a root storefront, the URLName parameter is copied onto the first store facade
			// only.
			if (presentationBean.getIsCreatingRootStorefront()) {
				String urlName = request.getParameter("URLName");
				Iterator iter = partnerHelper.getDataBean().getStoreFacadeIterator();
				if (iter.hasNext()) {
					IAccStoreFacade storeFacade = (IAccStoreFacade) iter.next();
					storeFacade.setURLName(urlName);
				}
			}

		}

		if (presentationBean.isSave()) {
			// save the partner - deliver list JSP if it works or error and redisplay jsp if
			// it doesn't

			String szSaveResults = null;

			try {
				// The nav-frame reload flag is set before the save attempt, so it stays set even
				// if the save fails.
				request.setAttribute("ReloadNavFrame", "true");

				savePartnerData(); // save ok.
			} catch (ICCException iccExc) {
				szSaveResults = iccExc.getMessage();
				// For example, "Address#Street required" gives tabWithError "Address" and tabError
				// "Street required".
				extractTabInfo(szSaveResults);
				// cache this info in the presentationBean.
				presentationBean.setTabError(tabError);
				if (tabWithError == null || tabWithError.equals("")) {
					// a failure of something other than a specific tab.
					iccExc.printStackTrace();
				}
				bSaveOk = false;
			}

			presentationBean.setSaveResults(szSaveResults);

			// A null or empty result string means the save succeeded.
			if (szSaveResults == null || szSaveResults.length() == 0) {
				bSaveOk = true;
				// false means a redirect has already been sent, so nothing more may be written to
				// the response.
				if (!handleSuccessCase()) {
					return;
				}
			} else {
				// On failure, the matching error or tab page is forwarded with the index reset to
				// 0, and the flag stops execute from forwarding again.
				String jspPageToDisplay = handleFailureCase();
				presentationBean.setCurrentIndex(0);
				callJSP(jspPageToDisplay);
				bAlreadyRedirected = true;
			}
		}
	}

	/**
	 * 
	 * @return False if we have already sent a redirect and thus it isn't safe to
	 *         continue
	 */
	protected boolean handleSuccessCase() {
		// Returns false after either redirect branch even if sendRedirect throws, because the
		// IOException is swallowed and the flag is set before the call.
		if (presentationBean.isReturnToList()) {
			// redirect back to the list
			try {
				bAlreadyRedirected = true;
				response.sendRedirect(presentationBean.getListRequestURL());
			} catch (IOException ioExc) {
			}
			return false;
		} else if (presentationBean.isGoToUsers()) {
			try {
				bAlreadyRedirected = true;
				response.sendRedirect(presentationBean.getUsersRequestURL());
			} catch (IOException ioExc) {
			} catch (ICCException iccExc) {
			}
			return false;
		}
		return true;
	}

	/**
	 * 
	 * @return
	 * @throws ICCException
	 */
	protected String handleFailureCase() throws ICCException {
		PartnerProfileJSPFactory jspFactory = new PartnerProfileJSPFactory(presentationBean);

		// Saves started from the list or users buttons redisplay the profile page rather than a
		// tab.
		if (presentationBean.isReturnToList() || presentationBean.isGoToUsers()) {
			return jspFactory.getJSPPage("PartnerProfileDisplay");
		} else {

			// didn't come from the list page - must be a real error
			if (tabWithError == null || tabWithError.equals("")) {
				return jspFactory.getJSPPage("PartnerProfileUpdateErrorDisplay");
			} else {

				String sectionType = "Data";
				// A partner without a key (not yet saved) always returns to the Info tab, whatever
				// tab the error named.
				if (partner.getPartnerKey() == null) {
					// a new partner always goes back to the Info tab
					presentationBean.setTab("Info");
				} else if (tabWithError.equalsIgnoreCase("Address")) {
					presentationBean.setTab("Address");
				} else if (tabWithError.equalsIgnoreCase("Info")) {
					presentationBean.setTab("Info");
				} else if (tabWithError.equalsIgnoreCase("Detail")) {
					presentationBean.setTab("Detail");

					// default to Services unless the Skills subtab is current
					String subTab = presentationBean.getSubtab();
					// For Detail errors the Skills subtab is kept only if it is current; otherwise
					// Services is shown.
					if (subTab != null && subTab.equals("Skills")) {
						presentationBean.setSubtab("Skills");
					} else {
						presentationBean.setSubtab("Services");
					}

				} else if (tabWithError.equalsIgnoreCase("Business")) {
					presentationBean.setTab("Business");
					presentationBean.setSubtab("Contracts");
				} else if (tabWithError.equalsIgnoreCase("Forecast")) {
					presentationBean.setTab("Forecast");
				} else if (tabWithError.equalsIgnoreCase("Logo")) {
					presentationBean.setTab("Logo");
				} else if (tabWithError.equalsIgnoreCase("Hierarchy")) {
					presentationBean.setTab("Hierarchy");
				} else if (tabWithError.equalsIgnoreCase("Commerce")) {
					presentationBean.setTab("Commerce");
				} else {
					presentationBean.setTab("Info");
				}

				// The page is always resolved for the "Data" section once the tab has been chosen.
				String jspPageToDisplay = jspFactory.getJSP(sectionType);
				return jspPageToDisplay;
			}
		}
	}

	/**
	 * Splits at the first '#' and then at the next one; for example "Detail#Skills#Missing level"
	 * gives tab "Detail", subtab "Skills" and text "Missing level". A message without '#' leaves
	 * all three fields as they were.
	 */
	protected void extractTabInfo(String saveResults) {

		if (saveResults != null && saveResults.length() > 0) {
			int sepIdx = saveResults.indexOf("#");
			if (sepIdx != -1) {
				tabWithError = saveResults.substring(0, sepIdx);
				tabError = saveResults.substring(sepIdx + 1);

				if (tabError != null && tabError.length() > 0) {
					// could have a sub-level tab error.
					int st = tabError.indexOf("#");
					if (st != -1) {
						subtabWithError = tabError.substring(0, st);
						tabError = tabError.substring(st + 1);
					}
				}
			}
		}
	}

	public void execute() throws ControllerException, ICCException, IOException {

		// Order matters here: the user key is needed to create a partner, and partnerHelper and
		// partner are needed by the presentation bean and every later step.
		userObj = getUser();

		userKey = getUserKey(userObj);

		try {
			partnerHelper = getPartner();
			partner = partnerHelper.getIAccDataBean();
		} catch (PartnerProfileException partProfExc) {
			partProfExc.printStackTrace(System.out);
			throw new ICCException(partProfExc);
		}

		try {
			presentationBean = (PartnerProfilePresentationBean) OMWrapper.getObject(
					PartnerProfilePresentationBean.class, partnerHelper, userKey, request, session);
		} catch (ObjMgrException oe) {
			oe.printStackTrace(System.out);
			throw new ICCException(oe);
		}
		presentationBean.getListRequestURL();
		presentationBean.getUsersRequestURL();

		// For a new partner, a query with no criteria and the PartnerListDisplay request type is
		// cached in the session through BLC.
		if (isNewPartner()) {
			QueryData qd = new QueryData(new Query(new Vector()));
			qd.setRequestType(PARTNER_LIST_DISPLAY);
			BLC.cacheQueryData(session, qd);
		}

		try {

			doPartnerTasks();
		} catch (PartnerProfileException ppe) {
			throw new ICCException(ppe);
		}
		// Forwards only when no redirect or failure page has already been sent during the tasks.
		if (!bAlreadyRedirected) {
			String sectionType = request.getParameter("FrameSection");
			PartnerProfileJSPFactory jspFactory = new PartnerProfileJSPFactory(presentationBean);
			String jspPageToDisplay = "";
			
			// The StoreFacadeDisplay message type gets its fixed page; every other request picks
			// its page from the FrameSection parameter.
			if (request.getMessageType().equals("StoreFacadeDisplay")) {
				jspPageToDisplay = jspFactory.getJSPPage("StoreFacadeDisplay");
			} else {
				jspPageToDisplay = jspFactory.getJSP(sectionType);
			}
			// Exposes the gift card gateway flag to the JSP; this needs the partner key, which may
			// be null for a partner that has not been saved.
			request.setAttribute("isGatewayEnabled", isGatewayEnabled(partner.getPartnerKey()));
			callJSP(jspPageToDisplay);
		}
	}

	/**
	 * check the gift card gateway is enabled for the partner
	 * 
	 * @param partnerKey
	 * @return
	 */
	private boolean isGatewayEnabled(Long partnerKey) throws ICCException {
		GiftCardGatewayBean bean = null;
		boolean isGatewayEnabled = false;

		IGiftCardGatewaySetup igiftCardGatewaySetup = (IGiftCardGatewaySetup) OMWrapper
				.getObject(GiftCardGateWaySetup.class);

		bean = igiftCardGatewaySetup.loadGatewayInformation(partnerKey);
		if (bean != null) {
			Long giftCardGatewayType = bean.getGatewayType();
			// The gateway counts as enabled only when setup data exists and its type is non-null
			// and non-zero.
			if ((giftCardGatewayType != null) && (giftCardGatewayType.intValue() != 0)) {
				isGatewayEnabled = true;
			}
		}
		return isGatewayEnabled;
	}

	/**
	 * Forward to the given JSP
	 * 
	 * @throws IOException
	 * @throws ControllerException
	 */
	protected void callJSP(String jspPageToDisplay) throws IOException, ControllerException {

		// The JSP reads the bean from this request attribute, so it must be set before forwarding.
		request.setAttribute("presentationBean", presentationBean);

		SelnoliaDispatcher rd = request.getSelnoliaDispatcher(jspPageToDisplay);
		rd.forward(request, response);
	}

	/**
	 * Upload the partner forecast
	 * 
	 * @throws ICCException
	 */
	protected void handleForecastAction() throws ICCException {

		BeanTableDefault table = new BeanTableDefault();
		table.setSession(session);
		table.setRequest(request);

		try {

			String uploadedFileId = request.getParameter("UploadedFileID");

			partnerHelper.uploadForecast(userKey, uploadedFileId);

			// standard message for successful processing.
			ResourceBundle resourceBundle = SelnoliaI18N
					.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
			// tabError doubles as the message channel: it holds the localized success text or the
			// exception message, and the bean shows it below.
			tabError = resourceBundle.getString("CMGT_I_UPLOAD_SUCCESSFULL");
		} catch (ICCException exc) {
			tabError = exc.getMessage();
			bSaveOk = false;
		}

		presentationBean.setTabError(tabError);
	}

	/**
	 * Removes any contract that has no key and no data (volume commitments null or 0), using the
	 * iterator's remove so the list stays consistent.
	 */
	protected void cleanupContracts() throws ICCException {
		// If there is a new contract on the form that is blank, get rid of it.

		ListIterator iter = partner.getContractIterator();
		while (iter.hasNext()) {
			IAccContract contract = (IAccContract) iter.next();
			if (contract.getContractKey() == null &&
					contract.getName() == null &&
					contract.getTypeCode() == null &&
					contract.getAgreementDate() == null &&
					contract.getStartDateActive() == null &&
					contract.getEndDateActive() == null &&
					(contract.getVolumeCommitmentYr() == null ||
							contract.getVolumeCommitmentYr().intValue() == 0) &&
					(contract.getVolumeCommitmentQtrly() == null ||
							contract.getVolumeCommitmentQtrly().intValue() == 0)
					&&
					contract.getNotes() == null) {
				iter.remove();
			}
		}
	}

	/**
	 * Makes sure at least one contract exists by adding a blank one, then keeps the contract
	 * subtab index within range.
	 */
	protected void fixUpContracts() throws ICCException {

		int contractCount = partner.getContractCount();
		if (contractCount == 0) {
			partnerHelper.addNewContract(userKey);
			++contractCount;
		}

		// If it isn't the contracts tab, we don't have to worry.
		String subtab = presentationBean.getSubtab();
		if (!"Contracts".equals(subtab)) {
			return;
		}

		try {
			int currentIndex = presentationBean.getCurrentSubTabIndex();

			// For example, with 2 contracts and current index 5 the index becomes 2; an index
			// equal to the count is left unchanged.
			if (currentIndex > contractCount) {
				presentationBean.setCurrentIndex(contractCount);// display the max limit in the tabs.
			}
		} catch (PartnerProfileException ppe) {
			throw new ICCException(ppe);
		}
	}

	/**
	 * Save the Partner to the database
	 */
	protected void savePartnerData() throws ICCException {
		Long partnerKey = partner.getPartnerKey();

		// Blank contract rows are removed before saving so they are not stored.
		cleanupContracts();

		boolean isNew = false;
		if (partnerKey == null) {
			isNew = true;
		}

		try {
			iPartnerMgrAPI.savePartnerHelper(partnerHelper);
		} catch (ICCException e) {
			log.error("Save failed, partner profile not changed.");
			throw e;
		} finally {
			// Runs after both success and failure so the form always has a contract row again; if
			// it throws, its exception replaces the save exception.
			fixUpContracts();
		}
	}

	protected void handleMoveNode() throws ICCException {
		String nodeToMoveString = request.getParameter("NodeToMove");
		String targetParentString = request.getParameter("TargetParent");
		// Missing or non-numeric parameters throw NumberFormatException before any move is
		// attempted.
		Long nodeToMoveKey = new Long(nodeToMoveString);
		Long targetParentKey = new Long(targetParentString);

		try {
			iPartnerMgrAPI.moveNode(nodeToMoveKey, targetParentKey);
		} catch (ICCException iccExc) {
			String errorMessage = iccExc.getMessage();

			extractTabInfo(errorMessage);
			presentationBean.setTabError(tabError);
			// Tab-specific errors are kept on the bean for display and not rethrown; all other
			// errors propagate.
			if (tabWithError == null || tabWithError.equals("")) {
				// it wasn't a tab error - rethrow it.
				throw iccExc;
			}
		}
	}

	public boolean getIsCreatingRootStorefront() {
		String paramCreatingStorefront = request.getParameter(CREATE_STOREFRONT);
		// Only the exact text "true" counts, after trimming; " true " matches, but "TRUE" does
		// not.
		if (paramCreatingStorefront != null && paramCreatingStorefront.trim().equals("true")) {
			return true;
		}
		return false;
	}

	/**
	 * Turns the partner into an enterprise storefront with level and type code 1, then creates a
	 * store facade carrying the URLName parameter and attaches it. Any exception is wrapped in
	 * PartnerProfileException.
	 */
	public void setupStorefrontData(IAccPartner partner) throws PartnerProfileException {
		try {
			partner.setStorefront(new Boolean(true));
			partner.setOrganizationType("EnterprisePartner");
			partner.setPartnerLevelCode(new Long(1L));
			partner.setPartnerTypeCode(new Long(1L));

			IStorefrontFacadeAPI iStorefrontFacadeAPI = (IStorefrontFacadeAPI) OMWrapper
					.getObject(IStorefrontFacadeAPI.class);

			IStorefrontFacadeHelper facadeHelper = iStorefrontFacadeAPI
					.getNewStorefrontFacadeHelper(partner, getUser().getUserKey());
			String urlName = request.getParameter("URLName");
			facadeHelper.getDataBean().setURLName(urlName);
			partner.addStoreFacade(facadeHelper.getDataBean());
		} catch (Exception e) {
			throw new PartnerProfileException(e);
		}
	}
}
