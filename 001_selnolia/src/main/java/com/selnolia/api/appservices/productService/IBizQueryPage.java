package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * A page of the advisor: its questions, or the product list when ProductListFlag is set.
 */
public interface IBizQueryPage
{
    void setQueryPageKey(Long queryPageKey) throws DataServicesException;

    void setName(String name) throws DataServicesException;

    Long getProductListFlag();

    boolean restoreAndReturnBoolean() throws ICCException;

    // used by the advisor (advisorServices)

    Long getQueryPageKey();

    String getName();

    Long getStartFlag();

    /** The JSP of the page; null: the default advisor page. */
    String getTemplate();
}
