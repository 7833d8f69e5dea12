package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * Reads product categories and products of the catalog.
 */
public interface IGetProductCategoryAndProduct {

  List<PresentationEntity> getProductCategoryAndProduct(String key, String parentCategoryKey, String categoryPath) throws ICCException;
}
