/*
 * Declares the user manager's entry points. It gets contact helpers for new or existing users by
 * key or name, saves and deletes them, and lists users and user-function links from a data
 * context, query and sort definitions. It also reads address book addresses and resolves
 * authentication namespaces. Helpers returned by the getters are what saveUserContactHelper and
 * deleteUser take back, so callers get, change, then save. Every method but getResultantUserStatus
 * declares ProfileMgrException.
 */
package com.selnolia.api.apps.profileMgr.userMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.bean.simple.IAccUserList;
import com.selnolia.bean.simple.IAccUserXFunctionList;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.bean.simple.IRdUserContact;
import java.util.Vector;

/**
 * The user manager: users and user contacts, their helpers and authentication namespaces
 * (implemented by com.selnolia.apps.profileMgr.userMgr.bizAPI.UserMgrBizAPI).
 */
public interface IUserMgrAPI {

  /**
   * A helper from here is stored with saveNewUserContactHelper, which also takes the group key.
   */
  public IAccUserContactHelper getNewUserContactHelper() throws ProfileMgrException;

  public IAccUserContactHelper getUserContactHelper(Long userKey) throws ProfileMgrException;

  /**
   * The boolean overloads let the caller choose whether access is checked; the one-argument forms
   * do not offer that choice.
   */
  public IAccUserContactHelper getUserContactHelper(Long userKey, boolean doAccessCheck) throws ProfileMgrException;

  public IAccUserContactHelper getUserContactHelper(String username) throws ProfileMgrException;

  public IAccUserContactHelper getUserContactHelper(String username, boolean doAccessCheck) throws ProfileMgrException;

  public void saveNewUserContactHelper(IAccUserContactHelper userContactHelper, Long groupKey) throws ProfileMgrException;

  public void saveUserContactHelper(IAccUserContactHelper userContactHelper) throws ProfileMgrException;

  public IAccUserHelper getUserHelper(Long userKey) throws ProfileMgrException;

  /**
   * Unlike getUserHelper, selects the user through a data context and query rather than a key.
   */
  public IAccUserHelper unrestrictedGetUserHelper(DataContext dataContext, IDsQuery dsQuery) throws ProfileMgrException;

  public void deleteUser(Long userKey) throws ProfileMgrException;

  public void deleteUser(IAccUserContactHelper userHelper) throws ProfileMgrException;

  /**
   * sortDefinitions is a raw Vector, so its element type is not fixed by this signature.
   */
  public IAccUserList getUserList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws ProfileMgrException;

  public Vector getAddressBookAddresses(Long userKey, int addressType, boolean suppressRUPAddresses) throws ProfileMgrException;

  public IRdAddress getDefaultAddressBookAddress(Long userKey, int addressType, boolean ignoreRUPAddress) throws ProfileMgrException;

  public String getMandatoryRoleString(Long partnerKey) throws ProfileMgrException;

  public IAccUserXFunctionList getUserXFunctionList(DataContext dataContext, IDsQuery dsQuery, Vector sortDefinitions) throws ProfileMgrException;

  /**
   * Combines the user's own status code with the partner and inherited partner codes into one
   * status. The codes are values such as USER_STATUS_OPEN (10) or USER_STATUS_CLOSED (40) from
   * IRdUserContactHelper. Declares no exception.
   */
  public Long getResultantUserStatus(Long userStatusCode, Long partnerStatusCode, Long inheritedPartnerStatusCode);

  public IDsQuery getHostedPartnerLimitingQuery(Long storefrontKey) throws ProfileMgrException;

  public String getAuthenticationNamespaceForUser(IRdUserContact userContact) throws ProfileMgrException;

  /**
   * Takes no contact, unlike the overload above that works from a given user contact.
   */
  public String getAuthenticationNamespace() throws ProfileMgrException;

  /**
   * Maps a namespace string to the key of its anonymous user.
   */
  public Long getAnonymousUserKeyForAuthenticationNamespace(String namespace) throws ProfileMgrException;
}
