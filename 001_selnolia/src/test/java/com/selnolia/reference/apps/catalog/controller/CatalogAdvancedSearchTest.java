package com.selnolia.reference.apps.catalog.controller;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.apps.pricingMgr.PricingTestData;
import com.selnolia.api.appservices.search.SearchTerm;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The catalog's advanced search page: its terms kept from page to page in the advanced-search breadcrumb. */
public class CatalogAdvancedSearchTest {

  private static List<String> terms(Call c) {
    List<String> t = new ArrayList<>();
    for (Object st : (List<?>) c.attrs.get("allTerms")) {
      t.add(((SearchTerm) st).getFieldName() + "=" + ((SearchTerm) st).getValue());
    }
    return t;
  }

  @Test
  public void termsAndFiltersAreKeptInTheBreadCrumbUntilRemoved() throws Exception {
    CatalogData d = CatalogData.get();
    Map<String, Object> session = new HashMap<>();
    // the login sets the session's currency: that of the price lists of the user's partner (99)
    PricingTestData.priceList("CAT search list", "USD", PricingTestData.retail(), 99L, 99L);
    APIPriceListAttribute.resetCutomerTypeAndCurrency(99L);
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    String page = "CatalogAdvancedSearch";
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", page, "OP", "addTerm", "field", "Name", "condition", "must",
        "term", "widget", "weight", "1");
    assertEquals("/jsp/catalog/CatalogAdvancedSearch.jsp", c.forwardedTo);
    assertEquals("USD", c.attrs.get("currencyCode"));
    assertEquals(List.of("Name=widget"), terms(c));

    c = WebHarness.get(session, "enterpriseMgr", "cmd", page, "OP", "search", "categoryIDs", d.category + "*", "priceFrom", "5");
    assertEquals("/enterpriseMgr/dispatch?cmd=catDisplayStyle", c.redirect);
    List<String> all = List.of("Name=widget", "prod.pc.ProductCategoryKey=" + d.category + "*", "prod.price_=5");
    assertEquals(all, terms(WebHarness.get(session, "enterpriseMgr", "cmd", page)));

    // the form posts its filters again with each change; a filter left out is dropped
    c = WebHarness.get(session, "enterpriseMgr", "cmd", page, "OP", "removeTerm", "termID", "0", "priceFrom", "5");
    assertEquals(List.of("prod.price_=5"), terms(c));
  }
}
