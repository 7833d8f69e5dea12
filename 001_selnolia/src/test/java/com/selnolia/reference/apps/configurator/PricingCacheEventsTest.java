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
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.PricelistAssignPartnerEvent;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.events.ProductPricingModifiedEvent;
import com.selnolia.api.eventbus.EventBus;
import com.selnolia.test.WebHarness;

/**
 * The configurator's pricing cache entries (model, partner, partner type, currency) are dropped
 * when the price-list events reach their handlers through the event bus.
 */
public class PricingCacheEventsTest {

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
    assertTrue(EventBus.getInstance().fireEvent(new ProductPricingModifiedEvent(skus, null)) > 0);
    assertNull(get("cfgEvtA", 9901, "USD"));
    assertNotNull(get("cfgEvtB", 9902, "EUR"));
    assertNotNull(get("cfgEvtC", 9903, "USD"));

    assertEquals(1, EventBus.getInstance().fireEvent(new PricelistAssignPartnerEvent(new ArrayList<>(Arrays.asList(9902L)), null)));
    assertNull(get("cfgEvtB", 9902, "EUR"));
    assertNotNull(get("cfgEvtC", 9903, "USD"));
  }
}
