/*
 * Looks up product details in three ways: a raw map for a list of SKUs, one container for one SKU,
 * and a list of containers for one SKU.
 */
package com.selnolia.api.apps.visualModeler;

import com.selnolia.api.exception.ICCException;

import java.util.List;
import java.util.Map;

/**
 * Reads product information for a list of SKUs.
 */
public interface IProductInformation {

  Map getProductInformation(List skuList) throws ICCException;

  IProductInfoContainer getProductInformation(String sku) throws ICCException;

  List<IProductInfoContainer> getMultiUOMProductInformation(String sku) throws ICCException;
}
