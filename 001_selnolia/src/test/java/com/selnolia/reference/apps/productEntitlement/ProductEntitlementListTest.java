/*
 * Exercises the storefront's product entitlement list command through the web harness. Two
 * entitlements are persisted inside the catalog data's context, and a name search must show only
 * one of them. A single further request both deletes the checked entitlement and lists the
 * supplier's entitlements by partner name. A final name search confirms the deletion. The helper
 * methods build the rows and read back the names the command placed in the request attributes.
 */
package com.selnolia.reference.apps.productEntitlement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.bean.simple.IRdProductEntitlement;
import com.selnolia.bean.simple.IRdProductEntitlementList;
import com.selnolia.bean.simple.ProductEntitlementBean;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The product entitlements of the storefront, page by page, and their deletion. */
public class ProductEntitlementListTest {

  /**
   * Persists an entitlement of supplier 99 under storefront key -1, valid from now until 86400000
   * ms later (24 hours), and returns the key generated by persist.
   */
  private static Long entitlement(CatalogData d, String name) throws Exception {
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
  }

  /**
   * The command stores its list under the request attribute "ProductEntitlementKey", so this reads
   * names from there in iteration order. A missing attribute ends in a NullPointerException and a
   * different type in a ClassCastException.
   */
  private static List<String> names(Call c) {
    List<String> names = new ArrayList<>();
    for (Iterator<?> it = ((IRdProductEntitlementList) c.attrs.get("ProductEntitlementKey")).getIterator(); it.hasNext();) {
      names.add(((IRdProductEntitlement) it.next()).getName());
    }
    return names;
  }

  @Test
  public void listShowsTheEntitlementsWithTheirSuppliersAndDeletesTheChecked() throws Exception {
    CatalogData d = CatalogData.get();
    Long gold = d.during(() -> entitlement(d, "Gold " + d.mark));
    d.during(() -> entitlement(d, "Silver " + d.mark));

    Call c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "ProductEntitlementList", "SEARCH_FIELD", "Name",
        "SEARCH_FIELD_VALUE", "Gold " + d.mark);
    assertEquals("/jsp/productEntitlement/ProductEntitlementList.jsp", c.forwardedTo);
    assertEquals(List.of("Gold " + d.mark), names(c));
    // The partners map is keyed by partner key, and supplier 99 must be shown with the name
    // "Selnolia".
    assertEquals("Selnolia", ((Map<?, ?>) c.attrs.get("partners")).get(99L));

    // the supplier's entitlements, newest names first, other tests' among them (the list shows one page)
    c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "ProductEntitlementList", "OP", "delete", "chk_" + gold, "on",
        "SEARCH_FIELD", "PartnerName", "SEARCH_FIELD_VALUE", "Selnolia", "SortBy", "Name", "Ascending", "false");
    // The delete and the partner-name listing share one request, so the other entitlement must
    // still appear in that listing.
    assertTrue(names(c).contains("Silver " + d.mark));
    // Searching the deleted name again proves the "chk_" plus key box removed that entitlement.
    c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "ProductEntitlementList", "SEARCH_FIELD", "Name",
        "SEARCH_FIELD_VALUE", "Gold " + d.mark);
    assertEquals(List.of(), names(c));
  }
}
