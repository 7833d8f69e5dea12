package com.selnolia.reference.apps.mktMgr.campaigns.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.mktMgr.campaigns.IMailListUploadResults;
import com.selnolia.bean.simple.CampaignBean;
import com.selnolia.bean.simple.CampaignListBean;
import com.selnolia.dcm.core.FileUploadCache;
import com.selnolia.test.WebHarness;

/**
 * The campaign list (CampaignList): a campaign found by its name (advanced search), then deleted
 * from the list (operation DELETE); a mailing list uploaded to a campaign in the format of the
 * exported template, then downloaded (CampaignUploadMailingList).
 */
public class CampaignListControllerTest {

  @Test
  public void campaignIsFoundByNameAndDeleted() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Camp" + System.nanoTime();
    CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
      CampaignBean bean = new CampaignBean();
      bean.setName(name);
      bean.setExecutionDate(new Timestamp(System.currentTimeMillis()));
      bean.setCampaignStatusCode(Long.valueOf(1));
      bean.persist();
      return bean;
    });

    CampaignListBean list = (CampaignListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignList", "operation", "ADV_SEARCH",
        "NAME", name).attrs.get("Campaign.List");
    assertEquals(1, list.getCount());
    assertEquals(campaign.getCampaignKey(), list.getCampaignBean(0).getCampaignKey());

    WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignList", "operation", "DELETE", "CampaignKey", campaign.getCampaignKey().toString());
    list = (CampaignListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignList", "operation", "ADV_SEARCH", "NAME", name)
        .attrs.get("Campaign.List");
    assertEquals(0, list.getCount());
  }

  @Test
  public void mailingListIsUploadedToTheCampaignAndDownloaded() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
      CampaignBean bean = new CampaignBean();
      bean.setName("Mail" + System.nanoTime());
      bean.setExecutionDate(new Timestamp(System.currentTimeMillis()));
      bean.setCampaignStatusCode(Long.valueOf(1));
      bean.persist();
      return bean;
    });
    String key = campaign.getCampaignKey().toString();
    String header = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "operation.exportTemplate")
        .bytes.toString("UTF-8");
    String mail = "m" + System.nanoTime() + "@example.com";
    java.io.File dir = FileUploadCache.getUploadDir();
    dir.mkdirs();
    String id = FileUploadCache.getUniqueKey("mail");
    java.nio.file.Files.writeString(new java.io.File(dir, id).toPath(), header + mail + "\tAcme\tMs\tAnn\tSmith\tBuyer\tSales\ten_US\t555\n");
    new java.io.File(dir, id).deleteOnExit();
    IMailListUploadResults results = (IMailListUploadResults) WebHarness.post(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList",
        "operation", "operation.performUpload", "campaignKey", key, "mailListName", "L" + id, "UploadedFileID", id)
        .attrs.get("mailListUploadResults");
    assertTrue(results.uploadSucceeded());
    String out = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "download", "mailingListKey",
        results.getMailingListKey().toString()).bytes.toString("UTF-8");
    assertTrue(out, out.contains(mail + "\tAcme\t"));
  }
}
