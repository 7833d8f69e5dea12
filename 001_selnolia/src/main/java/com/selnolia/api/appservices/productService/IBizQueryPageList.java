package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;

import java.util.List;

/**
 * Advisor query pages, as IBizQueryPage elements.
 */
public interface IBizQueryPageList
{
    void addSort(String fieldName, boolean ascending);

    void restore() throws DataServicesException;

    /** The start page of the advisor only. */
    void restoreStartQueryPage() throws DataServicesException;

    List getQueryPages();
}
