/*
 * Runs the product service's standalone entry points against the shared catalog fixture and checks
 * their effects through the object map. One helper writes price lists with a line per SKU inside
 * the fixture's during block. Another lists a category's child categories as seen through one
 * display set and one price list. The suppress calculation runs in a JVM of its own, so its result
 * is read only after that process returns, through the display set in force at that moment.
 */
package com.selnolia.appservices.productService;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.suppressPC.ISuppressProductCategoryAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.appservices.productService.deletionhandlers.ProductDeletionHandlersManager;
import com.selnolia.appservices.productService.suppressPC.SuppressPCCalcMgr;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceListHeaderBean;
import com.selnolia.reference.apps.catalog.CatalogData;
import com.selnolia.test.WebHarness;

/** The product service's programs (README: bin/run 001_selnolia ...). */
public class ProductServiceMainsTest {

  /** An active price list of the storefront with a line for each product. */
  private static Long priceList(Long key, String... skus) throws Exception {
    // The list is active from one day before now to one day after (86,400,000 ms each way), so it
    // is current whenever the test runs.
    PriceListHeaderBean pl = new PriceListHeaderBean();
    pl.setPriceListKey(key);
    pl.setName("Prices " + key);
    pl.setPricingStatus(1L);
    pl.setStartDateActive(new Timestamp(System.currentTimeMillis() - 86400000L));
    pl.setEndDateActive(new Timestamp(System.currentTimeMillis() + 86400000L));
    pl.setStorefrontKey(-1L);
    pl.setOwnedBy(1L);
    pl.setAccessKey(1L);
    // Each row is persisted with a fresh DataContext of its own.
    pl.persist(new DataContext());
    // With no SKUs, only the header row is written.
    for (String sku : skus) {
      PriceLineBean line = new PriceLineBean();
      line.setPriceListKey(key);
      line.setSKU(sku);
      line.setUnitListPrice(new java.math.BigDecimal("9.50"));
      line.setOwnedBy(1L);
      line.setAccessKey(1L);
      line.persist(new DataContext());
    }
    return key;
  }

  /**
   * Restores the children of the category, filtered by the display set and a single price list,
   * and collects their keys in the order the list returns them.
   */
  private static List<Long> children(Long category, Long displaySet, Long priceList) throws Exception {
    IBizProductCategoryList l = (IBizProductCategoryList) OMWrapper.getObject(IBizProductCategoryList.class);
    l.restoreByParentCategoryKey(category, displaySet, List.of(priceList));
    List<Long> keys = new ArrayList<>();
    for (Object pc : l.getProductCategories()) {
      keys.add(((IBizProductCategory) pc).getProductCategoryKey());
    }
    return keys;
  }

  @Test
  public void suppressCalcShowsOnlyTheCategoriesWithPricedProducts() throws Exception {
    CatalogData d = CatalogData.get();
    // Both keys are derived from the fixture's category key, so the two lists never share a key
    // with each other.
    Long all = priceListKey(d, 1);
    Long gadgetsOnly = priceListKey(d, 2);
    // Both lists are written in one during block. The lambda returns only the second key, and that
    // value is not used.
    d.during(() -> {
      priceList(all, d.widget, d.gadget);
      return priceList(gadgetsOnly, d.gadget);
    });
    // on its own as the README starts it (JVM options before the class), on the tests' database: a
    // run without a login is the user that system property defaultUser names, the administrator
    WebHarness.runMain(ResourceLocator.getDeployedDir(), "-Dh2.baseDir=" + System.getProperty("h2.baseDir"),
        "-Dselnolia.preferences.store=WEB-INF/properties/Preferences.xml", "-DdefaultUser=1", SuppressPCCalcMgr.class.getName());
    // Both listings use the same display set, so the only difference between them is the price
    // list.
    List<List<Long>> shown = d.during(() -> {
      Long set = ((ISuppressProductCategoryAPI) OMWrapper.getObject(ISuppressProductCategoryAPI.class))
          .getLatestDisplaySetKey(new Timestamp(System.currentTimeMillis()));
      // The order inside the outer list is fixed: first the list with both products, then the
      // gadget-only list. This matches the expected [[subCategory], []].
      return List.of(children(d.category, set, all), children(d.category, set, gadgetsOnly));
    });
    // the widget of the sub-category is priced only in the first list
    assertEquals(List.of(List.of(d.subCategory), List.of()), shown);
  }

  /**
   * Category key times ten plus n: category 5 gives 51 and 52.
   */
  private static Long priceListKey(CatalogData d, int n) {
    return d.category * 10 + n;
  }

  @Test
  public void deletionHandlersAreLoadedAndNoneObjects() throws Exception {
    CatalogData d = CatalogData.get();
    // main is called with an empty argument array before getHandlersManager is queried, so the
    // handlers it loads are the ones asked.
    ProductDeletionHandlersManager.main(new String[0]);
    IBizProduct widget = d.during(() -> {
      IBizProduct p = (IBizProduct) OMWrapper.getObject(IBizProduct.class);
      p.setProductID(d.widget);
      // The boolean result of the restore is not checked.
      p.restoreAndReturnBoolean();
      return p;
    });
    // no application is configured to object (preference ProductMgr.ProductDeletionHandlers)
    assertEquals(0, ProductDeletionHandlersManager.getHandlersManager().invokeHandlers(List.of(widget)).size());
  }

  @Test
  public void displayStyleOfALevelWithoutARowIsSaved() throws Exception {
    CatalogData d = CatalogData.get();
    String style = d.during(() -> {
      BizProductCategoryBean pc = (BizProductCategoryBean) OMWrapper.getObject(IBizProductCategory.class);
      pc.setProductCategoryKey(d.subCategory);
      // The style is assigned for level 20 and read back before it is set to null. The returned
      // value is therefore the saved assignment, not the reset.
      pc.setAssignedDisplayStyleByPartnerLevelCode(20L, "Sale");
      String saved = pc.getAssignedDisplayStyleByPartnerLevelCode(20L, false);
      pc.setAssignedDisplayStyleByPartnerLevelCode(20L, null);
      return saved;
    });
    assertEquals("Sale", style);
  }
}
