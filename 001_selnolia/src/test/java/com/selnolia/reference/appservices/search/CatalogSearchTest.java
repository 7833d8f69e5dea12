/*
 * Builds and searches the catalog index of the CatalogData fixture through the search result and
 * refine search commands. The fixture is fetched once, and every request goes through get on the
 * fixture's session. The helpers ids and filters turn the returned attributes into product IDs and
 * "filter=count" strings. The first test adds a product with a change-log row and runs an
 * incremental build. It then checks that the product becomes searchable and that a build without
 * an index set name reports a failure.
 */
package com.selnolia.reference.appservices.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.bean.simple.EntityUpdatedLogBean;
import com.selnolia.bean.simple.IndexMaintenanceBean;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The catalog search: the index MaintainIndex builds from the products (CatalogData), searched by
 * the search result and refine search pages.
 */
public class CatalogSearchTest {

  private static CatalogData d;

  @BeforeClass
  public static void catalog() throws Exception {
    d = CatalogData.get();
  }

  private static Call get(String... params) throws Exception {
    // Every request reuses the fixture's session, so state a request leaves in the session carries
    // over to the next.
    return WebHarness.get(d.session, "enterpriseMgr", params);
  }

  /**
   * Each element is cast to IBizProduct; a list of any other type throws ClassCastException.
   */
  private static List<String> ids(Object products) {
    List<String> ids = new ArrayList<>();
    for (Object p : (List<?>) products) {
      ids.add(((IBizProduct) p).getProductID());
    }
    return ids;
  }

  @Test
  public void maintainIndexUpdatesTheIndexWithLoggedChangesAndNeedsAnIndexSetName() throws Exception {
    assertTrue(d.indexPath, d.indexPath.startsWith("CatalogIndexSet_"));
    String id = "N-" + d.mark;
    // The product and its change-log row are written inside CatalogData.during, the same way the
    // fixture writes its data.
    d.during(() -> {
      CatalogData.product(id, "Newcomer N" + d.mark, "arrived after the build", CatalogData.category("Newcomers " + d.mark, -1L));
      // the change log a database trigger keeps of the products
      EntityUpdatedLogBean changed = new EntityUpdatedLogBean();
      changed.setEntityID(id);
      // The incremental build with CheckDBUpdateList set picks up products through rows of this
      // log.
      changed.setUpdateOperation("i");
      changed.persist(new DataContext());
      return null;
    });
    // Before the build the index lacks the product, so the search finds nothing.
    assertEquals(List.of(), ids(search("newcomer")));

    IndexMaintenanceBean im = new IndexMaintenanceBean();
    im.setCommandName("BuildIndexIncrementalNew");
    im.setIndexSetName("CatalogIndexSet");
    im.setIndexSetPath(d.indexPath);
    im.setCheckDBUpdateList(Boolean.TRUE);
    im.setStartingFrom(new Timestamp(System.currentTimeMillis() - 60000));
    im.setRunningMode("Build");
    assertEquals("Success", CatalogData.maintainIndex(im).getRunningMode());
    assertEquals(List.of(id), ids(search("newcomer")));

    // The same bean without a set name makes maintainIndex report the failure in its running mode
    // rather than throw.
    im.setIndexSetName(null);
    String failed = CatalogData.maintainIndex(im).getRunningMode();
    assertTrue(failed, failed.startsWith("Failed: No index set name"));
  }

  private static Object search(String word) throws Exception {
    // The product is named "Newcomer N" plus the mark, so requiring "N" plus the mark too limits
    // hits to this test's product.
    return get("cmd", "CatalogSearchResult", "searchText", word + " AND N" + d.mark, "resultFormat", "byRank").attrs.get("products");
  }

  @Test
  public void searchResultRanksOrGroupsTheProductsFound() throws Exception {
    Call c = get("cmd", "CatalogSearchResult", "searchText", "widget AND " + d.mark, "resultFormat", "byRank");
    assertEquals("/jsp/catalog/CatalogSearchResultByRank.jsp", c.forwardedTo);
    assertEquals(List.of(d.widget), ids(c.attrs.get("products")));

    c = get("cmd", "CatalogSearchResult", "searchText", d.mark, "resultFormat", "byCategory");
    assertEquals("/jsp/catalog/CatalogSearchResultByCategory.jsp", c.forwardedTo);
    List<String> groups = new ArrayList<>();
    for (Object g : (List<?>) c.attrs.get("presCatBeanList")) {
      groups.add(((Map<?, ?>) g).get("catKeyPath") + "=" + ((Map<?, ?>) g).get("count"));
    }
    // The expected group counts are 1 for the category and 1 for its sub-category, matching the
    // widget being the one product placed under the sub-category.
    assertEquals(List.of(d.category + "=1", d.category + "/" + d.subCategory + "=1"), groups);
  }

  @Test
  public void refineSearchNarrowsTheHitsByCategory() throws Exception {
    Call c = get("cmd", "CatalogRefineSearch", "OP", "search", "searchText", d.mark);
    assertEquals("/jsp/catalog/CatalogRefineSearch.jsp", c.forwardedTo);
    assertEquals(2L, c.attrs.get("totalNumberOfHits"));
    // The category's filter counts 2, both products under it, the sub-category's included.
    assertEquals(List.of(d.category + "*=2"), filters(c));

    // into the category: its sub-category is the next refinement
    c = get("cmd", "CatalogRefineSearch", "OP", "filter", "_search_filter_AssignedPC", d.category + "*");
    assertEquals(2L, c.attrs.get("totalNumberOfHits"));
    assertEquals(List.of(d.category + "/" + d.subCategory + "*=1"), filters(c));
    c = get("cmd", "CatalogRefineSearch", "OP", "filter", "_search_filter_AssignedPC", d.category + "/" + d.subCategory + "*");
    assertEquals(List.of(d.widget), ids(c.attrs.get("searchResults")));
  }

  private static List<String> filters(Call c) {
    List<String> f = new ArrayList<>();
    // The "filters" attribute maps a facet name to a list of maps; only the AssignedPC facet is
    // read.
    for (Object m : (List<?>) ((Map<?, ?>) c.attrs.get("filters")).get("AssignedPC")) {
      f.add(((Map<?, ?>) m).get("filter") + "=" + ((Map<?, ?>) m).get("count"));
    }
    return f;
  }
}
