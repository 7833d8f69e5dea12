package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

/**
 * A named catalog import definition: file, format, supplier, price list and the category that new
 * items are inserted under.
 */
public interface IBizImportSet
{
    void setImportSetName(String name) throws DataServicesException;

    String getFileName();

    String getImportFormat();

    String getSupplierName();

    Long getPriceListKey();

    Long getInsertionPoint();

    boolean restoreAndReturnBoolean() throws ICCException;
}
