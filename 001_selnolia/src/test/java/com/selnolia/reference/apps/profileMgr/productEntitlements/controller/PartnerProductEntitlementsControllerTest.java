/*
 * Drives the PartnerProductEntitlements command through ProfileMgrWeb posts and reads back the
 * entitlementAssignments list it leaves in the request. It also checks the per-supplier item map
 * that ProductEntitlement builds for a partner, with and without a storefront filter.
 * Entitlements, their items and partner assignments are written directly as the enterpriseMgr user
 * inside WebHarness.during, each persist with a fresh DataContext. Each test removes every row it
 * made in a finally block, so a failed assertion still leaves the shared enterprise list as it
 * was.
 */
package com.selnolia.reference.apps.profileMgr.productEntitlements.controller;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlementAssignment;
import com.selnolia.api.appservices.productService.helper.ProductEntitlementHelper;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.bean.simple.PartnerProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.bean.simple.ProductEntitlementItemBean;
import com.selnolia.reference.apps.productEntitlement.bean.ProductEntitlementListExtBean;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Product entitlements of the enterprise (supplier 99) given to a partner and taken back on its page
 * (PartnerProductEntitlements), which posts its rows with the operation.
 */
public class PartnerProductEntitlementsControllerTest {

  /**
   * Returns the assignment keys in list order, so the assertions also check order. If the
   * controller set no entitlementAssignments attribute, list is null and getSize throws a
   * NullPointerException.
   */
  private static List<Long> keys(Call c) {
    List<Long> keys = new ArrayList<>();
    ProductEntitlementListExtBean list = (ProductEntitlementListExtBean) c.attrs.get("entitlementAssignments");
    for (int i = 0; i < list.getSize(); i++) {
      keys.add(list.get(i).getProductEntitlementKey());
    }
    return keys;
  }

  /**
   * Creates an entitlement of supplier 99 with storefront -1, valid from now for one day
   * (86,400,000 ms is 24 × 60 × 60 × 1000), with no active status set and no partner assignment.
   * It is written as enterpriseMgr and returns the key read back from the bean after persist.
   */
  private static Long entitlement(ProfileMgrWeb web, String name) throws Exception {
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
    ProfileMgrWeb web = new ProfileMgrWeb();
    // The partner key becomes a String because every post parameter is passed as text.
    String partner = web.createPartner("PrfEnt" + ProfileMgrWeb.RUN, null).toString();
    Long a = entitlement(web, "PrfEntA" + ProfileMgrWeb.RUN);
    Long b = entitlement(web, "PrfEntB" + ProfileMgrWeb.RUN);

    // shown among the supplier's entitlements: the assignment's supplier is its entitlement's
    try {
      // No rows are posted, so the only result of add is the one key sent in entitlementKeys,
      // giving [a].
      Call c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "operation", "add",
          "entitlementKeys", a.toString());
      assertEquals("/jsp/profileMgr/productEntitlements/PartnerProductEntitlements.jsp", c.forwardedTo);
      assertEquals(Arrays.asList(a), keys(c));
      // the page posts each row it lists (key, selection, order) with the operation
      c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "ProductEntitlementKeyIndex_0",
          a.toString(), "order_0", "1", "operation", "add", "entitlementKeys", b.toString());
      // Row 0 carries a at order 1, and b is added, so the list is expected to hold a, then b.
      assertEquals(Arrays.asList(a, b), keys(c));
      // Only row 0 has CheckBox_0 set, so remove drops a and keeps the unchecked row 1, leaving
      // [b].
      c = web.post("cmd", "PartnerProductEntitlements", "PartnerKey", partner, "SupplierKey", "99", "ProductEntitlementKeyIndex_0",
          a.toString(), "order_0", "1", "CheckBox_0", "on", "ProductEntitlementKeyIndex_1", b.toString(), "order_1", "2", "operation", "remove");
      assertEquals(Arrays.asList(b), keys(c));
    } finally {
      // the enterprise's entitlement list is shared: the test's entitlements go again
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        // The partner's assignment is deleted before the entitlement it names, for both keys,
        // including one the test never assigned.
        for (Long key : new Long[] {a, b}) {
          ProductEntitlementAssignment.deletePartnerProductEntitlementAssignment(Long.valueOf(partner), key, 99L);
          ProductEntitlementBean e = new ProductEntitlementBean();
          e.setProductEntitlementKey(key);
          // restore loads the row for the key set above, so erase and persist act on a loaded
          // entitlement rather than an empty bean.
          e.restore();
          e.erase();
          e.persist(new DataContext());
        }
        return null;
      });
    }
  }

  /** An active entitlement of the supplier, given to the partner, that includes one product. */
  private static Long given(ProfileMgrWeb web, Long partner, Long supplier, String product) throws Exception {
    // Writes three rows in order: the entitlement, one item under it at sequence 1, and the
    // partner's assignment at sequence 1. The key returned is the entitlement's, and it is the key
    // cleanup later uses for all three.
    return WebHarness.during(web.session, "enterpriseMgr", () -> {
      ProductEntitlementBean e = new ProductEntitlementBean();
      e.setName("PrfEntFor" + product);
      e.setSupplierKey(supplier);
      e.setStorefrontKey(-1L);
      e.setActiveStatus(1L);
      // The start lies one day in the past, so the one-day-either-side window contains the now
      // taken later in the test.
      e.setStartDate(new Timestamp(System.currentTimeMillis() - 86400000L));
      e.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
      e.setOwnedBy(1L);
      e.setAccessKey(1L);
      e.persist(new DataContext());
      ProductEntitlementItemBean item = new ProductEntitlementItemBean();
      item.setProductEntitlementKey(e.getProductEntitlementKey());
      item.setSequenceId(1L);
      item.setInclusionFlag(ProductEntitlement.PRODUCT_ENTITLEMENT_INCLUSION);
      item.setSourceType(ProductEntitlement.PRODUCT_ENTITLEMENT_SOURCE_TYPE_PRODUCT);
      // The product string itself is the item's source key; no product row is created here.
      item.setProductEntitlementItemSourceKey(product);
      item.setOwnedBy(1L);
      item.setAccessKey(1L);
      item.persist(new DataContext());
      PartnerProductEntitlementBean a = new PartnerProductEntitlementBean();
      a.setPartnerKey(partner);
      a.setProductEntitlementKey(e.getProductEntitlementKey());
      a.setSequenceId(1L);
      a.setOwnedBy(1L);
      a.setAccessKey(1L);
      a.persist(new DataContext());
      return e.getProductEntitlementKey();
    });
  }

  @Test
  public void aPartnersEntitlementsAreResolvedPerStorefrontFilter() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long partner = web.createPartner("PrfEntSf" + ProfileMgrWeb.RUN, null);
    // A second partner stands in as the other supplier: its key becomes the supplier key of
    // entitlement b.
    Long otherSupplier = web.createPartner("PrfEntSup" + ProfileMgrWeb.RUN, null);
    Long a = given(web, partner, 99L, "PrfEntA" + ProfileMgrWeb.RUN);
    Long b = given(web, partner, otherSupplier, "PrfEntB" + ProfileMgrWeb.RUN);
    try {
      // Both lookups run in one enterpriseMgr call and share the same now. Only the key sets of
      // the two maps are returned; the assertions compare them with supplier keys.
      List<Set<?>> suppliers = WebHarness.during(web.session, "enterpriseMgr", () -> {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // first those of the storefront 99 only, then those of every supplier
        Map<?, ?> ofStorefront = ProductEntitlement.getProductEntitlementItems(
            ProductEntitlementHelper.getProductEntitlementContext(partner, 99L, now));
        Map<?, ?> ofAll = ProductEntitlement.getProductEntitlementItems(
            ProductEntitlementHelper.getProductEntitlementContext(partner, null, now));
        return List.of(ofStorefront.keySet(), ofAll.keySet());
      });
      // With storefront 99 as the filter only a's supplier 99 appears; with a null filter both a's
      // and b's suppliers appear.
      assertEquals(Set.of(99L), suppliers.get(0));
      assertEquals(Set.of(99L, otherSupplier), suppliers.get(1));
    } finally {
      // the enterprise's entitlement list is shared: the test's entitlements go again
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        // Rows go in the reverse of the order given wrote them: assignment, then the item at
        // sequence 1, then the entitlement.
        for (Long key : new Long[] {a, b}) {
          PartnerProductEntitlementBean assignment = new PartnerProductEntitlementBean();
          assignment.setPartnerKey(partner);
          assignment.setProductEntitlementKey(key);
          assignment.restore();
          assignment.erase();
          assignment.persist(new DataContext());
          ProductEntitlementItemBean item = new ProductEntitlementItemBean();
          item.setProductEntitlementKey(key);
          item.setSequenceId(1L);
          item.restore();
          item.erase();
          item.persist(new DataContext());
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
