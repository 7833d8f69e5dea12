package com.selnolia.apps.profileMgr.preferences;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingAPIHelper;
import com.selnolia.api.apps.profileMgr.preferences.IUserPropertyMgr;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccUserProperty;
import com.selnolia.bean.simple.IRdUserProperty;
import com.selnolia.bean.simple.IRdUserPropertyList;
import com.selnolia.bean.simple.IRdUserXPropertyValue;
import com.selnolia.bean.simple.UserPropertyAdministrationBean;
import com.selnolia.bean.simple.UserPropertyAdministrationListBean;
import com.selnolia.bean.simple.UserPropertyBean;
import com.selnolia.bean.simple.UserPropertyListBean;
import com.selnolia.bean.simple.UserPropertyLocaleBean;
import com.selnolia.bean.simple.UserPropertyLocaleUnlocalizedBean;
import com.selnolia.bean.simple.UserPropertyUIHintBean;
import com.selnolia.bean.simple.UserXPropertyValueBean;
import com.selnolia.bean.simple.UserXPropertyValueListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class centralizes functionality required for defining and manipulating
 * user properties.
 *
 */
public class UserPropertyMgr implements IUserPropertyMgr {

	/**
	 * The user type that switches getUserPropertyValueAsString to the fixed defaults below.
	 */
	private static final String ANON_USER_TYPE = "AnonymousUser";
	private static final String ANON_USER_DEFAULT_USER_CART_MODE = "Multiple_Cart";
	private static final String ANON_USER_DEFAULT_CART_VIEW = "Simple_View";
	private static final String ANON_USER_DEFAULT_CHECKOUT_TYPE = "Single_Step";
	private static final String ANON_USER_DEFAULT_HOME_PAGE_VIEW = "Catalog_View";

	/**
	 * Creates base user properties for a given storefront.  The base definitions are
	 * the user properties with storefront key = -1.
	 * 
	 * If the properties already exist, the method just returns.  If they do not, a base set of
	 * definitions are created for the given storefront using the definitions of storefront -1
	 * as a template.
	 * 
	 * @param storefrontKey
	 * @throws ICCException
	 */
	@Override
	public void createBaseUserPropertiesForStorefront(Long storefrontKey) throws ICCException {
		LOGGER.info("Creating default set of user properties for storefront " + storefrontKey);

		UserPropertyBean userPropertyBean = (UserPropertyBean) OMWrapper.getObject(UserPropertyBean.class);
		IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);

		try {
			// Any existing property for the storefront counts as already set up, and nothing more
			// is copied. Only NoDataFoundException leads to the copy from the -1 template.
			userPropertyBean.restore(new DataContext(), query);
			
			LOGGER.info("User Properties already exist for storefront " + storefrontKey);
			return;
			
		} catch (NoDataFoundException e) {
			// Load list from base definition storefront -1
			UserPropertyListBean defaultUserPropertyListBean = (UserPropertyListBean) OMWrapper.getObject(UserPropertyListBean.class);
			defaultUserPropertyListBean.addSort("UserPropertyKey", true);
			query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, new Long(-1));

			DataContext context = new DataContext();
			
			context.setMaxResults(-1);
			
			defaultUserPropertyListBean.restore(context, query);
			
			// Map OIDs between base and destination
			HashMap srcToDestKeyMap = new HashMap();
			
			// Create clone property and values and initialize both
			// prop and value types.
			
			UserPropertyListBean storefronUserPropertyListBean = (UserPropertyListBean) OMWrapper.getObject(UserPropertyListBean.class);

			// The template properties are walked in ascending UserPropertyKey order, and each one
			// becomes a new property for the storefront, with its locale texts and UI hints.
			Iterator iterator = defaultUserPropertyListBean.getIterator();
			
			int initialCopy_propertyCount=0;
			int initialCopy_localizedValueCount=0;
			
			while (iterator.hasNext()) {
				IAccUserProperty srcPropBean = (IAccUserProperty) iterator.next();
				
				initialCopy_propertyCount++;
				
				UserPropertyBean destPropBean = 
					(UserPropertyBean) OMWrapper.getObject(UserPropertyBean.class);
				// Keys must be generated before the source-to-destination key pair is recorded
				// just below, or the map would hold no usable destination key.
				destPropBean.generateKeys();
				destPropBean.setName(srcPropBean.getName());
				destPropBean.setDefaultValue(srcPropBean.getDefaultValue());
				destPropBean.setValueType(srcPropBean.getValueType());
				destPropBean.setStorefrontKey(storefrontKey);
				destPropBean.setCreatedBy(srcPropBean.getCreatedBy());
				destPropBean.setUpdatedBy(srcPropBean.getUpdatedBy());

				storefronUserPropertyListBean.addUserProperty(destPropBean);
				
				// Store key tuple for loop populating the values
				srcToDestKeyMap.put(srcPropBean.getUserPropertyKey(), 
									destPropBean.getUserPropertyKey());
				
				// Copy locale info for property
				Iterator localeIterator = srcPropBean.getUserPropertyLocaleIterator();
				while (localeIterator.hasNext()) {
					initialCopy_localizedValueCount++;
					UserPropertyLocaleBean srcLocaleBean = (UserPropertyLocaleBean) localeIterator.next();					
					// Create and fill the destination locale dependent text
					UserPropertyLocaleBean destLocaleBean = (UserPropertyLocaleBean) 
						OMWrapper.getObject(UserPropertyLocaleBean.class);
					
					destLocaleBean.setLocale(srcLocaleBean.getLocale());
					destLocaleBean.setTextType(srcLocaleBean.getTextType());
					destLocaleBean.setTextValue(srcLocaleBean.getTextValue());
					destPropBean.addUserPropertyLocale(destLocaleBean);
				}
				
				// Retrieve and initialize UI hints.
				Iterator hintIterator = srcPropBean.getUserPropertyUIHintIterator();
				while (hintIterator.hasNext()) {
					UserPropertyUIHintBean srcHintBean = (UserPropertyUIHintBean) hintIterator.next();
					UserPropertyUIHintBean destHintBean = (UserPropertyUIHintBean) OMWrapper.getObject(UserPropertyUIHintBean.class);
					destHintBean.setHintType(srcHintBean.getHintType());
					destHintBean.setHintValue(srcHintBean.getHintValue());
					
					destPropBean.addUserPropertyUIHint(destHintBean);
				}
			}
			
			if ( LOGGER.isDebugEnabled()) 
				LOGGER.debug("createBaseUserPropertiesForStorefront counted " + initialCopy_propertyCount  + " properties with " + initialCopy_localizedValueCount + " values on initial copy.");
			
			// The copies must be persisted before the second pass, because that pass reloads the
			// destination rows from the database by storefront key.
			storefronUserPropertyListBean.persist(new DataContext());
			
			// Populate the localized values in a second pass.
			
			// Load list from base definition storefront -1 using UserPropertyAdministrationList bean
			// rather than the UserProperty list bean
			UserPropertyAdministrationListBean sourceListBean = (UserPropertyAdministrationListBean) OMWrapper.getObject(UserPropertyAdministrationListBean.class);
			sourceListBean.addSort("UserPropertyKey", true);
			query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, new Long(-1));
			// The same context is reused for each restore, and the max results are set again every
			// time.
			context.setMaxResults(-1);
			sourceListBean.restore(context, query);
			
			
			// Iterate over the list and store source information in a map for retrieval,
			// indexed by destination property key + locale + text type.
			//
			// An error is logged if no source record in map is found.
			
			HashMap propValueMap = new HashMap();
			Iterator srcIter = sourceListBean.getIterator();
			while (srcIter.hasNext()) {
				UserPropertyAdministrationBean srcBean = (UserPropertyAdministrationBean) srcIter.next();
				
				// Translate key
				Long propertyKey = (Long)srcToDestKeyMap.get(srcBean.getUserPropertyKey());
				
				// Get values
				Iterator valueIter = srcBean.getUserPropertyLocaleUnlocalizedIterator();
				while (valueIter.hasNext()) {
					UserPropertyLocaleUnlocalizedBean propValue = (UserPropertyLocaleUnlocalizedBean) valueIter.next();
					String locale = propValue.getLocale();
					String textType = propValue.getTextType();
					
					// Construct map
					String key = propertyKey + "_" + locale + "_" + textType;
					propValueMap.put(key, propValue);
				}
			}
			
			// Load destination administration list
			UserPropertyAdministrationListBean destListBean = (UserPropertyAdministrationListBean) OMWrapper.getObject(UserPropertyAdministrationListBean.class);
			destListBean.addSort("UserPropertyKey", true);
			query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);
			context.setMaxResults(-1);
			destListBean.restore(context, query);
			
			// Iterate through destination data again cycling through unlocalized value
			// beans and bashing them in one at a time.
			int update_propertyCount=0;
			int update_validLocalizedValueCount=0;
			int update_invalidLocalizedValueCount=0;			
			
			Iterator destIter = destListBean.getIterator();
			while (destIter.hasNext()) {
				update_propertyCount++;
				UserPropertyAdministrationBean destBean =  (UserPropertyAdministrationBean) destIter.next(); 
				Long propertyKey = destBean.getUserPropertyKey();
				Iterator valueIter = destBean.getUserPropertyLocaleUnlocalizedIterator();
				while (valueIter.hasNext()) {
					UserPropertyLocaleUnlocalizedBean propValue = (UserPropertyLocaleUnlocalizedBean) valueIter.next();
					
					// Get key tuple
					String locale = propValue.getLocale();
					String textType = propValue.getTextType();
					
					// Construct key
					String key = propertyKey + "_" + locale + "_" + textType;
					UserPropertyLocaleUnlocalizedBean srcPropValue = (UserPropertyLocaleUnlocalizedBean) propValueMap.get(key);
					// If no source value matches, the destination keeps the text copied in the
					// first pass. The miss is logged and counted but does not stop the copy.
					if (srcPropValue == null) {
						update_invalidLocalizedValueCount++;
						LOGGER.error("createBaseUserPropertiesForStorefront unable to find source bean in map for key tuple" + key);
						continue;
					} else {
						update_validLocalizedValueCount++;
					}

					// Translate values updating destination
					
					propValue.setTextValue(srcPropValue.getTextValue());
				}
			}
			
			// Update form and done
			destListBean.persist(new DataContext());
			if ( LOGGER.isDebugEnabled())
				LOGGER.debug("createBaseUserPropertiesForStorefront counted " + update_propertyCount  + " properties with " + update_validLocalizedValueCount + " valid and " + update_invalidLocalizedValueCount + " invalid values (" + (update_validLocalizedValueCount+update_invalidLocalizedValueCount) + " total) on update pass.");
			
			LOGGER.info("Completed creation of default set of properties for storefront " + storefrontKey);			
		}
	}

	/**
	 * Returns a list of user properties for a given storefront
	 * @param storefrontKey
	 * @return
	 * @throws ICCException
	 */
	@Override
	public UserPropertyListBean getUserPropertyListForStorefront(Long storefrontKey) throws ICCException {
		UserPropertyListBean list = (UserPropertyListBean) OMWrapper.getObject(UserPropertyListBean.class);
		list.addSort("UserPropertyKey", true);
		IDsQuery query = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey);

		DataContext context = new DataContext();
		
		context.setMaxResults(-1);
		
		list.restore(context, query);
		
		return list;
	}

	/**
	 * Returns a property for a given storefront and property name
	 * @param storefrontKey
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	public IRdUserProperty getUserPropertyForStorefront(Long storefrontKey, String propName) throws ICCException {
		// Definitions are cached per storefront in a static map shared by all sessions. Nothing in
		// this class removes entries, so definitions changed after the first lookup are not seen
		// here.
		HashMap map;
		synchronized (UserPropertyMapForStorefront) {
			map = (HashMap) UserPropertyMapForStorefront.get(storefrontKey);
		}
		if (map == null) {
			// need to load properties for this storefront
			map = loadUserPropertiesForStorefront(storefrontKey);
			// save definition; an empty result is not kept so a later lookup loads again
			if (!map.isEmpty()) {
				synchronized (UserPropertyMapForStorefront) {
					UserPropertyMapForStorefront.put(storefrontKey, map);
				}
			}
		}
		return (IRdUserProperty)map.get(propName);
	}	
	
	/**
	 * Looks up the property definitions for the storefront
	 * 
	 * @param storefrontKey The given storefront
	 * @return A HashMap containing properties keyed by name  
	 */
	protected HashMap loadUserPropertiesForStorefront(Long storefrontKey) {
		try {
			LOGGER.info("Loading user properties for storefront " + storefrontKey);
			UserPropertyListBean list = getUserPropertyListForStorefront(storefrontKey);		

			return processUserPropertiesForStorefront(list);
		} catch (Exception e) {
			LOGGER.error("Unable to load user properties for storefront " + storefrontKey, e);
		}
		return new HashMap();
	}
	protected HashMap processUserPropertiesForStorefront(IRdUserPropertyList propList) {
		HashMap name2ValueMap = new HashMap();
		Iterator iterator = propList.getIterator();
		while (iterator.hasNext()) {
			IRdUserProperty prop = (IRdUserProperty) iterator.next();
			String propName = prop.getName();	

			// When two properties share a name, the one later in ascending UserPropertyKey order
			// replaces the earlier one.
			name2ValueMap.put(propName, prop);
		}

		return name2ValueMap;
	}	

	/**
	 * Returns a list of user property values for a given user.
	 * @param user
	 * @return
	 * @throws ICCException
	 */
	public UserXPropertyValueListBean getUserPropertyValueList(User user) throws ICCException {
		// A null user yields null, not an empty list. The same holds for the other user-based
		// getters.
		if (user == null) {
			return null;
		}
		return getUserPropertyValueList(user.getUserKey());
	}

	/**
	 * Returns a list of user property values for a given contact.
	 * @param user
	 * @return
	 * @throws ICCException
	 */
	@Override
	public UserXPropertyValueListBean getUserPropertyValueList(IRdUserContactHelper user) throws ICCException {
		if (user == null) {
			return null;
		}
		// Values are tied to the contact's user key, not to its storefront.
		return getUserPropertyValueList(user.getDataBean().getUserKey());
	}

	/**
	 * Returns a list of user property values for a given user id.
	 * @param userKey
	 * @return
	 * @throws ICCException
	 */
	protected UserXPropertyValueListBean getUserPropertyValueList(Long userKey) throws ICCException {

		UserXPropertyValueListBean userXPropertyValueList = (UserXPropertyValueListBean) OMWrapper.getObject(UserXPropertyValueListBean.class);

		IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);
		
		DataContext context = new DataContext();
		
		context.setMaxResults(-1);

		userXPropertyValueList.restore(context, query);

		return userXPropertyValueList;
	}

	/**
	 * Returns a property value object for a given user and property name.
	 * If there is no property value, this method will create a defaulted
	 * property value.
	 * 
	 * @param user
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	public IRdUserXPropertyValue getUserPropertyValue(User user, String propName) throws ICCException {
		if (user == null) {
			return null;
		}
		Long storefrontKey = user.getUserBean().getStorefrontKey();
		Long userKey = user.getUserKey();
		return getUserPropertyValue(storefrontKey, userKey, propName);
	}

	/**
	 * Returns a property value object for a given contact and property name.
	 * If there is no property value, this method will create a defaulted
	 * property value.
	 * 
	 * @param user
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	public IRdUserXPropertyValue getUserPropertyValue(IRdUserContactHelper user, String propName) throws ICCException {
		if (user == null) {
			return null;
		}
		Long storefrontKey = user.getDataBean().getStorefrontKey();
		Long userKey = user.getDataBean().getUserKey();
		return getUserPropertyValue(storefrontKey, userKey, propName);
	}

	/**
	 * Returns the string value of a user property for a given user and
	 * property name. Anonymous users get fixed default values; for other
	 * users the value is read through the session cache, falling back to the
	 * property's default value.
	 * 
	 * @param user
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	@Override
	public String getUserPropertyValueAsString(User user, String propName) throws ICCException {
		if (user == null) {
			return null;
		}
		String value = null;
		// Anonymous users never reach the database or the session cache. Only these four property
		// names return a value, and any other name returns null.
		if (ANON_USER_TYPE.equals(user.getUserType())) {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("User " + user.getUserLogin() + " (" + user.getUserKey() + ") identified as an " + ANON_USER_TYPE);
			}
			if("userCartMode".equals(propName)) {
				value = ANON_USER_DEFAULT_USER_CART_MODE;
			} 
			else if("cartView".equals(propName)) {
				value = ANON_USER_DEFAULT_CART_VIEW;
			} 
			else if("checkoutType".equals(propName)) {
				value = ANON_USER_DEFAULT_CHECKOUT_TYPE;
			} 
			else if("homePageView".equals(propName)) {
				value = ANON_USER_DEFAULT_HOME_PAGE_VIEW;
			}
		} else {
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug("User " + user.getUserLogin() + " (" + user.getUserKey() + ") identified as a standard user");
			}
			// Standard users are served from the session cache, not from
			// getUserPropertyValueAsStringCore.
			value = getCachedUserPropertyValueAsStringCore(user, propName);
		}

		if(LOGGER.isDebugEnabled()){
			LOGGER.debug("Returning value of " + value + " for user property " + propName);
		}
		return value;
	}

	/**
	 * returns a property value or null if unavailable/undefined
	 * 
	 * @param user
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	protected String getUserPropertyValueAsStringCore(User user, String propName) throws ICCException {
		if (user == null) {
			return null;
		}
		// This reads through getUserPropertyValue, so it bypasses the session cache and can hit
		// the database on every call.
		IRdUserXPropertyValue iRdUserXPropertyValue = getUserPropertyValue(user, propName);
		if (iRdUserXPropertyValue != null) {
			return iRdUserXPropertyValue.getValue();
		}
		return null;
	}

	/**
	 * Core method for constructing or loading a property value for a given
	 * property and contact.
	 * 
	 * @param storefrontKey
	 * @param userKey
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	protected IRdUserXPropertyValue getUserPropertyValue(Long storefrontKey, Long userKey, String propName) throws ICCException {
		IRdUserProperty iRdUserProperty = getUserPropertyForStorefront(storefrontKey, propName);

		if (iRdUserProperty == null) {
			return null;
		}

		UserXPropertyValueBean userXPropertyValue = (UserXPropertyValueBean) OMWrapper.getObject(UserXPropertyValueBean.class);
		try {
			userXPropertyValue.setUserKey(userKey);
			userXPropertyValue.setUserPropertyKey(iRdUserProperty.getUserPropertyKey());
			// The value row is looked up by user key and property key. On a miss, the bean comes
			// back unsaved, holding the property's default value.
			userXPropertyValue.restore();
		} catch (NoDataFoundException e) {
			userXPropertyValue.setUserKey(userKey);
			userXPropertyValue.setValue(iRdUserProperty.getDefaultValue());
		}
		return userXPropertyValue;
	}

	/**
	 * Sets the value of a given user property for a given user.
	 * 
	 * @param user
	 * @param propKey
	 * @param value
	 * @return
	 * @throws ICCException
	 */
	public IRdUserXPropertyValue setUserPropertyValue(User user, Long propKey, String value) throws ICCException {
		// Unlike the getters, this method has no null check, so user must not be null.
		Long storefrontKey = user.getUserBean().getStorefrontKey();
		Long userKey = user.getUserKey();
		return setUserPropertyValue(storefrontKey, userKey, propKey, value);
	}
	
	@Override
	public IRdUserXPropertyValue setUserPropertyValue(IRdUserContactHelper user, Long propKey, String value) throws ICCException {
		Long storefrontKey = user.getDataBean().getStorefrontKey();
		Long userKey = user.getDataBean().getUserKey();
		return setUserPropertyValue(storefrontKey, userKey, propKey, value);
	}
	
	
	
	protected IRdUserXPropertyValue setUserPropertyValue(Long storefrontKey, Long userKey, Long propKey, String value) throws ICCException {
		UserXPropertyValueBean userXPropertyValue = null;
		try {
			userXPropertyValue = (UserXPropertyValueBean) OMWrapper.getObject(UserXPropertyValueBean.class);
			userXPropertyValue.setUserKey(userKey);
			userXPropertyValue.setUserPropertyKey(propKey);
			// The restored row is updated in place. On a miss, a fresh bean is built, because the
			// restored one may be partly filled.
			userXPropertyValue.restore();
			userXPropertyValue.setValue(value);
			userXPropertyValue.setUpdatedBy(User.getCurrentUser().getUserKey());
			// This write does not clear the session value cache, so a cached lookup can return the
			// earlier value until clearUserPropertyValueCache runs.
			userXPropertyValue.persist();
		} catch (NoDataFoundException e) {
			userXPropertyValue = (UserXPropertyValueBean) OMWrapper.getObject(UserXPropertyValueBean.class);
			userXPropertyValue.setUserPropertyKey(propKey);
			userXPropertyValue.setUserKey(userKey);
			userXPropertyValue.setValue(value);
			// A newly created row records the current session user as both creator and last
			// updater. That may differ from the user whose value is being set.
			userXPropertyValue.setCreatedBy(User.getCurrentUser().getUserKey());
			userXPropertyValue.setUpdatedBy(User.getCurrentUser().getUserKey());
			userXPropertyValue.persist();
		}
		return userXPropertyValue;
	}
	
	/**
	 * Deletes all the property values for the given contact/user and clears
	 * the session cache of property values.
	 * 
	 * @param userKey
	 */
	@Override
	public void deleteAllUserPropertyValues(Long userKey) throws ICCException {
		
		UserXPropertyValueListBean userXPropertyValueListBean = getUserPropertyValueList(userKey);
		Iterator iter = userXPropertyValueListBean.getIterator();
		while (iter.hasNext()) {
			UserXPropertyValueBean userXPropertyValueBean = (UserXPropertyValueBean) iter.next();
			userXPropertyValueBean.erase();
		}
		// erase only marks each row, and this persist writes the deletions. The cache clear then
		// works on the current session, whichever user key was passed.
		userXPropertyValueListBean.persist();
		clearUserPropertyValueCache();
	}

	private final static Logger LOGGER = LogManager.getLogger(UserPropertyMgr.class);
	
	// Cache for property definitions per storefront
	private final static HashMap UserPropertyMapForStorefront = new HashMap();
	
	/**
	 * Performance cache implementation
	 * <p> 
	 * Pieces of data related to user property caching are stored as attributes
	 * in the session.
	 */
	private final static String USER_PROPERTY_VALUE_MAP = "USER_PROPERTY_VALUE_MAP";
	private final static String USER_PROPERTY_VALUE_USER_KEY = "USER_PROPERTY_VALUE_USER_KEY";

	/**
	 * Caching implementation for {@link getUserPropertyValueAsString}.
	 * <p>
	 * Keeps a cache of all user property values in the session at one time so
	 * the underlying bean doesn't need to be reloaded on a per property value
	 * basis.
	 * 
	 * @param user
	 * @param propName
	 * @return
	 * @throws ICCException
	 */
	protected String getCachedUserPropertyValueAsStringCore(User user, String propName) throws ICCException {
		if (user == null) {
			return null;
		}
		Long storefrontKey = user.getUserBean().getStorefrontKey();
		IRdUserProperty iRdUserProperty = getUserPropertyForStorefront(storefrontKey, propName);

		if (iRdUserProperty == null) {
			// A name not defined for the user's storefront is logged and returns null, without
			// touching the session cache.
			LOGGER.warn("Invalid user property for storefront " + storefrontKey + " property " + propName);
			return null;
		}

		// Is there a user value hashtable for this session.
		SelnoliaSession session = SelnoliaSession.getCurrentSession();
		Long cachedUserKey = (Long) session.getAttribute(USER_PROPERTY_VALUE_USER_KEY);
		HashMap userPropertyValuesMap = (HashMap) session.getAttribute(USER_PROPERTY_VALUE_MAP);

		// The session caches values for one user at a time. When the user key differs from the
		// cached one, the whole map is rebuilt from the database and replaces the previous user's
		// entries.
		if (userPropertyValuesMap == null || cachedUserKey == null || !cachedUserKey.equals(user.getUserKey())) {
			// user changed or cache not defined
			UserXPropertyValueListBean valueList = getUserPropertyValueList(user.getUserKey());

			userPropertyValuesMap = new HashMap();

			Iterator li = valueList.getIterator();
			while (li.hasNext()) {
				UserXPropertyValueBean valueBean = (UserXPropertyValueBean) li.next();
				userPropertyValuesMap.put(valueBean.getUserPropertyKey(), valueBean.getValue());
			}
			
			// saved updated map/
			session.setAttribute(USER_PROPERTY_VALUE_MAP, userPropertyValuesMap);
			// The key is saved with the map so the next call can tell whether the cache belongs to
			// this user.
			session.setAttribute(USER_PROPERTY_VALUE_USER_KEY, user.getUserKey());
		}

		// At this point the latest information is in the hashmap so we can go ahead
		if (userPropertyValuesMap.containsKey(iRdUserProperty.getUserPropertyKey())) {
			return (String) userPropertyValuesMap.get(iRdUserProperty.getUserPropertyKey());
		} else {
			// No value stored for this property so return the default
			return iRdUserProperty.getDefaultValue();
		}
	}

	/**
	 * Clears the cache for user property values.
	 */
	@Override
	public void clearUserPropertyValueCache() {
		// This clears only the current session's cache. Other sessions keep whatever they have
		// loaded.
		SelnoliaSession session = SelnoliaSession.getCurrentSession();
		session.removeAttribute(USER_PROPERTY_VALUE_MAP);
		session.removeAttribute(USER_PROPERTY_VALUE_USER_KEY);
	}

	@Override
	public void createNewCartAndSetDefault(IInquiryListFactory factory, Long userKey) throws ICCException {
		// Currency and customer type default to the current pricing context. An enterprise user
		// creating a cart for someone else gets the target user's partner defaults instead.
		Long currencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
		Long customerType = APIPriceListAttribute.getCurrentCustomerType();
		Long createdBy = CommerceUtils.getCurrentUserKey();
		if(CommerceUtils.isCurrentUserEnterprise()){
			Long createdForPartnerKey = null;
			User usr = User.getInstance(userKey);
			createdForPartnerKey = usr.getPartnerKey();
			
			PricingAPIHelper pricingAPIHelper = APIPriceListAttribute.getCutomerTypeAndCurrency(createdForPartnerKey);
			currencyCode = pricingAPIHelper.getDefaultCurrencyCode();
			customerType = pricingAPIHelper.getDefaultCustomerType();
		}
		
		IInquiryList list = factory.createNewInquiryListTransient(null, currencyCode, customerType, createdBy, userKey);
		// The cart must be saved before it can be made the default, because setAsDefaultCart needs
		// its key.
		list.save();

		ICartDefaults iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
		iCartDefaults.setAsDefaultCart(userKey, ICommerceConstants.CART_CODE, list.getKey());
	}
}
