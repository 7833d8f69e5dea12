/*
 * Checks that activating a rebuilt catalog index makes the cached categories read anew. A category
 * created after the cache was filled is missing from it until the index is built and activated. It
 * is then found by name. The test also checks that the index folder lies under target.
 */
package com.selnolia.reference.appservices.productService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Timestamp;

import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.ProductInformationManager;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.bean.simple.IndexMaintenanceBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.catalog.CatalogData;

/** The search event of an index made active (ListenerProductCategory): the catalog's cached categories are read anew. */
public class IndexActivationTest {

  /**
   * The lookup runs inside CatalogData.during and takes the current user's locale there to pick
   * the cached category set.
   */
  private static IBizProductCategory cached(CatalogData d, Long key) throws Exception {
    return d.during(() -> ProductInformationManager
        .getCachedProductCategory(User.getCurrentUser().getLocaleName()).getProductCategory(key));
  }

  @Test
  public void activatingTheIndexRefreshesTheCachedCategories() throws Exception {
    CatalogData d = CatalogData.get();
    Long late = d.during(() -> CatalogData.category("Late " + d.mark, -1L));
    assertEquals(d.category, cached(d, d.category).getProductCategoryKey());
    assertNull(cached(d, late));

    IndexMaintenanceBean im = new IndexMaintenanceBean();
    im.setCommandName("BuildIndexIncrementalNew");
    im.setIndexSetName("CatalogIndexSet");
    im.setIndexSetPath(d.indexPath);
    im.setCheckDBUpdateList(Boolean.TRUE);
    im.setStartingFrom(new Timestamp(System.currentTimeMillis() - 60000));
    im.setRunningMode("Build_Activate");
    assertEquals("Success", CatalogData.maintainIndex(im).getRunningMode());
    assertEquals("Late " + d.mark, cached(d, late).getName());
    // the tests' index lies under target/, out of the web program's deployed folder
    File index = new File(FilePathConstructor.getHomePath() + "index", d.indexPath);
    // Comparing canonical paths with a trailing separator keeps a sibling folder whose name merely
    // starts with "target" from passing.
    assertTrue(index.isDirectory() && index.getCanonicalPath().startsWith(new File("target").getCanonicalPath() + File.separator));
  }
}
