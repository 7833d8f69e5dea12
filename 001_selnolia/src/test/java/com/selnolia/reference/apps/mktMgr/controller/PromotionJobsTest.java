/*
 * Creates a promotion through the promotion page, reads it back, changes it, and after each step
 * checks which promotions the widget lists for the SKU. The promotion key comes from the bean the
 * create call leaves in the promoBean attribute. The later view and save calls pass that key back
 * as a request parameter.
 */
package com.selnolia.reference.apps.mktMgr.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.reference.apps.mktMgr.bean.PromotionDisplayBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * Promotions: created from the promotion page (PromotionDisplay, operation promotionCreate) for a
 * SKU, shown (PromotionView), changed (promotionSave), and offered by the promotion widget for that
 * SKU (PromotionWidget) while enabled only; the advanced search page (PromotionAdvancedSearch).
 */
public class PromotionJobsTest {

  @Test
  public void promotionIsCreatedShownAndOfferedForItsSku() throws Exception {
    Map<String, Object> s = new HashMap<>();
    WebHarness.start();
    WebHarness.login(s, "enterpriseMgr", "admin", "admin123");
    // The name and SKU carry a clock suffix, so promotions from other runs do not share them.
    String name = "Promo" + System.nanoTime();
    String sku = "P" + System.nanoTime();
    int year = Calendar.getInstance().get(Calendar.YEAR);
    // The SKU is sent twice in ReturnSkuList, and the view below expects it back once. The dates
    // run from the previous year to the next, so today falls inside the window whatever month and
    // day numbering the page uses.
    Call c = WebHarness.post(s, "enterpriseMgr", "cmd", "PromotionDisplay", "operation", "promotionCreate", "PromotionName", name,
        "Description", "first", "Priority", "1", "EnabledFlag", "on", "ReturnSkuList", sku + ", " + sku,
        "StartDateFieldMonth", "0", "StartDateFieldDate", "1", "StartDateFieldYear", "" + (year - 1),
        "EndDateFieldMonth", "11", "EndDateFieldDate", "31", "EndDateFieldYear", "" + (year + 1));
    PromotionDisplayBean promo = (PromotionDisplayBean) c.attrs.get("promoBean");
    // This key is what ties the view, the save and the widget checks to this promotion.
    Long key = promo.getPromotionBean().getPromotionKey();

    c = WebHarness.get(s, "enterpriseMgr", "cmd", "PromotionView", "PromotionKey", key.toString());
    assertEquals(name, ((PromotionDisplayBean) c.attrs.get("promoBean")).getPromotionBean().getPromotionName());
    assertEquals(sku, ((PromotionDisplayBean) c.attrs.get("promoBean")).getSkuList());
    // While enabled and in its window, this promotion is the only one offered for the fresh SKU.
    assertEquals(List.of(name), offered(s, sku));

    // saved without the enabled box: no longer offered
    c = WebHarness.post(s, "enterpriseMgr", "cmd", "PromotionDisplay", "operation", "promotionSave", "PromotionKey", key.toString(),
        "Description", "second", "ReturnSkuList", sku);
    assertEquals("second", ((PromotionDisplayBean) c.attrs.get("promoBean")).getPromotionBean().getDescription());
    assertTrue(offered(s, sku).isEmpty());

    // the advanced search page (PromotionAdvancedSearch) with the display constraints
    c = WebHarness.get(s, "enterpriseMgr", "cmd", "PromotionAdvancedSearch");
    // The advanced search page is forwarded to with the PromotionConstraints attribute set.
    assertEquals("/jsp/mktMgr/PromotionAdvancedSearch.jsp", c.forwardedTo);
    assertNotNull(c.attrs.get("PromotionConstraints"));
  }

  /**
   * Returns the names of the promotions the widget offers for the SKU, from its
   * PromotionsListDisplay array, skipping null entries. An empty list means none is offered.
   */
  static List<String> offered(Map<String, Object> s, String sku) throws Exception {
    IAccPromotionSelectionBySKUDate[] promos = (IAccPromotionSelectionBySKUDate[]) WebHarness.get(s, "enterpriseMgr", "cmd",
        "PromotionWidget", "productSKU", sku).attrs.get("PromotionsListDisplay");
    List<String> names = new ArrayList<>();
    for (IAccPromotionSelectionBySKUDate p : promos) {
      if (p != null) {
        names.add(p.getPromotionName());
      }
    }
    return names;
  }
}
