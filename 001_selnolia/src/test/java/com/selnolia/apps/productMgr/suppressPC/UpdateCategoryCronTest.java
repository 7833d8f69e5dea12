package com.selnolia.apps.productMgr.suppressPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;

import org.junit.Test;

import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.UpdateCategoryBean;
import com.selnolia.dcm.core.BeanTableDefault;
import com.selnolia.dcm.core.BizObjTable;
import com.selnolia.dcm.cron.CronManagerHelper;
import com.selnolia.dcm.messaging.MessagingHelper;
import com.selnolia.dcm.messaging.XMLRequestGenerator;
import com.selnolia.dcm.messaging.XMLResponseAccessor;
import com.selnolia.test.WebHarness;

/**
 * The category display cron's request (ProdMgrUpdateCategory: the date DayOffset days from now,
 * the whole catalog) posted to the program's message URL as the cron posts it, with the cron's
 * login, and served by UpdateCategoryBLC: the display of categories and products is recalculated.
 */
public class UpdateCategoryCronTest {

  @Test
  public void cronRecalculatesTheCatalogDisplayFromItsDate() throws Exception {
    WebHarness.start();
    UpdateCategoryCron cron = new UpdateCategoryCron();
    CronConfigBean config = new CronConfigBean();
    config.setParamLine("DayOffset=-2");
    cron.setCronConfiguration(config);
    cron.decodeParameters();
    UpdateCategoryBean request = (UpdateCategoryBean) cron.getRequestBean();
    long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
    assertEquals(twoDaysAgo, request.getDateUsed().getTime(), 60000);

    XMLRequestGenerator generator = new XMLRequestGenerator(MessagingHelper.getNativeMessageCategory());
    generator.setRemoteUserName("admin");
    generator.setRemotePassword("admin123");
    BizObjTable table = new BeanTableDefault();
    table.putBean(request);
    String xml = XMLUtils.DOMtoString(generator.beansToXMLRequest(cron.getMessageType(), null, table));
    byte[] reply = WebHarness.postMessage(CronManagerHelper.getCronMessageURL(null), xml).bytes.toByteArray();
    UpdateCategoryBean done = (UpdateCategoryBean) new XMLResponseAccessor(MessagingHelper.getNativeMessageCategory())
        .xmlReplyToBeans(null, new XMLParser().parse(new ByteArrayInputStream(reply))).getBean(UpdateCategoryBean.class);
    assertNotNull(new String(reply), done);
    assertEquals(Long.valueOf(-1), done.getCategoryKey());
    assertEquals(request.getDateUsed().getTime(), done.getDateUsed().getTime(), 1000);
  }
}
