/*
 * Drives the enterpriseMgr Advisor and QueryPageList commands through the web harness. The tests
 * use CatalogData loaded once and check the forwarded JSP and the request attributes. The advisor
 * test asks the color question, then submits the blue answer and expects only the widget back. The
 * last test captures what AdvisorProductListBuilder.main prints.
 */
package com.selnolia.reference.apps.advisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizCondition;
import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.reference.apps.advisor.bean.PresConditionSetBean;
import com.selnolia.reference.apps.advisor.controller.AdvisorProductListBuilder;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The product advisor and its administration over the color question of CatalogData. */
public class AdvisorTest {

  private static CatalogData d;

  @BeforeClass
  public static void catalog() throws Exception {
    d = CatalogData.get();
  }

  @Test
  public void advisorAsksTheQuestionThenFindsTheProductsOfTheAnswer() throws Exception {
    // begin=yes with the start page gives the page's first condition; its filter names come in
    // order, Blue then Red.
    Call c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "Advisor", "begin", "yes", "advisorStartPage", d.queryPage.toString());
    assertEquals("/jsp/advisor/Advisor.jsp", c.forwardedTo);
    PresConditionSetBean page = (PresConditionSetBean) c.attrs.get("conditionSet");
    IBizCondition question = (IBizCondition) page.getConditions().get(0);
    List<String> answers = new ArrayList<>();
    for (Object f : question.getFilters()) {
      answers.add(((IBizFilter) f).getName());
    }
    assertEquals("Which color? " + List.of("Blue", "Red"), question.getQuestionText() + " " + answers);

    // The answer key goes in a parameter named advisorCondition_ followed by the question key.
    // Both the strict-match SKU set and the product list must hold only the widget.
    c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "Advisor", "advisorCmd", "findmatches", "queryPageKey",
        d.queryPage.toString(), "pathIndex", "0", "advisorCondition_" + d.colorQuestion, d.blueAnswer.toString());
    assertEquals(Set.of(d.widget), c.attrs.get("strictMatchProductSKUs"));
    List<String> found = new ArrayList<>();
    for (Object p : (List<?>) c.attrs.get("products")) {
      found.add(((IBizProduct) p).getProductID());
    }
    assertEquals(List.of(d.widget), found);
  }

  @Test
  public void breadcrumbRefreshWithoutAnAdvisorPathShowsTheAdvisor() throws Exception {
    // A fresh session holding only a login is used, not the shared one.
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "Advisor", "OP", "bcback", "advisorStartPage", d.queryPage.toString());
    assertEquals(200, c.status);
    assertEquals("/jsp/advisor/Advisor.jsp", c.forwardedTo);
  }

  @Test
  public void queryPageListShowsThePagesAndTheStartPage() throws Exception {
    Call c = WebHarness.get(d.session, "enterpriseMgr", "cmd", "QueryPageList");
    assertEquals("/jsp/advisorAdmin/QueryPageList.jsp", c.forwardedTo);
    List<Long> keys = new ArrayList<>();
    for (Object p : (List<?>) c.attrs.get("queryPageList")) {
      keys.add(((IBizQueryPage) p).getQueryPageKey());
    }
    assertTrue(keys.contains(d.queryPage));
    assertTrue(c.attrs.get("startQueryPage") instanceof IBizQueryPage);
  }

  @Test
  public void productListBuilderMainLoadsTheClass() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Output is redirected to a buffer, and the finally block restores it even if main throws, so
    // later output goes to the real console.
    System.setOut(new PrintStream(b));
    try {
      AdvisorProductListBuilder.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // trim drops the trailing line separator from the println output.
    assertEquals("Loaded class - AdvisorProductListBuilder ok.", b.toString().trim());
  }
}
