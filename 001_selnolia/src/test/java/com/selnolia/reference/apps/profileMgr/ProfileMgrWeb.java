package com.selnolia.reference.apps.profileMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selnolia.reference.apps.profileMgr.partnerMgr.bean.PartnerProfilePresentationBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The profile manager's pages as the administrator (admin/admin123) uses them, in one session of
 * the enterpriseMgr app; names made unique per run (the tests' database is shared and kept).
 */
public class ProfileMgrWeb {

  public final Map<String, Object> session = new HashMap<>();
  public static final String RUN = Long.toString(System.currentTimeMillis(), 36).toUpperCase();

  public ProfileMgrWeb() throws Exception {
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
  }

  public Call get(String... nameValues) throws Exception {
    return WebHarness.get(session, "enterpriseMgr", nameValues);
  }

  public Call post(String... nameValues) throws Exception {
    return WebHarness.post(session, "enterpriseMgr", nameValues);
  }

  /** Saves the Info tab of the partner in the session (or a new one: PartnerKey -1) with the fields given. */
  public PartnerProfilePresentationBean savePartner(String... fields) throws Exception {
    List<String> p = new ArrayList<>(Arrays.asList("cmd", "PartnerProfileDisplay", "FrameSection", "Data",
        "_TabToCache", "Info", "_SavePage", "true", "_CacheIndex", "1"));
    p.addAll(Arrays.asList(fields));
    return (PartnerProfilePresentationBean) post(p.toArray(new String[0])).attrs.get("presentationBean");
  }

  /** A new partner with every field the save asks for (below parentKey when not null). */
  public Long createPartner(String name, Long parentKey) throws Exception {
    PartnerProfilePresentationBean bean = savePartner("PartnerKey", "-1", "ParentKey", parentKey == null ? null : parentKey.toString(),
        "ParentTypeCode", "10", "PartnerName", name, "ExternalPartnerID", name, "BusinessID", "B-" + name,
        "Address_Address1", "1 Main St", "Address_City", "Springfield", "Address_State", "1", "Address_Country", "1",
        "Address_PostalCode", "12345");
    if (bean.getSaveResults() != null) {
      throw new IllegalStateException(bean.getSaveResults());
    }
    return bean.getDataBean().getPartnerKey();
  }
}
