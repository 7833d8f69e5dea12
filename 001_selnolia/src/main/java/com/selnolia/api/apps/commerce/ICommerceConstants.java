package com.selnolia.api.apps.commerce;

/**
 * Codes shared by the commerce lists: the default-list types a user keeps (UserXCartDefaults
 * DefaultType), the registry sub types, the line types of a list line and the wish list line
 * priorities. The values are the lookup codes stored in the database.
 */
public interface ICommerceConstants {

  /** Default-list types (lookup type DefaultCartType). */
  Long CART_CODE = new Long(10L);
  Long WISHLIST_CODE = new Long(20L);
  Long TEMPLATE_CODE = new Long(30L);
  Long BABYREGISTRY_CODE = new Long(40L);
  Long WEDDINGREGISTRY_CODE = new Long(50L);

  /** Registry sub type of a baby registry (a wedding registry is 10). */
  Long REGISTRY_TYPE_CODE_BABY = new Long(20L);

  /** Line types of a list line (lookup type LineType). */
  Long PRODUCT = new Long(10L);
  Long TEXT = new Long(20L);
  Long COUPON = new Long(30L);
  Long EXTERNAL_PRODUCT = new Long(40L);

  /** Lowest priority of a wish list line. */
  Long PRIORITY_CODE_LOW = new Long(10L);
}
