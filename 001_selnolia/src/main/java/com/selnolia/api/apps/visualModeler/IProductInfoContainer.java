package com.selnolia.api.apps.visualModeler;

import java.util.Map;

/**
 * Name, description and units of measure of one SKU.
 */
public interface IProductInfoContainer {

  String getProductName();

  String getProductDescription();

  String getProductUOM();

  void setProductUOMList(String uomList);

  void setAttributeMap(Map<String, String> attributeMap);
}
