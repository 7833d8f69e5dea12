package com.selnolia.apps.productMgr.suppressPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import org.junit.Test;

import com.selnolia.bean.simple.CronConfigBean;
import com.selnolia.bean.simple.UpdateCategoryBean;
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

    UpdateCategoryBean done = (UpdateCategoryBean) WebHarness.postBeans(cron.getMessageType(), request).getBean(UpdateCategoryBean.class);
    assertNotNull(done);
    assertEquals(Long.valueOf(-1), done.getCategoryKey());
    assertEquals(request.getDateUsed().getTime(), done.getDateUsed().getTime(), 1000);
  }
}
