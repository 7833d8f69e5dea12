package com.selnolia.reference.authentication;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.test.WebHarness;

/**
 * Users of the login tests, made as the user manager's creator makes them: the user row of the
 * enterprise partner (99, default storefront), then its authentication user in the namespace the
 * user manager gives it, saved through the password policies. Logins are made unique per run.
 */
public class TestUsers {

  /** A login unique to this run: prefix + time. */
  public static String login(String prefix) {
    return prefix + Long.toString(System.nanoTime(), 36);
  }

  /**
   * Creates an enterprise user of partner 99 with a secret question (code 1) and its answer,
   * acting as admin (the thread's credentials are cleared afterwards).
   * @return the user key
   */
  public static Long create(String login, String password, String roles, String secretAnswer) throws Exception {
    WebHarness.actAs("admin", "admin123");
    try {
      return save(login, password, roles, secretAnswer);
    } finally {
      ThreadCredentialCollectionFactory.getInstance().setCollection(null);
    }
  }

  private static Long save(String login, String password, String roles, String secretAnswer) throws Exception {
    UserContactBean user = (UserContactBean) OMWrapper.getObject(UserContactBean.class);
    user.setUserLogin(login);
    user.setUserType("EnterpriseUser");
    user.setRoles(roles);
    user.setPartnerKey(99L);
    user.setTempRootPartnerKey(99L);
    user.setStorefrontKey(-1L);
    user.setUserStatusCode(10L);
    user.setLocaleName("en_US");
    user.setFirstName("Sec");
    user.setLastName(login);
    user.setEmailAddress(login + "@127.0.0.1");
    user.setNewPasswordFlag("Yes");
    user.generateKeys();
    user.persist(new DataContext());

    IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    AuthenticationUserContactBean aucb = (AuthenticationUserContactBean) OMWrapper.getObject(AuthenticationUserContactBean.class);
    aucb.restore(new DataContext(), QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS, user.getUserKey()));
    aucb.setNameSpace(userMgr.getAuthenticationNamespaceForUser(user));
    aucb.setIdentityKey(user.getUserKey());
    AuthenticationUserImpl authUser = new AuthenticationUserImpl(aucb, true);
    authUser.setUserKey(user.getUserKey());
    authUser.setPassword(password);
    authUser.setEmailAddress(user.getEmailAddress());
    authUser.setSecretQuestionAnswer(1L, secretAnswer);
    PolicyCheckResult result = authUser.save();
    if (result.hasError()) {
      throw new IllegalStateException("User " + login + " refused: " + result.getResultString());
    }
    return user.getUserKey();
  }
}
