/*
 * Offers only getters for item id, name, description and unit of measure, and get-set pairs for
 * product id, parent product id, kit code and the configurable and model-item flags, which are
 * held as strings.
 */
package com.selnolia.api.apps.visualModeler;

/**
 * A product as the catalog service returns it.
 */
public interface IOFProduct {

  String getItemID();

  String getName();

  String getDescription();

  String getUOM();

  String getProductID();

  void setProductID(String productId);

  String getParentProductID();

  void setParentProductID(String parentProductId);

  String getKitCode();

  void setKitCode(String kitCode);

  String getIsConfigurable();

  void setIsConfigurable(String isConfigurable);

  String getIsModelItem();

  void setIsModelItem(String isModelItem);
}
