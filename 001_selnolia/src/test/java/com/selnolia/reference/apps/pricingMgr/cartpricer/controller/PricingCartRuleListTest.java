/*
 * Checks the enterprise manager's cart rule list screen by comparing the rule names it returns.
 * Two rules are seeded once and the administrator logs in. Each assertion then posts a
 * PricingCartRuleList command with search and sort fields. The admin map carries the login into
 * every post, and the reversed-sort check depends on the sort set by the call before it.
 */
package com.selnolia.reference.apps.pricingMgr.cartpricer.controller;

import static com.selnolia.api.apps.pricingMgr.PricingTestData.RUN;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.bean.simple.PricingCartRuleBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The list of the cart pricing rules and coupons (the pagination controller's search fields):
 * rules found by name, by coupon and by target SKU, sorted and the sort reversed.
 */
public class PricingCartRuleListTest {

  /**
   * Passed to login and then to every post, so all requests below run as the same administrator.
   */
  static Map<String, Object> admin = new HashMap<>();

  @BeforeClass
  public static void data() throws Exception {
    WebHarness.start();
    // Only rule A has a target SKU and the two coupon codes differ, so each coupon or SKU search
    // below matches exactly one rule.
    PricingTestData.cartRule("PRE list A", "PREA" + RUN, 10, 10, "PRE-T-" + RUN, false, -99L);
    PricingTestData.cartRule("PRE list B", "PREB" + RUN, 10, 10, null, false, -99L);
    WebHarness.login(admin, "enterpriseMgr", "admin", "admin123");
  }

  static List<String> names(String... params) throws Exception {
    // Prepends cmd=PricingCartRuleList to the caller's name/value pairs; for example, four params
    // give a six-element array.
    String[] all = new String[params.length + 2];
    all[0] = "cmd";
    all[1] = "PricingCartRuleList";
    System.arraycopy(params, 0, all, 2, params.length);
    Call c = WebHarness.post(admin, "enterpriseMgr", all);
    assertEquals("/jsp/pricingMgr/PricingCartRuleList.jsp", c.forwardedTo);
    List<String> names = new ArrayList<>();
    for (Iterator it = ((com.selnolia.bean.simple.PricingCartRuleListBean) c.attrs.get("PricingCartRuleList")).getIterator(); it.hasNext();) {
      // Strips the run suffix so the names compare with the plain ones given to cartRule.
      names.add(((PricingCartRuleBean) it.next()).getRuleName().replace(" " + RUN, ""));
    }
    return names;
  }

  @Test
  public void rulesSearchedAndSorted() throws Exception {
    assertEquals(List.of("PRE list A", "PRE list B"),
        names("SEARCH_FIELD", "RuleName", "SEARCH_FIELD_VALUE", RUN, "sortIndex", "RuleName", "ascending", "true"));
    // No sort index is sent here, so the reversed order comes from the ascending RuleName sort set
    // by the previous call in the same session.
    assertEquals(List.of("PRE list B", "PRE list A"),
        names("SEARCH_FIELD", "RuleName", "SEARCH_FIELD_VALUE", RUN, "ACTION_TYPE", "swapSort"));
    assertEquals(List.of("PRE list B"), names("SEARCH_FIELD", "CouponID", "SEARCH_FIELD_VALUE", "PREB" + RUN));
    assertEquals(List.of("PRE list A"), names("SEARCH_FIELD", "TargetSku", "SEARCH_FIELD_VALUE", "PRE-T-" + RUN));
  }
}
