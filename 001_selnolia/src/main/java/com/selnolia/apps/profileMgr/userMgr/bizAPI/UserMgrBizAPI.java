package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataBeanIterator;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightUserList;
import com.selnolia.bean.simple.IAccPartnerRelationship;
import com.selnolia.bean.simple.IAccPartnerRelationshipList;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IAccUserXFunctionList;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.bean.simple.LightWeightUserListBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.bean.simple.UserContactGroupBean;
import com.selnolia.bean.simple.UserListBean;
import com.selnolia.bean.simple.UserXFunctionBean;
import com.selnolia.bean.simple.UserXFunctionListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.IStorefront;
import com.selnolia.dcm.hosting.IStorefrontContext;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserMgrBizAPI implements IUserMgrAPI {

	private static final Logger log = LogManager.getLogger( UserMgrBizAPI.class );

	public static final String MESSAGE_TYPE_CREATE_NEW_USER = "CreateNewUser";

	/*
	 * Name under which the session user's currency code is stored.
	 */
	public static final String SESSION_CURRENCY_CODE = "CurrencyCode";

	/**
	 * Maximum number of attempts when generating a unique login name.
	 * If a generated name is already in the database, we try again by incrementing the suffix on the name.
	 *
	 * This variable represents the number of times we will try before giving up on making a unique name.
	 */
	public static int MAX_NAME_COLLISION_RETRIES = 50;

	/**
	 * Obtain a UserContactHelper instance for creating a new user.
	 *
	 */
	public IAccUserContactHelper getNewUserContactHelper() throws ProfileMgrException {
		// Permission is checked before any bean is built. A missing session user gets the same
		// refusal.
		User user = getSessionUser();
		if( user == null || !user.canRequest(MESSAGE_TYPE_CREATE_NEW_USER) ) {
			throw new ProfileMgrException( SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle").getString("CMGT_NO_INSERT_PERMIT") );
		}

		try {
			UserContactBean userContactBean = (UserContactBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
			UserContactHelper userContactHelper = (UserContactHelper)OMWrapper.getObject(UserContactHelper.class, userContactBean);
			userContactHelper.addNewInitializedUserContactDepartmentBean();

			userContactBean.setLocaleName( LocaleNameHelper.getServerLocaleName() );

			// BusinessRule.C3_Orders.enableOrderApproval = 'true'
			if( LegacyPreferences.getBoolean("BusinessRule.C3_Orders.enableOrderApproval") ) {
				// Set Spending limit currency
				Long defaultCurrencyCode = APIPriceListAttribute.getCurrentCurrencyCode();
				// The spending limit currency is set only when order approval is on and a current
				// currency exists. Otherwise it is left unset.
				if( defaultCurrencyCode != null )
					userContactBean.setSpendingLimitCurrencyCode(defaultCurrencyCode);
			}

			// The payment expiration date starts at the moment the helper is created.
			userContactBean.setPaymentExpirationDate( new Timestamp( new Date().getTime() ) );

			return userContactHelper;

		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Obtain a UserContactHelper instance for an existing user.
	 *
	 */
	public IAccUserContactHelper getUserContactHelper(Long userKey) throws ProfileMgrException {
		try {
			UserContactBean userContactBean = (UserContactBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
			userContactBean.setUserKey(userKey);
			userContactBean.restore();
			UserContactHelper userContactHelper = (UserContactHelper)OMWrapper.getObject(UserContactHelper.class, userContactBean);
			return userContactHelper;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Obtain a UserContactHelper instance for an existing user, specifying whether access checking should be performed on the bizdocs when restoring.
	 *
	 */
	public IAccUserContactHelper getUserContactHelper(Long userKey, boolean doAccessCheck) throws ProfileMgrException {
		try {
			UserContactBean userContactBean = (UserContactBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");

			IDsQuery dsQuery = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userKey);

			DataContext dataContext = new DataContext();
			if( doAccessCheck ) {
				dataContext.enableAccessCheck();
			} else {
				dataContext.disableAccessCheck();
			}

			userContactBean.restore(dataContext, dsQuery);

			QueryHelper.freeQuery(dsQuery);

			UserContactHelper userContactHelper = (UserContactHelper)OMWrapper.getObject(UserContactHelper.class, userContactBean, new Boolean(doAccessCheck));
			return userContactHelper;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Obtain a UserContactHelper instance for an existing user by login name, with access checking enabled.
	 *
	 */
	public IAccUserContactHelper getUserContactHelper(String username) throws ProfileMgrException {
		return this.getUserContactHelper(username, true);
	}

	/**
	 * Obtain a UserContactHelper instance for an existing user by login name, specifying whether access checking should be performed on the bizdocs when restoring.
	 *
	 */
	public IAccUserContactHelper getUserContactHelper(String username, boolean doAccessCheck) throws ProfileMgrException {
		try {
			UserContactBean userContactBean = (UserContactBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");

			IDsQuery dsQuery = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS, username);

			// Limit the query to a valid storefront key
			IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject( IStorefrontAPI.class );
			// The login match is joined with the current storefront's clause, so the same login
			// under another storefront is not found.
			IDsQuery limitingStorefrontQuery = iStorefrontAPI.getQueryForStorefront( StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), 10 );
			dsQuery = QueryHelper.joinWhereClauses(dsQuery, DsQueryOperators.AND, limitingStorefrontQuery);

			DataContext dataContext = new DataContext();
			if( doAccessCheck ) {
				dataContext.enableAccessCheck();
			} else {
				dataContext.disableAccessCheck();
			}

			userContactBean.restore(dataContext, dsQuery);

			QueryHelper.freeQuery(dsQuery);

			UserContactHelper userContactHelper = (UserContactHelper)OMWrapper.getObject( UserContactHelper.class, userContactBean, new Boolean(doAccessCheck));
			return userContactHelper;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Saves a new UserContactbean.
	 *
	 *
	 */
	public void saveNewUserContactHelper(IAccUserContactHelper userContactHelper, Long groupKey) throws ProfileMgrException {

		UserContactCreator creator = null;
		try {

		creator = (UserContactCreator)OMWrapper.getObject(UserContactCreator.class, userContactHelper, groupKey);
		} catch (ICCException e) {
		throw new ProfileMgrException(e);
		}
		// Attribute assignment checks are switched on here for new users. saveUserContactHelper
		// does not set them.
		creator.setCheckAttributeAssignments(true);

		creator.checkAndSave();
	}

	/**
	 * Saves an update to an existing UserContactbean.
	 *
	 *
	 */
	public void saveUserContactHelper(IAccUserContactHelper userContactHelper) throws ProfileMgrException {

		UserContactUpdater updater = null;
		try {

		updater = (UserContactUpdater)OMWrapper.getObject(UserContactUpdater.class, userContactHelper);
		} catch (ICCException e) {
		throw new ProfileMgrException(e);
		}
		updater.checkAndSave();
	}

	/**
	 * Obtain a UserHelper instance for an existing user
	 */
	public IAccUserHelper getUserHelper(Long userKey) throws ProfileMgrException {
		try {
			UserBean userBean = (UserBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserBean");
			userBean.setUserKey(userKey);
			userBean.restore();
			UserHelper userHelper = (UserHelper)OMWrapper.getObject(UserHelper.class, userBean);
			return userHelper;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Obtain a UserHelper instance for an existing user, restored through the "UserAll" bean without bean security.
	 */
	public IAccUserHelper unrestrictedGetUserHelper( DataContext dataContext, IDsQuery dsQuery ) throws ProfileMgrException {
		try {
			UserBean userBean = (UserBean) OMWrapper.getObject(UserBean.class, "UserAll");
			userBean.restore( dataContext, dsQuery );
			UserHelper userHelper = (UserHelper)OMWrapper.getObject(UserHelper.class, userBean);
			return userHelper;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Delete the user with the given key.
	 */
	public void deleteUser(Long userKey) throws ProfileMgrException {
		IAccUserContactHelper userHelper = getUserContactHelper(userKey);
		deleteUser( userHelper );
	}

	/**
	 * Delete the user represented in the ClassicUserHelper instance.
	 *
	 */
	public void deleteUser(IAccUserContactHelper userHelper) throws ProfileMgrException {
	    try {
			UserContactBean userBean = (UserContactBean) userHelper.getIAccDataBean();

			// Restore a copy of the user as stored in the database, for the delete event.
			UserContactBean originalUser = (UserContactBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
			IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, userBean.getUserKey());
			originalUser.restore(null, query);

			UserContactHelper oldUserContactHelper = (UserContactHelper)OMWrapper.getObject(UserContactHelper.class, originalUser );

		IAuthenticationUser authUser = userHelper.getAuthenticationUser(); // The Authentication user we should update also.

		boolean leadAdminDetected = false;
		Long   partnerKey   = userBean.getPartnerKey();
		String roles = userBean.getRoles();
		// Substring match: any role string containing "SalesManager" marks the user as a lead
		// admin.
		if (roles != null && (roles.indexOf("SalesManager") != -1)) {
			leadAdminDetected = true;
		}
		userBean.setLocalUpdateFlag( "X" );	 // Mark user as deleted.
		if( userHelper.isRemoteUpdate() ) {
			// Remote updates override the flag.
			userBean.setLocalUpdateFlag( "N" );
		} else {
			userBean.setLocalUpdateFlag( "Y" );
		}
		// The update flag is persisted first, and then the delete is persisted.
		userBean.persist();
		userBean.delete();
		userBean.persist();
		// The authentication user is removed only after the database delete. If its save reports
		// an error, the exception is thrown with the row already deleted and no delete event
		// raised.
		authUser.deleteUser();
		PolicyCheckResult result = authUser.save();
		// notify if there is an error in deleting the corresponding authentication user
		if(result.hasError() == true){
			ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
			MessageFormat mf = new MessageFormat(bundle.getString("unableToDeleteAuthenticationUser"));
			Object[] args = {result.getResultString(), result.getFieldCode()};
			String fullErrorMessage = mf.format(args);
			throw new ProfileMgrException(fullErrorMessage);
		}
		// partnerKey and roles were read before the delete, so the reassignment uses the user's
		// values as they were.
		if( leadAdminDetected ) {
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI" );
			String userTypeName = iPartnerMgrAPI.getUserTypeName( partnerKey );

			untargetedAssignLeadAdministratorRole( partnerKey, userTypeName );
		}
		// The event gets the pre-delete copy restored above along with the deleted helper. It is
		// raised only after every earlier step succeeded.
		UserContactDeleteEventProducer eventProducer = (UserContactDeleteEventProducer)OMWrapper.getObject(UserContactDeleteEventProducer.class, oldUserContactHelper,userHelper);
		eventProducer.raiseEvent();
		} catch( SelnoliaException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Returns an IAccUserList instance and sets optional query and sort criteria.
	 */
	public IAccUserList getUserList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws ProfileMgrException {
		try {
			UserListBean userList = (UserListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserListBean");

			// Sort definitions are added in vector order before the restore, and a null vector
			// means no sort.
			if( sortDefinitions != null ){
				int count = sortDefinitions.size();
				for(int i=0;i<count;i++) {
					SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
					userList.addSort(sort.getSortBy(),sort.getAscending());
				}
			}

			userList.restore( dataContext, dsQuery );
			return userList;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}


	public IAccLightWeightUserList getLightWeightUserList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws ProfileMgrException {
		try {
			LightWeightUserListBean userList = (LightWeightUserListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightUserListBean");

			if( sortDefinitions != null ){
				int count = sortDefinitions.size();
				for(int i=0;i<count;i++) {
					SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
					userList.addSort(sort.getSortBy(),sort.getAscending());
				}
			}

			userList.restore( dataContext, dsQuery );
			return userList;
		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}


	/**
	 * Get a vector of a given user's address book addresses.
	 *
	 */
	public Vector getAddressBookAddresses(Long userKey, int addressType, boolean suppressRUPAddresses) throws ProfileMgrException {
		// A null key is rejected before any restore is attempted.
		if( userKey != null ){
			IAccUserContactHelper userContactHelper = getUserContactHelper( userKey );
			return userContactHelper.getAddressBookAddresses(addressType, suppressRUPAddresses);

		} else {
			ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
			throw new ProfileMgrException(bundle.getString("CMGT_E_INVALID_USER_KEY"));
		}
	}

	/**
	 * Get the default or first of a given user's addresses.
	 *
	 */
	public IRdAddress getDefaultAddressBookAddress(Long userKey, int addressType, boolean ignoreRUPAddress) throws ProfileMgrException {
		if( userKey != null ){
			IAccUserContactHelper userContactHelper = getUserContactHelper( userKey );
			return userContactHelper.getDefaultAddressBookAddress( addressType, ignoreRUPAddress );
		} else {
			ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
			throw new ProfileMgrException( bundle.getString("CMGT_E_INVALID_USER_KEY") );
		}
	}

	/**
	 * The given list of roles is assigned to all users within a specific domain.  If a role is present, it should skip it.
	 *
	 */
	public void addRolesToListOfUsers( Set roles, DataContext context, IDsQuery query ) throws ProfileMgrException {

		try {

			// get the roles into a simple String array

			if( roles == null ) {
				return;
			}

			int roleCount = roles.size();

			// return if no roles are specified.
			if( roleCount == 0 ){
				return;
			}

			String[] roleArray = new String[roleCount];
			Iterator roleIterator = roles.iterator();
			for( int i=0; i< roleArray.length; i++ ) {
				Role role = (Role) roleIterator.next();
				roleArray[i] = role.getRoleName();
			}

			// get a user iterator for the users specified
			UserListBean userList = (UserListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserListBean");
			userList.restore( context, query );

			if( userList.getCount() == 0 ){
				return;
			}

			ListIterator userIterator = userList.getIterator();

			while( userIterator.hasNext() ) {

				boolean isModified = false;
				UserBean user = (UserBean)userIterator.next();
				String userRoleList = user.getRoles();
				if( userRoleList == null ){
					userRoleList = "";
				}

				// Presence is a substring test on the comma-separated string. A role whose name
				// appears inside one already held is treated as present and not added.
				for( int i=0; i<roleArray.length; i++ ) {
					String currentRole = roleArray[i];
					// try to find the string token in the roles string.
					if( userRoleList.indexOf( currentRole ) < 0 ) {
						// didn't find it so add it.
						isModified = true;
						if( userRoleList.trim().length() == 0 ){
							userRoleList = currentRole;
						} else {
							userRoleList += "," + currentRole;
						}
					}
				}
				// Users are persisted one at a time, and only when a role was added. A failure
				// stops the loop with earlier users already saved.
				if( isModified ) {
					user.setRoles( userRoleList );
					user.persist();
				}
			}
		}
		catch( ICCException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Returns lookup results for the partner nodes a user of the given partner can be moved to.
	 */
	public Vector getVectorOfValidUserMoveTargetLookupResults(Long partnerKey) throws ProfileMgrException {
		try{
			Vector returnVector = new Vector();
			if( partnerKey == null ){
				return returnVector;
			}

			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI" );
			Long rootPartnerKey = iPartnerMgrAPI.getRootPartnerKey( partnerKey );
			Long editorsRootPartnerKey = getSessionUser().getUserBean().getRootPartnerKey();
			if( editorsRootPartnerKey == null ){
				editorsRootPartnerKey = getSessionUser().getPartnerKey();
			}
			// When the editor shares the hierarchy, the list starts from the editor's own partner
			// instead of the root. Only that partner and its descendants are then offered.
			if( editorsRootPartnerKey.equals( rootPartnerKey ) ){
				rootPartnerKey = getSessionUser().getPartnerKey();
			}
			IAccLightWeightPartner rootPartner = iPartnerMgrAPI.getLightWeightPartner( rootPartnerKey );
    		// Make the root partner a target
    		String rootName = rootPartner.getPartnerName();
	    	if( rootName == null ){
		    	rootName = "";
	    	}
	    	// The starting partner is offered unless it is the user's current partner.
	    	if( rootPartnerKey.longValue() != partnerKey.longValue() ){
		    	// Partner keys are narrowed to int for LookupResult.
		    	LookupResult lr = new LookupResult( rootPartner.getPartnerKey().intValue(), rootName );
		    	returnVector.add( lr );
	    	}
			// Find all of its children and their children.
			// Check each of the nodes to see if they are valid move targets for the user.
			// If they are then add them to the vector.
			addDescendantsToUserTargetLookupResultsVector( rootPartner.getPartnerKey(), returnVector, rootName, partnerKey );
			return returnVector;
		} catch( ProfileMgrException pme ) {
			throw pme;
		} catch( ICCException iccException ){
			throw new ProfileMgrException( iccException );
		}
	}

	/**
	 * Moves a user from his current node to another node in the same partner hierarchy.
	 * A new user is created and the old user key is deleted.
	 * All data is copied.  With the username changed using the orig name and _MOVED and the appropriate index.
	 *
	 */
	public void moveUser(Long userKey, Long targetNodeKey) throws ProfileMgrException {
		ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");
		if(userKey == null){
			throw new ProfileMgrException(bundle.getString("CMGT_E_USER_MOVE_NULL_USER_KEY"));
		}
		if(targetNodeKey == null){
			throw new ProfileMgrException(bundle.getString("CMGT_E_USER_MOVE_NULL_TARGET_KEY"));
		}

		// The checks below all run before anything is written. A null key, the same partner, a
		// different root hierarchy, a missing user type or a customer target each throw with no
		// changes made.
		try {
			// get the original user
			IAccUserContactHelper userHelper = getUserContactHelper( userKey );
			UserContactBean user = (UserContactBean) userHelper.getIAccDataBean();
			IAuthenticationUser authUser = userHelper.getAuthenticationUser();


			// if the user's partner key == target node, throw exception and exit
			Long partnerKey = user.getPartnerKey();
			if( partnerKey.longValue() == targetNodeKey.longValue() ){
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_ALREADY_MEMBER") );
			}

			// if the existing partner hiearchy != target partner hiearchy
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI" );
			Long sourceRootKey = iPartnerMgrAPI.getRootPartnerKey( partnerKey );
			Long destinationRootKey = iPartnerMgrAPI.getRootPartnerKey( targetNodeKey );
			if( sourceRootKey.longValue() != destinationRootKey.longValue() ){
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_DIFFERENT_HIERARCHIES") );
			}

			if( iPartnerMgrAPI.isCustomerPartner( targetNodeKey ) ) {
				// Disallow moving into a customer partner
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_CUSTOMER_TARGET") );
			}

			// These variables are used if the user is a lead admin in the old partner.
			Long oldPartnerKey = user.getPartnerKey();
			String oldRoles = user.getRoles();

			// create the new user,
			UserContactBean newUser = (UserContactBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
			// The new bean starts as a copy of the source user. The steps below replace its
			// partner, root partner, groups, keys, owner and, where needed, roles before it is
			// saved.
			user.copyBean( newUser, true );

			// update the partner key and root partner key
			newUser.setPartnerKey( targetNodeKey );
			Long rootPartnerKey = iPartnerMgrAPI.getRootPartnerKey( targetNodeKey );
			newUser.setTempRootPartnerKey( rootPartnerKey );

			// change the user contact group to match the new group
			ListIterator iter = newUser.getUserContactGroupIterator();

			// Every copied group link is dropped, so the new user belongs only to the target
			// partner's group added below.
			while( iter.hasNext() ) {
				UserContactGroupBean userContactGroup = (UserContactGroupBean) iter.next();
				iter.remove();
			}
			// look up the group of the target partner
			Long groupKey = iPartnerMgrAPI.getGroupKeyGivenPartnerKey( targetNodeKey );
			UserContactGroupBean groupBean = (UserContactGroupBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactGroupBean");
			groupBean.setGroupKey( groupKey );
			newUser.addUserContactGroup( groupBean );

			//made new keys
			newUser.generateKeys();
			//userKey in userXFunction table does not get changed in a self-child relationship.  Change it to the new user key
			ListIterator userXFunctionIter = newUser.getUserXFunctionIterator();
			while( userXFunctionIter.hasNext() ) {
				UserXFunctionBean userXFunctionBean = (UserXFunctionBean) userXFunctionIter.next();
				userXFunctionBean.setUserKey(newUser.getUserKey());
			}

			User loggedInUser = User.getCurrentUser();
			newUser.setOwnedBy( loggedInUser.getUserKey() );

			// check to see if new user is of a different type ( thus, needs a new role)
			// if so we can not copy the old, as there will be a role in it that is not valid.

			String oldUserTypeName = iPartnerMgrAPI.getUserTypeName( user.getPartnerKey() );
			if( oldUserTypeName == null ){
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_FAILURE_GETTING_SOURCE_USER_TYPE") );
			}
			String newUserTypeName = iPartnerMgrAPI.getUserTypeName( newUser.getPartnerKey() );
			if( newUserTypeName == null ){
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_FAILURE_GETTING_DESTINATION_USER_TYPE") );
			}


			// Roles are replaced by the target partner's mandatory roles only when the user type
			// differs. Otherwise the copied roles stay.
			if( !oldUserTypeName.equals( newUserTypeName ) ){

				// get a role string formatted for use in the user object.
				newUser.setRoles( getMandatoryRoleString( newUser.getPartnerKey() ) );
			}


			// the lead admin role is not carried over to the new partner.

			String leadAdminRole = LeadMgmtUtilities.getLeadAdministratorRole( newUserTypeName );
			String leadUserRole = LeadMgmtUtilities.getLeadUserRole( newUserTypeName );
			String newRoles = newUser.getRoles();
			// The "SalesManager" test is a substring match on the comma-separated string.
			// removeRoleFromString then drops only a token exactly equal to the lead admin role.
			if( newRoles != null && newRoles.indexOf( "SalesManager" ) > -1 ){
				newRoles = removeRoleFromString( newRoles, leadAdminRole );
				newUser.setRoles(newRoles);
			}

			newUser.generateKeys();
			// Working around a bug in ownedby.
			newUser.setOwnedBy( newUser.getUserKey() );
			// The lead user role is kept only if the target partner already has a user whose roles
			// contain the lead admin role. The "*" on both sides lets it match anywhere in that
			// user's role string.
			if( newRoles != null && newRoles.indexOf( leadUserRole ) > -1 ) {

				IDsQuery roleQuery = QueryHelper.newWhereClause( "Roles", DsQueryOperators.EQUALS, "*" + leadAdminRole + "*" );
				IDsQuery partnerQuery = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, targetNodeKey );
				IDsQuery combinedQuery = QueryHelper.joinWhereClauses( roleQuery, DsQueryOperators.AND, partnerQuery );

				UserListBean userList = (UserListBean) OMWrapper.getObjectByName( "com.selnolia.bean.simple.UserListBean" );
				userList.restore( null, combinedQuery );
				QueryHelper.freeQuery( combinedQuery );

				long numberOfLeadAdmins = userList.getCount();

				if( numberOfLeadAdmins == 0 ){
	        		// no lead admin in the target partner, so drop the lead user role
					newRoles = removeRoleFromString( newRoles, leadUserRole );
					newUser.setRoles(newRoles);
				}
			}

			// generate a username of originalName + _MOVED + first free index from 1 up.
			String baseName = user.getUserLogin() + "_MOVED";
			// The generated name goes to the old user, not the new one. This way the old row no
			// longer holds the source login when both rows are committed.
			String newLogin = generateUniqueLoginFromBase( baseName );
			if( newLogin == null ){
				throw new ProfileMgrException( bundle.getString("CMGT_E_USER_MOVE_FAILURE_GENERATING_NAME") );
			}
			user.setUserLogin( newLogin );

			// persist the changes to the old user
			// make the new and old user and persist it
			ITransaction transaction = (ITransaction) OMWrapper.getObject( ITransaction.class );
			transaction.enlist( user );
			transaction.enlist( newUser );
			transaction.commit();

			// Delete the old user through a freshly restored bean.
			UserContactBean kludgeUser = (UserContactBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserContactBean");
			kludgeUser.setUserKey( user.getUserKey() );
			kludgeUser.restore();
			kludgeUser.delete();
			kludgeUser.persist();


			// The authentication user is rekeyed only after the database work is done. A save
			// error here throws with the old user already deleted and the new user in place.
			authUser.setUserKey(newUser.getUserKey());	// Change the user key of the authentication user also.
			PolicyCheckResult result = authUser.save();
			// notify if there is an error in moving the corresponding authentication user
			if(result.hasError() == true){
				MessageFormat mf = new MessageFormat(bundle.getString("unableToMoveAuthenticationUser"));
				Object[] args = {result.getResultString(), result.getFieldCode()};
				String fullErrorMessage = mf.format(args);
				throw new ProfileMgrException(fullErrorMessage);
			}
			// Uses the roles captured before the copy. If the moved user held "SalesManager", the
			// old partner gets a lead administrator reassigned.
			if( ( oldRoles != null ) && ( oldRoles.indexOf( "SalesManager" ) != -1 ) ) {
				untargetedAssignLeadAdministratorRole( oldPartnerKey, oldUserTypeName );
			}
		} catch( ProfileMgrException pme ) {
			throw pme;
		} catch( SelnoliaException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Returns baseName + "_" + n for the first free n above the highest suffix already in use, or
	 * null after MAX_NAME_COLLISION_RETRIES tries. The start point is the larger of the match
	 * count and the trailing number of the first login in descending string order. Taking the
	 * count as well keeps the start past every match when string order puts "_9" above "_10". With
	 * "jdoe_MOVED_1" to "jdoe_MOVED_10" stored, the count is 10 and the highest string gives 9, so
	 * the first name tried is "jdoe_MOVED_11".
	 */
	public String generateUniqueLoginFromBase( String baseName ) throws ProfileMgrException {
		try {
			UserListBean userList = (UserListBean) OMWrapper.getObjectByName( "com.selnolia.bean.simple.UserListBean" );
			// sort in descending order.
			userList.addSort( "UserLogin", false );
			IDsQuery query = QueryHelper.newWhereClause( "UserLogin", DsQueryOperators.EQUALS_IGNORE_CASE, baseName + "_*" );
			userList.restore( null, query );
			QueryHelper.freeQuery( query );
			long baseIndex = userList.getCount();
			if( baseIndex > 0 ){
				// the list is sorted high to low, so the first entry holds the highest login.
				ListIterator iter = userList.getIterator();
				UserBean highestUser = (UserBean) iter.next();

				String highestLogin = highestUser.getUserLogin();

				// the number of the highest login follows the last _
				int indexOfLastUnderscore = highestLogin.lastIndexOf( '_' );
				// A tail that is not a number leaves baseIndex at the match count.
				String valueString = highestLogin.substring( indexOfLastUnderscore + 1 );
				try {
					Long value = new Long( valueString );
					// use the larger of the count and the trailing number
					if( value > baseIndex ){
						baseIndex = value;
					}
				} catch( NumberFormatException e ) {
					// we didn't find a number after the base
				}
			}
			boolean uniqueFound = false;
			String uniqueName = null;
			long currentIndex = 1;
			// currentIndex runs from 1 to MAX_NAME_COLLISION_RETRIES inclusive, so the default
			// allows at most 50 lookups. The field is public and not final, so this bound can
			// change at run time.
			while( !uniqueFound && currentIndex <= MAX_NAME_COLLISION_RETRIES ) {
				try {
					uniqueName = baseName + "_" + ( baseIndex + currentIndex );
					UserBean user = (UserBean) OMWrapper.getObject( UserBean.class, "UserAll" ); // Search all users and all rows per user.
					IDsQuery userQuery = QueryHelper.newWhereClause( "UserLogin", DsQueryOperators.EQUALS_IGNORE_CASE, uniqueName );
					user.restore( null, userQuery );
					QueryHelper.freeQuery( userQuery );
				} catch( NoDataFoundException ndfe ) {
					uniqueFound = true;
				} catch( Exception e ) {
					// We don't care about other errors, these just won't be unique because of other issues.
					// Do nothing.
				}
				currentIndex++;
			}
			if( !uniqueFound ){
				return null;
			}
			return uniqueName;
		} catch( ICCException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Returns the mandatory roles for users of the given partner as a comma separated string.
	 */
	public String getMandatoryRoleString(Long partnerKey) throws ProfileMgrException {
		IPartnerMgrAPI iPartnerMgrAPI = null;
		try {
		    iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI" );
		} catch( ICCException e ) {
			throw new ProfileMgrException( e );
		}
		Set roleSet = iPartnerMgrAPI.getUserRoles(1, partnerKey);

  		if( roleSet == null ){
  			return "";
  		}

		StringBuffer buffer = new StringBuffer();
		Iterator roleIterator = roleSet.iterator();
		while( roleIterator.hasNext() ){
			Role role = (Role) roleIterator.next();
   			buffer.append( role.getRoleName() );
   			if( roleIterator.hasNext() ) {
       			buffer.append(",");
   			}
		}
		return buffer.toString();
	}

	//****************************** Utility access methods. **********************************************************

	/**
	 * Get a reference to the the current (HTTP) session.
	 *
	 */
	public static SelnoliaSession getSession() {
		return SelnoliaAppEnv.getCurrentSession();
	}

	/**
	 * Get a reference to the user object for the current session.
	 *
	 */
	public static User getSessionUser() {
		return User.getCurrentUser();
	}

	/**
	 * Restore a UserBean by user key without access checks.
	 *
	 */
	public static UserBean unrestrictedUserRestore(Long userKey) throws ICCException {
		// Restores through "UserAll" with access checks disabled, whatever the session user may
		// see.
		UserBean tempBean = (UserBean) OMWrapper.getObject(UserBean.class, "UserAll");
		DataContext dataContext = new DataContext();
		dataContext.disableAccessCheck();

		IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS_IGNORE_CASE, userKey);
		tempBean.restore( dataContext, query );
		QueryHelper.freeQuery( query );
		return tempBean;
	}

	/**
	 * Restore a UserBean by login name within the current storefront without access checks.
	 *
	 */
	public static UserBean unrestrictedUserRestore(String userLogin) throws ICCException {
		UserBean tempBean = (UserBean) OMWrapper.getObject(UserBean.class, "UserAll");
		DataContext dataContext = new DataContext();
		dataContext.disableAccessCheck();

		String escapedUserLogin = User.escapeWildcardChars(userLogin);
		IDsQuery loginQuery = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS_IGNORE_CASE, escapedUserLogin);

		// Limit the query to a valid storefront key
		IStorefrontContext iStorefrontContext = StorefrontContext.getStorefrontContext();
		Long storefrontKey = iStorefrontContext.getCurrentStorefrontKey();
		IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject( IStorefrontAPI.class );
		IDsQuery storefrontQuery = iStorefrontAPI.getQueryForStorefront( storefrontKey, 10 );

		// Restricts the login match to users allowed by the current storefront's clause.
		storefrontQuery = QueryHelper.joinWhereClauses(storefrontQuery, DsQueryOperators.AND, loginQuery);

		tempBean.restore( dataContext, storefrontQuery );
		QueryHelper.freeQuery( storefrontQuery );
		return tempBean;
	}



	//****************************** Utility or helper methods. **********************************************************

	protected static void addDescendantsToUserTargetLookupResultsVector( Long partnerKey, Vector returnVector, String currentPath, Long sourcePartnerKey ) throws ProfileMgrException {
		if( partnerKey == null ){
			return;
		}
		long sourcePartnerKeyValue = sourcePartnerKey.longValue();

		try {
			IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI" );
			IAccPartnerRelationshipList list = iPartnerMgrAPI.getListOfChildren( partnerKey );
			ListIterator iter = list.getIterator();
			while( iter.hasNext() ){
				IAccPartnerRelationship child = (IAccPartnerRelationship) iter.next();
				Long childKey = child.getPartnerKey();
				String childName = currentPath + " / " + child.getPartnerName();
				Long childParentCode = child.getParentCode();
				long childParentCodeValue = -1;
				if( childParentCode != null ){
					childParentCodeValue = childParentCode.longValue();
				}
				if( ( childKey.longValue() != sourcePartnerKeyValue ) && ( childParentCodeValue != 20 ) && ( childParentCodeValue != 30 ) ){
					LookupResult lr = new LookupResult( childKey.intValue(), childName );
					returnVector.add( lr );
				}
				addDescendantsToUserTargetLookupResultsVector( childKey, returnVector, childName, sourcePartnerKey );
			}
		} catch( ProfileMgrException pme ) {
			throw pme;
		} catch( ICCException iccException ){
			throw new ProfileMgrException( iccException );
		}
	}


	//SHOULD BE CALLED WHEN A USER IS MOVED OR DELETED
	//only the LEAD ROLE should be set in this function not the MANDATORY ROLEs
	/**
	 * If no user of the partner has the sales executive function, assigns it to the oldest user
	 * holding the sales function.
	 */
	public static synchronized void untargetedAssignLeadAdministratorRole( Long partnerKey, String userTypeName ) throws ProfileMgrException {
		String salesExecutiveFunction = null;
		String salesFunction = null;

		if( ( "DirectUser".equals( userTypeName ) == false ) && ( "EnterpriseUser".equals( userTypeName ) == false ) ) {
			return;
		}
		salesExecutiveFunction = LeadMgmtUtilities.getSalesExecutiveFunction( userTypeName );
		salesFunction  = LeadMgmtUtilities.getSalesFunction( userTypeName );
		if( ( salesExecutiveFunction == null ) || ( salesFunction == null ) ){
			return;
		}

		try {
			ArrayList functionsOfInterest = new ArrayList();
			functionsOfInterest.add( salesExecutiveFunction );
			functionsOfInterest.add( salesFunction );

			// Search for those users of the partner who have the sales or sales executive function.
			IDsQuery functionQuery = QueryHelper.newWhereClause( "Function", DsQueryOperators.EQUALS, functionsOfInterest );
			IDsQuery partnerQuery = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, partnerKey );
			IDsQuery combinedQuery = QueryHelper.addSubquery( partnerQuery, DsQueryOperators.AND, "UserKey", "UserXFunction", functionQuery );


			UserListBean userList = (UserListBean) OMWrapper.getObjectByName( "com.selnolia.bean.simple.UserListBean" );
			// Ascending UserKey order makes the first entry, the one chosen below, the user with
			// the lowest key.
			userList.addSort( "UserKey", true );
			userList.restore( null, combinedQuery );
			QueryHelper.freeQuery( combinedQuery );

			if( userList.getCount() > 0 ){

				// nothing to do if any of them already has the sales executive function
				ListIterator iter = userList.getIterator();
				while( iter.hasNext() ){
					UserBean user = (UserBean) iter.next();

					Iterator userXFunctionIter = user.getUserXFunctionIterator();

					String functionName;
					while( userXFunctionIter.hasNext() ){
						UserXFunctionBean userXFunction = (UserXFunctionBean) userXFunctionIter.next();
						functionName = userXFunction.getFunction();
						if( functionName.equals( salesExecutiveFunction ) ){
							return;
						}
					}
				}
				// If got here, then no one has the sales executive function.
				iter = userList.getIterator();

				// Get the *oldest* member of the partner node and assign the lead admin function.
				UserBean user = (UserBean) iter.next();

				// Replace the sales function with the sales executive function.
				Set userFunctions = new HashSet();
				Iterator userXFunctionIter = user.getUserXFunctionIterator();
				while( userXFunctionIter.hasNext() ) {
					UserXFunctionBean userXFunction = (UserXFunctionBean) userXFunctionIter.next();
					String functionName =  userXFunction.getFunction();
					if( !functionName.equals( salesFunction ) ){
						userFunctions.add( functionName );
					}
					//user has a userXFunction attached delete it.
					((IDataBeanIterator) userXFunctionIter).erase();
				}

				userFunctions.add( salesExecutiveFunction );
				Iterator iterUserFunctions = userFunctions.iterator();
				while( iterUserFunctions.hasNext() ) {
					String functionName = (String) iterUserFunctions.next();
			  		UserXFunctionBean userXFunction = (UserXFunctionBean) OMWrapper.getObject( UserXFunctionBean.class );
			  		userXFunction.setFunction( functionName );
			  		userXFunction.setUpdatedBy( SelnoliaAppEnv.getCurrentSession().getUser().getUserKey() );
			  		userXFunction.setCreatedBy( SelnoliaAppEnv.getCurrentSession().getUser().getUserKey() );
					user.addUserXFunction( userXFunction );
				}

				// The role string is rebuilt from scratch. It holds the mandatory roles of the
				// partner's domain plus the roles each function grants under this user type. Any
				// other role the user had is dropped. The HashSet leaves the role order
				// unspecified.
				Set userRoles = new HashSet();
				// retrieve the appropriate user type.
				UserType entitlementUT = EntitlementFactory.getRepository().findUserType( userTypeName );

				// add the mandatory roles of the partner's domain
				IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
				Domain partnerDomain = iPartnerMgrAPI.getDomain( user.getPartnerKey() );
				Set entitlementRoles = entitlementUT.findMandatoryRoles( partnerDomain );
				Iterator iterEntitlementRoles = entitlementRoles.iterator();
				while( iterEntitlementRoles.hasNext() ){
					Role entitlementRole = (Role) iterEntitlementRoles.next();
					userRoles.add( entitlementRole.getRoleName() );

				}

				// add appropriate roles
				userXFunctionIter = user.getUserXFunctionIterator();
				while( userXFunctionIter.hasNext() ){
					UserXFunctionBean userXFunction = (UserXFunctionBean) userXFunctionIter.next();
					String functionName = userXFunction.getFunction();

					// add the roles the user type grants for this function
					UserFunction function = EntitlementFactory.getRepository().findUserFunction( functionName );
					Collection roles = entitlementUT.findRolesForFunction( function );
					Iterator iterRoles = roles.iterator();
					while( iterRoles.hasNext() ){
						Role role = (Role) iterRoles.next();

						String roleName = role.getRoleName();
						userRoles.add( roleName );
					}
				}

				StringBuffer rolesString = new StringBuffer();
				Iterator iterRoles = userRoles.iterator();
				while( iterRoles.hasNext() ){
					String roleName = (String) iterRoles.next();
					rolesString.append( roleName );
					if( iterRoles.hasNext() ) {
						rolesString.append( "," );
					}
				}
				user.setRoles( rolesString.toString() );
				user.persist();
		        log.info( "Attempting to change role " + rolesString.toString() + " to user " + user.getUserLogin() + " because " + salesExecutiveFunction + " was unassigned from only other lead admin" );
			}
		} catch( ICCException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Keeps the sales executive function only for the user with validUserKey; other users of the partner
	 * holding it get the sales function instead.
	 */
	public static synchronized void ensureOneLeadAministratorRole( Long partnerKey, String userTypeName, Long validUserKey ) throws ProfileMgrException {
		String salesExecutiveFunction = null;
		String salesFunction = null;

		if( ( "DirectUser".equals( userTypeName ) == false ) && ( "EnterpriseUser".equals( userTypeName ) == false ) ) {
			return;
		}
		salesExecutiveFunction = LeadMgmtUtilities.getSalesExecutiveFunction( userTypeName );
		salesFunction  = LeadMgmtUtilities.getSalesFunction( userTypeName );
		if( ( salesExecutiveFunction == null ) || ( salesFunction == null ) ){
			return;
		}

		try {
			ArrayList functionsOfInterest = new ArrayList();
			functionsOfInterest.add( salesExecutiveFunction );

			// Search for those users who currently have the salesExecutiveFunction function.
			IDsQuery functionQuery = QueryHelper.newWhereClause( "Function", DsQueryOperators.EQUALS, functionsOfInterest );
			IDsQuery partnerQuery = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, partnerKey );
			IDsQuery combinedQuery = QueryHelper.addSubquery( partnerQuery, DsQueryOperators.AND, "UserKey", "UserXFunction", functionQuery );
			UserListBean userList = (UserListBean) OMWrapper.getObjectByName( "com.selnolia.bean.simple.UserListBean" );
			userList.addSort( "UserKey", true );
			userList.restore( null, combinedQuery );
			QueryHelper.freeQuery( combinedQuery );

			if( userList.getCount() > 0 ){
				// Loop through all the users and remove the sales executive function apart from the passed in userKey
				ListIterator iter = userList.getIterator();
				while( iter.hasNext() ){

					UserBean user = (UserBean) iter.next();


					// Rebuild the user's functions.
					Set userFunctions = new HashSet();
					Iterator userXFunctionIter = user.getUserXFunctionIterator();
					while( userXFunctionIter.hasNext() ) {
						UserXFunctionBean userXFunction = (UserXFunctionBean) userXFunctionIter.next();
						String functionName =  userXFunction.getFunction();
						// The user with validUserKey keeps every function unchanged.
						if (user.getUserKey().equals(validUserKey)) {
							userFunctions.add(functionName);
						} else if( !functionName.equals( salesExecutiveFunction ) ){
							userFunctions.add( functionName );
						} else {
							userFunctions.add( salesFunction );
						}
						//user has a userXFunction attached delete it.
						((IDataBeanIterator) userXFunctionIter).erase();
					}

					if (user.getUserKey().equals(validUserKey)) {
						userFunctions.add(salesExecutiveFunction);
					}

					Iterator iterUserFunctions = userFunctions.iterator();
					while( iterUserFunctions.hasNext() ) {
						String functionName = (String) iterUserFunctions.next();
				  		UserXFunctionBean userXFunction = (UserXFunctionBean) OMWrapper.getObject( UserXFunctionBean.class );
				  		userXFunction.setFunction( functionName );
				  		userXFunction.setUpdatedBy( SelnoliaAppEnv.getCurrentSession().getUser().getUserKey() );
				  		userXFunction.setCreatedBy( SelnoliaAppEnv.getCurrentSession().getUser().getUserKey() );
						user.addUserXFunction( userXFunction );
					}

					// Roles are rebuilt the same way as in untargetedAssignLeadAdministratorRole,
					// replacing the whole stored string.
					Set userRoles = new HashSet();

					// retrieve the appropriate user type.
					UserType entitlementUT = EntitlementFactory.getRepository().findUserType( userTypeName );

					// add the mandatory roles of the partner's domain
					IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName( "com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
					Domain partnerDomain = iPartnerMgrAPI.getDomain( user.getPartnerKey() );
					Set entitlementRoles = entitlementUT.findMandatoryRoles( partnerDomain );
					Iterator iterEntitlementRoles = entitlementRoles.iterator();
					while( iterEntitlementRoles.hasNext() ){
						Role entitlementRole = (Role) iterEntitlementRoles.next();

						userRoles.add( entitlementRole.getRoleName() );

					}

					// add appropriate roles
					userXFunctionIter = user.getUserXFunctionIterator();
					while( userXFunctionIter.hasNext() ){
						UserXFunctionBean userXFunction = (UserXFunctionBean) userXFunctionIter.next();
						String functionName = userXFunction.getFunction();

						// add the roles the user type grants for this function
						UserFunction function = EntitlementFactory.getRepository().findUserFunction( functionName );
						Collection roles = entitlementUT.findRolesForFunction( function );
						Iterator iterRoles = roles.iterator();
						while( iterRoles.hasNext() ){
							Role role = (Role) iterRoles.next();

							String roleName = role.getRoleName();
							userRoles.add( roleName );
						}
					}

					StringBuffer rolesString = new StringBuffer();
					Iterator iterRoles = userRoles.iterator();
					while( iterRoles.hasNext() ){
						String roleName = (String) iterRoles.next();
						rolesString.append( roleName );
						if( iterRoles.hasNext() ) {
							rolesString.append( "," );
						}
					}
					user.setRoles( rolesString.toString() );
					user.persist();
			        log.info( "Attempting to change role " + rolesString.toString() + " to user " + user.getUserLogin() + " because " + salesExecutiveFunction + " was unassigned from only other lead admin" );
				}
			}
		} catch( ICCException e ) {
			throw new ProfileMgrException( e );
		}
	}

	/**
	 * Drops every token exactly equal to roleToRemove. Tokens are not trimmed, and empty tokens
	 * vanish. For example, "A,SalesManager,,B" without "SalesManager" gives "A,B".
	 */
	protected static String removeRoleFromString( String oldRoles, String roleToRemove ) {
		StringBuffer newRoles = new StringBuffer();
		StringTokenizer tokenizer = new StringTokenizer( oldRoles, "," );
		while( tokenizer.hasMoreTokens() ){
			String currentRole = tokenizer.nextToken();
			if( !currentRole.equals( roleToRemove ) ){
				if( newRoles.length() > 0 ){
					newRoles.append( "," );
				}
				newRoles.append( currentRole );
			}
		}
		return newRoles.toString();
	}



	/**
	 * Reset the search query for user list. Specifically removes 'UserList.ListQuery'
	 * session attribute, which in effect, clears search criteria from user list screen.
	 */
	public void resetUserSearchQuery() {
		SelnoliaSession session = getSession();
		session.removeAttribute("UserList.ListQuery");
	}

	/**
	 * Get a IAccUserXFunctionList instance with optional query and sort criteria.
	 *
	 */
	public IAccUserXFunctionList getUserXFunctionList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws ProfileMgrException {
		try {
			UserXFunctionListBean functionList = (UserXFunctionListBean)OMWrapper.getObject(UserXFunctionListBean.class);
			if( sortDefinitions != null ){
			      int count = sortDefinitions.size();
						for(int i=0;i<count;i++) {
							SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
							functionList.addSort(sort.getSortBy(),sort.getAscending());
						}
			}

			functionList.restore( dataContext, dsQuery );
			return functionList;

		} catch( ICCException e ) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * Given a user status code, a partner status code and an inherited partner
	 * status code, returns the highest of the three codes. Missing codes count as open.
	 *
	 */
	public Long getResultantUserStatus(Long userStatusCode, Long partnerStatusCode, Long inheritedPartnerStatusCode) {
		ArrayList statusCodes = new ArrayList();

		if(userStatusCode == null){
			userStatusCode = IRdUserContactHelper.USER_STATUS_OPEN;
		}
		if(partnerStatusCode == null){
			partnerStatusCode = IRdPartnerHelper.PARTNER_STATUS_OPEN;
		}
		if(inheritedPartnerStatusCode == null){
			inheritedPartnerStatusCode = IRdPartnerHelper.PARTNER_STATUS_OPEN;
		}
		statusCodes.add(userStatusCode);
		statusCodes.add(partnerStatusCode);
		statusCodes.add(inheritedPartnerStatusCode);

		Collections.sort(statusCodes);
		return (Long) statusCodes.get(statusCodes.size()-1);

    }

	/**
	 * Returns an IDsQuery, based on the given storefrontKey, which will limit
	 * user lists to users of a hosted partner.
	 */
	public IDsQuery getHostedPartnerLimitingQuery(Long storefrontKey) throws ProfileMgrException {
		try {
			IStorefrontAPI iStorefrontAPI = (IStorefrontAPI)OMWrapper.getObject( IStorefrontAPI.class );
			return iStorefrontAPI.getQueryForStorefront( storefrontKey, 10 );

		} catch (Exception e) {
			throw new ProfileMgrException(e);
		}
	}

	/**
	 * For a given user contact, determines what it's namespace is.  To do this, it determines what partner the user contact belongs
	 * too, and if there are any partner relationship/s, who the root partner is, and then the current storefront to see if the user belongs to
	 * it.
	 *
	 * Returns a String representing this namespace.
	 *
	 */
	public String getAuthenticationNamespaceForUser( IRdUserContact userContact ) throws ProfileMgrException {
		ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");

		if (userContact == null){
			throw new ProfileMgrException(bundle.getString("getAuthenticationNamespaceForUserPassedNullUserContact"));
		}

		if (userContact.getUserLogin() == null){
			throw new ProfileMgrException(bundle.getString("getAuthenticationNamespaceForUserMissingUserLogin"));
		}

		// The namespace used to authenticate the user.
		//
		// Default to the user's storefront key if no other rules apply.
		Long namespaceKey = userContact.getStorefrontKey();

		try{
			IStorefrontContext iStorefrontContext = (IStorefrontContext) OMWrapper.getObject( IStorefrontContext.class );

			IStorefront defaultStorefront = iStorefrontContext.getDefaultStorefront();

			Long usersPartnerKey = userContact.getPartnerKey();
			// A user of the default storefront's partner is not a hosted storefront's user, whatever
			// the contact's own flag says: its namespace is its storefront key (-1).
			Boolean isStorefront = Boolean.FALSE;
			if ( usersPartnerKey.equals( defaultStorefront.getPartner().getPartnerKey() ) ) {
				isStorefront = Boolean.FALSE;
			} else {
				isStorefront = userContact.getStorefront();
			}
			// If the user contact belongs to a storefront, use its root partner as the namespace,
			// or the user contact's partner key if there is no root partner.
			if ( (isStorefront != null) && isStorefront.booleanValue() ) {
				namespaceKey = userContact.getRootPartnerKey();

				if ( namespaceKey == null ) {
					namespaceKey = userContact.getPartnerKey();
				}
			}

		} catch ( ObjMgrException e ){
			throw new ProfileMgrException(e);
		}

		// When neither storefront rule applies, the namespace stays the contact's storefront key.
		return namespaceKey.toString();
	}

	public String getAuthenticationNamespace()
		throws ProfileMgrException
	{
		// Returns null when there is no current storefront key.
		Long storefrontKey=StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
		if(storefrontKey!=null){
			return storefrontKey.toString();
		}
		else{
			return null;
		}
	}
	 /**
	   * Returns the userKey of the anonymous user corresponding to the authentication namespace, which will be the partner the storefrontKey belongs to. Will return null if no such user is found.
	   *
	   */
	public Long getAnonymousUserKeyForAuthenticationNamespace( String namespace )
	  throws ProfileMgrException {
	  //If null or not related to a storefront, it is not part of a hosted partner.
	  if (namespace == null){
		  return null;
	  }
	  // See if it is a storefront key
	  Long storefrontKey = null;
	  try{
		  // Only a namespace that parses as a number is treated as a storefront key. "1042" is
		  // looked up, while "abc" returns null.
		  storefrontKey = new Long (namespace);
	  }catch (NumberFormatException nfe){
		  // The namespace is not a storefront key.  Therefore a storefront key does not exist.
		  return null;
	  }

	  try{
		  IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI) OMWrapper.getObjectByName ("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
		  return iPartnerMgrAPI.getAnonymousUserKeyForStorefront( storefrontKey );
	  }catch ( ICCException e ){
		  throw new ProfileMgrException(e);
	  }
  }
}
