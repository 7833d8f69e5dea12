/*
 * Creates the supporting records that a top-level storefront partner needs. These are an
 * anonymous-user partner and a registered-user partner, both tied to the storefront key, plus an
 * anonymous user contact placed in the anonymous partner's group, plus default system and user
 * properties for the storefront. Before building anything, createMinimalData looks up each partner
 * and user key and creates only the ones the lookups return as null. The anonymous partner has to
 * be resolved before the user, because the user is attached to that partner's key and group.
 * ICCExceptions raised along the way reach the caller as ProfileMgrException.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.profileMgr.CreateObjectExistsException;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccGroupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontMinimalData;
import com.selnolia.api.apps.profileMgr.preferences.IUserPropertyMgr;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.apps.systemAdmin.ISysPropertyMgr;
import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.DomainDefinition;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.Role;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.profileMgr.userMgr.bizAPI.UserContactCreator;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.dcm.authentication.User;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorefrontMinimalData implements IStorefrontMinimalData
{
  /**
   * Limits how many numbered logins are tried after a collision. With 50, the suffixes run from _0
   * to _49, so there are 51 save attempts in all, counting the plain base name, before the
   * collision exception is rethrown.
   */
  protected final static int MAX_NAME_COLLISION_RETRIES = 50;
  /**
   * Placeholder state and country codes written into the address of each partner created here.
   */
  protected final static Long DEFAULT_STATE_CODE = new Long(1l);
  protected final static Long DEFAULT_COUNTRY_CODE = new Long(10l);
  protected final static String REGISTERED_USER_PARTNER = "RegisteredUserPartner";
  protected final static String ANONYMOUS_USER_PARTNER = "AnonymousUserPartner";
  /**
   * ANONYMOUS and USER hold the same text, so the anonymous user's first and last names are
   * identical.
   */
  protected final static String ANONYMOUS = "unknown";
  protected final static String USER = "unknown";
  protected final static String DEFAULT_EMAIL = "unknown@unknown.com";
    
  private static final Logger log = LogManager.getLogger(StorefrontMinimalData.class);

  /**
   * Returns without doing anything unless the partner is flagged as a storefront and has no
   * parent. A null helper is rejected with a localized message.
   */
  public void createMinimalData(IAccPartnerHelper partnerHelper, User creator) throws ProfileMgrException
  {
    try {
        IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
        IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");

        if (partnerHelper==null) {
          ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.apps.profileMgr.partnerMgr.PartnerMgrResourceBundle");
          String tempMsg = bundle.getString("RootElemNullPartnerBizObj");
          throw new ProfileMgrException(tempMsg);
        }

        // The cast assumes the helper's data bean is a PartnerBean; any other bean type fails here
        // with a ClassCastException.
        PartnerBean partner = (PartnerBean)partnerHelper.getDataBean();
        Long userKey = creator.getUserKey();

        Boolean storefront = partner.getStorefront();
        // A null storefront flag counts as false. A flagged partner that has a parent key is
        // skipped, so only top-level storefronts get minimal data or properties.
        if (storefront==null || 
            storefront.booleanValue()==false ||
            partner.getParentKey()!=null) {

          return;
        }

        // Both lookups run before any creation; a null result marks a partner that still has to be
        // built.
        Long RUPKey = iPartnerMgrAPI.getRegisteredUserPartnerKeyForStorefront(partner.getPartnerKey());
        Long AUPKey = iPartnerMgrAPI.getAnonymousUserPartnerKeyForStorefront(partner.getPartnerKey());

        if (AUPKey==null) {
          // The new partner is created under the creator's user key.
          IAccPartnerHelper aupPartnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey, null, null);
          IAccPartner aupPartner = aupPartnerHelper.getIAccDataBean();
          aupPartner.setPartnerName(ANONYMOUS_USER_PARTNER);
          aupPartner.setStorefrontKey(partner.getPartnerKey());
          aupPartnerHelper.addNewInitializedPhone(userKey, 10, null);
          aupPartner.setPartnerTypeCode(new Long(2));
          aupPartner.setPartnerLevelCode(new Long(40));
          // Calls next() without checking, so the new partner bean must already hold at least one
          // address; an empty iterator would throw NoSuchElementException.
          ListIterator iter = aupPartner.getAddressIterator();          
          IAccAddress address = (IAccAddress)iter.next();
          address.setAddress1("N/A");
          address.setCity("N/A");
          address.setStateCode(DEFAULT_STATE_CODE);
          address.setCountryCode(DEFAULT_COUNTRY_CODE);

          aupPartner.setBusinessID("AnonymousUserPartner");
          aupPartner.setDunBradID("AnonymousUserPartner");
          aupPartner.setCommerceCategory(new Long(2));
          aupPartner.setOrganizationType("AnonymousPartner");

          iPartnerMgrAPI.savePartnerHelper(aupPartnerHelper);

          // The key is read only after savePartnerHelper, and the anonymous user created below is
          // attached to it.
          AUPKey = aupPartner.getPartnerKey();
        }
        
        // Built the same way as the anonymous partner, with different type and level codes and
        // different name and ID text.
        if (RUPKey==null) {
          IAccPartnerHelper rupPartnerHelper = iPartnerMgrAPI.getNewPartnerHelper(userKey, null, null);
          IAccPartner rupPartner = rupPartnerHelper.getIAccDataBean();
          rupPartner.setPartnerName(REGISTERED_USER_PARTNER);
          rupPartner.setStorefrontKey(partner.getPartnerKey());
          rupPartnerHelper.addNewInitializedPhone(userKey, 10, null);
          rupPartner.setPartnerTypeCode(new Long(3));
          rupPartner.setPartnerLevelCode(new Long(30));
          ListIterator iter = rupPartner.getAddressIterator();          
          IAccAddress address = (IAccAddress)iter.next();
          address.setAddress1("N/A");
          address.setCity("N/A");
          address.setStateCode(DEFAULT_STATE_CODE);
          address.setCountryCode(DEFAULT_COUNTRY_CODE);
          rupPartner.setBusinessID("RegisteredUserPartner");
          rupPartner.setDunBradID("RegisteredUserPartner");
          rupPartner.setCommerceCategory(new Long(2));
          rupPartner.setOrganizationType("RegisteredPartner");
          
          iPartnerMgrAPI.savePartnerHelper(rupPartnerHelper);

          RUPKey = rupPartner.getPartnerKey();
        }
      
        Long AUKey = iPartnerMgrAPI.getAnonymousUserKeyForStorefront(partner.getPartnerKey());
        
        // The anonymous user is created only when the storefront has none; an existing one is left
        // as it is.
        if (AUKey==null) {
          UserType userType = EntitlementFactory.getRepository().findUserType("AnonymousUser");
          String domainDefinitionName = "Storefront";
          String domainName = "Storefront";

          DomainDefinition domainDefinition = EntitlementFactory.getRepository().findDomainDefinition(domainDefinitionName);
          Domain domain = domainDefinition.findDomain(domainName);

          // Collects the roles the AnonymousUser type must hold in the Storefront domain of the
          // Storefront domain definition.
          Set rolesToAdd = userType.findMandatoryRoles(domain);

          // Joins the role names with commas; a separator is added only when another role follows.
          // For example, roles A, B and C give "A,B,C", and an empty set gives an empty string.
          StringBuffer roleBuffer = new StringBuffer();
      
          Iterator roleIterator = rolesToAdd.iterator();
          while(roleIterator.hasNext()) {
            Role role = (Role)roleIterator.next();
            roleBuffer.append(role.getRoleName());
            if (roleIterator.hasNext()) {
              roleBuffer.append(",");
            }
          }
      
          String baseName = "AnonymousUser";

          IAccUserContactHelper userHelper = iUserMgrAPI.getNewUserContactHelper();
          IAccUserContact user = userHelper.getIAccDataBean();

          user.setPartnerKey(AUPKey);
          user.setCreatedBy(userKey);
          user.setUpdatedBy(userKey);
          user.setUserLogin(baseName);

          AuthenticationAPI authenticationAPI = AuthenticationFactory.getAuthenticationFactory().getImpl();
          // The user gets the authentication API's no-login password, which is kept so it can be
          // set again on each retry.
          String noLoginPassword = authenticationAPI.getNoLoginPassword();
          user.setPlainTextUserAuthenticatorTransient(noLoginPassword);

          user.setFirstName(USER);
          user.setLastName(ANONYMOUS);
          user.setEmailAddress(DEFAULT_EMAIL);

          user.setUserType("AnonymousUser");
          user.setRoles(roleBuffer.toString());

          user.setStorefrontKey(partner.getPartnerKey());
      
          // Reads the anonymous partner's group, and the anonymous user is created into that
          // group.
          IAccGroupHelper iAccGroupHelper = iPartnerMgrAPI.getGroupHelperGivenPartnerKey(AUPKey, false);
          Long groupKey = iAccGroupHelper.getDataBean().getGroupKey();
      
          boolean success = false;
          long counter = 0;
          String incName = null;

          // Retry with a numbered login while the name is already taken
          while (!success) {
            try {
              UserContactCreator userContactCreator = null;
              try {
                // A new creator is built for every attempt from the same helper and group key. An
                // ICCException from the object manager is wrapped as ProfileMgrException.
                userContactCreator = (UserContactCreator)OMWrapper.getObject(UserContactCreator.class, userHelper, groupKey,Boolean.FALSE);
              } catch (ICCException e) {
                throw new ProfileMgrException(e);
              }
              userContactCreator.checkAndSave();
        
              success = true;
        
            } catch (CreateObjectExistsException e) {
              if (counter < MAX_NAME_COLLISION_RETRIES) {
                // The counter is read, then incremented. The first collision tries
                // AnonymousUser_0, the second AnonymousUser_1, and so on.
                incName = baseName + "_" + (counter++);
                user.setUserLogin(incName);
                user.setPlainTextUserAuthenticatorTransient(noLoginPassword);
              } else {
                // Once every numbered login has collided, the exception goes to the caller and no
                // anonymous user is created.
                throw e;
              }
            }
          }
        }

        // Default properties are created on every call that passes the storefront check, even when
        // all partners and the user already existed.
        ISysPropertyMgr propertyMgr = (ISysPropertyMgr)OMWrapper.getObject(ISysPropertyMgr.class);
        propertyMgr.createDefaultProperties(partner.getPartnerKey());
    
        IUserPropertyMgr userPropertyMgr = (IUserPropertyMgr)OMWrapper.getObject(IUserPropertyMgr.class);
        userPropertyMgr.createBaseUserPropertiesForStorefront(partner.getPartnerKey());
        
      } catch (ProfileMgrException e1) {
        throw e1;
      } catch (ICCException e2) {
        throw new ProfileMgrException(e2);
      }
  }
}
