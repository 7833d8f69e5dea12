package com.selnolia.reference.apps.configurator.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.appservices.configuredItem.ILineItem;
import com.selnolia.api.appservices.rulesEngine.RuleEngineStateEntry;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The configurator on the shipped sample model PC (WEB-INF/data/config/en_US/PC.xml): its rules
 * are compiled and loaded when the model is first launched. Memory M1 (1024) and M2 (2048) sit
 * in a radio class (control id 1, item ids 2 and 3); rule SumMemory sums the memory, the formula
 * doubled is 2 * totalMemory + 1 and BigMemory picks Extras.Mouse from 2048 on. Prices are the
 * items' UI: PRICE (PC 500, M1 50, M2 90, Mouse 20).
 */
public class ConfiguratorControllerTest {

  private static final Map<String, Object> session = new HashMap<>();

  @BeforeClass
  public static void login() throws Exception {
    WebHarness.post(session, "enterpriseMgr", "cmd", "Login", "validate", "1", "login", "admin", "passwd", "admin123");
  }

  /** The summary of a configuration with memory item id picked: its properties and its lines. */
  private static Call summary(String item) throws Exception {
    return WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", "PC", "first", "false",
        "control1", "item" + item, "quantity" + item, "1", "usage", "1");
  }

  private static Object property(Call c, String path, String name) {
    for (Object o : (List<?>) c.attrs.get("properties")) {
      RuleEngineStateEntry e = (RuleEngineStateEntry) o;
      if (e.getPath().equals(path) && e.getProperty().getName().equals(name)) {
        return e.getProperty().getValue();
      }
    }
    return null;
  }

  private static String skus(Call c) {
    StringBuilder sb = new StringBuilder();
    for (Object o : (List<?>) c.attrs.get("lineitems")) {
      sb.append(((ILineItem) o).getSku()).append(' ');
    }
    return sb.toString().trim();
  }

  @Test
  public void launchPickFireRulesAndSave() throws Exception {
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "Configurator", "Model", "PC");
    assertEquals("/jsp/configurator/configuratorTabbed.jsp", c.forwardedTo);
    assertEquals("[PC]", String.valueOf(c.attrs.get("tabs")));
    assertEquals(2, ((List<?>) c.attrs.get("controls")).size());

    c = summary("3");
    assertEquals("/jsp/configurator/summary.jsp", c.forwardedTo);
    assertEquals(2048.0, property(c, "PC", "totalMemory"));
    assertEquals(4097.0, property(c, "PC", "doubled"));
    assertEquals("PC-100 null MEM-2G null MOUSE", skus(c));
    assertEquals(610.0, c.attrs.get("totalPrice"));

    // Saved to a configured item and restored from it: the configurator punches the lines in.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", "PC", "first", "false",
        "control1", "item3", "quantity3", "1", "usage", "2", "configurationKey", "-1");
    Long key = (Long) c.attrs.get("configurationKey");
    assertTrue(key > 0);
    // Saved again under its key with M1 instead, then restored.
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "Model", "PC", "first", "false",
        "control1", "item2", "quantity2", "1", "usage", "2", "configurationKey", key.toString());
    assertEquals(key, c.attrs.get("configurationKey"));
    c = WebHarness.post(session, "enterpriseMgr", "cmd", "Configurator", "configurationKey", key.toString(), "usage", "1");
    assertEquals("PC", c.attrs.get("Model"));
    assertEquals("PC-100", c.attrs.get("ProductID"));
    assertTrue((Long) c.attrs.get("ConfigurationID") > key);
    assertEquals("PC.Memory.M1", ((IItemBean) ((List<?>) c.attrs.get("bom")).get(0)).getFullName());
  }

  @Test
  public void rulesFireOnlyOnTheirCondition() throws Exception {
    // 1024 is below BigMemory's 2048: no mouse is picked.
    Call c = summary("2");
    assertEquals(1024.0, property(c, "PC", "totalMemory"));
    assertEquals(2049.0, property(c, "PC", "doubled"));
    assertEquals("PC-100 null MEM-1G null", skus(c));
    assertEquals(550.0, c.attrs.get("totalPrice"));
  }

  @Test
  public void unknownOrMissingModelGoesToTheCompileErrorPage() throws Exception {
    for (Call c : new Call[] {WebHarness.get(session, "enterpriseMgr", "cmd", "Configurator"),
        WebHarness.get(session, "enterpriseMgr", "cmd", "Configurator", "Model", "NoSuchModel")}) {
      assertEquals("/jsp/configurator/compileError.jsp", c.forwardedTo);
      assertEquals("false", c.attrs.get("CompileStatus"));
    }
  }

  @Test
  public void b2cConfigAnswersTabsAndOptionClasses() throws Exception {
    Call c = WebHarness.get(new HashMap<>(), "direct", "cmd", "b2cConfig", "Model", "PC");
    assertEquals("/jsp/configurator/b2cConfig.jsp", c.forwardedTo);
    assertEquals("Personal computer", c.attrs.get("displayName"));
    c = WebHarness.get(new HashMap<>(), "direct", "cmd", "b2cConfig", "Model", "PC", "op", "getOptionClasses", "TabName", "PC");
    String json = c.written.toString();
    assertTrue(json, json.contains("\"className\": \"Memory\"") && json.contains("\"className\": \"Extras\""));
  }

  @Test
  public void b2cConfigShowsTheItemsOfAnOptionClassWithoutDates() throws Exception {
    // PC's classes have neither a start nor an end date: they are always valid.
    Call c = WebHarness.get(new HashMap<>(), "direct", "cmd", "b2cConfig", "Model", "PC", "op", "getOptionItems", "TabName", "PC",
        "OCName", "Memory");
    IItemBean control = (IItemBean) c.attrs.get("control");
    assertEquals("PC.Memory", control == null ? null : control.getFullName());
  }

  @Test
  public void launchModelBuildsTheMaintenanceConfiguration() throws Exception {
    String order = "<?xml version='1.0' encoding='UTF-8'?><ConfiguratorBOM ModelName='PC' errors='false' Version='1.0'>"
        + "<LineItem SKU='PC-100' Name='PC' Quantity='1' Price='0' ItemID='0' ItemKey='1' Visible='true' RulePicked='false'>"
        + "<LineItem Name='Memory' Quantity='1' Price='0' ItemID='1' ItemKey='2' Visible='true' RulePicked='false'>"
        + "<LineItem SKU='MEM-2G' Name='M2' Quantity='1' Price='0' ItemID='3' ItemKey='4' Visible='true' RulePicked='false'/>"
        + "</LineItem></LineItem></ConfiguratorBOM>";
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "LaunchModel", "Model", "PC", "selectState", "on", "ConfigXML", order);
    assertEquals("/jsp/configurator/LaunchModel.jsp", c.forwardedTo);
    assertEquals(1L, c.attrs.get("stateFlag"));
    String maint = (String) c.attrs.get("MaintConfigXML");
    // The maintenance configuration is the model's own, fired in phase serviceContractCreate.
    assertTrue(maint, maint.contains("ModelName='PC'") && maint.contains("SKU='PC-100'"));
  }
}
