package com.selnolia.reference.appservices.productService.bizlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Timestamp;

import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.bean.simple.ProductSyncBean;
import com.selnolia.bean.simple.ProductSyncHeaderBean;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;

/**
 * The product synchronization bizlet (object map ProductSyncBizlet) as the fulfilment system's
 * product messages (ProductSyncRequest) reach it: products created and changed in the catalog.
 */
public class ProductSyncBizletTest {

  /** A product message of the fulfilment system: the product and its header, changed remotely at the time given. */
  private static ProductSyncBean message(String action, String id, String name, long remoteUpdate) throws Exception {
    ProductSyncBean sync = new ProductSyncBean();
    sync.setSyncAction(action);
    ProductBean p = new ProductBean();
    p.setProductID(id);
    p.setName(name);
    p.setComponentType(IBizProduct.NORMAL);
    p.setProductStatusCode(IBizProduct.RELEASED);
    sync.addProduct(p);
    ProductSyncHeaderBean header = new ProductSyncHeaderBean();
    header.setProductID(id);
    header.setRemoteUpdateDate(new Timestamp(remoteUpdate));
    header.setIsSyncRequired("N");
    sync.addProductSyncHeader(header);
    return sync;
  }

  /** Posts the message (ProductSyncRequest) to the program's message URL as the fulfilment system does; the product's name after it. */
  private static String inbound(CatalogData d, ProductSyncBean sync) throws Exception {
    WebHarness.postBeans("ProductSyncRequest", sync);
    return d.during(() -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID(sync.getProductBean().getProductID());
      return p.restoreAndReturnBoolean() ? p.getName() : null;
    });
  }

  @Test
  public void inboundMessagesCreateAndChangeTheProduct() throws Exception {
    CatalogData d = CatalogData.get();
    String id = "S-" + d.mark;
    long now = System.currentTimeMillis();
    assertEquals(null, inbound(d, message("Rename", id, "Unknown action", now)));
    assertEquals("Synched " + d.mark, inbound(d, message("Create", id, "Synched " + d.mark, now)));
    assertEquals("Renamed " + d.mark, inbound(d, message("Modify", id, "Renamed " + d.mark, now + 60000)));
    // an older change than the one applied is ignored
    assertFalse(("Stale " + d.mark).equals(inbound(d, message("Modify", id, "Stale " + d.mark, now - 60000))));
  }
}
