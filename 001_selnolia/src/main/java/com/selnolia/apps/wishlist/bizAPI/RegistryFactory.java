/*
 * Builds registries by telling the inherited factory to use the Registry class, and lets the
 * caller choose a database read or the inherited lookup.
 */
package com.selnolia.apps.wishlist.bizAPI;

import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.apps.registry.IRegistry;
import com.selnolia.api.apps.registry.IRegistryFactory;

/**
 * The factory of gift registries (list type 150).
 */
public class RegistryFactory extends WishlistFactory implements IRegistryFactory {

  protected Class getListClass() {
    return Registry.class;
  }

  /**
   * With fromDB true it calls getInquiryListFromDB, otherwise getInquiryList; either result is
   * cast to IRegistry.
   */
  public IRegistry getRegistry(Long registryKey, boolean fillWithPrices, boolean fromDB)
      throws InquiryListAPIException {
    if (fromDB) {
      return (IRegistry) getInquiryListFromDB(registryKey, fillWithPrices);
    }
    return (IRegistry) getInquiryList(registryKey, fillWithPrices);
  }
}
