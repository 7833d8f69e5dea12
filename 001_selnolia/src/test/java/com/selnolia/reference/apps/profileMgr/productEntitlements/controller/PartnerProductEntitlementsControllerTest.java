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
 * Product entitlements of the enterprise (supplier 99) given to a partner and taken back on its page
 * (PartnerProductEntitlements), which posts its rows with the operation.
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

  private static Long entitlement(PrfWeb web, String name) throws Exception {
    return WebHarness.during(web.session, "enterpriseMgr", () -> {
      ProductEntitlementBean e = new ProductEntitlementBean();
      e.setName(name);
      e.setSupplierKey(99L);
      e.setStorefrontKey(-1L);
      e.setStartDate(new Timestamp(System.currentTimeMillis()));
      e.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
      e.setOwnedBy(1L);
      e.setAccessKey(1L);
      e.persist(new DataContext());
      return e.getProductEntitlementKey();
    });
  }

  @Test
  public void entitlementsAreAddedAndRemoved() throws Exception {
    PrfWeb web = new PrfWeb();
    String partner = web.createPartner("PrfEnt" + PrfWeb.RUN, null).toString();
    Long a = entitlement(web, "PrfEntA" + PrfWeb.RUN);
    Long b = entitlement(web, "PrfEntB" + PrfWeb.RUN);

    // shown among the supplier's entitlements: the assignment's supplier is its entitlement's
    try {
      Call c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "operation", "add",
          "entitlementKeys", a.toString());
      assertEquals("/jsp/profileMgr/productEntitlements/PartnerProductEntitlements.jsp", c.forwardedTo);
      assertEquals(Arrays.asList(a), keys(c));
      // the page posts each row it lists (key, selection, order) with the operation
      c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "ProductEntitlementKeyIndex_0",
          a.toString(), "order_0", "1", "operation", "add", "entitlementKeys", b.toString());
      assertEquals(Arrays.asList(a, b), keys(c));
      c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "ProductEntitlementKeyIndex_0",
          a.toString(), "order_0", "1", "CheckBox_0", "on", "ProductEntitlementKeyIndex_1", b.toString(), "order_1", "2", "operation", "remove");
      assertEquals(Arrays.asList(b), keys(c));
    } finally {
      // the enterprise's entitlement list is shared: the test's entitlements go again
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        for (Long key : new Long[] {a, b}) {
          ProductEntitlementAssignment.deletePartnerProductEntitlementAssignment(Long.valueOf(partner), key, 99L);
          ProductEntitlementBean e = new ProductEntitlementBean();
          e.setProductEntitlementKey(key);
          e.restore();
          e.erase();
          e.persist(new DataContext());
        }
        return null;
      });
    }
  }
}
