/*
 * Two catalog lookups keyed by SKU, each returning a list of PresentationEntity and reporting
 * failure as ICCException.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.appservices.productService.PresentationEntity;
import com.selnolia.api.exception.ICCException;

import java.util.List;

/**
 * Reads the products of the catalog.
 */
public interface IGetProducts {

  List<PresentationEntity> getChildProducts(String sku) throws ICCException;

  List<PresentationEntity> getProducts(String sku, String criteria) throws ICCException;
}
