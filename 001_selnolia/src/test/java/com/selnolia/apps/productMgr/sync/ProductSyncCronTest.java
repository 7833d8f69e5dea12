package com.selnolia.apps.productMgr.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.SyncCronMsgBean;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;
import com.selnolia.test.WebHarness;

/**
 * The product synchronization cron's request (SendProductSync: the number of products to
 * synchronize, 5000 when the parameter is no number) posted to the program's message URL as the
 * cron posts it, with the cron's login, and served by the product sync bizlet.
 */
public class ProductSyncCronTest {

  static SyncCronMsgBean request(String params) throws Exception {
    ProductSyncCron cron = new ProductSyncCron();
    CronConfigBean config = new CronConfigBean();
    config.setParamLine(params);
    cron.setCronConfiguration(config);
    cron.decodeParameters();
    return (SyncCronMsgBean) cron.getRequestBean();
  }

  @Test
  public void cronAsksForTheNumberOfProductsToSynchronize() throws Exception {
    WebHarness.start();
    assertEquals(Long.valueOf(5000), request("NumProductsToBeSynched=many").getNumRecordsToRetrieve());
    SyncCronMsgBean request = request("NumProductsToBeSynched=7");
    assertEquals(Long.valueOf(7), request.getNumRecordsToRetrieve());

    XMLRequestGenerator generator = new XMLRequestGenerator(MessagingHelper.getNativeMessageCategory());
    generator.setRemoteUserName("admin");
    generator.setRemotePassword("admin123");
    BizObjTable table = new BeanTableDefault();
    table.putBean(request);
    String xml = XMLUtils.DOMtoString(generator.beansToXMLRequest(ProductSyncCron.MSG_NAME, null, table));
    String reply = WebHarness.postMessage(CronManagerHelper.getCronMessageURL(null), xml).bytes.toString();
    assertTrue(reply, reply.contains("<ResponseStatusCode>0</ResponseStatusCode>"));
    assertTrue(reply, reply.contains("<result>SUCCESS</result>"));
  }
}
