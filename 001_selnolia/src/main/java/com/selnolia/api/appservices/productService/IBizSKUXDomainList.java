package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * The classification codes of a product, as IBizSKUXDomain elements.
 */
public interface IBizSKUXDomainList
{
    void restoreBySKUName(String productID) throws DataServicesException;

    List getSKUXDomains();
}
