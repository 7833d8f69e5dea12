package com.selnolia.reference.apps.profileMgr.userMgr.controller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A ship-to address added to a user on the user's address page (UserContactUpdate with
 * UserContactAddressAction), then found first in the user's address book (IUserMgrAPI), before the
 * partner's ship-to address.
 */
public class UserAddressesTest {

  @Test
  public void addressIsAddedToTheAddressBook() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    String base = "PrfAddr" + ProfileMgrWeb.RUN;
    web.post("cmd", "BulkPartnerCreator", "Operation", "Create", "NumbPartners", "1", "BaseName", base, "NumbUsers", "1");
    IUserMgrAPI userMgr = (IUserMgrAPI) OMWrapper.getObject(IUserMgrAPI.class);
    Long userKey = userMgr.getUserContactHelper(base + "Partner1_User0", false).getDataBean().getUserKey();
    // the user page keeps the user it shows in the session
    WebHarness.during(web.session, "enterpriseMgr", () -> {
      SelnoliaSession.getCurrentSession().cache("UserContactHelperObj", userMgr.getUserContactHelper(userKey));
      return null;
    });

    // from the user's Info tab to the address page, then a new address
    web.post("cmd", "UserContactUpdate", "Command", "updateExecute", "UserKey", userKey.toString(), "UserContactAddressAction", "NEXT");
    Call c = web.post("cmd", "UserContactUpdate", "Command", "updateExecute", "UserKey", userKey.toString(),
        "_CurrentTab", "Addresses", "UserContactAddressAction", "NEW");
    assertEquals("/jsp/profileMgr/userMgr/UserAddresses.jsp", c.forwardedTo);
    String index = c.attrs.get("currentAddressIndex").toString();
    web.post("cmd", "UserContactUpdate", "Command", "updateExecute", "UserKey", userKey.toString(), "_CurrentTab", "Addresses",
        "UserContactAddressAction", "SAVE", "CurrentIndex", index, "Address_Address1", "9 Elm St", "Address_City", "Shelbyville",
        "Address_State", "1", "Address_Country", "1", "Address_PostalCode", "54321", "ShipTo", "on", "ShipToDefault", "on");

    List<String> streets = new ArrayList<>();
    for (Object a : WebHarness.during(web.session, "enterpriseMgr", () -> (Vector<?>) userMgr.getAddressBookAddresses(userKey, 2, false))) {
      streets.add(((IRdAddress) a).getAddress1());
    }
    assertEquals(List.of("9 Elm St", "Bulk Generated Partner Street"), streets);
  }
}
