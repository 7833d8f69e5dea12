/*
 * Calls the storefront catalog commands of the enterpriseMgr app through WebHarness in the
 * administrator session of CatalogData, checking forward targets, redirect URLs and request
 * attributes. They are checked against the categories, products and keys of that catalog.
 * CatalogData.get builds the catalog once, so every test here reads the same rows. A test that
 * changes a product, as the review test does, affects what later checks of that product see. ids
 * turns a reply's product list into product IDs for exact comparison.
 */
package com.selnolia.reference.apps.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureCellBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureRowBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureRowSetBean;
import com.selnolia.reference.apps.catalog.bean.PresFeatureTableBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/** The storefront catalog pages over the catalog of CatalogData, through the front servlet. */
public class CatalogPagesTest {

  /**
   * Set once before the tests. Every get sends its session, so the pages run as the administrator
   * who made the catalog.
   */
  private static CatalogData d;

  @BeforeClass
  public static void catalog() throws Exception {
    d = CatalogData.get();
  }

  /**
   * params alternate parameter name and value.
   */
  private static Call get(String... params) throws Exception {
    return WebHarness.get(d.session, "enterpriseMgr", params);
  }

  /**
   * Keeps the list's order, so equality checks also check the order of the products.
   */
  static List<String> ids(Object products) {
    List<String> ids = new ArrayList<>();
    for (Object p : (List<?>) products) {
      ids.add(((IBizProduct) p).getProductID());
    }
    return ids;
  }

  @Test
  public void landingShowsTheCategoryToUsersOnly() throws Exception {
    Call c = get("cmd", "CatalogLanding", "catKey", d.category.toString());
    assertEquals("/jsp/catalog/CatalogLanding.jsp", c.forwardedTo);
    assertEquals("Gadgets " + d.mark, ((IBizProductCategory) c.attrs.get("currPC")).getName());

    // A fresh, empty session on the "direct" app has no login. The landing page therefore
    // redirects to the login command rather than forwarding.
    Call anonymous = WebHarness.get(new HashMap<>(), "direct", "cmd", "CatalogLanding");
    assertTrue(anonymous.redirect, anonymous.redirect.startsWith("/direct/dispatch?cmd=Login"));
  }

  @Test
  public void navigateListsSubCategoriesProductsAndBreadCrumbs() throws Exception {
    Call c = get("cmd", "CatalogNavigate2", "catKey", d.category.toString());
    // The category holds one sub-category and only the gadget. The widget sits in the
    // sub-category, so a category's list does not include its sub-categories' products.
    List<?> subs = ((IBizProductCategoryList) c.attrs.get("productCategoryList")).getProductCategories();
    assertEquals(1, subs.size());
    assertEquals(d.subCategory, ((IBizProductCategory) subs.get(0)).getProductCategoryKey());
    assertEquals(List.of(d.gadget), ids(c.attrs.get("productList")));

    c = get("cmd", "CatalogNavigate2", "catKey", d.subCategory.toString());
    assertEquals(List.of(d.widget), ids(c.attrs.get("productList")));
    // For the sub-category, the last breadcrumb entry is its parent category.
    List<?> crumbs = (List<?>) c.attrs.get("breadCrumb");
    assertEquals(d.category, ((IBizProductCategory) crumbs.get(crumbs.size() - 1)).getProductCategoryKey());
  }

  @Test
  public void displayStyleRedirectsToTheCategoryStyle() throws Exception {
    Call c = get("cmd", "catDisplayStyle", "catKey", d.subCategory.toString());
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=SingleLevelCategory&"));
    assertTrue(c.redirect, c.redirect.contains("&catKey=" + d.subCategory + "&"));
    // The filter is the category path, parent then sub-category, followed by an asterisk, with the
    // slash URL-encoded as %2F. For keys 7 and 8 it is "7%2F8*".
    assertTrue(c.redirect, c.redirect.contains("&filter=" + d.category + "%2F" + d.subCategory + "*&"));
    assertEquals("/jsp/catalog/CatalogNavigate2.jsp", get("cmd", "SingleLevelCategory", "catKey", d.subCategory.toString()).forwardedTo);
    // the style's page, as redirected to (OP=filter), lists the products of the category only
    List<String> query = new ArrayList<>();
    // Splits the redirect's query into decoded name/value pairs in order and replays them as a
    // request. For "cmd=X&catKey=8" the result is cmd, X, catKey, 8. The limit of 2 keeps any
    // further '=' inside the value.
    for (String p : c.redirect.substring(c.redirect.indexOf('?') + 1).split("&")) {
      for (String s : p.split("=", 2)) {
        query.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
      }
    }
    assertEquals(List.of(d.widget), ids(get(query.toArray(new String[0])).attrs.get("productList")));

    // A style asked for by name wins.
    c = get("cmd", "catDisplayStyle", "catKey", d.category.toString(), "DispStyle", "CatalogLanding");
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=CatalogLanding&"));
  }

  @Test
  public void reviewIsAddedAndCountedOnTheProductDetail() throws Exception {
    // After the save the reply redirects to the product detail, carrying the product and tab name
    // back.
    Call c = get("cmd", "AddReview", "operation", "reviewSave", "productID", d.widget, "UserRating", "4",
        "OneLineSummary", "Handy", "Pros", "small", "tabName", "Review");
    assertEquals("/enterpriseMgr/dispatch?cmd=catProductDetail&productID=" + d.widget + "&tabName=Review", c.redirect);

    c = get("cmd", "catProductDetail", "productID", d.widget);
    assertEquals("/jsp/catalog/CatalogProductDetail.jsp", c.forwardedTo);
    assertEquals(d.widget, ((IBizProduct) c.attrs.get("product")).getProductID());
    // The count is compared with an Integer of 1. It holds because the widget is new this run and
    // this is the only review added to it.
    assertEquals(1, c.attrs.get("prodReviewCount"));
    // Asking for the Review tab of the detail redirects to the review summary instead of
    // forwarding.
    assertEquals("/enterpriseMgr/dispatch?cmd=reviewSummary",
        get("cmd", "catProductDetail", "productID", d.widget, "tabName", "Review").redirect);
  }

  @Test
  public void compareTabulatesTheFeaturesOfTheProducts() throws Exception {
    // The product IDs to compare are joined by a form-feed character.
    Call c = get("cmd", "CatalogCompare", "lineItems", d.widget + "\f" + d.gadget);
    assertEquals("/jsp/catalog/CatalogCompare.jsp", c.forwardedTo);
    List<String> rows = new ArrayList<>();
    for (Object set : ((PresFeatureTableBean) c.attrs.get("featureTable")).getFeatureRowSets()) {
      for (Object row : ((PresFeatureRowSetBean) set).getFeatureRows()) {
        List<Object> has = new ArrayList<>();
        // Cells are gathered in the order the products were asked for. Each row's name is followed
        // by its flags, such as "Blue[true, false]".
        for (Object cell : ((PresFeatureRowBean) row).getFeatureCells()) {
          has.add(((PresFeatureCellBean) cell).getHasFeature());
        }
        rows.add(((PresFeatureRowBean) row).getName() + has);
      }
    }
    // One row per feature of the comparable type, a cell per product in the order asked.
    assertEquals(List.of("Blue[true, false]", "Red[false, true]"), rows);
  }

  @Test
  public void widgetListsTheTopCategories() throws Exception {
    Call c = get("cmd", "CatalogWidget");
    // Accepts the widget page whether the reply included it or forwarded to it.
    assertEquals("/jsp/catalog/CatalogWidget.jsp", c.includedTo == null ? c.forwardedTo : c.includedTo);
    List<Object> keys = new ArrayList<>();
    // The top categories are read from the "productCategory" entry of the filters map.
    for (Object pc : (List<?>) ((java.util.Map<?, ?>) c.attrs.get("filters")).get("productCategory")) {
      keys.add(((IBizProductCategory) pc).getProductCategoryKey());
    }
    assertTrue(keys.contains(d.category));
    assertNull(c.redirect);
  }

  @Test
  public void parametersToConfigSendTheProductsModelToTheConfigurator() throws Exception {
    String id = "M-" + d.mark;
    // The model and product are made inside a request of the administrator session. The null
    // category key leaves the product out of every category.
    d.during(() -> {
      ModelBean model = new ModelBean();
      model.setName("Model " + d.mark);
      model.setXMLFilePath("models/" + d.mark + ".xml");
      model.persist(new DataContext());
      IBizProduct p = CatalogData.product(id, "Configurable " + d.mark, "a configurable product", null);
      p.setModelKey(model.getModelKey());
      p.persist(null);
      return null;
    });
    Call c = get("cmd", "CatalogParametersToConfig", "productID", id, "ReturnURL", "back");
    assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=configure&"));
    // Values appear URL-encoded: the space in the name becomes '+' and the slash in the model path
    // becomes %2F.
    for (String p : new String[] {"ProductID=" + id, "ProductName=Configurable+" + d.mark, "Model=models%2F" + d.mark + ".xml",
        "Quantity=1", "CancelURL=back", "DontSave=1"}) {
      assertTrue(c.redirect, c.redirect.contains("&" + p));
    }
    // A product without a model, or no such product, sends no model (not another product's).
    for (String id2 : new String[] {d.widget, "NO-SUCH-" + d.mark}) {
      c = get("cmd", "CatalogParametersToConfig", "productID", id2, "ReturnURL", "back");
      assertTrue(c.redirect, c.redirect.startsWith("/enterpriseMgr/dispatch?cmd=configure&") && !c.redirect.contains("&Model="));
    }
  }
}
