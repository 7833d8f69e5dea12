package com.selnolia.api.apps.registry;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.wishlist.IWishListFactory;

/**
 * The factory of gift registries.
 */
public interface IRegistryFactory extends IWishListFactory {

  /**
   * @param fillWithPrices whether the registry is priced
   * @param fromDB whether it is read from the database even when the session holds it
   */
  IRegistry getRegistry(Long registryKey, boolean fillWithPrices, boolean fromDB)
      throws InquiryListAPIException;
}
