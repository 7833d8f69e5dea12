package com.selnolia.apps.profileMgr.inventoryCollection.blc;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.InventoryCollectionBean;
import com.selnolia.bean.simple.InventoryLogBean;
import com.selnolia.bean.simple.InventoryLogLineItemBean;
import com.selnolia.bean.simple.ProductBean;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.dcm.util.StorefrontConstants;
import com.selnolia.reference.apps.profileMgr.PrfWeb;
import com.selnolia.test.WebHarness;

/**
 * The inventory collection cron, run on demand by the cron manager: each distributor marked for collection
 * is asked for the availability of the catalog's SKUs (here the stand-in of the remote price and
 * availability service, which has none) and the answers are logged per distributor.
 */
public class InventoryCollectionTest {

  @Test
  public void availabilityOfTheSkusIsLoggedPerDistributor() throws Exception {
    PrfWeb web = new PrfWeb();
    Long distributor = web.createPartner("PrfDisti" + PrfWeb.RUN, null);
    DataContext noCheck = new DataContext();
    noCheck.disableAccessCheck();
    InventoryCollectionBean collection = new InventoryCollectionBean();
    collection.setPartnerKey(distributor);
    collection.setInvCollection(1L);
    collection.setDistiAccess(0L);
    collection.setSKUCount(50L);
    collection.persist(noCheck);
    String sku = "PRF-SKU-" + PrfWeb.RUN;
    ProductBean product = new ProductBean();
    product.setProductID(sku);
    product.setName(sku);
    product.setOwnedBy(1L);
    product.persist(noCheck);

    CronConfigBean config = new CronConfigBean();
    config.setCronName("PrfInventory" + PrfWeb.RUN);
    config.setCronStatus(0L);
    config.setCronType(1L);
    config.setFrequencyType(2L);
    config.setFrequencyValue(1L);
    config.setStartDate(new Timestamp(System.currentTimeMillis() - 60000));
    config.setEndDate(new Timestamp(System.currentTimeMillis() + 86400000L));
    config.setImplClass(InventoryCollection.class.getName());
    config.setParamLine("defaultCurrencyCode=1&defaultVerticalMarket=1");
    CronManager.createCronConfig(config);
    // run on demand from an administrator's page (the remote sessions of the distributors live in
    // the session of the request)
    WebHarness.during(web.session, "enterpriseMgr", () -> {
      CronManager.runCronConfigByKey(config.getCronKey());
      return null;
    });
    assertEquals("Success", CronManager.restoreCron(config.getCronKey()).getLastExecStatus());

    // the log is kept under the distributor's key, not the storefront of this thread
    noCheck.putProperty("StorefrontFilter", StorefrontConstants.STOREFRONT_FILTER_NONE);
    InventoryLogBean log = new InventoryLogBean();
    log.restore(noCheck, QueryHelper.newWhereClause("StorefrontKey", 3, distributor));
    assertEquals(Long.valueOf(3003), log.getMsgStatusCode());
    // a line per SKU (the first 125 of the shared catalog: DataBean.restore(int, boolean) keeps the default limit)
    InventoryLogLineItemBean line = (InventoryLogLineItemBean) log.getInventoryLogLineItemIterator().next();
    assertEquals(Long.valueOf(3003), line.getLineStatusCode());
    assertEquals(Long.valueOf(0), line.getQuantity());
  }
}
