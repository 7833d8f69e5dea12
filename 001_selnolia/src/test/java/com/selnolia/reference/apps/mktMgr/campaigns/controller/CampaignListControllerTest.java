/*
 * Tests the campaign list screen and the campaign mailing jobs end to end as the admin user.
 * Campaigns are persisted directly as beans inside the program's context. Mailing lists go in
 * through the upload command, using the header the export command returns. The sending tests run
 * cron config 9 and read what reached a local MailServer. Names carry a clock suffix so searches
 * and mailbox filters match only this test's rows, and every test that opens a MailServer stops it
 * in a finally so its SMTP preferences do not outlive the test.
 */
package com.selnolia.reference.apps.mktMgr.campaigns.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignLink;
import com.selnolia.api.apps.mktMgr.campaigns.IMailListUploadResults;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.mktMgr.campaigns.bizAPI.Campaign;
import com.selnolia.apps.mktMgr.campaigns.bizAPI.CampaignContent;
import com.selnolia.bean.simple.CampaignBean;
import com.selnolia.bean.simple.CampaignLinkBean;
import com.selnolia.bean.simple.CampaignListBean;
import com.selnolia.dcm.cron.CronManager;
import com.selnolia.reference.apps.mktMgr.MailServer;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;
import com.selnolia.test.WebHarness;

/**
 * The campaign list (CampaignList): a campaign found by its name (advanced search), then deleted
 * from the list (operation DELETE); a mailing list uploaded to a campaign in the format of the
 * exported template, then downloaded (CampaignUploadMailingList); a due campaign's mails sent by the
 * seeded Campaigns cron.
 */
public class CampaignListControllerTest {

  @Test
  public void campaignIsFoundByNameAndDeleted() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    // The session map s carries this admin login into every later call of the test.
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    String name = "Camp" + System.nanoTime();
    // The bean is persisted inside during so it uses the program's data access. The bean returned
    // then holds the key used by the search and delete below.
    CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
      CampaignBean bean = new CampaignBean();
      bean.setName(name);
      bean.setExecutionDate(new Timestamp(System.currentTimeMillis()));
      bean.setCampaignStatusCode(Long.valueOf(1));
      bean.persist();
      return bean;
    });

    // ADV_SEARCH with NAME puts the matching campaigns in the Campaign.List attribute. The
    // clock-suffixed name makes this exactly one match.
    CampaignListBean list = (CampaignListBean) WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignList", "operation", "ADV_SEARCH",
        "NAME", name).attrs.get("Campaign.List");
    assertEquals(1, list.getCount());
    assertEquals(campaign.getCampaignKey(), list.getCampaignBean(0).getCampaignKey());

    // DELETE takes the campaign key from the request. The search repeated afterwards must then
    // find nothing.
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
    // The exported template gives the header the upload expects, so the row appended below follows
    // the same column layout.
    String header = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "operation.exportTemplate")
        .bytes.toString("UTF-8");
    // A unique address, so the downloaded file can be checked for this one row.
    String mail = "m" + System.nanoTime() + "@example.com";
    // Each member row has nine tab-separated fields with the address first, and ends in a newline.
    // The file is posted as the mailingList part, and the upload results come back in the
    // mailListUploadResults attribute.
    IMailListUploadResults results = (IMailListUploadResults) WebHarness.postFile(s, "enterpriseMgr", "mailingList", "members.txt",
        (header + mail + "\tAcme\tMs\tAnn\tSmith\tBuyer\tSales\ten_US\t555\n").getBytes("UTF-8"), "cmd", "CampaignUploadMailingList",
        "operation", "operation.performUpload", "campaignKey", key, "mailListName", "L" + mail)
        .attrs.get("mailListUploadResults");
    assertTrue(results.uploadSucceeded());
    // The download takes the mailing list key the upload reported. The row must come back with the
    // address followed by the next column.
    String out = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "download", "mailingListKey",
        results.getMailingListKey().toString()).bytes.toString("UTF-8");
    assertTrue(out, out.contains(mail + "\tAcme\t"));
  }

  @Test
  public void dueCampaignIsSentByTheCron() throws Exception {
    // The mail server is created first, so its SMTP host and port are in the preferences when the
    // cron sends.
    MailServer mails = new MailServer();
    try {
      Map<String, Object> s = new HashMap<>();
      WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
      String name = "Due" + System.nanoTime();
      CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
        CampaignBean bean = new CampaignBean();
        bean.setName(name);
        // An execution date one minute in the past makes the campaign due by the time the cron
        // runs.
        bean.setExecutionDate(new Timestamp(System.currentTimeMillis() - 60000));
        bean.setCampaignStatusCode(CampaignConstants.ENABLED);
        bean.persist();
        // no screen writes a campaign's content: the program's own content object does
        CampaignContent content = (CampaignContent) ((Campaign) OMWrapper.getObject(Campaign.class, bean)).getContent(java.util.Locale.US);
        content.setFromAddress("campaigns@127.0.0.1");
        content.setSubject(name);
        content.setBody("Spring offer");
        content.save();
        return bean;
      });
      String header = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "operation.exportTemplate")
          .bytes.toString("UTF-8");
      // Two member rows, so the cron is expected to send two mails.
      WebHarness.postFile(s, "enterpriseMgr", "mailingList", "members.txt", (header
          + "ann@example.com\tAcme\tMs\tAnn\tSmith\tBuyer\tSales\ten_US\t555\n"
          + "bob@example.com\tAcme\tMr\tBob\tJones\tBuyer\tSales\ten_US\t556\n").getBytes("UTF-8"),
          "cmd", "CampaignUploadMailingList", "operation", "operation.performUpload", "campaignKey",
          campaign.getCampaignKey().toString(), "mailListName", "L" + name);

      // Runs cron config 9 in the program's context, then reads its last status back from the
      // stored cron.
      String status = WebHarness.during(s, "enterpriseMgr", () -> {
        CronManager.runCronConfigByKey(9L);
        return CronManager.restoreCron(9L).getLastExecStatus();
      });
      assertEquals("Success", status);
      // Two mails carry the subject, one per member. Exactly one holds the first member's address,
      // so no member is mailed twice.
      assertEquals(2, mails.containing("Subject: " + name).size());
      assertEquals(1, mails.containing("ann@example.com").size());
    } finally {
      mails.stop();
    }
  }

  @Test
  public void recipientsNameFillsEveryTokenOfTheMail() throws Exception {
    MailServer mails = new MailServer();
    try {
      Map<String, Object> s = new HashMap<>();
      WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
      String name = "Twice" + System.nanoTime();
      CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
        CampaignBean bean = new CampaignBean();
        bean.setName(name);
        bean.setExecutionDate(new Timestamp(System.currentTimeMillis() - 60000));
        bean.setCampaignStatusCode(CampaignConstants.ENABLED);
        bean.persist();
        CampaignContent content = (CampaignContent) ((Campaign) OMWrapper.getObject(Campaign.class, bean)).getContent(java.util.Locale.US);
        content.setFromAddress("campaigns@127.0.0.1");
        content.setSubject(name);
        // The token appears twice, so the check below shows that every occurrence is replaced, not
        // only the first one.
        content.setBody("Dear @RECIPIENT_NAME@, an offer for @RECIPIENT_NAME@");
        content.save();
        return bean;
      });
      String header = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "operation.exportTemplate")
          .bytes.toString("UTF-8");
      WebHarness.postFile(s, "enterpriseMgr", "mailingList", "members.txt", (header
          + "ann@example.com\tAcme\tMs\tAnn\tSmith\tBuyer\tSales\ten_US\t555\n").getBytes("UTF-8"),
          "cmd", "CampaignUploadMailingList", "operation", "operation.performUpload", "campaignKey",
          campaign.getCampaignKey().toString(), "mailListName", "L" + name);

      WebHarness.during(s, "enterpriseMgr", () -> {
        CronManager.runCronConfigByKey(9L);
        return null;
      });
      List<String> sent = mails.containing("Subject: " + name);
      assertEquals(1, sent.size());
      // The name filled in is the first and last name from the upload row, joined by a space.
      assertTrue(sent.get(0), sent.get(0).contains("Dear Ann Smith, an offer for Ann Smith"));
    } finally {
      mails.stop();
    }
  }

  /**
   * Each link of the mail carries the key of its own link row: not that of a link without a name
   * (not in the mail) before it, nor that of a link the content had when the campaign was sent before.
   */
  @Test
  public void aLinkCarriesTheKeyOfItsOwnLinkRow() throws Exception {
    MailServer mails = new MailServer();
    try {
      Map<String, Object> s = new HashMap<>();
      WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
      String name = "Links" + System.nanoTime();
      CampaignBean campaign = WebHarness.during(s, "enterpriseMgr", () -> {
        CampaignBean bean = new CampaignBean();
        bean.setName(name);
        bean.setExecutionDate(new Timestamp(System.currentTimeMillis() - 60000));
        bean.setCampaignStatusCode(CampaignConstants.ENABLED);
        bean.persist();
        CampaignContent content = (CampaignContent) ((Campaign) OMWrapper.getObject(Campaign.class, bean)).getContent(java.util.Locale.US);
        content.setFromAddress("campaigns@127.0.0.1");
        content.setSubject(name);
        // The body names only the second link, by its number LINK2. The key in the mail must
        // therefore be that of the row for the second entry of the link list.
        content.setBody("Visit @LINK2@");
        ArrayList links = new ArrayList();
        links.add(new CampaignLink("", "http://a.example/"));
        links.add(new CampaignLink("Shop", "http://b.example/"));
        content.setLinkList(links);
        content.save();
        // Before sending, a link row numbered 0 with another URL is stored for the same campaign
        // and locale. Its key must not be the one the mail carries.
        CampaignLinkBean before = new CampaignLinkBean();
        before.setCampaignKey(bean.getCampaignKey());
        before.setLocaleName("en_US");
        before.setLinkNumber(0L);
        before.setLink("http://old.example/");
        before.persist();
        return bean;
      });
      String header = WebHarness.get(s, "enterpriseMgr", "cmd", "CampaignUploadMailingList", "operation", "operation.exportTemplate")
          .bytes.toString("UTF-8");
      WebHarness.postFile(s, "enterpriseMgr", "mailingList", "members.txt", (header
          + "ann@example.com\tAcme\tMs\tAnn\tSmith\tBuyer\tSales\ten_US\t555\n").getBytes("UTF-8"),
          "cmd", "CampaignUploadMailingList", "operation", "operation.performUpload", "campaignKey",
          campaign.getCampaignKey().toString(), "mailListName", "L" + name);

      // After the cron has run, the link row for the second URL is looked up by campaign key and
      // link, with a null data context, and its key is returned.
      Long shop = WebHarness.during(s, "enterpriseMgr", () -> {
        CronManager.runCronConfigByKey(9L);
        CampaignLinkBean row = new CampaignLinkBean();
        row.restore(null, QueryHelper.addWhereClause(QueryHelper.newWhereClause("CampaignKey", DsQueryOperators.EQUALS,
            campaign.getCampaignKey()), DsQueryOperators.AND, "Link", DsQueryOperators.EQUALS, "http://b.example/"));
        return row.getCampaignLinkKey();
      });
      List<String> sent = mails.containing("Subject: " + name);
      assertEquals(1, sent.size());
      // The target URL is expected percent-encoded in the query, after LinkKey set to that row's
      // key: the colon becomes %3A and each slash becomes %2F.
      assertTrue(sent.get(0), sent.get(0).contains("LinkKey=" + shop + "&LinkURL=http%3A%2F%2Fb.example%2F"));
    } finally {
      mails.stop();
    }
  }
}
