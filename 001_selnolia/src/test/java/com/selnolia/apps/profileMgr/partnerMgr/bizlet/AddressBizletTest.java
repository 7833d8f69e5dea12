/*
 * Checks that the address bizlet's updateAddress procedure rewrites a stored partner address that
 * it matches by reference number, and refuses an address that has none. The test creates a partner
 * and stamps its first address with a reference number built from the run. It then sends one-entry
 * lists through update, which invokes the bizlet by reflection in a request of the administrator's
 * session. The row is reread by its key to confirm the city and street were written. A list whose
 * entry has a null reference number must raise an ICCException with a fixed message.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AddressExBean;
import com.selnolia.bean.simple.AddressExListBean;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.bizlet.Bizlet;
import com.selnolia.dcm.bizlet.DummyBizletSession;
import com.selnolia.dcm.bizlet.HashtableParameterAccessor;
import com.selnolia.dcm.bizlet.ReflectiveBizletInvoker;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;

/**
 * The address bizlet (object map AddressBizlet) through the bizlet invoker: the addresses a
 * partner's outside system knows by their reference number are updated from its list.
 */
public class AddressBizletTest {

  /**
   * Builds an unsaved address holding only a reference number, a city and a first street line; it
   * sets no address key, so the bizlet can find the stored row only through the reference number.
   */
  private static AddressExBean address(String refNum, String city) throws Exception {
    AddressExBean a = new AddressExBean();
    a.setAddrRefNum(refNum);
    a.setCity(city);
    a.setAddress1("9 Side St");
    return a;
  }

  @Test
  public void addressesAreUpdatedByReferenceNumber() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long partnerKey = web.createPartner("PrfAddress" + ProfileMgrWeb.RUN, null);
    String refNum = "REF-" + ProfileMgrWeb.RUN;
    // The lookup and persist run inside WebHarness.during, as a request of the administrator's
    // session; the lambda returns the address key so the rereads below reach the same row.
    Long addressKey = WebHarness.during(web.session, "enterpriseMgr", () -> {
      IPartnerMgrAPI partnerMgr = (IPartnerMgrAPI) OMWrapper.getObject(IPartnerMgrAPI.class);
      // Takes the first address of the partner that createPartner made, so that partner must have
      // at least one address here.
      Long key = ((IRdAddress) partnerMgr.getPartnerHelper(partnerKey).getDataBean().getAddressIterator().next()).getAddressKey();
      // the reference number the outside system gave the partner's address
      AddressExBean stored = new AddressExBean();
      // A fresh DataContext restores the one row with this key; the reference number set next is
      // written back by persist.
      stored.restore(new DataContext(), QueryHelper.newWhereClause("AddressKey", DsQueryOperators.EQUALS, key));
      stored.setAddrRefNum(refNum);
      stored.persist();
      return key;
    });

    AddressExListBean list = new AddressExListBean();
    list.addAddressEx(address(refNum, "Shelbyville"));
    update(web, list);
    AddressExBean stored = new AddressExBean();
    // The reread goes by key rather than by reference number, so it shows that the existing row
    // changed and not that another row was added.
    stored.restore(new DataContext(), QueryHelper.newWhereClause("AddressKey", DsQueryOperators.EQUALS, addressKey));
    assertEquals("Shelbyville", stored.getCity());
    assertEquals("9 Side St", stored.getAddress1());

    list = new AddressExListBean();
    list.addAddressEx(address(null, "Ogdenville"));
    try {
      update(web, list);
      fail("address without reference number taken");
    } catch (ICCException e) {
      assertEquals("The address has no reference number.", e.getMessage());
    }
  }

  /**
   * Wires a ReflectiveBizletInvoker to the AddressBizlet from the object manager and to a
   * DummyBizletSession for the current user, then passes the list under the name
   * addressExListBean. An exception from the bizlet leaves this method, which is how the second
   * call in the test sees the ICCException.
   */
  private static void update(ProfileMgrWeb web, AddressExListBean list) throws Exception {
    WebHarness.during(web.session, "enterpriseMgr", () -> {
      ReflectiveBizletInvoker invoker = new ReflectiveBizletInvoker();
      invoker.init((Bizlet) OMWrapper.getObject(AddressBizlet.class));
      invoker.init(new DummyBizletSession(User.getCurrentUser()));
      HashtableParameterAccessor params = new HashtableParameterAccessor();
      params.add("addressExListBean", list);
      return invoker.invoke("updateAddress", params);
    });
  }
}
