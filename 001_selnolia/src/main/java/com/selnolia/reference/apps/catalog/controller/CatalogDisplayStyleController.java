package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.mktAnalytics.logging.ICatalogCategoryBrowseEvent;
import com.selnolia.api.apps.mktAnalytics.logging.ICatalogSearchEvent;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.productService.ProductInformationManager;
import com.selnolia.api.appservices.productService.ProductServiceException;
import com.selnolia.api.eventbus.SelnoliaEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.api.eventbus.EventProducer;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdProductCategory;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.catalog.CatalogUtils;
import com.selnolia.reference.appservices.productService.util.ProductCategoryUtil;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Controller: CatalogDisplayStyleController</b>
 *
 * <p>
 * This component is a Controller used to determine the appropriate display
 * style for a given productcategory and the partner group that the current
 * user belongs to.
 */
public class CatalogDisplayStyleController extends ForwardController implements EventProducer {

	private static final Logger log = LogManager.getLogger(CatalogDisplayStyleController.class);

	/** id for the all category */
	public static final Long ROOT = new Long(-1);

	/**
	 * Cache key for the partner bean. The first style lookup stores the bean here, and later
	 * lookups reuse it without calling IPartnerMgrAPI again.
	 */
	public static String SESSION_CACHED_PARTNER_STRING = "_lightweight_partner_";

	/**
	 * Cache key for the last display style. It is written when a request names DispStyle
	 * explicitly or after a style is resolved, and read back as a fallback.
	 */
	public static String SESSION_CACHED_DISP_STYLE = "_disp_style_";

	/**
	 * Determines the display style and redirects to it with the request parameters.
	 */
	public void execute() throws ControllerException, IOException, ICCException {
		// package all parameters into Hashtable
		Hashtable params = new Hashtable();
		Enumeration enumeration = null;
		String key = null;
		String[] values = null;
		enumeration = request.getParameterNames();
		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			values = request.getParameterValues(key);
			// for now we only get 1 value
			for (int i = 0; i < values.length; i++) {
				// Empty values are dropped, and a later non-empty value overwrites an earlier one,
				// so each key keeps only its last non-empty value.
				if (values[i] != null && values[i].length() > 0) {
					params.put(key, values[i]);
				}
			}
		}
		// Track promotions
		String addToCartPromKey = request.getParameter("promoKey");
		String tmp = request.getParameter("LogAddToCartEvent");
		boolean logEvent = false;
		if (tmp != null && tmp.trim().equals("true")) {
			logEvent = true;
		}
		// A promotion view is logged only when promoKey is non-blank and LogAddToCartEvent is not
		// "true". A non-numeric promoKey throws NumberFormatException here, outside the try block
		// below.
		if (addToCartPromKey != null && addToCartPromKey.trim().length() != 0) {
			if (!logEvent) {
				IPromotionAPI iPromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");
				iPromotionAPI.logPromotionViewEvent(new Long(addToCartPromKey));
			}
		}
		try {
			// get CatKey and categoryPartnerLevel display style
			Long catKey = ROOT;
			String sCatKey = request.getParameter("catKey");
			String refineFilterType = request.getParameter("filterType");

			// "-1", null, blank, the literal "null" and "unassign" all mean no category. catKey
			// then stays ROOT unless the refine filter is a product-category filter with a
			// non-blank key.
			if (ROOT.toString().equals(sCatKey) || sCatKey == null || sCatKey.trim().length() == 0 || sCatKey.equals("null")
					|| sCatKey.equals("unassign")) {
				// normalize the no-category markers to the root key
				if (sCatKey != null) {
					sCatKey = ROOT.toString();
				}
				if (IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_CATEGORY_.equals(refineFilterType)) {
					// take the category from the refine filter
					sCatKey = request.getParameter("filter");
					if (sCatKey != null && sCatKey.trim().length() > 0) {
						catKey = new Long(sCatKey);
					}
				}
			} else {
				// An explicit category key must be numeric; otherwise the exception is wrapped in
				// the ICCException below.
				catKey = new Long(sCatKey);
				// Defaults are added only to the forwarded params, not to the request. Refine
				// filters that the caller already supplied are kept.
				if (refineFilterType == null || refineFilterType.trim().length() == 0) {
					// add default search
					params.put("filterType", IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_CATEGORY_);
					String refineFilter = request.getParameter("filter");
					if (refineFilter == null || refineFilter.trim().length() == 0) {
						// set the default refine search criteria to be this category
						String path = ProductCategoryUtil.getProductCategoryKeyPath(catKey, null);
						// The filter becomes the category key path with "*" appended, e.g. path
						// "P" gives "P*".
						path += "*";
						params.put("filter", path);
						String filterDispName = request.getParameter("filterDispName");
						if (filterDispName == null || filterDispName.trim().length() == 0) {
							// set the default refine search display name to be this category
							IRdProductCategory category = ProductInformationManager.getCachedProductCategory(
									session.getUser().getLocaleName()).getProductCategory(catKey);
							params.put("filterDispName", category.getName());
						}
					}
				}
			}
			// newSearch resets the category after the filter defaults above, so any default filter
			// entries stay in params. filterDispName is overwritten with "-1".
			String OP = request.getParameter("OP");
			if ("newSearch".equals(OP)) {
				// from switch to home
				catKey = ROOT;
				sCatKey = ROOT.toString();
				params.put("filterDispName", sCatKey);
			}

			String dispStyle = null;

			// get display style
			dispStyle = request.getParameter("DispStyle");

			// The literal "null" counts as absent. An explicitly requested style is cached, so
			// later lookups can fall back to it.
			if (dispStyle == null || dispStyle.trim().length() == 0 || dispStyle.equals("null")) {
				// sCatKey may be null here, and then the cached style is reused if there is one.
				dispStyle = getCategoryPartnerLevelDisplayStyle(sCatKey);
			} else
				CatalogUtils.getCache().put(SESSION_CACHED_DISP_STYLE, dispStyle);

			// assemble parameters
			params.put("DispStyle", dispStyle);

			String param = request.getParameter("showAll2ndLink");
			if (param == null || param.length() <= 0) {
				params.put("showAll2ndLink", "false");
			}

			if (catKey != null) {
				params.put("catKey", catKey.toString());
			}

			if (OP == null || OP.length() <= 0) {
				OP = "filter";
			}
			params.put("OP", OP);

			// logTrackingEvent reads OP from the request, not the "filter" default set above, so a
			// missing OP still logs as a browse.
			logTrackingEvent(catKey);

			// forward to real display controller
			response.localRedirect(request, dispStyle, params);
		} catch (Exception e) {
			// Every failure, including a malformed key, is rethrown as ICCException.
			throw new ICCException("Error processing input param", e);
		}
	}

	/** Log event for analytics if enabled */
	protected void logTrackingEvent(Long catKey) throws ICCException {
		try {
			String operation = request.getParameter("OP");
			Object o = null;
			HashMap paramMap = null;
			// newSearch is logged as a search, with catKey already reset to ROOT.
			if ("search".equals(operation) || "refineLastTermSearch".equals(operation) || "newSearch".equals(operation)) {
				// Log the search event
				boolean trackCatalogSearch = LegacyPreferences.getBoolean("MarketingAnalytics.trackCatalogSearch", false);
				if (trackCatalogSearch) {
					paramMap = new HashMap();
					// check for advanced search terms
					ArrayList allTerms = (ArrayList) request.getAttribute("allTerms");
					if (allTerms != null) {
						// Advanced Search
						paramMap.put("AdvancedSearchTermList", allTerms);
					} else {
						// Simple Search
						String searchTerm = request.getParameter("domProductQueryName");
						if (searchTerm == null) {
							searchTerm = "";
						}
						paramMap.put("EVENT_DATA", searchTerm);
					}
					// o is set only when the matching preference is on; otherwise no event is
					// fired.
					o = (ICatalogSearchEvent) OMWrapper.getObject(ICatalogSearchEvent.class, this, paramMap);
				}
			} else if (operation == null || "filter".equals(operation)) {
				// Log the browse event
				boolean trackCatalogCategoryBrowse = LegacyPreferences.getBoolean(
						"MarketingAnalytics.trackCatalogCategoryBrowse", false);
				if (trackCatalogCategoryBrowse) {
					paramMap = new HashMap();
					paramMap.put("EVENT_DATA", String.valueOf(catKey));
					o = (ICatalogCategoryBrowseEvent) OMWrapper.getObject(ICatalogCategoryBrowseEvent.class, this, paramMap);
				}
			}

			// fire event
			if (o != null) {
				EventBus bus = EventBus.getInstance();
				// The timing is used only for the debug message.
				long start = System.currentTimeMillis();
				bus.fireEvent((SelnoliaEvent) o);
				long end = System.currentTimeMillis();
				if (log.isDebugEnabled()) {
					log.debug("CatalogDisplayStyleController.logTrackingEvent: event logging took " + (end - start) + "ms");
				}
			}
		} catch (SelnoliaException ce) {
			throw new ICCException(ce);
		}
	}

	/**
	 * Logs each value of every request parameter at info level. Attribute logging runs only if
	 * printRequestAttributes is set to true.
	 */
	protected void debugParameters(String who) {
		log.info("\n\nParameters Debug for " + who);
		boolean printRequestParameters = true;
		boolean printRequestAttributes = false;

		Enumeration enumeration = null;
		String key = null;
		Object value = null;

		if (printRequestParameters) {
			String[] values = null;
			enumeration = request.getParameterNames();
			log.info("    request's params");
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				values = request.getParameterValues(key);
				for (int i = 0; i < values.length; i++) {
					log.info("        " + key + "=" + values[i]);
				}
			}
		}
		if (printRequestAttributes) {
			enumeration = request.getAttributeNames();
			log.info("    request's attributes");
			while (enumeration.hasMoreElements()) {
				key = (String) enumeration.nextElement();
				value = request.getAttribute(key);
				log.info("        " + key + "=" + value);
			}
		}
	}

	/**
	 * Gets the category partner level display style. The partner level is retrieved
	 * from the partner, the display style from the category.
	 *
	 * @param aCategoryKey
	 *            Category key to which its and parent display styles should be
	 *            derived
	 * @return String representing display style
	 */
	protected String getCategoryPartnerLevelDisplayStyle(String aCategoryKey) throws ICCException {
		String styleString = null;
		try {
			String dispStyle = (String) CatalogUtils.getCache().get(SESSION_CACHED_DISP_STYLE);
			// without a category key, reuse the cached display style
			if ((aCategoryKey == null && dispStyle != null)) {
				styleString = dispStyle;
			} else {
				Long catKey = ROOT;
				if (aCategoryKey != null && aCategoryKey.trim().length() > 0) {
					catKey = new Long(aCategoryKey.trim());
				}

				// first access of session, we don't have a partner level yet
				User user = User.getCurrentUser();
				// The partner bean is fetched once and then served from the cache.
				IRdLightWeightPartner partnerBean = (IRdLightWeightPartner) CatalogUtils.getCache().get(
						SESSION_CACHED_PARTNER_STRING);
				if (partnerBean == null) {
					IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper
							.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
					partnerBean = iPartnerMgrAPI.getLightWeightPartner(user.getPartnerKey(), true, true);
					CatalogUtils.getCache().put(SESSION_CACHED_PARTNER_STRING, partnerBean);
				}

				// May be null; the overload then uses level 10.
				Long partnerLevel = partnerBean.getPartnerLevelCode();

				// chose style appropriately
				// first search for a menu template by
				// categoryPartnerLevelKey
				// if it doesn't exist, iterate and search up the tree until we
				// reach the root category
				// if the root category doesn't exist, use the default

				styleString = getCategoryPartnerLevelDisplayStyle(catKey, partnerLevel);

				// default styleString
				if (styleString == null) {
					// Fallback order is the category or ancestor style, then the cached style,
					// then "SingleLevelCategory".
					if (dispStyle != null) {
						styleString = dispStyle;
					} else {
						styleString = "SingleLevelCategory";
					}
				}

				// The resolved style is cached, including the default.
				CatalogUtils.getCache().put(SESSION_CACHED_DISP_STYLE, styleString);
			}

			return styleString;
		} catch (Exception e) {
			throw new ICCException(e);
		}
	}

	/**
	 * Gets the category partner level display style. The partner level is retrieved
	 * from the partner, the display style from the category. This method will be
	 * called recursively to check all ancestor categories of the current category.
	 *
	 * @param aCategoryKey
	 *            category key
	 * @param aPartnerLevelCode
	 *            partner level code
	 *
	 * @return display style, or null if none was found
	 *
	 */
	protected String getCategoryPartnerLevelDisplayStyle(Long aCategoryKey, Long aPartnerLevelCode) throws ProductServiceException {
		// Walks up the parent chain until a style is found. It stops when the parent is null,
		// below -1, or equal to the category itself. Any exception, such as an unknown category,
		// yields null, so the caller falls back to its defaults.
		String style = null;

		try {
			// default
			if (aPartnerLevelCode == null) {
				// Default partner level when the partner has none.
				aPartnerLevelCode = new Long(10);
			}

			style = ProductInformationManager.getCachedProductCategory(session.getUser().getLocaleName())
					.getCategoryPartnerLevelDisplayStyle(aCategoryKey, aPartnerLevelCode);

			if (style == null) {
				// call the cached version
				IRdProductCategory pc = ProductInformationManager.getCachedProductCategory(session.getUser().getLocaleName())
						.getProductCategory(aCategoryKey);
				// take care of the root
				if (pc.getParentCategoryKey() != null && pc.getParentCategoryKey() >= -1
						&& aCategoryKey != pc.getParentCategoryKey().longValue()) {
					// iterate
					style = getCategoryPartnerLevelDisplayStyle(pc.getParentCategoryKey(), aPartnerLevelCode);
				}
			}
		} catch (Exception e) {
			// just use the default
		}

		return style;
	}

	/**
	 * Same parent walk for display style parameters, but it stops at any negative parent key, so
	 * the -1 root is never consulted. A null category ends the walk, and exceptions propagate to
	 * the caller.
	 */
	protected String getDisplayStyleParameters(Long aCategoryKey, Long aPartnerLevelCode) throws ProductServiceException {
		String params = null;

		// default
		if (aPartnerLevelCode == null) {
			aPartnerLevelCode = new Long(10);
		}

		params = ProductInformationManager.getCachedProductCategory(session.getUser().getLocaleName())
				.getDisplayStyleParameters(aCategoryKey, aPartnerLevelCode);

		if (params == null) {
			IRdProductCategory pc = ProductInformationManager.getCachedProductCategory(session.getUser().getLocaleName())
					.getProductCategory(aCategoryKey);
			if (pc != null) {
				Long key = pc.getParentCategoryKey();
				// take care of the root
				if (key != null && key >= 0) {
					// iterate
					params = getDisplayStyleParameters(key, aPartnerLevelCode);
				}
			}
		}

		return params;
	}
}
