/*
 * Checks that entries of the static pricing cache go away when price events are fired through the
 * shared EventBus instance. Each test starts the harness, seeds entries with put, fires an event,
 * then uses get to see which entries are gone (null) and which are still there (not null). The
 * first test fires events that carry their own SKU, currency and partner data. The second builds a
 * real price list with PricingTestData, so header and line events can find the list's SKUs. Each
 * test uses its own model names and partner numbers.
 */
package com.selnolia.reference.apps.configurator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

import com.selnolia.api.apps.configurator.PriceItem;
import com.selnolia.api.apps.configurator.PricingCache;
import com.selnolia.api.apps.configurator.PricingCacheFactory;
import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.AllPricelinesModifiedEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignAllEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistHeaderChangedEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignPartnerEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.ProductPricingModifiedEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.test.WebHarness;

/**
 * The configurator's pricing cache entries (model, partner, partner type, currency) are dropped
 * when the price-list events reach their handlers through the event bus.
 */
public class PricingCacheEventsTest {

  /**
   * Builds one entry holding a single price item for the given SKU, with partner type "Default"
   * and unique id -1; get looks it up with those same two values.
   */
  private static void put(String model, long partner, String currency, String sku) {
    PricingCache entry = new PricingCache();
    entry.setModelName(model);
    entry.setPartner(partner);
    entry.setPartnerType("Default");
    entry.setCurrencylName(currency);
    entry.setUniqueId(-1);
    entry.put(new PriceItem(model + ".Item", new BigDecimal("10"), Boolean.TRUE, sku));
    PricingCacheFactory.put(entry);
  }

  private static Object get(String model, long partner, String currency) {
    return PricingCacheFactory.get(model, partner, "Default", currency, -1);
  }

  @Test
  public void priceChangesDropTheEntriesOfTheirSkusCurrenciesAndPartners() throws Exception {
    WebHarness.start();
    put("cfgEvtA", 9901, "USD", "CFG-EVT-1");
    put("cfgEvtB", 9902, "EUR", "CFG-EVT-1");
    put("cfgEvtC", 9903, "USD", "CFG-EVT-2");

    HashMap<String, ArrayList<String>> skus = new HashMap<>();
    skus.put("CFG-EVT-1", new ArrayList<>(Arrays.asList("USD")));
    // Only cfgEvtA has both SKU CFG-EVT-1 and currency USD. cfgEvtB has the SKU but EUR, and
    // cfgEvtC has USD but another SKU, so both stay.
    assertTrue(EventBus.getInstance().fireEvent(new ProductPricingModifiedEvent(skus, null)) > 0);
    assertNull(get("cfgEvtA", 9901, "USD"));
    assertNotNull(get("cfgEvtB", 9902, "EUR"));
    assertNotNull(get("cfgEvtC", 9903, "USD"));

    // The partner list names only 9902, so only cfgEvtB is dropped, whatever its SKU or currency;
    // fireEvent returns 1 here.
    assertEquals(1, EventBus.getInstance().fireEvent(new PricelistAssignPartnerEvent(new ArrayList<>(Arrays.asList(9902L)), null)));
    assertNull(get("cfgEvtB", 9902, "EUR"));
    assertNotNull(get("cfgEvtC", 9903, "USD"));
  }

  private static PriceListHeaderBean header(Long key, String currency) throws Exception {
    PriceListHeaderBean h = new PriceListHeaderBean();
    h.setPriceListKey(key);
    h.setCurrencyCode(currency);
    return h;
  }

  @Test
  public void priceListEventsDropTheEntriesOfTheListsSkusInItsCurrencies() throws Exception {
    WebHarness.start();
    String sku = "CFG-PL-" + PricingTestData.RUN;
    Long list = PricingTestData.priceList("CFG event list", "USD", PricingTestData.retail(), 99L, null);
    // The list gets a line for sku, so events on the list reach every entry that carries that SKU.
    PricingTestData.line(list, sku, 0, 10, 0, 0);
    put("cfgPlA", 9911, "USD", sku);
    put("cfgPlB", 9912, "EUR", sku);
    // cfgPlC's SKU is not on the list, so none of the list events below may drop it.
    put("cfgPlC", 9913, "USD", sku + "-other");
    // the currency changed from EUR to USD: both currencies' entries of the list's SKUs go
    EventBus.getInstance().fireEvent(new PricelistHeaderChangedEvent(header(list, "USD"), header(list, "EUR"), null));
    assertNull(get("cfgPlA", 9911, "USD"));
    assertNull(get("cfgPlB", 9912, "EUR"));
    assertNotNull(get("cfgPlC", 9913, "USD"));

    // cfgPlA is put back before each event because the event before it dropped it.
    put("cfgPlA", 9911, "USD", sku);
    EventBus.getInstance().fireEvent(new AllPricelinesModifiedEvent(header(list, "USD"), null));
    assertNull(get("cfgPlA", 9911, "USD"));
    put("cfgPlA", 9911, "USD", sku);
    EventBus.getInstance().fireEvent(new PricelistAssignAllEvent(header(list, "USD"), null));
    assertNull(get("cfgPlA", 9911, "USD"));
    assertNotNull(get("cfgPlC", 9913, "USD"));
  }
}
