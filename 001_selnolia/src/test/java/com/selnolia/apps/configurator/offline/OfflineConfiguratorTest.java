/*
 * Drives the offline configurator through the enterpriseMgr web app, with one admin session logged
 * in before all tests, and checks each command's forward target and request attributes. Saved
 * configurations are written straight to disk with ConfigLocalWriter, then listed and deleted
 * through OfflineSavedConfigurations. The pricing-source tests call OfflinePricingSourceCreator
 * and ConfigPricingSource directly after WebHarness.start.
 */
package com.selnolia.apps.configurator.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The offline configurator: the models and saved configurations its init strategy loads at
 * start, and the cron that writes its XML pricing sources.
 */
public class OfflineConfiguratorTest {

  /**
   * Static so the BeforeClass login can fill it; every test's calls reuse the state it holds.
   */
  private static final Map<String, Object> session = new HashMap<>();

  @BeforeClass
  public static void login() throws Exception {
    WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "1", "login", "admin", "passwd", "admin123");
  }

  @Test
  public void modelReaderListsTheModels() throws Exception {
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "OfflineConfigModelReader");
    assertEquals("/jsp/configurator/offline/OfflineModels.jsp", c.forwardedTo);
    assertTrue(String.valueOf(c.attrs.get("offline.modelmetadatatable")).contains("Model [PC]"));
  }

  /**
   * Finds the header with the given user-given name in the list the call left, or gives null when
   * none matches; the deletion loop relies on that null to show a configuration is gone.
   */
  private static ConfigurationsHeader saved(Call c, String name) {
    for (Object o : (List<?>) c.attrs.get("offline.configurationsheaderlist")) {
      if (name.equals(((ConfigurationsHeader) o).getUserGivenName())) {
        return (ConfigurationsHeader) o;
      }
    }
    return null;
  }

  @Test
  public void savedConfigurationsAreListedSortedAndDeleted() throws Exception {
    String[] names = {"cfgOfflineB", "cfgOfflineA"};
    for (String name : names) {
      ConfigLocalWriter writer = new ConfigLocalWriter();
      writer.setUserGivenName(name);
      writer.setModelName("PC");
      // A completed configuration is expected to show the status "Complete" in its header.
      writer.setCompletionStatus(true);
      writer.write("<?xml version='1.0'?><ConfiguratorBOM ModelName='PC' Version='1.0'/>");
    }
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "OfflineSavedConfigurations", "sortOrder", "des");
    assertEquals("/jsp/configurator/offline/OfflineSavedConfigurations.jsp", c.forwardedTo);
    List<?> list = (List<?>) c.attrs.get("offline.configurationsheaderlist");
    // With sortOrder des, cfgOfflineB must come before cfgOfflineA in the listed headers.
    assertTrue(list.indexOf(saved(c, "cfgOfflineB")) < list.indexOf(saved(c, "cfgOfflineA")));
    assertEquals("Complete", saved(c, "cfgOfflineA").getStatus());

    for (String name : names) {
      File file = saved(c, name).getFileURL();
      assertTrue(file.exists());
      // Deletes by the header's saved file name; c is replaced, so the next lookup and the next
      // name's deletion read the list left after this one.
      c = WebHarness.get(session, "enterpriseMgr", "cmd", "OfflineSavedConfigurations", "fileName", saved(c, name).getSavedFile());
      assertEquals(null, saved(c, name));
      assertFalse(file.exists());
    }
  }

  @Test
  public void pricingSourceCronWritesOneFilePerPartnerType() throws Exception {
    WebHarness.start();
    File source = new File(ResourceLocator.getDeployedDir(), "WEB-INF/data/config/offline/pricingsources/en_US/Default.xml");
    // Removed first so that the read below sees only what this run of service() wrote.
    source.delete();
    assertTrue(new OfflinePricingSourceCreator().service());
    String xml = new String(Files.readAllBytes(source.toPath()), "UTF-8");
    assertTrue(xml, xml.contains("<customerType>Default</customerType>") && xml.contains("<lineItems currency=\"USD\""));
  }

  @Test
  public void pricingSourceLeavesItemsOfACustomerTypeWithoutAPriceListUnpriced() throws Exception {
    WebHarness.start();
    com.selnolia.api.apps.pricingMgr.PricingLineItem item = new com.selnolia.api.apps.pricingMgr.PricingLineItem();
    item.setSKU("PC-100");
    java.util.Vector<Object> items = new java.util.Vector<>();
    items.add(item);
    // no partner table: every partner is priced as "General", which has no price list here
    assertEquals(items, new ConfigPricingSource().checkPrice(items, (java.sql.Timestamp) null, 1L, 1L, 1L));
    // The vector comes back equal to the one passed in, and its single item is left without a
    // price.
    assertFalse(item.isFilled());
  }
}
