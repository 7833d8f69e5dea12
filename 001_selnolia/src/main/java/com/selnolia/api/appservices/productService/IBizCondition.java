package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * A question of an advisor query page.
 */
public interface IBizCondition
{
    void setConditionKey(Long conditionKey) throws DataServicesException;

    String getQuestionText();

    boolean restoreAndReturnBoolean() throws ICCException;

    // used by the advisor (advisorServices)

    Long getConditionKey();

    Long getFeatureTypeKey();

    Long getSequenceId();

    /** The answers (IBizFilter) shown with the question. */
    java.util.List getFilters();

    void setFilters(java.util.List filters);
}
