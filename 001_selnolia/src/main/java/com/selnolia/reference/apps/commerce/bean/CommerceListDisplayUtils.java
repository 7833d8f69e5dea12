/*
 * Static helpers that turn a commerce list key and a numeric list type into display and
 * configurator URLs for the current request. The private link method builds each URL from the
 * request and response held by SelnoliaAppEnv. The getCurrent variants read the current list from
 * CommerceUtils and delegate to the per-type methods. getShoppingCartInfo keeps the shopping cart
 * key in the session attribute CommerceShoppingCurrentListKey and creates or replaces a cart when
 * needed. Most methods catch failures and return null or a fallback value instead of throwing.
 */
package com.selnolia.reference.apps.commerce.bean;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.EncodeUtility;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataUserXCartDefaults;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.IOException;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommerceListDisplayUtils {

	private static final Logger LOGGER = LogManager
			.getLogger(CommerceListDisplayUtils.class);

	/**
	 * Returns the workspace tab for the current cart.
	 */
	public static String getCurrentWorkspaceTab() {
		try {
			int currentListType = CommerceUtils.getCurrentListType();
			return getWorkspaceTab(currentListType);
		}
		catch (Exception e) {
			// If the current list type cannot be read, -1 is passed, which falls to the default
			// and yields "Active".
			return getWorkspaceTab(-1);
		}
	}

	/**
	 * Returns the workspace tab for the specified list type.
	 */
	public static String getWorkspaceTab(int listType) {
		// Types 100, 110 and every unlisted type, including -1, map to "Active"; only 2, 10 and 11
		// get their own tabs.
		switch (listType) {
		case 2:
			return "Ordered";
		case 10:
			return "Leads";
		case 11:
			return "Proposal";
		case 100:
			return "Active";
		case 110:
			return "Active";
		// default is Active workspace	
		default:
			return "Active";
		}
	}

	/**
	 * Returns a url to the Configurator showing the current cart.
	 */
	public static String getCurrentListDisplayURL() {
		try {
			Long currentListKey = CommerceUtils.getCurrentListKey();
			int currentListType = CommerceUtils.getCurrentListType();
			return getListDisplayURL(currentListKey, currentListType);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a URL to the Configurator showing the specified cart.
	 */
	public static String getListDisplayURL(Long listKey, int listType) {
		String s = null;

		try {
			// if there is no ID to display yet simply return
			if (listKey == null)
				return null;

			// Example: key 42 with type 3 gives link("*", "QuoteDisplay", "ShoppingCartKey=42");
			// types 10 and 11 also append _LeadTab=ProductList.
			String listKeyParam = "ShoppingCartKey=" + listKey;

			switch (listType) {
			case 2:
				s = link("*", "OrderChangeDisplay", listKeyParam);
				break;
			case 10:
				s = link("*", "LeadDetailDisplay", listKeyParam + "&_LeadTab=ProductList");
				break;
			case 11:
				s = link("*", "ProposalDisplay", listKeyParam + "&_LeadTab=ProductList");
				break;
			case 3:
				s = link("*", "QuoteDisplay", listKeyParam);
				break;
			case 110:
				s = link("*", "StorefrontOILDataDisplay", listKeyParam);
				break;
			case 100:
				s = link("*", "OILDisplay", listKeyParam);
				break;
			// Types this switch does not list, such as 40 or 130, yield null here even though
			// getListDataDisplayURL handles them.
			default:
				s = null;
				break;
			}
		}
		catch (Exception e) {
			s = null;
		}

		return s;
	}

	/**
	 * Returns the message type for ContentManager, based on the list type.
	 */
	public static String getListDisplayMessageType(int listType) {
		try {
			// Uses the same type-to-name mapping as getListDisplayURL, except that type 110 gives
			// StorefrontOILDisplay here but StorefrontOILDataDisplay there.
			switch (listType) {
			case 2:
				return "OrderChangeDisplay";
			case 10:
				return "LeadDetailDisplay";
			case 11:
				return "ProposalDisplay";
			case 3:
				return "QuoteDisplay";
			case 110:
				return "StorefrontOILDisplay";
			case 100:
				return "OILDisplay";
			default:
				return null;
			}
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a URL to the Configurator showing the current cart.
	 */
	public static String getCurrentListDataDisplayURLForShoppingCart() {
		try {
			Long currentListKey = CommerceUtils.getCurrentListKeyForShoppingCart();
			// The shopping-cart key is always shown with type 100, not with the list's own type.
			int currentListType = 100;
			return getListDataDisplayURL(currentListKey, currentListType);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resolves the shopping cart for the given user key and returns a map of cartName, noOfItems,
	 * cartPrice and cartUrl, or null when no type-100 cart can be shown; failures inside are
	 * caught and also give null.
	 */
	public static HashMap getShoppingCartInfo(Long user) throws InquiryListAPIException, ObjMgrException,
			CommerceException, DataServicesException, ICCException {
		HashMap hMap = null;
		/**
		 * implementing user centric carts
		 */
		try {
			SelnoliaSession session = SelnoliaSession.getCurrentSession();

			// The session attribute caches the cart key, so once it is set the default-cart lookup
			// below is skipped on later calls.
			Long listKey = (Long) session.getAttribute("CommerceShoppingCurrentListKey");
			ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);

			/**
			 * check if cartkey is available in session attribute.If not found
			 * then check/update
			 */
			if (listKey == null) {
				// Lookup order is the session key, then the user's default cart, then a new
				// type-100 cart, which becomes the default only for a non-anonymous session.
				IDataUserXCartDefaults cartDefault = iCartDefaults.getDefaultCartInfo(user,
						ICommerceConstants.CART_CODE);
				if (cartDefault != null) {
					listKey = cartDefault.getShoppingCartKey();
				} else {
					IInquiryList iInquiryList = iCartDefaults.createNewCart(null, 100);
					listKey = iInquiryList.getKey();
					if (!session.isAnonymous()) {
						iCartDefaults.setAsDefaultCart(user, ICommerceConstants.CART_CODE, listKey);
					}
				}
				// The key that was found or created is cached in the session before the cart is
				// loaded.
				session.setAttribute("CommerceShoppingCurrentListKey", listKey);
			}

			int currentListType = 100;

			/** if cartkey is not found there is no cart info to return */
			if (listKey == null) {
				return hMap;
			}
			hMap = new HashMap();
			IInquiryList iInquiryList = null;
			String cartName = null;
			String cartUrl = null;
			int noOfItems = 0;
			int listType = 0;

			// The factory is chosen for type 100 whatever the cart's real type is; the type is
			// checked only after loading.
			IInquiryListFactory factory = CommerceAPI.getFactory(currentListType);
			if (factory == null) {
				throw new ICCException(" factory is null ");
			}
			try {
				iInquiryList = factory.getInquiryList(listKey, false);
			}
			catch (Exception ex) {
				
				LOGGER.error("Error in retrieving the cart for which cart key is available CommerceListDisplayUtils:getShoppingCartInfo:: "+ex);
				
				// A cart key that no longer loads is replaced by a new type-100 cart. The session
				// is updated and, for a non-anonymous session, the user's default cart is swapped.
				iInquiryList = iCartDefaults.createNewCart(null, 100);
				listKey = iInquiryList.getKey();
				session.setAttribute("CommerceShoppingCurrentListKey", listKey);
				if (!session.isAnonymous()) {
					iCartDefaults.eraseDefaultCart(user, ICommerceConstants.CART_CODE);
					iCartDefaults.setAsDefaultCart(user, ICommerceConstants.CART_CODE, listKey);
				}
			}

			if (iInquiryList != null) {
				cartName = iInquiryList.getName();
				noOfItems = iInquiryList.getMajorLineItemCount();
				listType = iInquiryList.getInquiryListType();
				cartUrl = getListDataDisplayURL(listKey, currentListType);
				// The map is filled only when both the name and the URL exist, so it can be
				// returned empty.
				if (cartName != null && cartUrl != null) {
					hMap.put("cartName", cartName);
					hMap.put("noOfItems", new Integer(noOfItems));
					hMap.put("cartPrice", iInquiryList.getTotal());
					hMap.put("cartUrl", cartUrl);
				}
			}

			// A cart of another type, or one that left listType at 0 because it did not load,
			// drops the cached key and returns null, so the next call resolves the cart again.
			if (listType == currentListType) {
				return hMap;
			} else {
				session.removeAttribute("CommerceShoppingCurrentListKey");
				hMap = null;
			}
		}
		catch (Exception e) {
			LOGGER.error("Error in CommerceListDisplayUtils:getShoppingCartInfo:: "+e);
			hMap = null;
		}
		return hMap;
	}
	
	/**
	 * Returns a URL to the Configurator showing the current cart.
	 */
	public static String getCurrentListDataDisplayURL() {
		try {
			Long currentListKey = CommerceUtils.getCurrentListKey();
			int currentListType = CommerceUtils.getCurrentListType();
			return getListDataDisplayURL(currentListKey, currentListType);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a URL to the Configurator showing the specified cart.
	 */
	public static String getListDataDisplayURL(Long listKey, int listType) {
		String s = null;

		try {
			// if there is no ID to display yet simply return
			if (listKey == null)
				return null;

			String listKeyParam = "ShoppingCartKey=" + listKey;

			// Example: key 42 with type 100 gives link("*", "OILDataDisplay",
			// "ShoppingCartKey=42"); unlisted types give null.
			switch (listType) {
			case 2:
				s = link("*", "OrderChangeDataDisplay", listKeyParam);
				break;
			case 10:
				s = link("*", "LeadDetailDataDisplay", listKeyParam + "&_LeadTab=ProductList");
				break;
			case 11:
				s = link("*", "ProposalDataDisplay", listKeyParam + "&_LeadTab=ProductList");
				break;
			case 3:
				s = link("*", "QuoteDataDisplay", listKeyParam);
				break;
			case 40:
				s = link("*", "SalesContractCartDetail", listKeyParam);
				break;
			case 110:
				s = link("*", "StorefrontOILDataDisplay", listKeyParam);
				break;
			case 100:
				s = link("*", "OILDataDisplay", listKeyParam);
				break;
			case 120:
				s = link("*", "ServiceContractChangeDataDisplay", listKeyParam);
				break;
			case 130:
				s = link("*", "WishlistListDataDisplay", listKeyParam);
				break;
			case 140:
				s = link("*", "TemplateDataDisplay", listKeyParam);
				break;
			case 150:
				s = link("*", "RegistryDataDisplay", listKeyParam);
				break;
			default:
				s = null;
				break;
			}

		}
		catch (Exception e) {
			s = null;
		}

		return s;
	}

	/**
	 * Returns a URL to the Configurator showing the AddToCart link
	 */
	public static String getCurrentConfigAddToCartURL() {
		String app = "ConfiguratorPunchIn";
		String cmd = "ConfiguratorPunchIn";
		String param = null;
		String quantity = SelnoliaAppEnv.getRequest().getParameter("Quantity");

		// Quantity is URL-encoded into the punch-in parameters only when the request carries it;
		// otherwise the link has no parameters.
		if (quantity != null) {
			param = "Quantity=" + EncodeUtility.encodeURL(quantity);
		}

		String link = null;

		// Do the access check before we show the addtocart link
		if (CommerceUtils.getCurrentUser() != null
				&& CommerceUtils.getCurrentUser().canRequest(app)) {
			link = link("*", cmd, param);
		}

		// The link built above is only the fallback when the current list cannot be read;
		// otherwise getConfigAddToCartURL rebuilds it with the same access check and adds the list
		// parameters.
		try {
			Long currentListKey = CommerceUtils.getCurrentListKey();
			int currentListType = CommerceUtils.getCurrentListType();
			return getConfigAddToCartURL(currentListKey, currentListType);
		}
		catch (Exception e) {
			return link;
		}
	}

	/**
	 * Returns a URL to the Configurator showing the AddToCart for the specified cart
	 */
	public static String getConfigAddToCartURL(Long listKey, int listType) {
		String app = "ConfiguratorPunchIn";
		String cmd = "ConfiguratorPunchIn";
		String param = null;
		String quantity = SelnoliaAppEnv.getRequest().getParameter("Quantity");

		if (quantity != null) {
			param = "Quantity=" + EncodeUtility.encodeURL(quantity);
		}

		// Do the access check before we show the add link
		String link = null;

		if (CommerceUtils.getCurrentUser() != null
				&& CommerceUtils.getCurrentUser().canRequest(app)) {
			link = link("*", cmd, param);
		}

		// Without access the result is null whatever the key, and without a list key the bare
		// punch-in link is returned.
		try {
			// if there is no ID to display yet simply return
			if (listKey == null || link == null)
				return link;

			String listKeyParam = "ShoppingCartKey=" + listKey;
			String listTypeParam = "InquiryListType=" + new Integer(listType);
			String listDisplayURL = "ListDisplayURL="
					+ EncodeUtility.encodeURL(getListDataDisplayURL(listKey, listType));
			// Example: key 42 with type 100 appends
			// &ShoppingCartKey=42&InquiryListType=100&ListDisplayURL= followed by the encoded
			// OILDataDisplay link; if building these fails, the bare link is kept.
			link = link + "&" + listKeyParam + "&" + listTypeParam + "&" + listDisplayURL;

		}
		catch (Exception e) {
		}

		return link;
	}

	/***************************************************************************
	 * PRIVATE METHODS
	 **************************************************************************/

	private static String link(String app, String cmd, String params) {
		try {
			SelnoliaRequest request = SelnoliaAppEnv.getRequest();
			SelnoliaResponse response = SelnoliaAppEnv.getResponse();

			String url = null;

			// A null params selects the two-argument constructAppURL, and an IOException makes the
			// result null, which callers pass on as no URL.
			if (params == null)
				url = request.constructAppURL(app, cmd);
			else
				url = request.constructAppURL(app, cmd, params);

			return response.encodeURL(url);
		}
		catch (IOException e) {
			return null;
		}
	}

} // end of class
