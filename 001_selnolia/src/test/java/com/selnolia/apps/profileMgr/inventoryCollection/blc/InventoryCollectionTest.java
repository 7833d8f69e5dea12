package com.selnolia.apps.profileMgr.inventoryCollection.blc;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Iterator;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.InventoryLogBean;
import com.selnolia.bean.simple.InventoryLogLineItemBean;
import com.selnolia.bean.simple.LightWeightSKUBean;
import com.selnolia.bean.simple.LightWeightSKUListBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.dcm.util.StorefrontConstants;
import com.selnolia.reference.apps.profileMgr.ProfileMgrWeb;
import com.selnolia.test.WebHarness;
import com.sun.net.httpserver.HttpServer;

import distributor.DistributorServer;

/**
 * The inventory collection cron, run on demand by the cron manager: each distributor marked for collection
 * is asked for the availability of the catalog's SKUs (here the distributor stand-in, at the message URL of
 * the distributor's profile) and the answers are logged per distributor, a line per SKU with its quantity.
 */
public class InventoryCollectionTest {

  @Test
  public void availabilityOfTheSkusIsLoggedPerDistributor() throws Exception {
    ProfileMgrWeb web = new ProfileMgrWeb();
    Long distributor = web.createPartner("PrfDisti" + ProfileMgrWeb.RUN, null);
    DataContext noCheck = new DataContext();
    noCheck.disableAccessCheck();
    InventoryCollectionBean collection = new InventoryCollectionBean();
    collection.setPartnerKey(distributor);
    collection.setInvCollection(1L);
    collection.setDistiAccess(0L);
    collection.setSKUCount(50L);
    collection.persist(noCheck);
    String unlisted = "PRF-SKU-" + ProfileMgrWeb.RUN;
    ProductBean product = new ProductBean();
    product.setProductID(unlisted);
    product.setName(unlisted);
    product.setOwnedBy(1L);
    product.persist(noCheck);

    // the distributor lists every SKU the cron asks about (the catalog's, as it reads them) but one
    LightWeightSKUListBean skus = new LightWeightSKUListBean();
    skus.restore(-1, false);
    StringBuilder prices = new StringBuilder();
    for (Iterator it = skus.getIterator(); it.hasNext();) {
      String sku = ((LightWeightSKUBean) it.next()).getSKUName();
      if (!sku.equals(unlisted)) {
        prices.append(sku).append(",10.00,").append(sku.length()).append('\n');
      }
    }
    File file = new File("target", "inventory-" + ProfileMgrWeb.RUN + ".csv");
    Files.write(file.toPath(), prices.toString().getBytes());
    HttpServer server = DistributorServer.start(0, file);

    CronConfigBean config = new CronConfigBean();
    config.setCronName("PrfInventory" + ProfileMgrWeb.RUN);
    config.setCronStatus(0L);
    config.setCronType(1L);
    config.setFrequencyType(2L);
    config.setFrequencyValue(1L);
    config.setStartDate(new Timestamp(System.currentTimeMillis() - 60000));
    config.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
    config.setImplClass(InventoryCollection.class.getName());
    config.setParamLine("defaultCurrencyCode=1&defaultVerticalMarket=1");
    CronManager.createCronConfig(config);
    try {
      web.savePartner("MessageURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/pa");
      // run on demand from an administrator's page
      WebHarness.during(web.session, "enterpriseMgr", () -> {
        CronManager.runCronConfigByKey(config.getCronKey());
        return null;
      });
    } finally {
      server.stop(0);
    }
    assertEquals("Success", CronManager.restoreCron(config.getCronKey()).getLastExecStatus());

    // the log is kept under the distributor's key, not the storefront of this thread
    noCheck.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
    InventoryLogBean log = new InventoryLogBean();
    log.restore(noCheck, QueryHelper.newWhereClause("StorefrontKey", DsQueryOperators.EQUALS, distributor));
    assertEquals(Long.valueOf(0), log.getMsgStatusCode());
    assertEquals(skus.getCount(), log.getInventoryLogLineItemCount());
    for (Iterator it = log.getInventoryLogLineItemIterator(); it.hasNext();) {
      InventoryLogLineItemBean line = (InventoryLogLineItemBean) it.next();
      boolean listed = !line.getBuyerSKU().equals(unlisted);
      assertEquals(line.getBuyerSKU(), Long.valueOf(listed ? 0 : 3001), line.getLineStatusCode());
      assertEquals(line.getBuyerSKU(), Long.valueOf(listed ? line.getBuyerSKU().length() : 0), line.getQuantity());
    }
  }
}
