package com.selnolia.reference.apps.customerSegmentation.bean;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.ProductCategoryCache;
import com.selnolia.api.exception.SelnoliaException;

/**
 * The product category a behaviour criterion names, for display.
 */
public class ProductCategoryPresBean {

  private final Long productCategoryKey;

  private final String name;

  /**
   * @throws SelnoliaException when the category cannot be read
   */
  public ProductCategoryPresBean(Long productCategoryKey) throws SelnoliaException {
    this.productCategoryKey = productCategoryKey;
    IBizProductCategory category = ProductCategoryCache.getInstance(null).getProductCategory(productCategoryKey);
    name = category == null ? null : category.getName();
  }

  public Long getProductCategoryKey() {
    return productCategoryKey;
  }

  /** The name; null for an unknown category. */
  public String getName() {
    return name;
  }
}
