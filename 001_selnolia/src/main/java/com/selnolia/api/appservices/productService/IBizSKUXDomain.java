package com.selnolia.api.appservices.productService;

/**
 * The classification code of a product in one classification domain.
 */
public interface IBizSKUXDomain
{
    Long getDomainKey();

    String getClassificationCode();

    Long getCreatedBy();

    Long getUpdatedBy();
}
