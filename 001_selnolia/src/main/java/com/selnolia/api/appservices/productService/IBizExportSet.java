package com.selnolia.api.appservices.productService;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.exception.ICCException;

import java.util.HashSet;

/**
 * A named catalog export definition: format, type, price list, file prefix and the feature types,
 * products and categories it selects.
 */
public interface IBizExportSet
{
    void setName(String name) throws DataServicesException;

    String getExportFormat();

    String getExportType();

    String getFilenamePrefix();

    String getPunchOutURL();

    Long getPriceListKey();

    HashSet getFeatureTypeKeys() throws ICCException;

    HashSet getProductIDs() throws ICCException;

    HashSet getCategories() throws ICCException;

    boolean restoreAndReturnBoolean() throws ICCException;
}
