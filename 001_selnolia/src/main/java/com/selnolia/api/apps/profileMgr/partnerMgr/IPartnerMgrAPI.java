/*
 * Declares the partner manager's entry points, keyed mostly by partner key. They cover helpers for
 * reading and changing a full partner, which savePartnerHelper stores, lighter partner beans and
 * lists, group lookups, hierarchy navigation and moves, storefront partners, and what a partner's
 * type implies for its users. Most methods throw ProfileMgrException; the user type, role, domain,
 * enterprise-partner and customer-parent-code lookups declare none.
 */
package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.bean.simple.IAccLightWeightPartner;
import com.selnolia.bean.simple.IAccLightWeightPartnerList;
import com.selnolia.bean.simple.IAccListWeightPartnerList;
import com.selnolia.bean.simple.IAccPartnerLeadList;
import com.selnolia.bean.simple.IAccPartnerRelationshipList;
import com.selnolia.bean.simple.IAccUserXHiddenPartnerAddressesList;
import com.selnolia.bean.simple.IRdLightWeightPartner;
import com.selnolia.bean.simple.IRdUserXHiddenPartnerAddressesList;
import java.util.Set;
import java.util.Vector;

/**
 * The partner manager: partners, their helpers, groups, hierarchy and storefront partners
 * (implemented by com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerMgrBizAPI).
 */
public interface IPartnerMgrAPI {

  /**
   * Group keys and partner keys map both ways: this method and getGroupKeyGivenPartnerKey convert
   * between them, and a group helper can be reached from either key.
   */
  public Long getPartnerKeyForGroupKey(Long groupKey) throws ProfileMgrException;

  public IAccGroupHelper getGroupHelper(Long p_groupKey) throws ProfileMgrException;

  public IAccGroupHelper getGroupHelperGivenPartnerKey(Long p_partnerKey) throws ProfileMgrException;

  /**
   * The overloads without doAccessCheck leave the check to the implementation's default. The same
   * pattern recurs for getPartnerHelper and getLightWeightPartner, which also accepts a partner
   * name and a useCached flag.
   */
  public IAccGroupHelper getGroupHelperGivenPartnerKey(Long p_partnerKey, boolean doAccessCheck) throws ProfileMgrException;

  public Long getGroupKeyGivenPartnerKey(Long p_partnerKey) throws ProfileMgrException;

  public IAccPartnerHelper getNewPartnerHelper(Long userKey) throws ProfileMgrException;

  /**
   * parentKey and parentTypeCode place the new partner under a parent; the one-argument form
   * supplies neither.
   */
  public IAccPartnerHelper getNewPartnerHelper(Long userKey, Long parentKey, Long parentTypeCode) throws ProfileMgrException;

  public IAccPartnerHelper getPartnerHelper(Long partnerKey) throws ProfileMgrException;

  public IAccPartnerHelper getPartnerHelper(Long partnerKey, boolean doAccessCheck) throws ProfileMgrException;

  /**
   * Changes made through an IAccPartnerHelper obtained from getNewPartnerHelper or
   * getPartnerHelper are stored by passing that helper here.
   */
  public void savePartnerHelper(IAccPartnerHelper partnerHelper) throws ProfileMgrException;

  public Long getRootEnterprisePartnerKey() throws ProfileMgrException;

  public IAccPartnerHelper getEnterprisePartnerHelper() throws ProfileMgrException;

  public boolean isEnterprisePartner(Long partnerKey);

  public boolean isAnonymousUserPartner(Long partnerKey) throws ProfileMgrException;

  public IRdLightWeightPartner getLoggedInUsersLightWeightPartner() throws ProfileMgrException;

  public IAccLightWeightPartner getLightWeightPartner(Long partnerKey) throws ProfileMgrException;

  public IAccLightWeightPartner getLightWeightPartner(Long partnerKey, boolean doAccessCheck, boolean useCached) throws ProfileMgrException;

  public IAccLightWeightPartner getLightWeightPartner(Long partnerKey, boolean doAccessCheck) throws ProfileMgrException;

  public IAccLightWeightPartner getLightWeightPartner(String partnerName) throws ProfileMgrException;

  public IAccLightWeightPartner getLightWeightPartner(String partnerName, boolean doAccessCheck) throws ProfileMgrException;

  public IAccLightWeightPartnerList getLightWeightPartnerList(DataContext context, IDsQuery where) throws ProfileMgrException;

  public IAccLightWeightPartnerList getLightWeightPartnerList(DataContext context, IDsQuery where, Vector sortDefinitions) throws ProfileMgrException;

  public IAccListWeightPartnerList getListWeightPartnerList(DataContext context, IDsQuery where, Vector sortDefinitions) throws ProfileMgrException;

  /**
   * Ancestors and descendants come back as Vectors whose element type the signature leaves open;
   * getPartnerHierarchy offers IPartnerHierarchyNode objects instead.
   */
  public Vector getVectorOfAncestorLookupResults(Long partnerKey) throws ProfileMgrException;

  public Vector getVectorOfDescendantLookupResults(Long partnerKey) throws ProfileMgrException;

  public IAccPartnerRelationshipList getListOfChildren(Long partnerKey) throws ProfileMgrException;

  /**
   * Each storefront has a partner for registered users and one for anonymous users, plus an
   * anonymous user key; these three methods return those keys for a storefront key.
   */
  public Long getRegisteredUserPartnerKeyForStorefront(Long storefrontKey) throws ProfileMgrException;

  public Long getAnonymousUserPartnerKeyForStorefront(Long storefrontKey) throws ProfileMgrException;

  public Long getAnonymousUserKeyForStorefront(Long storefrontKey) throws ProfileMgrException;

  public String getUserTypeName(Long partnerKey);

  public Set getUserRoles(int userRoleType, Long partnerKey);

  public Domain getDomain(Long partnerKey);

  public UserType getUserType(Long partnerKey);

  public IRdUserXHiddenPartnerAddressesList getUserXHiddenPartnerAddressesList(String userKey) throws ProfileMgrException;

  /**
   * hiddenAddrKeys and userKey give the addresses to hide from that user. userKey is a Long here
   * but a String in getUserXHiddenPartnerAddressesList.
   */
  public void saveUserXHiddePartnerAddresses(IAccUserXHiddenPartnerAddressesList addrListObj, Vector hiddenAddrKeys , Long userKey) throws ProfileMgrException;

  public boolean isCustomerPartner(Long partnerKey) throws ProfileMgrException;

  public boolean isCustomerParentCode(Long parentCode);

  /**
   * Takes the same arguments, in the same order, as IPartnerHierarchy.registerNodeMove: the
   * partner key, then the new parent key.
   */
  public void moveNode(Long nodeKey, Long newParentKey) throws ProfileMgrException;

  public Long getRootPartnerKey(Long partnerKey) throws ProfileMgrException;

  public IAccPartnerLeadList getPartnerLeadList(DataContext dataContext, IDsQuery where, Vector sortDefinitions) throws ProfileMgrException;

  public LookupResult[] getCachedDistributorLookupResults() throws ProfileMgrException;

  /**
   * Partner IDs are String identifiers, separate from the Long partner keys; this method and
   * getPartnerIDForPartnerKey convert between the two.
   */
  public Long getPartnerKeyForPartnerID(String partnerID) throws ProfileMgrException;

  public String getPartnerIDForPartnerKey(Long partnerKey) throws ProfileMgrException;

  /**
   * Returns the cached hierarchy, whose nodes expose parents, children, and ancestor and
   * descendant keys.
   */
  public IPartnerHierarchy getPartnerHierarchy() throws ProfileMgrException;
}
