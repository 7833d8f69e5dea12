/*
 * Each test starts the web harness and checks permissions on its own rows or beans. The first test
 * persists a group with access checks off, compares the permission values of users 1 and 2 under
 * access keys 3 and 1, and reads the group back through the data layer as admin. The other tests
 * edit a base ACL's fixed entries, ask the policy manager about a partner for an anonymous login
 * and then for admin, and compare formal roles. Thread credentials are the shared state, so they
 * are cleared after every test.
 */
package com.selnolia.dcm.entitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.After;
import org.junit.Test;

import com.selnolia.api.accessPolicy.AccessPolicyFactory;
import com.selnolia.api.accessPolicy.PolicyManager;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dcm.entitlement.AccessControlFactory;
import com.selnolia.apps.profileMgr.userMgr.bizAPI.UserMgrBizAPI;
import com.selnolia.bean.simple.GroupBean;
import com.selnolia.bean.simple.IAccC3PrimaryRW;
import com.selnolia.bean.simple.PartnerRelationshipBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.login.controller.AnonymousUserLoginManager;
import com.selnolia.reference.dcm.entitlement.FormalRoleService;
import com.selnolia.test.WebHarness;

/**
 * The access control of the data layer (object map: EntitlementAdapter -> ACLEntitlementAdapter
 * over StandardAccessControl): a secured row's ACL gives its owner and the others their
 * permissions (seed ACLs 1 "Enterprise ACL" and 3 "System Default ACL"); the access policies
 * (AccessPolicies.xml) give administrators and the partner tree the ancestors of a partner.
 */
public class ACLEntitlementAdapterTest {

  @After
  public void noUser() {
    // Runs after every test so that a user added to this thread's credential collection does not
    // carry into the next test on the same thread.
    ThreadCredentialCollectionFactory.getInstance().setCollection(null);
  }

  private static User user(long key) throws Exception {
    // Builds an authentication User from a user row restored by key, so permissions can be asked
    // for directly without a login.
    return new User(UserMgrBizAPI.unrestrictedUserRestore(key));
  }

  @Test
  public void aclOfARowDecidesWhoReadsAndChangesIt() throws Exception {
    WebHarness.start();
    GroupBean group = new GroupBean();
    group.generateKeys();
    // A base-36 nanoTime suffix keeps the group name different on every run.
    group.setGroupName("SecTest" + Long.toString(System.nanoTime(), 36));
    group.setOwnedBy(1L);
    group.setAccessKey(3L);
    DataContext noCheck = new DataContext();
    // With checks off, the group can be written while no user is on the thread.
    noCheck.disableAccessCheck();
    group.persist(noCheck);

    User admin = user(1);
    User anonymous = user(2);
    assertEquals(15, AccessControlFactory.getAccessControl().getPermissions(admin, (IAccC3PrimaryRW) group));
    assertEquals(0, AccessControlFactory.getAccessControl().getPermissions(anonymous, (IAccC3PrimaryRW) group));
    // The bean is not persisted here, yet the next assertion's result changes, so getPermissions
    // uses the access key held on the bean passed in.
    group.setAccessKey(1L);
    assertEquals(1, AccessControlFactory.getAccessControl().getPermissions(anonymous, (IAccC3PrimaryRW) group));

    // through the data layer, for the user of the thread: none, then the owner
    group.setAccessKey(3L);
    // The row is stored again with key 3, so the restore below reads key 3 from the database.
    group.persist(noCheck);
    assertFalse(group.isReadable());
    WebHarness.actAs("admin", "admin123");
    GroupBean read = new GroupBean();
    // This restore uses a new DataContext with checks on, so the result depends on admin, who is
    // now the thread's user.
    read.restore(new DataContext(), QueryHelper.newWhereClause("GroupKey", DsQueryOperators.EQUALS, group.getGroupKey()));
    assertTrue(read.isReadable() && read.isDeletable());
  }

  @Test
  public void removingAFixedEntryThatIsNotSetGrantsNothing() throws Exception {
    WebHarness.start();
    GroupBean group = new GroupBean();
    group.setOwnedBy(1L);
    User anonymous = user(2);
    // READ for the owner and the owner's groups (3); the others (4) are not in it
    AccessControlListImpl acl = AccessControlListImpl.makeBaseACL();
    // Removing 4 from the fixed value 3 changes nothing, so the value stays 3 and the others still
    // get no READ.
    acl.remFixed(1, true, 4);
    assertEquals(3, acl.getFixed(1, true));
    assertFalse(acl.eval(1, anonymous, (IAccC3PrimaryRW) group));
    // Removing 2 from 3 leaves 1.
    acl.remFixed(1, true, 2);
    assertEquals(1, acl.getFixed(1, true));
  }

  @Test
  public void accessPoliciesGivePartnerAncestorsToAdministratorsOnly() throws Exception {
    WebHarness.start();
    PartnerRelationshipBean partner = new PartnerRelationshipBean();
    partner.setPartnerKey(99L);
    PolicyManager policies = AccessPolicyFactory.getPolicyManager();
    assertTrue(policies.inScope(partner));
    // Puts an anonymous login's credential on the thread; with only that credential, Restore of
    // the partner is refused.
    ThreadCredentialCollectionFactory.getInstance().getCollection()
        .add(new AnonymousUserLoginManager().attemptLogin(new Object(), "-1"));
    assertFalse(policies.isActionPermitted("Restore", partner));
    // Clears the anonymous credential before acting as admin, so only admin's credential is on the
    // thread for the next check.
    noUser();
    WebHarness.actAs("admin", "admin123");
    assertTrue(policies.isActionPermitted("Restore", partner));
  }

  @Test
  public void formalRolesOfAUserContactAreThoseOfItsRoles() throws Exception {
    WebHarness.start();
    UserBean admin = UserMgrBizAPI.unrestrictedUserRestore(1L);
    UserContactBean contact = new UserContactBean();
    // The contact carries exactly the admin's roles, so the role service must give the same
    // non-empty set of names for both.
    contact.setRoles(admin.getRoles());
    Set<?> names = (Set<?>) new FormalRoleService().evaluate(admin);
    assertFalse(names.isEmpty());
    assertEquals(names, new FormalRoleService().evaluate(contact));
  }
}
