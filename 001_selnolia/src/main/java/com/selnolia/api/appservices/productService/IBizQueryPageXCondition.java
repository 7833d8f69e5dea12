package com.selnolia.api.appservices.productService;

/**
 * A question (condition) placed on an advisor query page.
 */
public interface IBizQueryPageXCondition
{
    Long getConditionKey();

    Long getSequenceId();
}
