/*
 * Posts availability sync messages for one SKU at the default storefront and reads the stored rows
 * back through the availability manager. Each sync call sends a bean with a fixed warehouse, and
 * stored looks the SKU up again as admin. The test therefore sees each message's effect through
 * the same storefront key.
 */
package com.selnolia.reference.appservices.availability.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;

import com.selnolia.api.apps.hosting.IAvailabilityManager;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.commerce.CommerceTestData;
import com.selnolia.bean.simple.AvailabilityBean;
import com.selnolia.bean.simple.AvailabilityListBean;
import com.selnolia.test.WebHarness;

/**
 * The real-time availability bizlet (object map AvailabilitySyncBizlet) reached by its
 * synchronization message (AvailabilitySyncRequest) posted to the program: the warehouse quantity
 * of a SKU at the default storefront (-1) is stored, changed, and left alone when the message is
 * not flagged.
 */
public class AvailabilitySyncBizletTest {

  private static final Long STORE = Long.valueOf(-1);

  /**
   * Every message names the same warehouse, so all updates of a SKU land on one SKU-and-warehouse
   * pair.
   */
  private static void sync(String sku, String flag, Long quantity, Long restock) throws Exception {
    AvailabilityBean b = new AvailabilityBean();
    b.setSKU(sku);
    b.setAvailabilityUpdateFlag(flag);
    b.setWarehouseLocation("Austin");
    b.setWarehouseQuantity(quantity);
    b.setRestockQuantity(restock);
    b.setStorefrontKey(STORE);
    WebHarness.postBeans("AvailabilitySyncRequest", b);
  }

  /**
   * The result is keyed by SKU, each value an AvailabilityListBean, so size() counts the SKUs that
   * have any row.
   */
  private static Hashtable stored(String sku) throws Exception {
    WebHarness.actAs("admin", "admin123");
    return ((IAvailabilityManager) OMWrapper.getObject(IAvailabilityManager.class)).find(new String[] {sku}, STORE);
  }

  @Test
  public void flaggedChangesAreStored() throws Exception {
    String sku = "AVS-" + CommerceTestData.RUN;
    sync(sku, "TRUE", 5L, 10L);
    // The upper-case flag stores nothing, so every row checked below comes from the lower-case
    // messages.
    assertEquals("only the flag \"true\" applies", 0, stored(sku).size());
    sync(sku, "true", 5L, 10L);
    // The second message with quantity 7 updates the row the first one made instead of adding a
    // second.
    sync(sku, "true", 7L, 10L);
    AvailabilityListBean rows = (AvailabilityListBean) stored(sku).get(sku);
    assertEquals("one row per SKU and warehouse", 1, rows.getAvailabilityCount());
    AvailabilityBean row = rows.getAvailabilityBean(0);
    assertEquals(Long.valueOf(7), row.getWarehouseQuantity());
    assertEquals(Long.valueOf(10), row.getRestockQuantity());
    assertNull(row.getRestockDate());
    // If the sync without a restock quantity does not throw, fail raises an AssertionError, which
    // this catch does not take, so the test fails.
    try {
      sync(sku, "true", 8L, null);
      fail("no restock quantity");
    } catch (ICCException e) {
      // The refused message leaves the earlier quantity of 7 in place.
      assertEquals(Long.valueOf(7), ((AvailabilityListBean) stored(sku).get(sku)).getAvailabilityBean(0).getWarehouseQuantity());
    }
  }
}
