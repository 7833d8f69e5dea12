package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.IPriceListAssignment;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerAssignments;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchy;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerHierarchyNode;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerStatusUpdate;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.SortDefinition;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.api.dcm.entitlement.Group;
import com.selnolia.api.dcm.entitlement.GroupContext;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.GroupBean;
import com.selnolia.bean.simple.IAccLightWeightGroupList;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IAccListWeightPartnerList;
import com.selnolia.bean.simple.IAccPartnerLeadList;
import com.selnolia.bean.simple.IAccPartnerProductCategory;
import com.selnolia.bean.simple.IAccPartnerRelationshipList;
import com.selnolia.bean.simple.IAccPartnerTerritory;
import com.selnolia.bean.simple.IAccUser;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IAccUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.LightWeightGroupListBean;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.LightWeightPartnerListBean;
import com.selnolia.bean.simple.ListWeightPartnerListBean;
import com.selnolia.bean.simple.NodeXPartnerAssignmentBean;
import com.selnolia.bean.simple.NodeXPartnerAssignmentListBean;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.bean.simple.PartnerProductCategoryBean;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.PartnerRelationshipListBean;
import com.selnolia.bean.simple.PartnerTerritoryBean;
import com.selnolia.bean.simple.UserXHiddenPartnerAddressesBean;
import com.selnolia.bean.simple.UserXHiddenPartnerAddressesListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ProfileMgr's implementation of the Partner Manager Business API.
 *
 */
public class PartnerMgrBizAPI implements IPartnerMgrAPI {
    private static final Logger log = LogManager.getLogger(PartnerMgrBizAPI.class);
    protected static final String DEFAULT_BUSINESS_TRANSACTION = "SELL";
    /**
     * Placeholder type and level code given to every new partner by getNewPartnerHelper.
     */
    protected static final Long NOT_APPLICABLE = new Long(9999999);
    protected static final Long COMMERCE_CATEGORY_DIRECT = new Long(2);
    // caching items
    protected static final String CACHED_USER_PARTNER = "ProfileMgr_LoggedInUserCachedLightWeightPartner";
   /**
    * This constant is for the XMLMessageVersion partner helper attribute.
    * The possible value of the XMLMessageVersion attribute is dXML 4.0 .
    */
   protected static final String DEFAULT_XML_MSG_VERSION = "dXML 4.0";
   // cached lookup data
   private static LookupResult[] arrayOfDistributorLookupResults = null;
   private static ArrayList customerParentCodes = null;
   static {
     // Parent codes 20 and 30 mark customers. isCustomerParentCode, validityCheckNodeMove and the
     // move-target listing test these two values directly, so a change here must be repeated in
     // all of them.
     customerParentCodes = new ArrayList( 2 );
     customerParentCodes.add( new Long( 20 ) );
     customerParentCodes.add( new Long( 30 ) );
   }
   /**
    * The shared hierarchy used when session caching is off.
    */
   protected static IPartnerHierarchy iPartnerHierarchy = null;
   /**
    * This is the session cache key.
    */
   protected static final String HIERARCHY_SESSION_CACHE_KEY =
     "ProfileMgr.SessionHierarchyCache";

  /**
   * Keyed by storefront key and filled by getRegisteredUserPartnerKeyForStorefront. The two maps
   * below are filled by the two anonymous-user lookups.
   */
  protected static Hashtable REGISTERED_USER_PARTNERKEY_MAP =
     new Hashtable();
  // map to cache for anonymous user partnerkeys
  protected static Hashtable ANONYMOUS_USER_PARTNERKEY_MAP =
     new Hashtable();
  // map to cache for anonymous user keys
  protected static Hashtable ANONYMOUS_USERKEY_MAP =
     new Hashtable();

   /**
    * Holds two maps in the global cache, PartnerID to PartnerKey and PartnerKey to PartnerID. They
    * are read, changed and stored back as whole HashMaps, so every change must be followed by a
    * store.
    */
   protected static final GlobalCache globalCache = GlobalCacheManager.getGlobalCache();
   protected static final String PARTNER_ID_X_PARTNER_KEY_MAP_KEY = "ProfileMgr PartnerID x PartnerKey Map";
   protected static final String PARTNER_KEY_X_PARTNER_ID_MAP_KEY = "ProfileMgr PartnerKey x PartnerID Map";

   /**
    * Given a groupKey, finds the partnerkey for the group.
    *
    * @param groupKey  The input groupKey
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
    public Long getPartnerKeyForGroupKey( Long groupKey )
      throws ProfileMgrException {

      try {
        GroupBean groupBean = (GroupBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GroupBean");

        // Build a data source query to get the requested groupBean
        groupBean.setGroupKey( groupKey );
        groupBean.restore();
        return groupBean.getPartnerKey();
      } catch ( ICCException e ) {
        throw new ProfileMgrException( e );
      }

    }

    /**
    * Utility method which determines if a group is an "enterprise group". A group
    * is considered an enterprise group if the partner associated with the group is an
    * enterprise partner.
    *
    * @return  true if the group is an enterprise group, false otherwise
    * @param groupKey  The input groupKey
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public boolean isEnterpriseGroup( Long groupKey )
     throws ProfileMgrException {

     // A group is an enterprise group when its partner's hierarchy root is the current
     // storefront's partner.
     Long partnerKey = getPartnerKeyForGroupKey( groupKey );
     return isEnterprisePartner( partnerKey );
   }

    /**
    * Given a groupKey, gets the associated group helper.
    *
    * @param p_groupKey  The input groupKey
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
    public IAccGroupHelper getGroupHelper( Long p_groupKey )
      throws ProfileMgrException {

      try {
        GroupBean groupBean = (GroupBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GroupBean");

        // Build a data source query to get the requested groupBean
        groupBean.setGroupKey( p_groupKey );
        groupBean.restore();
        return (GroupHelper)OMWrapper.getObject(GroupHelper.class, groupBean);
      } catch ( ICCException ex ){
        throw new ProfileMgrException( ex );
      }

    }

   /**
    * Given a partnerKey, gets the associated group helper.
    *
    * @param partnerKey  The input partnerKey
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
    public IAccGroupHelper getGroupHelperGivenPartnerKey( Long p_partnerKey )
        throws ProfileMgrException {

        return getGroupHelperGivenPartnerKey( p_partnerKey, true );
    }

    /**
    * Given a partnerKey, gets the associated group helper.
    *
    * @param partnerKey  The input partnerKey
    * @param doAccessCheck  A flag indicating if an access check is needed
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public IAccGroupHelper getGroupHelperGivenPartnerKey(
         Long p_partnerKey, boolean doAccessCheck )
      throws ProfileMgrException {

      try {
         // The flag turns the data layer's access check on or off for this single restore.
         DataContext dataContext = new DataContext();
         if ( doAccessCheck ) {
            dataContext.enableAccessCheck();
         } else {
            dataContext.disableAccessCheck();
         }

         IDsQuery dsQuery = QueryHelper.newWhereClause( "PartnerKey",
               DsQueryOperators.EQUALS, p_partnerKey );

         GroupBean groupBean =(GroupBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GroupBean");
         groupBean.restore( dataContext, dsQuery );
         QueryHelper.freeQuery( dsQuery );
         return (GroupHelper)OMWrapper.getObject(GroupHelper.class, groupBean);
      } catch ( ICCException ex ){
         throw new ProfileMgrException( ex );
      }
   }

    /**
    * Given a partnerKey, gets the associated groupKey.
    *
    * @param partnerKey  The input partnerKey
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public Long getGroupKeyGivenPartnerKey( Long p_partnerKey )
      throws ProfileMgrException {

      GroupContext groupContext =
            AccessControlFactory.getGroupContext( getSessionUser(), false );

      // Only groups in the session user's group context are found. A missing group throws with a
      // localized message rather than returning null.
      Group contextGroup = groupContext.findGroupByPartnerKey( p_partnerKey );
      if ( contextGroup == null ) {
         ResourceBundle bundle = SelnoliaI18N.getBundle(
               "com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
         throw new ProfileMgrException(
               bundle.getString( "CMGT_E_CANT_GET_GROUP_INFO_FOR_PARTNER" ) );
      }
      Long groupKey = contextGroup.getGroupKey();
      return groupKey;
   }

    /**
    *  Creates a new PartnerHelper. To create a partner using a
    *  helper, obtain a new PartnerHelper and set its data values. Then,
    *  persist it by calling savePartnerHelper. This should set any defaults
    *  for the PartnerBean to ensure no constraints are violated when inserting.
    *  A unused new AddressBean should also be created.
    *
   *  @param userKey - The key of the user creating this helper
    *  @return an initialized PartnerHelper which has all default values set.
    */
   public IAccPartnerHelper getNewPartnerHelper( Long userKey )
      throws ProfileMgrException {

      try {
        PartnerBean partnerBean = (PartnerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerBean");
        PartnerHelper partnerHelper =
           (PartnerHelper)OMWrapper.getObject(PartnerHelper.class, partnerBean);

        // The creating user is recorded as creator, last updater and owner.
        partnerBean.setCreatedBy( userKey );
        partnerBean.setUpdatedBy( userKey );
        partnerBean.setOwnedBy( userKey );
        partnerBean.setBusinessTransaction( this.DEFAULT_BUSINESS_TRANSACTION );

        // create a new main/billing address for the partner
        partnerHelper.addNewInitializedAddress( userKey );
      //assign default new phone object
     partnerHelper.addNewInitializedPhone(userKey, 10, "");

     // These defaults let a new partner be inserted without setting them: status "A", type and
     // level codes NOT_APPLICABLE, and XML version "dXML 4.0". The business transaction "SELL" is
     // set above.
     partnerBean.setStatus("A");
     partnerBean.setPartnerLevelCode(this.NOT_APPLICABLE);
     partnerBean.setPartnerTypeCode(this.NOT_APPLICABLE);
     partnerBean.setXMLMessageVersion(this.DEFAULT_XML_MSG_VERSION);
     Long defaultCurrencyCode = APIPriceListAttribute.getDefaultCurrencyCode();
     // When the pricing default currency is unset, code 23 is used.
     if (defaultCurrencyCode == null) {
       defaultCurrencyCode = new Long(23);
     }
     partnerBean.setCreditCurrencyCode(defaultCurrencyCode);

        return partnerHelper;
      } catch ( ICCException e ){
         throw new ProfileMgrException( e );
      }
   }

    /**
     *  Creates a new PartnerHelper. To create a partner using a
     *  helper, obtain a new PartnerHelper and set its data values. Then,
     *  persist it by calling savePartnerHelper. This should set any defaults
     *  for the PartnerBean to ensure no constraints are violated when inserting.
     *  A unused new AddressBean should also be created.
     *
     *  A new partner created with a parent partner takes over the parent's
     *  types, commerce category, organization type, storefront, product
     *  categories and territories.
     *
     *  @param userKey - The key of the user creating this helper
     *  @param parentKey - The key of the parent partner
     *  @param parentTypeCode - not used
     *  @return an initialized PartnerHelper which has all default values set.
     */
    public IAccPartnerHelper getNewPartnerHelper( Long userKey, Long parentKey,
                                                  Long parentTypeCode )
       throws ProfileMgrException {

      try {
        PartnerHelper partnerHelper =
           (PartnerHelper) getNewPartnerHelper( userKey );
        PartnerBean partnerBean = (PartnerBean) partnerHelper.getIAccDataBean();
        Long rootPartnerKey = null;
        Long sellerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();

        // With a parent, the new partner copies the parent's type, level, commerce category,
        // organization type, storefront, product categories and territories. It also gets parent
        // code 10 whatever parentTypeCode holds. Without a parent it keeps the defaults, the
        // current storefront and no root.
        if( parentKey != null ){
          // The child partner's types will be the same as those of the parent partner
          parentTypeCode = new Long( 10 );
          partnerBean.setParentCode( parentTypeCode );
          partnerBean.setParentKey( parentKey );

            // get the parent partner
            PartnerHelper parentHelper = (PartnerHelper)getPartnerHelper( parentKey );
            PartnerBean parentBean = (PartnerBean)parentHelper.getIAccDataBean();
            // If this parent's root is null then the parent becomes the root
            // otherwise the parent's root relationship is used.
            rootPartnerKey = parentBean.getRootPartnerKey();
            if( rootPartnerKey == null ){
              // A parent without a root key is itself a root and becomes the child's root.
              // Example: parent 4 with root 1 gives the child root 1, and parent 1 with no root
              // also gives root 1.
              rootPartnerKey = parentKey;
            }
            // The seller of the new partner is the same as the seller of the parent
            sellerKey = parentBean.getStorefrontKey();
            // Set all other partner information
            partnerBean.setPartnerTypeCode( parentBean.getPartnerTypeCode() );
            partnerBean.setPartnerLevelCode( parentBean.getPartnerLevelCode() );
            partnerBean.setCommerceCategory( parentBean.getCommerceCategory() );
            partnerBean.setOrganizationType( parentBean.getOrganizationType() );
            partnerBean.setStorefront( parentBean.getStorefront() );

            // clone the parent's product category and territories
            ListIterator iter = parentBean.getPartnerProductCategoryIterator();
            while( iter.hasNext() ){
              PartnerProductCategoryBean parentItem = (PartnerProductCategoryBean)iter.next();
              IAccPartnerProductCategory partnerItem = partnerHelper.addNewProductCategory( userKey );
              partnerItem.setCategoryKey( parentItem.getCategoryKey() );
            }

            iter = parentBean.getPartnerTerritoryIterator();
            while( iter.hasNext() ){
              PartnerTerritoryBean parentItem = (PartnerTerritoryBean)iter.next();
              IAccPartnerTerritory partnerItem = partnerHelper.addNewTerritory( userKey );
              partnerItem.setTerritoryKey( parentItem.getTerritoryKey() );
            }
        }
        // set the storefront
        partnerBean.setStorefrontKey( sellerKey );
        // set the root
        partnerBean.setRootPartnerKey( rootPartnerKey );

        return partnerHelper;
      } catch ( ProfileMgrException e1 ){
        throw e1;
      } catch ( ICCException e2 ){
        throw new ProfileMgrException( e2 );
      }
    }

    /**
    *  Gets an existing PartnerHelper.
    *
    *  @param partnerKey - The key of the partner you want
    *  @return the PartnerHelper of the partner.
    */
    public IAccPartnerHelper getPartnerHelper( Long partnerKey )
      throws ProfileMgrException {

      return getPartnerHelper( partnerKey, true );
    }

    /**
    *  Gets an existing PartnerHelper.
    *
    *  @param partnerKey - The key of the partner you want
    *  @param doAccessCheck - A flag indicating if an access check is needed
    *  @return the PartnerHelper of the partner.
    */
   public IAccPartnerHelper getPartnerHelper( Long partnerKey,
                                              boolean doAccessCheck )
      throws ProfileMgrException {

      try {
        PartnerBean partnerBean = (PartnerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerBean");
        IDsQuery dsQuery = QueryHelper.newWhereClause( "PartnerKey",
            DsQueryOperators.EQUALS, partnerKey );
        DataContext dataContext = new DataContext();
        if( doAccessCheck ){
           dataContext.enableAccessCheck();
        } else {
           dataContext.disableAccessCheck();
        }
        partnerBean.restore( dataContext, dsQuery );
        QueryHelper.freeQuery( dsQuery );
        return (PartnerHelper)OMWrapper.getObject(PartnerHelper.class, partnerBean);
      } catch ( ICCException e ){
        throw new ProfileMgrException( e );
      }
    }

    /**
    *  Saves a PartnerHelper to persistent storage.
    *
    *  @param partnerHelper - the Partner Helper to persist
    */
    public void savePartnerHelper( IAccPartnerHelper partnerHelper )
      throws ProfileMgrException {

       PartnerHelperPersister persister = null;

       try {
         persister = (PartnerHelperPersister)
            OMWrapper.getObject(PartnerHelperPersister.class, partnerHelper );
       } catch ( ICCException e ){
         throw new ProfileMgrException( e );
       }
       // Checking and saving happen inside the persister. Only a failure to create the persister
       // is wrapped here.
       persister.checkAndSave();
    }

    /**
    *   Gets the partner key of the Enterprise partner object.
    *
    *   @return The partnerKey of the current Enterprise partner.
    */

    public Long getRootEnterprisePartnerKey() throws ProfileMgrException {

      try{
          // The enterprise partner is the partner of the current storefront. Any failure, checked
          // or unchecked, is wrapped.
          Long currentStorefrontKey = StorefrontContext.getStorefrontContext().
                                         getCurrentStorefrontPartnerKey();
          return currentStorefrontKey;
       }
      catch( Exception e ){
        throw new ProfileMgrException( e );
      }


    }

    /**
    * Gets the group key of the Enterprise partner object.
    *
    * @return The groupKey of the current Enterprise partner.
    */
    public Long getRootEnterpriseGroupKey()
        throws ProfileMgrException {

        // The group is looked up with the access check on.
        IAccGroupHelper iAccGroupHelper =
                getGroupHelperGivenPartnerKey(getRootEnterprisePartnerKey());

        if( iAccGroupHelper != null  ) {
            return iAccGroupHelper.getDataBean().getGroupKey();
        }
        return null;
    }

    /**
    *  Returns an Enterprise PartnerHelper.
    *
    *   @return The Enterprise PartnerHelper for this application.
    */
    public IAccPartnerHelper getEnterprisePartnerHelper()
      throws ProfileMgrException {

      // The enterprise partner is read without the access check.
      return getPartnerHelper( getRootEnterprisePartnerKey(), false );
    }

    /**
    *   Checks to see if the root partner of the passed in partnerKey is the
    *   partner of the current storefront. If it is, returns true.
    *
    *   @param Long - partnerKey
    *   @return true - this is the enterprise Key, false - it is not the Enterprise Key.
    */
   public boolean isEnterprisePartner( Long partnerKey ) {
     if ( partnerKey == null ) {
       return false;
     }
     try {
       // A partner counts as enterprise when its hierarchy root is the current storefront's
       // partner; a partner with no root is its own root. Any ICCException reads as false.
       Long rootPartnerKey = getRootPartnerKey(partnerKey);
       Long currentStorefrontKey =
          StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
       if (rootPartnerKey == null || rootPartnerKey.intValue()!=currentStorefrontKey.intValue())
           return false;
       return true;
     } catch (ICCException gcae) {
       return false;
     }
    }

  /**
   *  Checks to see if the passed in partnerKey is the partner for the anonymous user
   *
   *  @param Long - partnerKey
   *  @return true - is anonymous user partner, false - not anonymous user partner
   */
  public boolean isAnonymousUserPartner( Long partnerKey )
    throws ProfileMgrException{

    log.debug("<> isAnonymousUserPartner");

    if ( partnerKey == null ) {
      return false;
    }
    try {

      LightWeightPartnerBean partner = (LightWeightPartnerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
      IDsQuery query = QueryHelper.newWhereClause("PartnerKey",
          DsQueryOperators.EQUALS, partnerKey);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      partner.restore(context, query);
      QueryHelper.freeQuery(query);

      // Type code 2 marks the anonymous-user partner, and a null type code means not anonymous.
      // The partner is read without the access check.
      if (partner.getPartnerTypeCode() == null || partner.getPartnerTypeCode().longValue() != 2L ) {
        return false;
      } else {
        return true;
      }

    } catch (ICCException gcae) {
      throw new ProfileMgrException( gcae );
    }
  }

    /**
     * Gets the lightweight partner object from the currently logged in user.
     * Used for page caching optimization.
     *
     * @return The lightweight partner for the logged in user, or null
     * @exception ProfileMgrException  Thrown if an exception occurs
     */
    public IRdLightWeightPartner getLoggedInUsersLightWeightPartner()
        throws ProfileMgrException {

        return getLoggedInUsersLightWeightPartner( true );
    }

    /**
     * Gets the lightweight partner object from the currently logged in user.
     * Used for page caching optimization.
     *
     * @param doAccessCheck A flag indicating if an access check is needed
     * @return The lightweight partner for the logged in user, or null
     * @exception ProfileMgrException  Thrown if an exception occurs
     */
    protected IRdLightWeightPartner getLoggedInUsersLightWeightPartner( boolean doAccessCheck )
        throws ProfileMgrException {

        SelnoliaSession session = getSession();
        // After the first load the partner is cached in the session under CACHED_USER_PARTNER.
        // Later calls return it whatever doAccessCheck is, and nothing in this class clears it.
        // With no current user, null is returned and nothing is cached.
        IRdLightWeightPartner partner =
              (IRdLightWeightPartner)session.getAttribute(CACHED_USER_PARTNER);
        if( partner != null ){
            return partner;
        }
        // Check if there is a current user
        User user = getSessionUser();
        if( user == null ){
            return null;
        }
        Long partnerKey = user.getPartnerKey();
        partner = (IRdLightWeightPartner)getLightWeightPartner( partnerKey, doAccessCheck );
        session.setAttribute( CACHED_USER_PARTNER, partner );

        return partner;
    }

   /**
    * Gets a Partner Bean, given PartnerKey
    *
    * @param partnerKey  The input partnerKey
    * @return an IAccLightWeightPartner
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public IAccLightWeightPartner getLightWeightPartner(Long partnerKey)
      throws ProfileMgrException{

      return getLightWeightPartner( partnerKey, true );
   }

   /**
    * Gets a Partner Bean, given PartnerKey
    *
    * @param partnerKey  The input partnerKey
    * @param doAccessCheck  A flag indicating if an access check is needed
    * @param useCached  A flag indicating if to use cached value for logged in
    * @return an IAccLightWeightPartner
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public IAccLightWeightPartner getLightWeightPartner( Long partnerKey,
                                                        boolean doAccessCheck,
                                                        boolean useCached )
      throws ProfileMgrException{

       // The session copy is used only when partnerKey is the logged-in user's partner key.
       // Otherwise, or when the session yields null, a fresh query runs.
       IAccLightWeightPartner partnerBean = null;
       if(useCached){
           Long loggedInPartnerKey = CommerceUtils.getCurrentUsersPartnerKey();
           if(loggedInPartnerKey != null && loggedInPartnerKey.equals(partnerKey))
               partnerBean = (IAccLightWeightPartner)getLoggedInUsersLightWeightPartner( doAccessCheck );
       }

       if( partnerBean == null ){
            partnerBean = getLightWeightPartner( partnerKey, doAccessCheck);
       }
       return partnerBean;
   }


    /**
    * Gets a Partner Bean, given PartnerKey
    *
    * @param partnerKey  The input partnerKey
    * @param doAccessCheck  A flag indicating if an access check is needed
    * @return an IAccLightWeightPartner
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
   public IAccLightWeightPartner getLightWeightPartner( Long partnerKey, boolean doAccessCheck )
      throws ProfileMgrException{

      try{
         // if optimization needed - check if the partnerkey corresponds to the
         // logged in user and see if the partner obj can be taken from the
         // session cache

          DataContext dataContext = new DataContext();
         if( doAccessCheck ) {
            dataContext.enableAccessCheck();
         } else {
              dataContext.disableAccessCheck();
         }


        IDsQuery dsQuery = QueryHelper.newWhereClause("PartnerKey",
              DsQueryOperators.EQUALS, partnerKey);
         // Run the query
        LightWeightPartnerBean partnerBean =(LightWeightPartnerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");

        partnerBean.restore( dataContext, dsQuery );
        QueryHelper.freeQuery( dsQuery );

          // Return the value from the Partner Bean
          return partnerBean;
      } catch ( ICCException e ){
        throw new ProfileMgrException( e );
      }
   }
    /**
     *  Gets an existing Partner Bean by name
     *
     */
    public IAccLightWeightPartner getLightWeightPartner(String partnerName)
    throws ProfileMgrException{
        return getLightWeightPartner(partnerName,true);
    }

    /**
    *  Gets an existing Partner Bean by name(if found)
    *
    */
    public IAccLightWeightPartner getLightWeightPartner(String partnerName, boolean doAccessCheck)
      throws ProfileMgrException{

      try{
         // Setup the DataSource Query
         DataContext dataContext = new DataContext();

         if( doAccessCheck )
         {
            dataContext.enableAccessCheck();
         } else {
              dataContext.disableAccessCheck();
         }
         IDsQuery dsQuery = QueryHelper.newWhereClause("PartnerName",
                                          DsQueryOperators.EQUALS_IGNORE_CASE, partnerName);
         // Run the query
        LightWeightPartnerBean partnerBean = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
        partnerBean.restore( dataContext, dsQuery );
        QueryHelper.freeQuery( dsQuery );
          // Return the value from the Partner Bean
          return partnerBean;
      }
      catch ( ICCException e ){
        throw new ProfileMgrException( e );
      }
   }


   /**
   *  Gets an LightWeightPartnerListBean.
   *
   *  @return LightWeightPartnerSelectBean List
   */
  public IAccLightWeightPartnerList getLightWeightPartnerList(DataContext context,
                                                        IDsQuery where)
    throws ProfileMgrException {

    return getLightWeightPartnerList( context,where,null);
  }


   /**
   *  Gets an LightWeightPartnerListBean.
   *
   *  @return LightWeightPartnerSelectBean List
   */
  public IAccLightWeightPartnerList getLightWeightPartnerList(DataContext context,
                                                        IDsQuery where, Vector sortDefinitions)
    throws ProfileMgrException {

    try {
       LightWeightPartnerListBean partnerList = (LightWeightPartnerListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerListBean");
       // Sorts are added in Vector order before restore, so the first definition is the primary
       // sort.
       if(sortDefinitions != null){
          int count = sortDefinitions.size();
          for(int i =0; i < count ; i++){
            SortDefinition sort = (SortDefinition) sortDefinitions.elementAt( i );
            partnerList.addSort( sort.getSortBy(), sort.getAscending()  );
          }
       }
      partnerList.restore( context, where );
      return partnerList;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }


    /**
   *  Gets an ListWeightPartnerListBean.
   *
   *  @return ListWeightPartnerListBean List
   */
  public IAccListWeightPartnerList getListWeightPartnerList(DataContext context,
                                                        IDsQuery where, Vector sortDefinitions)
    throws ProfileMgrException {

    try {
       ListWeightPartnerListBean partnerList = (ListWeightPartnerListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ListWeightPartnerListBean");
       if(sortDefinitions != null){
          int count = sortDefinitions.size();
          for(int i =0; i < count ; i++){
            SortDefinition sort = (SortDefinition) sortDefinitions.elementAt( i );
            partnerList.addSort( sort.getSortBy(), sort.getAscending()  );
          }
       }
      partnerList.restore( context, where );
      return partnerList;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }

    /**
   *  Gets an LightWeightGroupListBean.
   */
    public IAccLightWeightGroupList getLightWeightGroupList(DataContext context, IDsQuery where)
      throws ProfileMgrException {

      try{
         LightWeightGroupListBean groupList = (LightWeightGroupListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightGroupListBean");
         groupList.restore( context, where );
         return groupList;
      }
      catch( ICCException e ){
         throw new ProfileMgrException( e );
      }
   }

    /**
   *  Gets a sorted LightWeightGroupListBean.
   */
    public IAccLightWeightGroupList getLightWeightGroupList(DataContext context, IDsQuery where, Vector sortDefinitions)
      throws ProfileMgrException {

      try{
         LightWeightGroupListBean groupList = (LightWeightGroupListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightGroupListBean");
        if (sortDefinitions != null) {
          int count = sortDefinitions.size();
          for (int i = 0; i < count; i++) {
            SortDefinition sort = (SortDefinition) sortDefinitions.elementAt(i);
            groupList.addSort(sort.getSortBy(), sort.getAscending());
          }
        }

         groupList.restore( context, where );
         return groupList;
      }
      catch( ICCException e ){
         throw new ProfileMgrException( e );
      }
   }

  /**
   * The returned vector holds a list of the given partnerKey and all of its ancestors,
   * in the form of a vector of LookupResult []. This list is returned in
   * the order in which they appear in the hierarchy, with the first elemnt being
   * the root.
   *
   *  @param partnerKey  The input partnerKey
   *  @return a Vector with all partner's ancestor relationships.
   *  @exception ProfileMgrException  Thrown if an exception occurs
   */
  public Vector getVectorOfAncestorLookupResults( Long partnerKey )
    throws ProfileMgrException {

    Vector returnVector = new Vector();
    Long nextKey = partnerKey;

    if( partnerKey == null ){
      return returnVector;
    }

    try {
      // The walk stops at the first partner without a parent key and reads one relationship row
      // per step. A failed restore at any step becomes a ProfileMgrException.
      while( nextKey != null ){
        PartnerRelationshipBean relationship =(PartnerRelationshipBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");

        relationship.setPartnerKey( nextKey );
        relationship.restore();
        int key = relationship.getPartnerKey().intValue();
        String name = relationship.getPartnerName();
        LookupResult result = new LookupResult( key, name );
        // Inserting at the front reverses the upward walk, so the root ends up first and the given
        // partner last. Example: partner 7 with parent 4, whose parent is root 1, yields [1, 4,
        // 7].
        returnVector.add( 0, result );

        // get the next parent key
        nextKey = relationship.getParentKey();
      }
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
    return returnVector;
  }

  /**
  * The returned vector holds a list of all of the descendants of the given partnerKey,
  * in the form of a vector of LookupResult [].
  *
  *  @param partnerKey  The input partnerKey
  *  @return a Vector with all partner's response descendant relationships.
  *  @exception ProfileMgrException  Thrown if an exception occurs
  */
  public Vector getVectorOfDescendantLookupResults( Long partnerKey )
    throws ProfileMgrException {

    Vector returnVector = new Vector();

    if( partnerKey == null ){
      return returnVector;
    }
    addDescendantsToVector( partnerKey, returnVector );
    return returnVector;
  }

  /**
   *   Gets the PartnerRelationshipListBean of all children of the given partner,
   *   sorted by name. This function is used for administration of a partner
   *   hierarchy. Null can be passed as a partnerKey, in which case an empty
   *   list is returned to the caller.
   *
   *  @param partnerKey  The input partnerKey
   *  @return A IAccPartnerRelationshipList that holds the list of children partnerbeans
   *  @exception ProfileMgrException  Thrown if an exception occurs
   */
  public IAccPartnerRelationshipList getListOfChildren( Long partnerKey )
    throws ProfileMgrException {

    try {
      PartnerRelationshipListBean list =(PartnerRelationshipListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipListBean");
      list.addSort( "PartnerName", true );

      // A null key returns the list unrestored and empty, still carrying the name sort.
      if( partnerKey != null ){
        IDsQuery query = QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, partnerKey );
        list.restore( null, query );
        QueryHelper.freeQuery( query );
      }
      return list;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }

  /**
   *   Given a storefrontKey, this will return the PartnerKey of the
   *   partner for registered users of the storefront.
   *
   * @param storefrontKey  The input storefrontKey
   * @return A partnerKey for a partner of the storefront whose PartnerTypeCode = 3, or null
   * @exception ProfileMgrException  Thrown if an exception occurs
   */
  public synchronized Long getRegisteredUserPartnerKeyForStorefront( Long storefrontKey )
    throws ProfileMgrException {


    // Results are cached per storefront in a static map. Only non-null keys are cached, and a
    // failed lookup returns null without caching, so the next call queries again. No method in
    // this class removes entries.
    if(storefrontKey==null)
       return null;
    // search the lookup Map.
    Long partnerKey = (Long) REGISTERED_USER_PARTNERKEY_MAP.get( storefrontKey );

    if( partnerKey != null ){
      return partnerKey;
    }

    try{
      // retreive the PartnerKey
      PartnerRelationshipBean relationship =(PartnerRelationshipBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");

      IDsQuery sellerKeyQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey );
      // Type code 3 marks the registered-user partner. The lookup runs without the access check.
      IDsQuery typeQuery = QueryHelper.newWhereClause("PartnerTypeCode", DsQueryOperators.EQUALS, new Long( 3L ));

      IDsQuery combinedQuery = QueryHelper.joinWhereClauses(sellerKeyQuery, DsQueryOperators.AND, typeQuery);

      DataContext context = new DataContext();
      context.disableAccessCheck();

      relationship.restore( context, combinedQuery );
      QueryHelper.freeQuery( combinedQuery );
      partnerKey = relationship.getPartnerKey();
      // update the lookup Map
      if( partnerKey != null ){
        REGISTERED_USER_PARTNERKEY_MAP.put( storefrontKey, partnerKey );
      }

    }
    catch (ICCException e){
      return null;
    }

    return partnerKey;
  }

  /**
   *   Given a storefrontKey, this will return the PartnerKey of the
   *   partner that anonymous user's will login to.
   *
   * @param storefrontKey  The input storefrontKey
   * @return A partnerKey for a partner of the storefront whose PartnerTypeCode = 2, or null
   * @exception ProfileMgrException  Thrown if an exception occurs
   */
  public synchronized Long getAnonymousUserPartnerKeyForStorefront( Long storefrontKey )
    throws ProfileMgrException {

    log.debug("<> getAnonymousUserPartnerKeyForStorefront");

    if(storefrontKey==null)
       return null;
    // search the lookup Map.
    Long partnerKey = (Long) ANONYMOUS_USER_PARTNERKEY_MAP.get( storefrontKey );

    if( partnerKey != null ){
      return partnerKey;
    }

    try{
      // retreive the PartnerKey
      PartnerRelationshipBean relationship =(PartnerRelationshipBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");

      IDsQuery sellerQuery = QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, storefrontKey );
      // Type code 2 marks the anonymous-user partner, the same code isAnonymousUserPartner tests.
      // The lookup runs without the access check.
      IDsQuery typeQuery = QueryHelper.newWhereClause("PartnerTypeCode", DsQueryOperators.EQUALS, new Long( 2L ));
      IDsQuery combinedQuery = QueryHelper.joinWhereClauses(sellerQuery, DsQueryOperators.AND, typeQuery);
      DataContext context = new DataContext();
      context.disableAccessCheck();
      relationship.restore( context, combinedQuery );
      QueryHelper.freeQuery( combinedQuery );
      partnerKey = relationship.getPartnerKey();
      // update the lookup Map
      if( partnerKey != null ){
        ANONYMOUS_USER_PARTNERKEY_MAP.put( storefrontKey, partnerKey );
      }

    }
    catch (ICCException e){
      return null;
    }

    return partnerKey;
  }

  /**
   *   This method gets the userKey of the anonymous user for a given storefront
   *
   * @param storefrontKey  The input storefrontKey
   * @return the userKey of the anonymous user
   * @exception ProfileMgrException  Thrown if an exception occurs
   */
  public synchronized Long getAnonymousUserKeyForStorefront( Long storefrontKey )
    throws ProfileMgrException {

    log.debug("<> getAnonymousUserKeyForStorefront");

    if(storefrontKey==null)
       return null;
    // search the lookup Map.
    Long userKey = (Long) ANONYMOUS_USERKEY_MAP.get( storefrontKey );

    if( userKey != null ){
      return userKey;
    }

    try{
      // retreive the PartnerKey
      Long aupKey = getAnonymousUserPartnerKeyForStorefront( storefrontKey );
      // A storefront without an anonymous-user partner yields null, and nothing is cached for it.
      if( aupKey == null )
         return null;
      IDsQuery query = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, aupKey );
      // The ascending UserKey sort makes the lowest user key of the anonymous partner the one
      // returned and cached. With users 12 and 15, 12 is chosen.
      Vector sort = new Vector( 1 );
      sort.add( new SortDefinition( "UserKey", true ) );
      DataContext context = new DataContext();
      context.disableAccessCheck();

        IUserMgrAPI iUserMgrAPI =
         (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
      IAccUserList userList = iUserMgrAPI.getUserList( context, query, sort );
      QueryHelper.freeQuery( query );

      ListIterator iter = userList.getIterator();
      if( !iter.hasNext() ){
         return null;
      }

      IAccUser user = (IAccUser)iter.next();
      userKey = user.getUserKey();
      // update the lookup Map
      if( userKey != null ){
        ANONYMOUS_USERKEY_MAP.put( storefrontKey, userKey );
      }

    }
    catch (ICCException e){
      // Unlike the two partner-key lookups above, a failure here raises ProfileMgrException
      // instead of returning null.
      throw new ProfileMgrException( e );
    }

    return userKey;
  }

  public String getUserTypeName( Long partnerKey ){
    // This and the next three lookups return null on any ProfileMgrException, including a partner
    // that cannot be read. A null result therefore does not tell a failure from an empty value.
    try{
      IRdPartnerHelper partnerHelper = getPartnerHelper( partnerKey );
      return partnerHelper.getUserTypeName();
    } catch( ProfileMgrException pme ){
      return null;
    }
  }

  public Set getUserRoles( int userRoleType, Long partnerKey ){
    try{
      IRdPartnerHelper partnerHelper = getPartnerHelper( partnerKey );
      return partnerHelper.getUserRoles( userRoleType );
    } catch( ProfileMgrException pme ){
      return null;
    }

  }

  public Domain getDomain( Long partnerKey ){
    try{
      IRdPartnerHelper partnerHelper = getPartnerHelper( partnerKey );
      return partnerHelper.getDomain();
    } catch( ProfileMgrException pme ){
      return null;
    }

  }

  /**
   * Obtains the type of the user represented by the
   * specified partner of the user.
   *
   * @param   partnerKey of the user.
   * @return  userType of the specified partner.
   */
  public UserType getUserType( Long partnerKey ){
    try{
      IRdPartnerHelper partnerHelper = getPartnerHelper( partnerKey );
      return partnerHelper.getUserType();
    } catch( ProfileMgrException pme ){
      return null;
    }

  }
    /**
   * Gets the all partners hidden by a book partner for a given user
   * @param userkey  The input partner user key
   * @return an UserXHiddenPartnerAddressesListlBean
   * @exception ProfileMgrException  Thrown if an exception occurs
   */
  public IRdUserXHiddenPartnerAddressesList getUserXHiddenPartnerAddressesList(String userKey)
    throws ProfileMgrException{

      UserXHiddenPartnerAddressesListBean partnerHiddenAddrList = null;

      try{
        partnerHiddenAddrList = (UserXHiddenPartnerAddressesListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserXHiddenPartnerAddressesListBean");

      } catch ( ICCException e ) {
        throw new ProfileMgrException( e );
      }

      try{
          // A userKey that is not a number yields the list object without restoring it.
          Long lUserKey = new Long(userKey);
          IDsQuery dsQuery = QueryHelper.newWhereClause( "UserKey",
                                                           DsQueryOperators.EQUALS_IGNORE_CASE, lUserKey);

          DataContext dataContext = new DataContext();

          partnerHiddenAddrList.restore(dataContext, dsQuery );
          QueryHelper.freeQuery( dsQuery );

        return partnerHiddenAddrList;
      }catch(NumberFormatException e){
          // return an empty list, if the userkey format is invalid.
        return partnerHiddenAddrList;
      }catch ( ICCException e ) {
        throw new ProfileMgrException( e );
      }
  }

  /**
   * Save the all partners which user wants to hide.
   * @param addrListObj, hiddenAddrKeys, userKey
   */
  public void saveUserXHiddePartnerAddresses(IAccUserXHiddenPartnerAddressesList addrListObj, Vector hiddenAddrKeys
    , Long userKey)
    throws ProfileMgrException{
      try{
        boolean isAnyChangeInListBean = false;

        UserXHiddenPartnerAddressesBean hiddenPartnerAddress = null;
        UserXHiddenPartnerAddressesListBean hiddenPartnerAddressList = (UserXHiddenPartnerAddressesListBean)addrListObj;
        Vector tempUIVector = new Vector();
        // Treats hiddenAddrKeys as the desired state: stored entries missing from it are erased,
        // keys not yet stored are added, and the list is persisted only if something changed.
        // Example: stored {5, 6} and requested {6, 7} erase 5, add 7 and persist. An empty request
        // erases every entry.
        ListIterator listOfAddress = hiddenPartnerAddressList.getIterator();
        while (listOfAddress.hasNext()){
          hiddenPartnerAddress = (UserXHiddenPartnerAddressesBean)listOfAddress.next();
          Long addressKey = hiddenPartnerAddress.getAddressKey();
          tempUIVector.add(addressKey);
          if (!hiddenAddrKeys.contains(addressKey)){
              hiddenPartnerAddress.erase();
              isAnyChangeInListBean = true;
          }
        }

        //if there are any additions
        Enumeration enuAddrKeys = hiddenAddrKeys.elements();
        while(enuAddrKeys.hasMoreElements()){
          Long addrKey = (Long)enuAddrKeys.nextElement();
          if (!tempUIVector.contains(addrKey)){
              UserXHiddenPartnerAddressesBean partnerHiddenAddrBean =
                 (UserXHiddenPartnerAddressesBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.UserXHiddenPartnerAddressesBean");
              partnerHiddenAddrBean.setUserKey(userKey);
              partnerHiddenAddrBean.setAddressKey(addrKey);
              // set the updatedBy and createdBy fields as per the current logged in user
              User sessionUser = getSessionUser();
              // The audit fields take the logged-in editor, while UserKey is the user whose list
              // this is, so a current session user is required.
              Long editorKey = sessionUser.getUserKey();
              partnerHiddenAddrBean.setUpdatedBy(editorKey);
              partnerHiddenAddrBean.setCreatedBy(editorKey);
              hiddenPartnerAddressList.addUserXHiddenPartnerAddresses(partnerHiddenAddrBean);
              isAnyChangeInListBean = true;
          }
        }

        if(isAnyChangeInListBean){
          hiddenPartnerAddressList.persist();
        }
      }catch( ICCException e ){
         throw new ProfileMgrException( e );
      }
  }

  /**
   *   Checks to see if a partner is a customer.
   *
   *   @param Long - partnerKey
   *   @return Boolean - true - partner is a customer, false - partner not a customer
   */
  public boolean isCustomerPartner( Long partnerKey ) throws ProfileMgrException {
    if ( partnerKey == null ) {
      return false;
    }
    try{
      PartnerRelationshipBean relationship =(PartnerRelationshipBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");
      IDsQuery query = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, partnerKey );
      DataContext context = new DataContext();
      context.disableAccessCheck();
      relationship.restore( context, query );
      QueryHelper.freeQuery( query );
      // Customer status comes from the partner's parent code, not its type code.
      Long parentCode = relationship.getParentCode();
      return isCustomerParentCode( parentCode );
    }
    catch (ICCException e){
      throw new ProfileMgrException( e);
    }
  }

  /**
   *   Checks to see if a parentCode is a code that can be associated with a customer.
   *
   *   @param Long - parentCode
   *   @return Boolean - true - parentCode is a customer code, false - not a customer code
   */
  public boolean isCustomerParentCode( Long parentCode ) {
    if ( parentCode == null ) {
      return false;
    }
    // Parent Codes of 20 and 30 are for customers.
    long codeValue = parentCode.longValue();
    if ( ( codeValue != 20 ) && ( codeValue != 30 ) ) {
      return false;
    }
    return true;
  }

  /**
   *   Gets a ArrayList of the Parent Relationship Codes that are given to
   *   customers.
   *
   *   @return ArrayList - a list of Longs for parent codes of customers
   */
  public ArrayList getArrayListOfCustomerParentCodes(){
    // Returns the static list itself, so a caller that modifies it changes it for every later
    // caller.
    return customerParentCodes;
  }

  /**
   * Obtains a list of the valid targets for a node move. The Valid target of a
   * move is defined as a partner object where...
   *    1. It is not it's current parent.
   *    2. It is in the same hierarchy with the node you are moving.) I.e.
   *       the the two partners share a root partner.
   *    3. It does not represent a customer object.
   *    4. It is not the node you are moving, or another descendant object in the hierarchy.
   *
   * @param partnerKey -- the key of the partner you are moving.
   * @return an vector which will contain a list a details about all valid nodes
   */

  public Vector getVectorOfValidNodeMoveTargetLookupResults(Long partnerKey)
    throws ProfileMgrException{

    try{
      Vector returnVector = new Vector();

      if(partnerKey == null)
        return returnVector;

      PartnerRelationshipBean partner = (PartnerRelationshipBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");
     IDsQuery query = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, partnerKey );
      partner.restore(null,query);
      QueryHelper.freeQuery(query);

      // The listing starts at the moved partner's root. When the editing user's root is that same
      // root, it starts at the editor's own partner instead, so only that partner and its
      // descendants are offered. An editor without a root partner key counts as a root.
      Long rootPartnerKey = getRootPartnerKey( partnerKey );
      // The root partner is a valid target as long as it is not the current parent of the move target
      Long editorsRootPartnerKey = getSessionUser().getUserBean().getRootPartnerKey();
      if(editorsRootPartnerKey == null)
          editorsRootPartnerKey = getSessionUser().getPartnerKey();
      if(editorsRootPartnerKey.equals(rootPartnerKey))
          rootPartnerKey = getSessionUser().getPartnerKey();

      PartnerRelationshipBean rootPartner = (PartnerRelationshipBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");
      query = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, rootPartnerKey);
      rootPartner.restore(null,query);
      QueryHelper.freeQuery(query);
      String rootName = rootPartner.getPartnerName();
      // An empty name keeps the path labels built from it from starting with "null".
      if(rootName == null)
        rootName = "";
      // The starting partner is offered only when it is not already the moved partner's parent.
      // This unboxes the moved partner's parent key, so the moved partner must have a parent.
      if(rootPartner.getPartnerKey().longValue() != partner.getParentKey().longValue()){
        LookupResult lr = new LookupResult( rootPartner.getPartnerKey().intValue(), rootName);
        returnVector.add( lr );
      }

      addDescendantsToNodeTargetLookupResultsVector( rootPartner.getPartnerKey(), returnVector, rootName, partner );
      return returnVector;
    }
    catch( ProfileMgrException pme ){
      throw pme;
    }
    catch ( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }


  /**
   * The passed node is moved to be a child of the passed new parent key.
   *
   * This method first validates the potential move by checking with the method
   * validityCheckNodeMove.
   *
   * @param nodeKey -- the nodekey of the node you wish to move
   * @param newParentKey the new parent key of the node
   */
  public void moveNode( Long nodeKey, Long newParentKey )
    throws ProfileMgrException {

    // Moves a partner under a new parent in a fixed order: read and validate the node, resolve
    // both access-control groups, drop the partner's price list and entitlement assignments, then
    // commit the parent change in one transaction. That transaction also carries the reassigned
    // partner assignments and the refreshed inherited statuses. After the commit the group is
    // reparented, the assignments are added back and the hierarchy is told. The removals and
    // re-additions are not enlisted in that transaction.
    try {
      PartnerBean node =(PartnerBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerBean");
      PartnerHelper nodeHelper =(PartnerHelper)OMWrapper.getObject(PartnerHelper.class, node);
      try{
        IDsQuery nodeQuery = QueryHelper.newWhereClause("PartnerKey",
            DsQueryOperators.EQUALS, nodeKey);
        node.restore( null, nodeQuery );
        QueryHelper.freeQuery( nodeQuery );
      }
      catch( ICCException e ){
        String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_CANT_READ_NODE" );
        throw new ProfileMgrException( tmpMsg, e );
      }

      // Validation runs before any group lookup or assignment removal, so a rejected move leaves
      // everything as it was.
      validityCheckNodeMove( node, newParentKey );

      // Find the groups of the node and of the new parent
      GroupContext groupContext =
            AccessControlFactory.getGroupContext( getSessionUser(), true );

      // Both groups must be found before any assignment is removed. A missing group aborts the
      // move with a localized message.
      Group nodeGroup = groupContext.findGroupByPartnerKey( nodeKey );
      if(nodeGroup == null){
        ResourceBundle bundle = SelnoliaI18N.getBundle(
            "com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        throw new ProfileMgrException(
            bundle.getString( "CMGT_E_NODE_CANT_READ_NODE_GROUP" ) );
      }
      Group parentGroup = groupContext.findGroupByPartnerKey( newParentKey );
      if(parentGroup == null){
        ResourceBundle bundle = SelnoliaI18N.getBundle(
            "com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
        throw new ProfileMgrException(
            bundle.getString( "CMGT_E_NODE_CANT_READ_TARGET_GROUP" ) );
      }
      Long newParentGroup = parentGroup.getGroupKey();

      // Remove all current PriceList and ProductEntitlement assignments

      IPriceListAssignment plAssign = null;
      ProductEntitlementAssignment peAssign = null;
      try {
        plAssign =(IPriceListAssignment)OMWrapper.getObjectByName("com.selnolia.api.apps.pricingMgr.IPriceListAssignment");

        // From this removal until the addPartner calls after the commit, the partner has no price
        // list or product entitlement assignment. The same plAssign and peAssign instances are
        // used again to add it back.
        plAssign.removePartner( nodeKey );
        peAssign =(ProductEntitlementAssignment)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment");
        peAssign.removePartner(nodeKey );
      }
      catch ( ICCException e ){
        throw new ProfileMgrException( e );
      }

      node.setParentKey( newParentKey );
      ITransaction transactionNodeMove = (ITransaction)OMWrapper.getObject(ITransaction.class);
      // Only the node and the work later handed this transaction join it. The group change below
      // goes through GroupContext and is committed separately, after this transaction.
      transactionNodeMove.enlist( node );

      // If this is an actual node move, update the partner assignments that this Node makes
      if(newParentKey != null){
        // Get the current assignments of the node
        IPartnerAssignments iPartnerAssignments = (IPartnerAssignments)OMWrapper.getObject(IPartnerAssignments.class);

        // Collects the partners this node currently has assigned and assigns the same partners to
        // the new parent inside the move transaction. With no assignments, IPartnerAssignments is
        // not given the transaction at all.
        ArrayList nodeKeyList = new ArrayList();
        nodeKeyList.add( node.getPartnerKey() );
        ArrayList partnerKeyList = new ArrayList();
        NodeXPartnerAssignmentListBean nodeXPartnerAssignmentListBean =
                      iPartnerAssignments.getNodeXPartnerAssignmentList( nodeKeyList, null );

        Iterator iter = nodeXPartnerAssignmentListBean.getIterator();
        while(iter.hasNext()){
          NodeXPartnerAssignmentBean assignment = (NodeXPartnerAssignmentBean) iter.next();
          partnerKeyList.add( assignment.getAssignedPartnerKey() );
        }

        // Assign the partners to the new parent within the node move transaction
        if(partnerKeyList.size() > 0){
          iPartnerAssignments.setTransaction( transactionNodeMove );
          iPartnerAssignments.assignPartnersToNode( newParentKey, partnerKeyList );
        }
      }

      // Update the inherited partnerStatuses
      IPartnerStatusUpdate iPartnerStatusUpdate = (IPartnerStatusUpdate)OMWrapper.getObject(IPartnerStatusUpdate.class);

      // The status refresh joins the move transaction, so it commits or fails together with the
      // parent change and the assignments.
      iPartnerStatusUpdate.setTransaction( transactionNodeMove );
      iPartnerStatusUpdate.refreshInheritedPartnerStatuses( nodeHelper );

      // The transaction contains the assignments and the persisted node, time to commit it all
      transactionNodeMove.commit();

      // Runs only after the partner transaction has committed, so the group tree is changed to
      // follow a parent change that is already stored.
      nodeGroup.setParentKey( newParentGroup );
      groupContext.commitChanges();
      plAssign.addPartner( nodeKey );
      peAssign.addPartner( nodeKey );
      // Keeps the partner hierarchy in step with the committed move. getRootPartnerKey,
      // isEnterprisePartner and isPartnerInHierarchy read from this hierarchy.
      getPartnerHierarchy().registerNodeMove( nodeKey, newParentKey );

    } catch ( ProfileMgrException pme ){
      throw pme;
    } catch ( Exception e ){
      throw new ProfileMgrException( e );
    }
  }

  /**
   * This method extracts the root partnerkey of a given partnerkey. If there is
   * no root partner it returns the partnerKey passed in.
   *
   * @param partnerKey partnerkey who root is the root of interest
   */
  public Long getRootPartnerKey( Long partnerKey )
      throws ProfileMgrException {

    // A node without a root is treated as its own root, so a root partner returns its own key.
    IPartnerHierarchyNode node =
      getPartnerHierarchy().getPartnerHierarchyNode( partnerKey );
    IPartnerHierarchyNode root = node.getRoot();
    if( root != null ){
      return root.getPartnerKey();
    }
    else{
      return partnerKey;
    }
  }

  /**
   * Checks whether the partner has a parent or any descendants.
   *
   */
  public boolean isPartnerInHierarchy( Long partnerKey ) {
    try {
      IPartnerHierarchyNode node =
          getPartnerHierarchy().getPartnerHierarchyNode( partnerKey );
      Set descendants = node.getDFSDescendantPartnerKeys();
      // A partner is in a hierarchy when it has a parent or at least one descendant. A partner
      // with neither returns false.
      if(descendants.size() > 0 || node.getParent() != null)
        return true;
      else
        return false;
    }
    catch ( ProfileMgrException e ){
      // The method declares no checked exception, so a hierarchy failure surfaces as an unchecked
      // exception.
      throw new RuntimeException( e );
    }
  }

    public boolean isGroupInHierarchy(Long groupKey){
        GroupContext groupContext =
            AccessControlFactory.getGroupContext(getSessionUser(),false, true);
        Group contextGroup = groupContext.findGroupByGroupKey(groupKey);
        boolean result = isGroupHierarchy(contextGroup);
        return result;
    }


 /**
   *  Gets an PartnerLeadListBean.
   *
   *  @return PartnerLeadListBean List
   */
  public IAccPartnerLeadList getPartnerLeadList( DataContext dataContext, IDsQuery where, Vector sortDefinitions )
    throws ProfileMgrException {
    try {
       PartnerLeadListBean partnerList = (PartnerLeadListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerLeadListBean");

       if(sortDefinitions != null){
          int count = sortDefinitions.size();

          for(int i =0; i < count ; i++){
            SortDefinition sort = (SortDefinition) sortDefinitions.elementAt( i );
            partnerList.addSort( sort.getSortBy(), sort.getAscending()  );
          }
       }

      partnerList.restore( dataContext, where );

      return partnerList;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }

   public LookupResult[] getCachedDistributorLookupResults()
     throws ProfileMgrException {
      LookupResult [] result = getCachedDistributorLookupResults( false );
      return result;
    }

  /**
    * Given a partnerID, this will return the PartnerKey of the
    * partner.
    *
    * @param partnerID the PartnerID of the partner
    * @return the PartnerKey of the partner, or null
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
  public Long getPartnerKeyForPartnerID(String partnerID) throws ProfileMgrException{
    // A null, empty or whitespace-only ID returns null without a query.
    if (partnerID == null || partnerID.trim().length() == 0 ){
      return null;
    }
    try {
      Long partnerKey = null;
      HashMap map = (HashMap)globalCache.get(PARTNER_ID_X_PARTNER_KEY_MAP_KEY);
      if ( map != null ){
        partnerKey = (Long) map.get( partnerID );
      }
      // On a miss, PartnerID is queried without the access check and both directions are cached.
      // If no partner has the ID, NoDataFoundException gives null and nothing is cached.
      if( partnerKey == null ){
        LightWeightPartnerBean partner = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
        IDsQuery query = QueryHelper.newWhereClause("PartnerID",
            DsQueryOperators.EQUALS, partnerID);
        DataContext context = new DataContext();
        context.disableAccessCheck();
        partner.restore( context, query );
        QueryHelper.freeQuery( query );
        partnerKey = partner.getPartnerKey();
        addToPartnerIDMaps(partnerKey, partnerID);
      }

      return partnerKey;
    } catch ( NoDataFoundException ndfe ) {
      // This can occur if no partner with requested partnerID exists
      return null;
    } catch( ICCException e){
      throw new ProfileMgrException( e );
    }
  }

 /**
    * Given a partnerKey, this will return the PartnerID of the
    * partner.
    *
    * @param partnerKey the PartnerKey of the partner
    * @return the PartnerID of the partner, or null
    * @exception ProfileMgrException  Thrown if an exception occurs
    */
    public String getPartnerIDForPartnerKey(Long partnerKey)
    throws ProfileMgrException{
          if(partnerKey == null){
                return null;
          }
          try {
                String partnerID = null;
                HashMap map = (HashMap)globalCache.get(PARTNER_KEY_X_PARTNER_ID_MAP_KEY);
                if (map != null) {
                        // containsKey is used, not a null check, because addToPartnerIDMaps
                        // records keys whose PartnerID is null. Such a key returns null without a
                        // new query.
                        if (map.containsKey(partnerKey)) {
                                partnerID = (String) map.get(partnerKey);
                                return partnerID;
                        }
                }
                LightWeightPartnerBean partner = (LightWeightPartnerBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerBean");
                IDsQuery query = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey );
                DataContext context = new DataContext();
                context.disableAccessCheck();
                partner.restore( context, query );
                QueryHelper.freeQuery( query );
               partnerID = partner.getPartnerID();
                addToPartnerIDMaps(partnerKey, partnerID);
                return partnerID;
          } catch ( NoDataFoundException ndfe ) {
                // This can occur if no partner with requested partnerKey exists
                return null;
          } catch (ICCException e) {
                throw new ProfileMgrException( e );
          }
    }

  /**
  *
  * This method processes a PartnerCreate message for the given partner.
  *
  * @param partner
  */
  public static void processPartnerCreateMessage( PartnerBean partner )
    throws ProfileMgrException {

        PartnerCreateRequestProcessor processor = null;
        try{
           processor = (PartnerCreateRequestProcessor)OMWrapper.getObject(PartnerCreateRequestProcessor.class, partner );
        }
        catch(ICCException e ){
            throw new ProfileMgrException( e );
        }

        processor.processRequest();
  }

  /**
  *
  * This method processes a PartnerChange message for the given partner.
  *
  * @param partner
  */
  public static void processPartnerChangeMessage( PartnerBean partner )
    throws ProfileMgrException {

    PartnerChangeRequestProcessor processor = null;
    try{
      processor = (PartnerChangeRequestProcessor)OMWrapper.getObject(PartnerChangeRequestProcessor.class, partner );
    } catch( ICCException e ) {
      throw new ProfileMgrException( e );
    }

    processor.processRequest();
  }

  // Local worker function to recursively add descendant relationships to a vector
  protected static void addDescendantsToVector( Long partnerKey, Vector returnVector )
    throws ProfileMgrException {

    if( partnerKey == null ){
      return;
    }

    try{
      PartnerRelationshipListBean list =(PartnerRelationshipListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipListBean");

      IDsQuery query = QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, partnerKey );
      list.restore( null, query );
      QueryHelper.freeQuery( query );

      ListIterator iter = list.getIterator();
      while( iter.hasNext() ){
        PartnerRelationshipBean child = (PartnerRelationshipBean)iter.next();

        Long childKey = child.getPartnerKey();
        String childName = child.getPartnerName();
        LookupResult lr = new LookupResult( childKey.intValue(), childName );
        // Preorder: each child is added before its own descendants. Example: under 1 with children
        // 2 (which has child 5) and 3, the result is [2, 5, 3]. Children of one parent keep their
        // restore order, and the starting partner is not included.
        returnVector.add( lr );
        addDescendantsToVector( childKey, returnVector );
      }
    }
    catch( ProfileMgrException pme ){
      throw pme;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }

  /**
   * Depth-first collection of move targets below partnerKey. Each label is the path joined with "
   * / " from currentPath, e.g. "A / B / C". The moved partner, its current parent and children
   * with parent code 20 or 30 are left out, but customers are still descended into. The moved
   * partner's subtree is never entered, so none of its descendants is offered.
   */
  protected static void addDescendantsToNodeTargetLookupResultsVector( Long partnerKey, Vector returnVector, String currentPath, PartnerRelationshipBean movePartner )
    throws ProfileMgrException {

    if( partnerKey == null ){
      return;
    }
    // Unboxing here throws if the moved partner has no parent key. Both values are unboxed once
    // and reused for every comparison in the loop.
    Long movePartnerKey = movePartner.getPartnerKey();
    long movePartnerKeyValue = movePartnerKey.longValue();
    Long moveParentKey = movePartner.getParentKey();
    long moveParentKeyValue = moveParentKey.longValue();

    try{
      PartnerRelationshipListBean list =(PartnerRelationshipListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipListBean");

      IDsQuery query = QueryHelper.newWhereClause( "ParentKey", DsQueryOperators.EQUALS, partnerKey );
      list.restore( null, query );
      QueryHelper.freeQuery( query );

      ListIterator iter = list.getIterator();
      while( iter.hasNext() ){
        PartnerRelationshipBean child = (PartnerRelationshipBean)iter.next();

        Long childKey = child.getPartnerKey();
        String childName = currentPath + " / " + child.getPartnerName();
        Long childParentCode = child.getParentCode();
        // -1 stands for a child without a parent code. It never matches the customer codes 20 and
        // 30, so such a child is treated as a non-customer.
        long childParentCodeValue = -1;
        if(childParentCode != null){
          childParentCodeValue = childParentCode.longValue();
        }
        // If the child is not the partner to be moved (or the parent of that object)
        // or a customer (which cannot have children) then it is a valid move target
        if(childKey.longValue() != movePartnerKeyValue && childKey.longValue() != moveParentKeyValue
            && (childParentCodeValue != 20 && childParentCodeValue != 30)){
           LookupResult lr = new LookupResult( childKey.intValue(), childName );
           returnVector.add( lr );
        }
        // recurse down the descendant's if the partner is not to be moved, or a node underneath
        // the partner that is to be moved
        if( childKey.longValue() != movePartnerKeyValue)
          addDescendantsToNodeTargetLookupResultsVector( childKey, returnVector, childName, movePartner );
      }
    }
    catch( ProfileMgrException pme ){
      throw pme;
    }
    catch( ICCException e ){
      throw new ProfileMgrException( e );
    }
  }

   public void validityCheckNodeMove( PartnerBean node, Long newParentKey )
     throws ProfileMgrException {
        // Each rule throws a coded "Hierarchy" error, checked in this order: the new parent can be
        // read, it is not a customer, it is not the node itself, it is not already the node's
        // parent, the move makes no loop, both share a root, and the node is not a customer.
        // Returning normally means the move is allowed.
        try {
            PartnerRelationshipBean parent = (PartnerRelationshipBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerRelationshipBean");

            try{
                IDsQuery parentQuery = QueryHelper.newWhereClause( "PartnerKey", DsQueryOperators.EQUALS, newParentKey );
                parent.restore( null, parentQuery );
                QueryHelper.freeQuery( parentQuery );
            }
            catch(ICCException e ){
                String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_CANT_READ_PARENT" );
                throw new ProfileMgrException( tmpMsg, e );
            }
            // not valid if the new parent is a customer
            Long parentCode = parent.getParentCode();
            // A parent code of 20 or 30 marks a customer, and a customer cannot receive children.
            if(parentCode != null && (parentCode.longValue() == 20 || parentCode.longValue() == 30)){
              String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_PARENT_IS_CUSTOMER" );
              throw new ProfileMgrException( tmpMsg );
            }
            // not valid if the node is its own new parent
            if(node.getPartnerKey().longValue() == newParentKey.longValue()){
              String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_NODE_PARENT_EQUAL" );
              throw new ProfileMgrException( tmpMsg );
            }
            // not valid if it is already the parent
            if(node.getParentKey() != null && node.getParentKey().longValue() == newParentKey.longValue()){
              String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_ALREADY_CHILD" );
              throw new ProfileMgrException( tmpMsg );
            }

            // not valid if it creates a loop
            Vector ancestors = getVectorOfAncestorLookupResults( parent.getParentKey() );
            // The ancestor list is built from the new parent's parent. It therefore holds the new
            // parent's ancestors, root first, but not the new parent itself, which the equality
            // check above covers. Example: new parent 4 under 2 under root 1 gives [1, 2], so
            // moving partner 2 under 4 is rejected as a loop.
            int numberAncestors = ancestors.size();
            for(int i = 0; i < numberAncestors; i++){
                LookupResult result = (LookupResult) ancestors.elementAt( i );
                if(result.getCode() == node.getPartnerKey().longValue()){
                  String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_LOOP" );
                  throw new ProfileMgrException( tmpMsg );
                }
            }

            Long nodeRootPartnerKey = getRootPartnerKey( node.getPartnerKey() );
            // The root of the target hierarchy is the first element to the list if it exists
            long newParentRootPartnerKeyValue = newParentKey.longValue();

            // The target tree's root is the first ancestor. When the new parent has no parent the
            // list is empty and the new parent is its own root. With [1, 2] the root is 1, and the
            // node's own root must also be 1.
            if(numberAncestors > 0){
              LookupResult result =
                (LookupResult) ancestors.elementAt( 0 );
              newParentRootPartnerKeyValue = result.getCode();
            }

            if(nodeRootPartnerKey.longValue() != newParentRootPartnerKeyValue){
              String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_DIFFERENT_HIERARCHY" );
              throw new ProfileMgrException( tmpMsg );
            }

            // not valid if the node is a customer
            parentCode = node.getParentCode();
            // A customer partner cannot itself be moved.
            if(parentCode != null && (parentCode.longValue() == 20 || parentCode.longValue() == 30)){
              String tmpMsg = PartnerMgrUtil.buildCodedErrorString( "Hierarchy", "CMGT_E_NODE_MOVE_NODE_IS_CUSTOMER" );
              throw new ProfileMgrException( tmpMsg );
            }

        } catch( ProfileMgrException pme ){
            throw pme;
        }
        catch(ICCException e){
          throw new ProfileMgrException( e );
        }
   }


   /**
    * Groups follow the same rule: a parent, or a non-null and non-empty child collection.
    */
   public static boolean isGroupHierarchy(Group group) {
         Group parent = group.getParent();
         if(parent != null)
             return true;
         Collection children = group.getChildGroups();
         if(children != null && !children.isEmpty())
             return true;
         return false;

    }


    /** Returns the lookup results of the top level distributors of the current
    * storefront, sorted by name. The results are always rebuilt.
    *
    * @return Lookupresult[]
    *
    */
   public static synchronized LookupResult[] getCachedDistributorLookupResults( boolean p_forceRefresh )
     throws ProfileMgrException {
      // Always force a refresh
      p_forceRefresh = true;
     // The array is rebuilt on every call from top-level distributors of the current storefront,
     // meaning those with no parent key, sorted by name. Every caller gets the same static array
     // instance until the next rebuild replaces it.
     if( (p_forceRefresh != false) || (arrayOfDistributorLookupResults == null) ) {
       try{
         DataContext dataContext = new DataContext();
         dataContext.disableAccessCheck();
         IDsQuery dsQuery = QueryHelper.newWhereClause(
               "PartnerTypeCode", DsQueryOperators.EQUALS,
               PartnerHelper.PARTNER_TYPE_DISTRIBUTOR );
         // Top level distributors don't have parents
         dsQuery = QueryHelper.addWhereClause( dsQuery, DsQueryOperators.AND, 
                                               "ParentKey", 
                                               DsQueryOperators.EQUALS, "NULL" );
         // Only distributors for current storefront allowed
         dsQuery = QueryHelper.addWhereClause( dsQuery, DsQueryOperators.AND, 
                      "StorefrontKey", DsQueryOperators.EQUALS, 
                      StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());

         LightWeightPartnerListBean partnerList = (LightWeightPartnerListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LightWeightPartnerListBean");
         partnerList.addSort( "PartnerName", true  );
         partnerList.restore( dataContext, dsQuery );
         QueryHelper.freeQuery( dsQuery );

         int partnerCount = partnerList.getCount();
         // The array is sized from getCount, and each listed partner fills one slot in list order.
         arrayOfDistributorLookupResults = new LookupResult[partnerCount];

         ListIterator iter = partnerList.getIterator();
         int index = 0;
         while( iter.hasNext() ){
           LightWeightPartnerBean partner =
              (LightWeightPartnerBean)iter.next();

           partner.getPartnerKey().intValue();
           LookupResult result =
              new LookupResult( partner.getPartnerKey().intValue(), partner.getPartnerName() );

           arrayOfDistributorLookupResults[index++] = result;
          }
         return arrayOfDistributorLookupResults;
       } catch ( ICCException e ){
         throw new ProfileMgrException( e );
       }
     } else {
        return arrayOfDistributorLookupResults;
     }
   }

   // Global Methods - leveraged by the entire bizAPI

   public static SelnoliaSession getSession(){
     return SelnoliaAppEnv.getCurrentSession();
   }

   public static User getSessionUser(){
     return User.getCurrentUser();
   }

    /**
     * Gets the current partner hierarchy decorator.
     *
     * @return The IPartnerHierarchy
     * @exception ProfileMgrException  Thrown if an exception occurs
     */
   public IPartnerHierarchy getPartnerHierarchy()
      throws ProfileMgrException {

      try {
         // When the preference "C3_ProfileManager.useSessionCaching" is on, each session builds
         // its own hierarchy for the current user once and keeps it under
         // HIERARCHY_SESSION_CACHE_KEY. Otherwise one static instance, created on first use,
         // serves all callers. The preference defaults to off.
         boolean useSessionCaching = LegacyPreferences.
               getBoolean( "C3_ProfileManager.useSessionCaching", false );
         if( useSessionCaching ) {
            SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
            IPartnerHierarchy sessionHierarchy = (IPartnerHierarchy)session.getAttribute(
                  PartnerMgrBizAPI.HIERARCHY_SESSION_CACHE_KEY );
            if( sessionHierarchy == null ) {
               sessionHierarchy =(IPartnerHierarchy)OMWrapper.getObject(IPartnerHierarchy.class);
               sessionHierarchy.rebuildHierarchyCacheForUser( User.getCurrentUser() );
               session.setAttribute( PartnerMgrBizAPI.HIERARCHY_SESSION_CACHE_KEY,
                                     sessionHierarchy );
            }
            return sessionHierarchy;
         } else {
            if( iPartnerHierarchy == null ){
               iPartnerHierarchy = (IPartnerHierarchy)OMWrapper.getObject(IPartnerHierarchy.class);
            }
            return iPartnerHierarchy;
         }
      } catch ( ICCException e ){
         throw new ProfileMgrException( e );
      }
   }

    /**
     * Read-modify-store on both maps, synchronized on this instance. The key-to-ID entry is stored
     * even when partnerID is null. The reverse entry is stored only when partnerID is not null.
     */
    protected synchronized void addToPartnerIDMaps(Long partnerKey, String partnerID) {
      HashMap map = (HashMap)globalCache.get(PARTNER_KEY_X_PARTNER_ID_MAP_KEY);
      if(map == null){
        map = new HashMap();
      }
      map.put(partnerKey, partnerID);
      globalCache.store(PARTNER_KEY_X_PARTNER_ID_MAP_KEY, map);
      	
      if (partnerID != null) {
      	map = (HashMap)globalCache.get(PARTNER_ID_X_PARTNER_KEY_MAP_KEY);
      	if(map == null){
        	map = new HashMap();
      	}
      	map.put(partnerID, partnerKey);
      	globalCache.store(PARTNER_ID_X_PARTNER_KEY_MAP_KEY, map);
      }

    }

    /**
     * Only maps already in the global cache are changed; an absent map stays absent. The old ID's
     * reverse entry is dropped and the new one added. Example: key 7 changed from "A" to "B"
     * leaves 7 to "B" and "B" to 7.
     */
    protected synchronized void updatePartnerIDMaps(Long partnerKey, String oldPartnerID, String newPartnerID) {
        HashMap map = (HashMap)globalCache.get(PARTNER_KEY_X_PARTNER_ID_MAP_KEY);
      if(map != null){
        map.put(partnerKey, newPartnerID);
        globalCache.store(PARTNER_KEY_X_PARTNER_ID_MAP_KEY, map);
      }
      map = (HashMap)globalCache.get(PARTNER_ID_X_PARTNER_KEY_MAP_KEY);
      if(map != null){
          if (oldPartnerID != null) {
          map.remove(oldPartnerID);
          }
          if (newPartnerID != null) {
        	  map.put(newPartnerID, partnerKey);
          }
        globalCache.store(PARTNER_ID_X_PARTNER_KEY_MAP_KEY, map);
      }
    }

    protected void updatePartnerMgrBizAPICaches(IRdPartnerHelper oldPartnerHelper
    , IRdPartnerHelper newPartnerHelper) throws ProfileMgrException {
    	
		if (newPartnerHelper == null) {
			ResourceBundle bundle = SelnoliaI18N.getBundle(
					"com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
			throw new ProfileMgrException(bundle.getString("updatePartnerMgrBizAPICaches_passedNullPartner"));
		}
		IRdPartner newPartner = newPartnerHelper.getDataBean();
		Long partnerKey = newPartner.getPartnerKey();

		if (oldPartnerHelper != null ) {
			IRdPartner oldPartner = oldPartnerHelper.getDataBean();
			String oldPartnerID = oldPartner.getPartnerID();
			String newPartnerID = newPartner.getPartnerID();
			// The maps are touched only when the PartnerID changed, including a change to or from
			// null. With no old helper, nothing is updated.
			if (!areObjectsEqual(oldPartnerID, newPartnerID)) {
        		this.updatePartnerIDMaps(partnerKey, oldPartnerID, newPartnerID);
			}
		}
    }

    /**
     * Null-safe equality: two nulls are equal, a single null is unequal, otherwise equals()
     * decides.
     */
    protected boolean areObjectsEqual(Object first, Object second) {
       if (first == null) {
            if (second == null) {
                return true;
            } else {
                return false;
            }
        } else if (second == null) {
            return false;
        } else {
            return first.equals(second);
        }
     }
}
