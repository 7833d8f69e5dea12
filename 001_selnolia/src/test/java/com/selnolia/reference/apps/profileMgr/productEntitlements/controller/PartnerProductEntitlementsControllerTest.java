package com.selnolia.reference.apps.profileMgr.productEntitlements.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementListExtBean;
import com.selnolia.reference.apps.profileMgr.PrfWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * A product entitlement of the enterprise (supplier 99) given to a partner (PartnerProductEntitlements).
 */
public class PartnerProductEntitlementsControllerTest {

  private static List<Long> keys(Call c) {
    List<Long> keys = new ArrayList<>();
    ProductEntitlementListExtBean list = (ProductEntitlementListExtBean) c.attrs.get("entitlementAssignments");
    for (int i = 0; i < list.getSize(); i++) {
      keys.add(list.get(i).getProductEntitlementKey());
    }
    return keys;
  }

  @Test
  public void entitlementIsAdded() throws Exception {
    PrfWeb web = new PrfWeb();
    String partner = web.createPartner("PrfEnt" + PrfWeb.RUN, null).toString();
    Long entitlement = WebHarness.during(web.session, "enterpriseMgr", () -> {
      ProductEntitlementBean e = new ProductEntitlementBean();
      e.setName("PrfEnt" + PrfWeb.RUN);
      e.setSupplierKey(99L);
      e.setStorefrontKey(-1L);
      e.setStartDate(new Timestamp(System.currentTimeMillis()));
      e.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
      e.setOwnedBy(1L);
      e.setAccessKey(1L);
      e.persist(new DataContext());
      return e.getProductEntitlementKey();
    });

    // shown among the supplier's entitlements: the assignment's supplier is its entitlement's
    try {
      Call c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "operation", "add",
          "entitlementKeys", entitlement.toString());
      assertEquals("/jsp/profileMgr/productEntitlements/PartnerProductEntitlements.jsp", c.forwardedTo);
      assertEquals(Arrays.asList(entitlement), keys(c));
    } finally {
      // the enterprise's entitlement list is shared: the test's entitlement goes again
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        ProductEntitlementAssignment.deletePartnerProductEntitlementAssignment(Long.valueOf(partner), entitlement, 99L);
        ProductEntitlementBean e = new ProductEntitlementBean();
        e.setProductEntitlementKey(entitlement);
        e.restore();
        e.erase();
        e.persist(new DataContext());
        return null;
      });
    }
  }
}
