/*
 * Describes a catalog category as eight string fields, each with a getter and a setter: key, id,
 * domain key, path, parent key, description, short description and organization code.
 */
package com.selnolia.api.apps.visualModeler;

/**
 * A product category as the catalog service returns it.
 */
public interface IOFProductCategory {

  String getCategoryKey();

  void setCategoryKey(String categoryKey);

  String getCategoryID();

  void setCategoryID(String categoryId);

  String getCategoryDomainKey();

  void setCategoryDomainKey(String categoryDomainKey);

  String getCategoryPath();

  void setCategoryPath(String categoryPath);

  /**
   * The parent category is referred to by its key, not by an object.
   */
  String getParentCategoryKey();

  void setParentCategoryKey(String parentCategoryKey);

  String getDescription();

  void setDescription(String description);

  String getShortDescription();

  void setShortDescription(String shortDescription);

  String getOrganizationCode();

  void setOrganizationCode(String organizationCode);
}
