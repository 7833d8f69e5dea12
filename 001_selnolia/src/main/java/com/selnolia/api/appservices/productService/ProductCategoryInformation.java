package com.selnolia.api.appservices.productService;

import java.util.List;

/**
 * Product category data read from the active search index, for one locale.
 * IndexedProductCategoryCache is the implementation; ProductInformationManager hands them out.
 */
public interface ProductCategoryInformation
{
    IBizProductCategory getProductCategory(Long key) throws ProductServiceException;

    /** The category keys from the top of the tree down to the given category. */
    List getAllKeysInPath(Long nodeKey) throws ProductServiceException;

    String getCategoryPartnerLevelDisplayStyle(Long aCategoryKey, Long aPartnerLevelCode) throws ProductServiceException;

    String getDisplayStyleParameters(Long aCategoryKey, Long aPartnerLevelCode) throws ProductServiceException;
}
