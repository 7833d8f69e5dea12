package com.selnolia.reference.appservices.productService.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.selnolia.reference.apps.catalog.CatalogData;

/**
 * The number of products of a category in the catalog index (CatalogData: the gadget in the
 * category, the widget in its sub-category).
 */
public class ProductCategoryUtilTest {

  @Test
  public void countsTheProductsOfTheCategoryAndItsSubCategories() throws Exception {
    CatalogData d = CatalogData.get();
    assertEquals(Long.valueOf(1), d.during(() -> ProductCategoryUtil.getNumProductsInCategory(d.subCategory)));
    assertEquals(Long.valueOf(2), d.during(() -> ProductCategoryUtil.getNumProductsInCategory(d.category)));
  }
}
