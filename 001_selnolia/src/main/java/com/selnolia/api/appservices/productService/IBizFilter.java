package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * An answer of an advisor question: the search text it adds and the condition it belongs to.
 */
public interface IBizFilter
{
    void setFilterKey(Long filterKey) throws DataServicesException;

    Long getConditionKey();

    String getFilterText();

    boolean restoreAndReturnBoolean() throws ICCException;

    // used by the advisor (advisorServices)

    Long getFilterKey();

    String getName();

    Long getSequenceId();

    /** The query page the advisor goes to after this answer; null: the page's default. */
    Long getNextQueryPageKey();

    /** 0 the product should have the feature, 1 no preference, 2 the product must not have it. */
    Long getModifier();

    /** The feature the answer stands for (null for none). */
    Long getFeatureKey();
}
