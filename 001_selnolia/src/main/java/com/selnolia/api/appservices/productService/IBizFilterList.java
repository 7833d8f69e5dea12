package com.selnolia.api.appservices.productService;

import java.util.List;

/**
 * Advisor filters, as IBizFilter elements.
 */
public interface IBizFilterList
{
    List getFilters();

    void setFilters(List filters);

    void sort(Integer sortMethod);

    /** The answers of one question, in sequence order. */
    void restoreByConditionKey(Long conditionKey) throws com.selnolia.api.dataservices.DataServicesException;
}
